/*
 * Spring configuration that imports AimProperties as a bean and registers this package for
 * auto-configuration; Lombok generates the accessors.
 */
package xin.alum.aim.config;

import javax.annotation.Resource;

import lombok.Data;

import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Aim服务初始化配置
 * 
 **/
@Configuration
@AutoConfigurationPackage
@Import(AimProperties.class)
@Data
public class AimConfig {

    /**
     * Spring fills this from the AimProperties bean imported above.
     */
    @Resource
    private AimProperties aimProperties;
}
