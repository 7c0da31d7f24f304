/*
 * Holds the component's process-wide state in static fields: cluster factory, cluster message
 * strategy, properties and request receiver. The nested Builder fills those fields and then starts
 * the server with AimServer.run. Builder setters return the same Builder so calls can be chained.
 * Each run variant first replaces AIM.properties and then hands that same object to AimServer.run,
 * so the shared field and the started server hold one configuration.
 */
package xin.alum.aim;

import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import lombok.SneakyThrows;

import org.springframework.context.ApplicationContext;

import xin.alum.aim.config.AimProperties;
import xin.alum.aim.constant.AIMConstant;
import xin.alum.aim.groups.ClusterFactory;
import xin.alum.aim.groups.ClusterMessage;
import xin.alum.aim.handler.AimReceiver;
import xin.alum.aim.server.AimServer;

/**
 * AIM组件工具类
 */
public final class AIM {

    /**
     * Throwing here also stops instantiation through reflection, not only through a normal
     * constructor call.
     */
    private AIM() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    protected static InternalLogger logger = InternalLoggerFactory.getInstance(AIM.class);

    /**
     * 集群工厂类
     */
    public static ClusterFactory clusterFactory;

    /**
     * 集群消息持久策略类
     */
    public static ClusterMessage clusterMessage;

    /**
     * The no-argument run() starts with this default instance unless a run overload or other code
     * has replaced it.
     */
    public static AimProperties properties = new AimProperties();

    /**
     * AIM服务请求分发器
     */
    public static AimReceiver request = new AimReceiver();

    public static class Builder {
        /**
         * 设置集群消息持久化类
         *
         * @param message 实现类
         * @return Builder
         */
        public Builder setClusterMessage(ClusterMessage message) {
            AIM.clusterMessage = message;
            return this;
        }

        /**
         * 设置请求接口实现类
         *
         * @param request 请求接口实现类
         * @return Builder
         */
        public Builder setAimRequest(AimReceiver request) {
            AIM.request = request;
            return this;
        }

        /**
         * 使用当前的AimProperties配置启动服务
         */
        @SneakyThrows
        public void run() {
            run(properties);
        }

        /**
         * 通过配置化参数启动服务
         *
         * @param aimProperties 完整的配置化参数
         */
        @SneakyThrows
        public void run(AimProperties aimProperties) {
            properties = aimProperties;
            AimServer.run(properties);
        }

        /**
         * 通过Spring配置的AimProperties启动服务
         * 集群模式下自动适配使用Spring配置中ClusterFactory的实现类
         *
         * @param context Spring应用上下文
         */
        @SneakyThrows
        public void run(ApplicationContext context) {
            properties = context.getBean(AimProperties.class);
            // In None mode clusterFactory is left as it was, so it stays null unless set
            // elsewhere; any other mode needs a ClusterFactory bean, and getBean throws if the
            // context has none.
            switch (properties.getCluster().getMode()) {
                case None:
                    logger.warn("{} 服务未开启集群模式", AIMConstant.PROJECT_NAME);
                    break;
                default:
                    logger.warn("{} 服务开启【{}】集群模式", AIMConstant.PROJECT_NAME, properties.getCluster().getMode());
                    clusterFactory = context.getBean(ClusterFactory.class);
                    break;
            }
            AimServer.run(properties);
        }
    }
}
