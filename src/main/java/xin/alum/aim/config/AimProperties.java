/*
 * Binds the alum.aim settings: whether the server runs, its port, TLS, and the nested thread, idle
 * and cluster groups, each with a default when unset.
 */
package xin.alum.aim.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * AIM服务配置，前缀alum.aim
 */
@Data
@ConfigurationProperties(prefix = "alum.aim")
public class AimProperties {
    /**
     * 是否启用服务
     */
    private boolean enable = true;
    /**
     * 服务端口
     */
    private int port = 7001;
    /**
     * 是否启用TLS（自签名证书）
     */
    private boolean ssl = false;
    private ThreadPool threads = new ThreadPool();
    private IdleTime idle = new IdleTime();
    private Cluster cluster = new Cluster();

    /**
     * 集群配置
     */
    @Data
    public static class Cluster {
        /**
         * Defaults to None; the test suites set redis or rabbitmq through alum.aim.cluster.mode.
         */
        private ClusterMode mode = ClusterMode.None;
    }

    /**
     * 集群模式，取值即alum.aim.cluster.mode的配置字符串
     */
    public enum ClusterMode {
        None, redis, rabbitmq
    }
}
