/*
 * Boots the Spring context, builds an AimReceiver through the context's bean factory so its
 * dependencies are injected, and hands it to AIM.Builder as the request handler before starting
 * the server with the context.
 */
package xin.alum.aim;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

import xin.alum.aim.handler.AimReceiver;

/**
 * AIM服务启动类
 */
@SpringBootApplication
public class AimApplication {

    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(AimApplication.class, args);
        AimReceiver receiver = context.getAutowireCapableBeanFactory().createBean(AimReceiver.class);
        new AIM.Builder().setAimRequest(receiver).run(context);
    }
}
