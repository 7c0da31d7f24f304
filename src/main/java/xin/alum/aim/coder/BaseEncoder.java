package xin.alum.aim.coder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.nio.channels.ClosedChannelException;
import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

import lombok.SneakyThrows;

import org.springframework.scheduling.annotation.Async;

import xin.alum.aim.model.Transportable;

/**
 * 编码器基类，按优先级排队后统一写出
 *
 * @param <T> 传输消息类型
 */
abstract class BaseEncoder<T extends Transportable> extends MessageToMessageEncoder<T> {
    protected final InternalLogger logger = InternalLoggerFactory.getInstance(getClass());
    // The higher priority is written first.
    private Comparator<T> comparator = (o1, o2) ->
            Integer.compare(o2.getPriority(), o1.getPriority());
    /**
     * Per-encoder queue; 32 is the initial capacity and it grows as needed.
     */
    private PriorityBlockingQueue<T> queue = new PriorityBlockingQueue<>(32, comparator);

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Only Transportable messages are queued; anything else is written through when the
        // channel is open, and released with its promise failed otherwise.
        if (msg instanceof Transportable) {
            queue.put((T) msg);
            send(ctx, promise);
        } else if (ctx.channel().isOpen()) {
            super.write(ctx, msg, promise);
        } else {
            ReferenceCountUtil.release(msg);
            promise.tryFailure(new ClosedChannelException());
        }
    }

    @Async
    @SneakyThrows
    public void send(ChannelHandlerContext ctx, ChannelPromise promise) {
        while (queue.iterator().hasNext()) {
            T m = queue.poll();
            // A null poll or a closed channel discards everything still queued and fails a promise
            // that a caller can wait on.
            if (m != null && ctx.channel().isOpen()) {
                // All messages drained in one call are written with the same promise.
                super.write(ctx, m, promise);
                continue;
            }
            queue.clear();
            if (!promise.isVoid()) {
                promise.tryFailure(new ClosedChannelException());
            }
        }
    }

    @Override
    public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
        // Pending messages are discarded when the channel closes.
        queue.clear();
        super.close(ctx, promise);
    }
}
