/*
 * Base Netty inbound handler that subclasses extend by implementing channelRead0, while this class
 * handles closing and heartbeats. A close reason is recorded in a per-instance field by onClose or
 * exceptionCaught, then reported to AIM.request.onClose when the channel goes inactive. ALL_IDLE
 * events drive heartBeat, which counts idle periods in the channel's PING_COUNT attribute and
 * closes the channel once the configured retry count is exceeded; onPing resets that count to
 * zero.
 */
package xin.alum.aim.handler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.Attribute;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import xin.alum.aim.AIM;
import xin.alum.aim.constant.ChannelAttr;
import xin.alum.aim.constant.ChannelClose;

public abstract class BaseServerHandler<T> extends SimpleChannelInboundHandler<T> {
    protected final InternalLogger logger = InternalLoggerFactory.getInstance(getClass());

    /**
     * Reason reported when the channel goes inactive; it stays null for an ordinary disconnect,
     * which is then reported as CLOSE.
     */
    private ChannelClose channelClose;

    /**
     * 通道关闭
     *
     * @param ch        {@link Channel}
     * @param type      {@link ChannelClose}
     */
    protected void onClose(Channel ch, ChannelClose type) {
        // Recorded before close() so that channelInactive, fired by the close, reports this type
        // rather than the default.
        this.channelClose = type;
        ch.close();
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        super.handlerAdded(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        /// 自定义捕获异常
        logger.error("{}Exception", ctx.channel(), cause);
        // Neither closes the channel nor passes the exception on; it only marks the reason, so a
        // later inactivity is reported as EXCEPTION.
        this.channelClose = ChannelClose.EXCEPTION;
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        super.channelRegistered(ctx);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        AIM.request.onClose(ctx.channel(), channelClose == null ? ChannelClose.CLOSE : channelClose);
        super.channelInactive(ctx);
    }

    @Override
    protected abstract void channelRead0(ChannelHandlerContext ctx, T socketFrame) throws Exception;

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        super.channelReadComplete(ctx);
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        super.channelUnregistered(ctx);
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        super.handlerRemoved(ctx);
    }

    /**
     * 监听读写Idle事件，进行心跳计数
     *
     * @param ctx
     * @param evt
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        if (!(evt instanceof IdleStateEvent)) {
            return;
        }
        Channel ch = ctx.channel();
        // Reader-only or writer-only idle events are ignored; only a period with no reads and no
        // writes counts as a missed heartbeat.
        if (((IdleStateEvent) evt).state() == IdleState.ALL_IDLE) {
            this.heartBeat(ch);
        }
    }

    /**
     * channel发送消息
     *
     * @param ch  {@link Channel}
     * @param msg {@link Object}
     * @return {@link ChannelFuture}
     */
    public ChannelFuture send(Channel ch, Object msg) {
        // Stays null when the channel is not writable, so the message is dropped and callers must
        // check for null.
        ChannelFuture future = null;
        if (ch.isWritable()) {
            future = ch.writeAndFlush(msg);
        }
        return future;
    }

    /**
     * 收到心跳PING，清零空闲次数并通知业务
     *
     * @param ch {@link Channel}
     */
    protected void onPing(Channel ch) {
        ch.attr(ChannelAttr.PING_COUNT).set(0);
        AIM.request.onPing(ch);
    }

    /**
     * 累计空闲次数，超过重试次数则关闭通道
     *
     * @param ch {@link Channel}
     */
    protected void heartBeat(Channel ch) {
        Attribute<Integer> pin = ch.attr(ChannelAttr.PING_COUNT);
        // A channel that has never been counted or pinged has no value, which is read as 0.
        int pingCount = pin.get() == null ? 0 : pin.get();
        // The channel closes once the stored count exceeds the retry count. With a retry count of
        // 3, the count reaches 4 and the fifth ALL_IDLE event closes the channel. onPing resets
        // the count.
        if (pingCount > AIM.properties.getIdle().getTyrCount()) {
            // 通道关闭
            this.onClose(ch, ChannelClose.HEARTBEAT);
        } else {
            pin.set(++pingCount);
        }
    }

}
