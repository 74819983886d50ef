package com.eltalix.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.client.RestTemplate;

/**
 * Master configuration for the SLA Engine.
 *
 * <p>Key details:
 * <ul>
 *   <li>{@code @EnableScheduling} — activates scheduled tasks.</li>
 *   <li>{@code @EnableCaching} — activates caching for the SLA policy caches.</li>
 *   <li>{@code @EntityScan} / {@code @EnableJpaRepositories} — scan the
 *       {@code com.eltalix} package for entities and repositories.</li>
 * </ul>
 */
@Configuration
@EnableScheduling
@EnableCaching
@EntityScan(basePackages = "com.eltalix")
@EnableJpaRepositories(basePackages = "com.eltalix")
public class EltaLixConfig {

    /**
     * Jackson ObjectMapper with JavaTimeModule.
     * Registered only if the host application has not provided its own.
     */
    @Bean
    @ConditionalOnMissingBean(ObjectMapper.class)
    public ObjectMapper objectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Adds support for java.time types such as Instant; without it Jackson cannot serialize or
        // deserialize them.
        mapper.registerModule(new JavaTimeModule());
        return mapper;
    }

    /**
     * RestTemplate for HTTP calls.
     * Registered only if the host application has not provided its own.
     */
    @Bean
    @ConditionalOnMissingBean(RestTemplate.class)
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    /**
     * Simple in-memory cache manager.
     * Registered only if the host application has not provided its own.
     */
    @Bean
    @ConditionalOnMissingBean(CacheManager.class)
    public CacheManager cacheManager() {
        // With names given up front, this manager serves only these two caches, and any other
        // cache name resolves to null. Entries never expire, so cached policies stay until
        // evicted.
        return new ConcurrentMapCacheManager("slaPolicies", "slaPoliciesByType");
    }

}
