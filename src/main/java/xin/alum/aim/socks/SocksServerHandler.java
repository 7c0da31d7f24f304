/*
 * Dispatches decoded socket messages: a Sent with the ping key is answered directly, while other
 * Sent objects, text lines and raw buffers go to the matching AIM.request callback; any other type
 * is ignored.
 */
package xin.alum.aim.socks;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import xin.alum.aim.AIM;
import xin.alum.aim.constant.AIMConstant;
import xin.alum.aim.handler.BaseServerHandler;
import xin.alum.aim.model.Reply;
import xin.alum.aim.model.Sent;

/**
 * Socket客户端消息处理：Sent、文本及二进制
 */
public class SocksServerHandler extends BaseServerHandler<Object> {

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof Sent sent) {
            if (AIMConstant.KEY_PING.equals(sent.getKey())) {
                onPing(ctx.channel());
                // The pong is a fresh Reply, so it carries code 0 and empty data alongside the
                // pong key.
                Reply pong = new Reply();
                pong.setKey(AIMConstant.KEY_PONG);
                ctx.channel().writeAndFlush(pong);
            } else {
                AIM.request.onRecive(ctx.channel(), sent);
            }
        } else if (msg instanceof String text) {
            AIM.request.onText(ctx.channel(), text);
        } else if (msg instanceof ByteBuf buf) {
            AIM.request.onByte(ctx.channel(), buf);
        }
    }
}
