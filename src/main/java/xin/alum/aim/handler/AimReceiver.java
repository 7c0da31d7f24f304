package xin.alum.aim.handler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;

import xin.alum.aim.config.DataAgreement;
import xin.alum.aim.constant.ChannelAttr;
import xin.alum.aim.constant.ChannelClose;
import xin.alum.aim.constant.ChannelPlatform;
import xin.alum.aim.groups.Session;
import xin.alum.aim.groups.SessionGroups;
import xin.alum.aim.groups.Sessions;
import xin.alum.aim.model.Reply;
import xin.alum.aim.model.Sent;
import xin.alum.aim.model.proto.SentProto;
import xin.alum.aim.util.JSONUtils;

/**
 * 客户端请求处理器
 */
public class AimReceiver implements AimServerReceiver {

    @Autowired
    protected Sessions sessions;

    @Autowired
    protected SessionGroups groups;

    protected static final InternalLogger logger = InternalLoggerFactory.getInstance(AimReceiver.class);

    /**
     * 默认总是返回true
     *
     * @param ch  {@link Channel}
     * @param req {@link FullHttpRequest}
     * @param res {@link FullHttpResponse}
     */
    @Override
    public boolean onHandShake(Channel ch, FullHttpRequest req, FullHttpResponse res) {
        return true;
    }

    /**
     * 默认总是返回true
     *
     * @param ch {@link Channel}
     * @param in {@link ByteBuf}
     */
    @Override
    public boolean onHandShake(Channel ch, ByteBuf in) {
        return true;
    }

    /**
     * 握手成功将用户绑定
     *
     * @param ch {@link Channel}
     */
    @Override
    public void onHandShaked(Channel ch) {
        // The bind is skipped when no Sessions bean was injected. The channel id becomes the user
        // id, with platform NON and an empty string as the last argument.
        if (sessions != null) {
            sessions.bindUser(ch, ch.id().toString(), ChannelPlatform.NON, "");
        }
    }

    /**
     * ping
     *
     * @param ch {@link Channel}
     */
    @Override
    public void onPing(Channel ch) {

    }

    /**
     * 处理Json文本业务
     *
     * @param ch     {@link Channel}
     * @param text   客户端发送消息
     */
    @Override
    public void onText(Channel ch, String text) {
        // With the Text agreement the raw string is echoed back on the same channel. Any other
        // agreement must carry JSON that maps to Sent.
        if (ch.attr(ChannelAttr.AGREEMENT).get() == DataAgreement.Text) {
            /// 非AIM协议，客户自行完成业务
            ch.writeAndFlush(text);
        } else {
            /// 默认为AIM 执行该消息
            this.onRecive(ch, JSONUtils.fromJson(text, Sent.class));
        }
    }

    /**
     * 处理二进制业务。
     *
     * @param ch    {@link Channel}
     * @param byte_ {@link ByteBuf}
     */
    @Override
    public void onByte(Channel ch, ByteBuf byte_) {
        try {
            // With the Binary agreement the frame is only logged and nothing is answered.
            if (ch.attr(ChannelAttr.AGREEMENT).get() == DataAgreement.Binary) {
                /// 非AIM协议，客户自行完成业务实现
                logger.error("{}{}协议未实现", ch, DataAgreement.Binary);
            } else {
                /// AIM协议业务 默认为protobuf
                InputStream inputStream = new ByteBufInputStream(byte_);
                // The stream reads the buffer's readable bytes and advances its reader index. A
                // parse failure lands in the catch below, so the frame is dropped and the channel
                // stays open.
                SentProto.Model model = SentProto.Model.parseFrom(inputStream);
                Sent sent = new Sent();
                sent.setKey(model.getKey());
                sent.setTimestamp(model.getTimestamp());
                sent.putAll(model.getDataMap());
                this.onRecive(ch, sent);
            }
        } catch (Exception e) {
            logger.error("{} 数据解析异常,{},{}", ch.id(), e.getMessage(), e);
        }
    }

    /**
     * AIM protobuf及Json协议业务<br/>
     * 默认消息返回
     *
     * @param channel {@link Channel}
     * @param sent    {@link Sent}
     */
    @Override
    public void onRecive(Channel channel, Sent sent) {
        // The reply echoes the sent key and data, with code 0 and the client's timestamp in the
        // message text.
        Reply reply = new Reply();
        reply.setKey(sent.getKey());
        reply.setCode(0);
        reply.putAll(sent.getData());
        reply.setMessage("回复时间：" + sent.getTimestamp());

        // The reply goes through sessions.sends rather than being written to the incoming channel.
        sessions.sends(reply);
    }

    /**
     * 通知Kick信息
     *
     * @param channel {@link Channel}
     * @param session {@link Session}
     * @return {@link Reply}
     */
    @Override
    public Reply onKick(Channel channel, Session session) {
        logger.warn("{}用户【{}】通过{}-{}登录", channel, session.getUid(), session.getPlatform(), session.getClientIp());

        Reply r = new Reply();
        r.setKey("99");
        r.setMessage(String.format("%s用户【%s】通过%s-%s登录", channel, session.getUid(), session.getPlatform(), session.getClientIp()));

        return r;
    }

    /**
     * 通道关闭
     *
     * @param channel {@link Channel}
     * @param type    {@link ChannelClose}
     */
    @Override
    public void onClose(Channel channel, ChannelClose type) {
        logger.warn("{}因{}而关闭.", channel, type);
    }

}
