package xin.alum.aim.rabbitmq;

import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;

import xin.alum.aim.constant.AIMConstant;
import xin.alum.aim.constant.Constants;
import xin.alum.aim.groups.ClusterFactory;
import xin.alum.aim.groups.Session;
import xin.alum.aim.model.Pusher;
import xin.alum.aim.model.Transportable;
import xin.alum.aim.util.JSONUtils;

public class RabbitMQPusher implements ClusterFactory {

    protected final InternalLogger logger = InternalLoggerFactory.getInstance(getClass());

    @Autowired
    private RabbitTemplate rabbitTemplate;

    private <T> boolean push(String channel, T d) {

        MessageProperties messageProperties = new MessageProperties();
        messageProperties.getHeaders().put("desc", "信息描述..");
        messageProperties.getHeaders().put("type", "消息类型：" + d.getClass().getName());
        // The body is the whole object as JSON. The headers only describe it.
        Message message = new Message(JSONUtils.toJSONByte(d), messageProperties);
        // Sends on the cluster exchange with the channel name as routing key.
        // RabbitMessageListener dispatches on exactly these names.
        rabbitTemplate.convertAndSend("xin.alum.aim.cluster", channel, message);
        // Always true. No caller here reads the result.
        return true;
    }

    /**
     * 踢出已授权客户端
     *
     * @param sess {@link Session}
     */
    @Override
    public void kick(Session sess) {
        this.push(Constants.BIND_MESSAGE_INNER_QUEUE, sess);
    }

    /**
     * 向客户端发送消息
     *
     * @param recipient {@link String}
     * @param data      {@link Transportable}
     */
    @Override
    public void push(String recipient, Transportable data) {
        // A Message goes to the push queue and a Reply to the reply queue. Any other type is logged
        // and dropped.
        switch (data.getType()) {
            case AIMConstant.DATA_TYPE_MESSAGE -> this.push(Constants.PUSH_MESSAGE_INNER_QUEUE, new Pusher(recipient, data));
            case AIMConstant.DATA_TYPE_REPLY -> this.push(Constants.REPLY_MESSAGE_INNER_QUEUE, new Pusher(recipient, data));
            default -> logger.error("无效Type类型：{}", data);
        }
    }

}
