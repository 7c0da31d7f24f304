/*
 * Spring configuration that is active only when the AIM cluster mode property equals redis, and is
 * ordered before Redis auto-configuration. It builds the template that RedisPusher publishes with,
 * the three listener beans, and one listener container. The container subscribes the listeners to
 * the push, bind and reply channels, so data published by any node comes back into each node's
 * listeners.
 */
package xin.alum.aim.redis;

import java.io.Serializable;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import xin.alum.aim.constant.AIMConstant;
import xin.alum.aim.constant.Constants;
import xin.alum.aim.model.Pusher;

/**
 * AIM Redis配置，当且仅当配置AIM集群模式为redis时，自动生效
 *
 */
@AutoConfigureBefore({RedisAutoConfiguration.class})
@ConditionalOnProperty(prefix = AIMConstant.CLUSTER_PROPERTIES_PREFIX, name = AIMConstant.CLUSTER_PROPERTIES_MODE, havingValue = "redis")
public class RedisConfig {

    // Keys are plain strings and values are written as JSON by Jackson; the listeners read the
    // same JSON back with JSONUtils.
    @Bean
    public RedisTemplate<String, Serializable> aimRedisTemplate(LettuceConnectionFactory connectionFactory) {
        var redisTemplate = new RedisTemplate<String, Serializable>();
        redisTemplate.setKeySerializer(new StringRedisSerializer());
        // The serializer is typed to Pusher, the wrapper that the push and reply listeners decode.
        redisTemplate.setValueSerializer(new Jackson2JsonRedisSerializer(Pusher.class));
        redisTemplate.setConnectionFactory(connectionFactory);
        return redisTemplate;
    }

    // The listeners are created as beans here so that Spring fills their @Autowired fields; their
    // classes are package-private.
    @Bean
    public KickMessageListener kickMessageListener() {
        return new KickMessageListener();
    }

    @Bean
    public PushMessageListener pushMessageListener() {
        return new PushMessageListener();
    }

    @Bean
    public ReplyMessageListener replyMessageListener() {
        return new ReplyMessageListener();
    }

    // Takes the generic RedisConnectionFactory, whereas the template bean needs a Lettuce factory
    // specifically.
    @Bean
    public RedisMessageListenerContainer redisMessageListenerContainer(
            RedisConnectionFactory connectionFactory,
            PushMessageListener pushMessageListener,
            KickMessageListener kickMessageListener,
            ReplyMessageListener replyMessageListener) {
        var container = new RedisMessageListenerContainer();
        // If the probe connection is already closed, the container is returned without a factory
        // or listeners, so this node receives no cluster messages. The probe is closed after.
        var probe = connectionFactory.getConnection();
        if (!probe.isClosed()) {
            container.setConnectionFactory(connectionFactory);
            container.addMessageListener(pushMessageListener, new ChannelTopic(Constants.PUSH_MESSAGE_INNER_QUEUE));
            // Kick notifications travel on the bind channel.
            container.addMessageListener(kickMessageListener, new ChannelTopic(Constants.BIND_MESSAGE_INNER_QUEUE));
            container.addMessageListener(replyMessageListener, new ChannelTopic(Constants.REPLY_MESSAGE_INNER_QUEUE));
        }
        // The probe only checks connectivity; closing it releases the connection whether or not
        // listeners were added.
        probe.close();
        return container;
    }

    @Bean
    public RedisPusher redisPusher() {
        return new RedisPusher();
    }
}
