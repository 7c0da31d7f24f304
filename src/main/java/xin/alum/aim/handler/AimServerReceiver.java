package xin.alum.aim.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.io.IOException;

import xin.alum.aim.constant.ChannelClose;
import xin.alum.aim.groups.Session;
import xin.alum.aim.model.Reply;
import xin.alum.aim.model.Sent;
import xin.alum.aim.socks.SocksHandShake;
import xin.alum.aim.websocks.WebSocketHandShake;

/**
 * AIM同时支持websock客户端和socks客户端。
 */
public interface AimServerReceiver extends WebSocketHandShake, SocksHandShake {

    /**
     * 握手成功将用户绑定
     *
     * @param ch {@link Channel}
     */
    void onHandShaked(Channel ch);

    /**
     * ping
     * @param ch {@link Channel}
     *
     */
    void onPing(Channel ch);

    /**
     * 处理Json文本业务
     *
     * @param ch    {@link Channel}
     * @param text   客户端发送消息
     */
    void onText(Channel ch, String text) throws InterruptedException;

    /**
     * 处理二进制业务。
     *
     * @param ch    {@link Channel}
     * @param byte_ {@link ByteBuf}
     */
    void onByte(Channel ch, ByteBuf byte_) throws IOException;

    /**
     * AIM协议业务
     *
     * @param channel {@link Channel}
     * @param sent    {@link Sent}
     */
    void onRecive(Channel channel, Sent sent);


    /**
     * 通知踢出异常
     *
     * @param channel {@link Channel}
     * @param session {@link Session}
     * @return {@link Reply}
     */
    Reply onKick(Channel channel, Session session);

    /**
     * 通道关闭
     *
     * @param channel {@link Channel}
     * @param type    {@link ChannelClose}
     */
    void onClose(Channel channel, ChannelClose type);

}
