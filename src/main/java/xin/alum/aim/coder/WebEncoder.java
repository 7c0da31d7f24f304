/*
 * Wraps each outbound Transportable in one WebSocket frame chosen by the channel's agreement. Text
 * and Json produce a text frame of its JSON, and ProtoBuf and Binary produce a binary frame of its
 * body bytes.
 */
package xin.alum.aim.coder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.List;

import xin.alum.aim.config.DataAgreement;
import xin.alum.aim.constant.ChannelAttr;
import xin.alum.aim.model.Transportable;
import xin.alum.aim.util.JSONUtils;

/**
 * WebSocket通信编码器
 */
public class WebEncoder extends BaseEncoder<Transportable> {

    @Override
    protected void encode(ChannelHandlerContext ctx, Transportable in, List<Object> list) {
        DataAgreement agreement = ctx.channel().attr(ChannelAttr.AGREEMENT).get();
        if (agreement == null) {
            return;
        }
        switch (agreement) {
            case Text:
            case Json:
                list.add(new TextWebSocketFrame(JSONUtils.toJSONString(in)));
                break;
            case ProtoBuf:
            case Binary:
                // Unlike the socket encoder, no length prefix is written, since a WebSocket frame
                // already carries its own payload length; the body is copied into a buffer from
                // the channel's allocator.
                byte[] binary = in.getBody();
                ByteBufAllocator binAlloc = ctx.channel().config().getAllocator();
                ByteBuf binOut = binAlloc.buffer(binary.length);
                binOut.writeBytes(binary);
                list.add(new BinaryWebSocketFrame(binOut));
                break;
            default:
                logger.error("{}未知编码协议：{}", ctx.channel(), agreement);
        }
    }
}
