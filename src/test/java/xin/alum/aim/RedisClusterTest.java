package xin.alum.aim;

import org.junit.jupiter.api.BeforeAll;

/**
 * Needs redis-server on this machine (spring.redis.* defaults).
 */
class RedisClusterTest extends ClusterTest {
    @BeforeAll
    static void start() throws Exception {
        start("redis");
    }
}
