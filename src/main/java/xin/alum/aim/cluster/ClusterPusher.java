/*
 * Routes cluster traffic. Outgoing Transportable data is wrapped with its recipient into a Pusher,
 * queued by priority, and drained at once into destination queues picked by data type. Kicked
 * sessions skip the queue and go straight to the bind destination. Subclasses supply only the raw
 * push(destination, data) that delivers to a named destination.
 */
package xin.alum.aim.cluster;

import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

import lombok.SneakyThrows;

import org.springframework.scheduling.annotation.Async;

import xin.alum.aim.constant.AIMConstant;
import xin.alum.aim.constant.Constants;
import xin.alum.aim.groups.ClusterFactory;
import xin.alum.aim.groups.Session;
import xin.alum.aim.model.Pusher;
import xin.alum.aim.model.Transportable;

public abstract class ClusterPusher implements ClusterFactory {
    protected final InternalLogger logger = InternalLoggerFactory.getInstance(getClass());
    // The higher priority drains first.
    private Comparator<Pusher<Transportable>> comparator = (p1, p2) ->
            Integer.compare(p2.getData().getPriority(), p1.getData().getPriority());
    private PriorityBlockingQueue<Pusher<Transportable>> queue = new PriorityBlockingQueue<>(QUEUE_CAPACITY, comparator);

    /**
     * Called with the whole Pusher, recipient and data together, for queued messages, and with the
     * Session itself for kicks.
     */
    protected abstract <T> boolean push(String destination, T data);

    @Override
    public void kick(Session session) {
        push(Constants.BIND_MESSAGE_INNER_QUEUE, session);
    }

    @Override
    public void push(String recipient, Transportable data) {
        // put never blocks on this unbounded queue, and the drain runs right after, so a message
        // is normally forwarded during the caller's own call; with two callers at once, either may
        // forward the other's message.
        queue.put(new Pusher<>(recipient, data));
        push();
    }

    @Async
    @SneakyThrows
    public void push() {
        // QUEUE_CAPACITY is only the initial capacity; PriorityBlockingQueue grows, so this logs a
        // backlog rather than a limit.
        if (queue.size() > 10) {
            logger.warn("集群消息出现积压:{}/{}", queue.size(), QUEUE_CAPACITY);
        }
        while (queue.iterator().hasNext()) {
            Pusher m = queue.poll();
            if (m == null) {
                return;
            }
            // 类型2为群组消息
            switch (m.getData().getType()) {
                // A Message goes to the push destination; every other type goes to reply.
                case AIMConstant.DATA_TYPE_MESSAGE:
                    push(Constants.PUSH_MESSAGE_INNER_QUEUE, m);
                    break;
                default:
                    push(Constants.REPLY_MESSAGE_INNER_QUEUE, m);
            }
        }
    }
}
