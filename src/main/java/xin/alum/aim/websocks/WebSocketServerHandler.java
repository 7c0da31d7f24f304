/*
 * Handles one WebSocket connection after PortUnificationHandshake has installed the HTTP codec and
 * aggregator. The first aggregated HTTP request goes to the application's onHandShake. If it is
 * accepted, the upgrade runs, a WebEncoder is inserted ahead of this handler, and the channel
 * starts in the JSON agreement. After that, a text frame switches the agreement to JSON and a
 * binary frame switches it to ProtoBuf before the frame reaches AIM.request, so the agreement
 * follows the kind of the last frame received.
 */
package xin.alum.aim.websocks;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;

import xin.alum.aim.AIM;
import xin.alum.aim.coder.WebEncoder;
import xin.alum.aim.config.DataAgreement;
import xin.alum.aim.constant.ChannelAttr;
import xin.alum.aim.handler.BaseServerHandler;

/**
 * WebSocket客户端消息处理：握手及各类帧
 */
public class WebSocketServerHandler extends BaseServerHandler<Object> {

    /**
     * Set for each connection by the upgrade and reused to answer close frames.
     */
    private WebSocketServerHandshaker handshaker;

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        Channel ch = ctx.channel();
        if (msg instanceof FullHttpRequest req) {
            handShake(ctx, req);
        } else if (msg instanceof TextWebSocketFrame frame) {
            ch.attr(ChannelAttr.AGREEMENT).set(DataAgreement.Json);
            AIM.request.onText(ch, frame.text());
        } else if (msg instanceof BinaryWebSocketFrame frame) {
            ch.attr(ChannelAttr.AGREEMENT).set(DataAgreement.ProtoBuf);
            AIM.request.onByte(ch, frame.content());
        } else if (msg instanceof PingWebSocketFrame frame) {
            onPing(ch);
            // retain adds a reference so the pong can own the ping's payload, which the write
            // releases after sending.
            ch.writeAndFlush(new PongWebSocketFrame(frame.content().retain()));
        } else if (msg instanceof CloseWebSocketFrame frame) {
            handshaker.close(ch, frame.retain());
        }
    }

    private void handShake(ChannelHandlerContext ctx, FullHttpRequest req) {
        Channel ch = ctx.channel();
        // Starts as 403 Forbidden; the application may change the status or headers, and on
        // refusal this response is sent and the channel closed, as the /deny test sees.
        FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN);
        if (!AIM.request.onHandShake(ch, req, res)) {
            ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
            return;
        }
        String location = (AIM.properties.isSsl() ? "wss://" : "ws://") + req.headers().get(HttpHeaderNames.HOST) + req.uri();
        handshaker = new WebSocketServerHandshakerFactory(location, null, true).newHandshaker(req);
        if (handshaker == null) {
            WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ch).addListener(ChannelFutureListener.CLOSE);
            return;
        }
        // Headers the application put on res are added to the 101 response.
        handshaker.handshake(ch, req, res.headers(), ch.newPromise());
        ctx.pipeline().addBefore(ctx.name(), null, new WebEncoder());
        ch.attr(ChannelAttr.AGREEMENT).set(DataAgreement.Json);
        AIM.request.onHandShaked(ch);
    }
}
