package xin.alum.aim.websocks;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

/**
 * WebSocket客户端握手
 */
public interface WebSocketHandShake {
    /**
     * 升级请求，返回false则以res的状态拒绝并关闭通道；true时res的头随握手返回
     *
     * @param ch  {@link Channel}
     * @param req {@link FullHttpRequest}
     * @param res {@link FullHttpResponse}
     * @return 是否允许连接
     */
    boolean onHandShake(Channel ch, FullHttpRequest req, FullHttpResponse res);
}
