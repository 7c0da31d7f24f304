/*
 * Inspects the first bytes of a new connection to choose its protocol, then rewires the pipeline
 * and removes itself. Input starting with GET gets an HTTP codec, an aggregator and the WebSocket
 * handler. Anything else is read as one agreement byte, checked by the application's onHandShake,
 * and given agreement decoders, a Socks encoder, a line encoder and SocksServerHandler. Once
 * removed, the decoder hands any bytes it still holds to the handlers added after it, so the GET
 * request and any bytes after the handshake are not lost.
 */
package xin.alum.aim.server;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.string.LineEncoder;
import io.netty.handler.codec.string.LineSeparator;
import io.netty.util.CharsetUtil;

import java.util.List;

import xin.alum.aim.AIM;
import xin.alum.aim.coder.SocksEncoder;
import xin.alum.aim.config.DataAgreement;
import xin.alum.aim.constant.AIMConstant;
import xin.alum.aim.socks.SocksServerHandler;
import xin.alum.aim.websocks.WebSocketServerHandler;

/**
 * 同一端口区分WebSocket（以GET开头）与Socket客户端（首字节为DataAgreement编码），装配对应管道后移除自身
 */
public class PortUnificationHandshake extends ByteToMessageDecoder {
    private static final String WEBSOCKET_METHOD = "GET";

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        ChannelPipeline pipeline = ctx.pipeline();
        if (in.getByte(in.readerIndex()) == WEBSOCKET_METHOD.charAt(0)) {
            // With only G or GE buffered, returning without reading keeps the bytes, so decode
            // runs again when more arrive.
            if (in.readableBytes() < WEBSOCKET_METHOD.length()) {
                return;
            }
            if (WEBSOCKET_METHOD.equals(in.toString(in.readerIndex(), WEBSOCKET_METHOD.length(), CharsetUtil.US_ASCII))) {
                pipeline.addLast(new HttpServerCodec(), new HttpObjectAggregator(AIMConstant.TEXT_FRAME_MAX_LENGTH),
                        new WebSocketServerHandler());
                pipeline.remove(this);
                return;
            }
        }
        Channel ch = ctx.channel();
        // A leading G that is not followed by ET falls through to here and is read as an agreement
        // byte like any other.
        DataAgreement agreement = DataAgreement.valueOf(in.readUnsignedByte());
        if (agreement == null || !AIM.request.onHandShake(ch, in)) {
            in.skipBytes(in.readableBytes());
            ctx.close();
            return;
        }
        // The bytes that follow go on to the decoders from index 0, where JsonObjectDecoder starts.
        in.discardReadBytes();
        ServerInitializer.InitAgreement(pipeline, agreement);
        pipeline.addLast(new SocksEncoder(), new LineEncoder(new LineSeparator(AIMConstant.TEXT_FRAME_Delimiters), CharsetUtil.UTF_8),
                new SocksServerHandler());
        pipeline.remove(this);
        AIM.request.onHandShaked(ch);
    }
}
