package com.eltalix.starter.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration properties for the SLA Engine.
 *
 * All properties are configurable via {@code application.yml}:
 * <pre>
 * sla:
 *   scheduler:
 *     type: quartz
 *   poller:
 *     interval-ms: 60000
 *     batch-size: 100
 *   outbox:
 *     poll-interval-ms: 5000
 *     retry-interval-ms: 30000
 *     max-attempts: 5
 * </pre>
 */
@Data
@ConfigurationProperties(prefix = "sla")
public class EltaLixProperties {

    /**
     * Nested groups start populated so their getters never return null when a section is missing
     * from application.yml. Binding then overrides only the keys given, keeping the other
     * defaults.
     */
    private Scheduler scheduler = new Scheduler();
    private Poller poller = new Poller();
    private Outbox outbox = new Outbox();

    @Data
    public static class Scheduler {
        /** Schedule backend type. Default: "quartz". */
        private String type = "quartz";
    }

    /**
     * Kebab-case keys such as interval-ms bind to these camelCase fields. All interval values are
     * in milliseconds, so 60000 means one minute.
     */
    @Data
    public static class Poller {
        /** Polling interval in milliseconds. Default: 60 seconds. */
        private long intervalMs = 60000L;
        /** Poller batch size. Default: 100. */
        private int batchSize = 100;
    }

    @Data
    public static class Outbox {
        /** Outbox poll interval in milliseconds. Default: 5 seconds. */
        private long pollIntervalMs = 5000L;
        /** Outbox retry interval in milliseconds. Default: 30 seconds. */
        private long retryIntervalMs = 30000L;
        /** Max delivery attempts. Default: 5. */
        private int maxAttempts = 5;
    }
}
