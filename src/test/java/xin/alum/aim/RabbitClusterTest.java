package xin.alum.aim;

import org.junit.jupiter.api.BeforeAll;

/**
 * Needs rabbitmq-server on this machine (spring.rabbitmq.* defaults).
 */
class RabbitClusterTest extends ClusterTest {
    @BeforeAll
    static void start() throws Exception {
        start("rabbitmq");
    }
}
