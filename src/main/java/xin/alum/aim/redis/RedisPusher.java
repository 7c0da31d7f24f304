/*
 * Publishes cluster payloads to a Redis channel through the JSON-valued template that RedisConfig
 * builds.
 */
package xin.alum.aim.redis;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;

import xin.alum.aim.cluster.ClusterPusher;

/**
 * push器实例 -> 由AIM集群模式为redis时使用初始化
 */
class RedisPusher extends ClusterPusher {

    @Autowired
    private RedisTemplate<String, Serializable> redisTemplate;

    @Override
    protected <T> boolean push(String channel, T d) {
        redisTemplate.convertAndSend(channel, d);
        // Always reports success; a send failure surfaces as an exception instead.
        return true;
    }
}
