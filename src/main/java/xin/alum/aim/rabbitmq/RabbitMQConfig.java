/*
 * Spring configuration, active only when the cluster mode property is rabbitmq, that wires
 * cross-node messaging over one direct exchange. Three anonymous queues are bound to it under the
 * reply, push and kick routing keys. A single listener container consumes all three and hands
 * every message to RabbitMessageListener, and RabbitMQPusher publishes through the RabbitTemplate
 * defined here.
 */
package xin.alum.aim.rabbitmq;

import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.UUID;

import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.AnonymousQueue;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xin.alum.aim.constant.AIMConstant;
import xin.alum.aim.constant.Constants;

@Configuration
@ConditionalOnProperty(prefix = AIMConstant.CLUSTER_PROPERTIES_PREFIX, name = AIMConstant.CLUSTER_PROPERTIES_MODE, havingValue = "rabbitmq")
public class RabbitMQConfig {

    protected final InternalLogger logger = InternalLoggerFactory.getInstance(this.getClass());

    /**
     * Upper bound the container may scale up to from its 10 initial consumers.
     */
    final int Max_Concurrent_Consumers = 50;

    @Bean
    public DirectExchange clusterExchange() {
        // Durable and auto-delete, so the exchange is removed once its last binding goes. A message
        // reaches the queue bound with its routing key on every node.
        return new DirectExchange("xin.alum.aim.cluster", true, true);
    }

    @Bean
    public Queue reply() {
        // Each node declares its own queues, removed when it disconnects, so every node receives
        // every message.
        return new AnonymousQueue();
    }

    @Bean
    public Queue message() {
        return new AnonymousQueue();
    }

    @Bean
    public Queue kick() {
        return new AnonymousQueue();
    }

    @Bean
    public Binding bindReply() {
        // Calling reply() and clusterExchange() here yields the container's singleton beans, since
        // @Configuration bean methods are proxied, so the binding refers to the same randomly
        // named queue that the listener container consumes.
        return BindingBuilder.bind(reply()).to(clusterExchange()).with(Constants.REPLY_MESSAGE_INNER_QUEUE);
    }

    @Bean
    public Binding bindMessage() {
        return BindingBuilder.bind(message()).to(clusterExchange()).with(Constants.PUSH_MESSAGE_INNER_QUEUE);
    }

    @Bean
    public Binding bindKick() {
        return BindingBuilder.bind(kick()).to(clusterExchange()).with(Constants.BIND_MESSAGE_INNER_QUEUE);
    }

    @Bean
    public RabbitMessageListener rabbitMessageListener() {
        return new RabbitMessageListener();
    }

    @Bean
    public RabbitTemplate rabbitTemplate(ConnectionFactory connectionFactory) {

        RabbitTemplate rabbitTemplate = new RabbitTemplate(connectionFactory);
        // Spring AMQP invokes this only when the connection factory has publisher confirms
        // enabled; a nack means the broker did not take the message.
        rabbitTemplate.setConfirmCallback((correlationData, ack, cause) -> {
            /// 消息未到达交换机时告警
            if (!ack) {
                logger.error("交换机数据丢失：{}",correlationData);
            }
        });

        // Called for messages the exchange could not route to any queue, provided the publish is
        // mandatory.
        rabbitTemplate.setReturnsCallback(returned -> logger.error("队列监听数据丢失：{}",returned.getMessage()));

        return rabbitTemplate;
    }

    @Bean
    public SimpleMessageListenerContainer messageListenerContainer(ConnectionFactory connectionFactory) {
        SimpleMessageListenerContainer container = new SimpleMessageListenerContainer(connectionFactory);
        container.setQueues(reply(), kick(), message());
        container.setConcurrentConsumers(10);
        container.setMaxConcurrentConsumers(Max_Concurrent_Consumers);
        // A message whose listener throws is discarded instead of requeued, so a bad payload
        // cannot be redelivered endlessly; with AUTO acknowledgement, a normal return acks it.
        container.setDefaultRequeueRejected(false);
        container.setAcknowledgeMode(AcknowledgeMode.AUTO);
        // Needed for the listener, a ChannelAwareMessageListener, to receive the RabbitMQ channel
        // the message was delivered on.
        container.setExposeListenerChannel(true);
        // *消费端的标签策略
        container.setConsumerTagStrategy(queue -> queue.concat("_").concat(UUID.randomUUID().toString()));
        // One listener serves all three queues and tells them apart by routing key.
        container.setMessageListener(rabbitMessageListener());

        return container;
    }

    @Bean
    public RabbitMQPusher rabbitMQPusher() {
        return new RabbitMQPusher();
    }

}
