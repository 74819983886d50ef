package com.eltalix.config;

import org.quartz.spi.JobFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.quartz.SpringBeanJobFactory;

/**
 * Quartz Spring integration.
 *
 * <p>{@link SpringBeanJobFactory} lets Quartz jobs be created with
 * access to the Spring application context.
 */
@Configuration
public class QuartzConfig {

    @Autowired
    private ApplicationContext applicationContext;

    @Bean
    public JobFactory jobFactory() {
        SpringBeanJobFactory factory = new SpringBeanJobFactory();
        // With the context set, job instances are created and autowired as Spring beans; without
        // it, their injected dependencies stay unset.
        factory.setApplicationContext(applicationContext);
        return factory;
    }
}
