/*
 * Sets up the SLA engine inside a Spring Boot application: it binds properties under the "sla"
 * prefix, scans the com.eltalix packages and imports EltaLixConfig, then supplies a default
 * SLATrackingAspect bean.
 */
package com.eltalix.starter.autoconfig;

import com.eltalix.config.EltaLixConfig;
import com.eltalix.starter.aop.SLATrackingAspect;
import com.eltalix.starter.properties.EltaLixProperties;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Import;

/**
 * Spring Boot auto-configuration for SLA Engine.
 *
 * Imports EltaLixConfig, scans the com.eltalix packages,
 * registers SLATrackingAspect, and enables the config properties.
 */
@AutoConfiguration
@EnableConfigurationProperties(EltaLixProperties.class)
@ComponentScan(basePackages = "com.eltalix")
@Import(EltaLixConfig.class)
public class EltaLixAutoConfiguration {

    /**
     * With no type given, the missing-bean condition checks the method's return type, so an
     * application that defines its own SLATrackingAspect bean keeps it and this default is
     * skipped.
     */
    @Bean
    @ConditionalOnMissingBean
    public SLATrackingAspect slaTrackingAspect() {
        return new SLATrackingAspect();
    }
}
