package com.eltalix.metrics;

import com.eltalix.event.SLAEvents;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Centralised Micrometer metric definitions for the SLA Engine.
 *
 * Metrics exposed:
 *
 *   sla_active_count                  Gauge  — current number of active (non-violated) timers
 *   sla_violations_total              Counter — total violations, tagged by entity_type + state
 *   sla_started_total                 Counter — total SLA timers started
 *   sla_completed_total               Counter — total SLAs completed on time (no violation)
 *   sla_processing_duration           Timer   — time to process a violation (tagged by operation)
 *   sla_overdue_duration_ms           Summary — how many ms overdue a violation was when detected
 */
@Component
public class SLAMetrics {

    private static final Logger log = LoggerFactory.getLogger(SLAMetrics.class);

    private final MeterRegistry registry;

    /** Atomic gauge reference so the gauge always reads the current count. */
    private final AtomicLong activeSLAsGauge;

    /**
     * Micrometer gauges keep only a weak reference to their state object, so this field is what
     * keeps the counter alive and the gauge reporting.
     */
    public SLAMetrics(MeterRegistry registry) {
        this.registry = registry;
        this.activeSLAsGauge = new AtomicLong(0);

        // Gauge is a live reference — Micrometer reads it on every scrape
        Gauge.builder("sla_active_count", activeSLAsGauge, AtomicLong::doubleValue)
             .description("Number of currently active (non-violated) SLA timers")
             .register(registry);
    }

    // ------------------------------------------------------------------ //
    //  Counters
    // ------------------------------------------------------------------ //

    /** Call when an SLA is violated. */
    public void recordViolation(String entityType, String state) {
        // Registering with the same name and tags returns the existing counter, so building it on
        // each call adds no meters. Each distinct entity type and state pair becomes its own
        // series.
        Counter.builder("sla_violations_total")
               .description("Total SLA violations")
               .tag("entity_type", entityType)
               .tag("state", state)
               .register(registry)
               .increment();

        // The gauge stays accurate only if each started SLA ends in exactly one violation or
        // completion; repeated calls for the same SLA push it below the true count, even negative.
        activeSLAsGauge.decrementAndGet();
    }

    /** Call when a new SLA timer is started. */
    public void recordSLAStarted(String entityType) {
        activeSLAsGauge.incrementAndGet();
        Counter.builder("sla_started_total")
               .description("Total SLA timers started")
               .tag("entity_type", entityType)
               .register(registry)
               .increment();
    }

    /** Call when an entity reaches a terminal state before its SLA deadline. */
    public void recordSLACompleted(String entityType) {
        // Shares the same decrement rule as recordViolation; cancellation and pausing never change
        // the gauge here.
        activeSLAsGauge.decrementAndGet();
        Counter.builder("sla_completed_total")
               .description("Total on-time SLA completions")
               .tag("entity_type", entityType)
               .register(registry)
               .increment();
    }

    /** Counts every timer StateTrackerService starts. */
    @EventListener
    public void onSLAStarted(SLAEvents.SLAStartedEvent event) {
        recordSLAStarted(event.getEntityType());
    }

    /** Counts every SLA StateTrackerService completes. */
    @EventListener
    public void onSLACompleted(SLAEvents.SLACompletedEvent event) {
        recordSLACompleted(event.getEntityType());
    }

    // ------------------------------------------------------------------ //
    //  Distribution summary — how overdue was this violation?
    // ------------------------------------------------------------------ //

    /**
     * Records how many milliseconds overdue an SLA was when detected.
     */
    public void recordOverdueDuration(String entityType, long overdueMs) {
        DistributionSummary.builder("sla_overdue_duration_ms")
                .description("How overdue (in ms) violations were when detected")
                .tag("entity_type", entityType)
                .register(registry)
                .record(overdueMs);
    }

    // ------------------------------------------------------------------ //
    //  Timer — processing duration
    // ------------------------------------------------------------------ //

    /**
     * Returns a Timer sample for measuring the duration of a block of code;
     * finish it with stopTimer.
     */
    public Timer.Sample startTimer() {
        return Timer.start(registry);
    }

    /**
     * The elapsed time goes to the timer chosen at stop, so operation and success tags can be
     * decided after the work ends. For example, stopping with success false records into the
     * success="false" series.
     */
    public void stopTimer(Timer.Sample sample, String operation, boolean success) {
        sample.stop(
            Timer.builder("sla_processing_duration")
                 .description("Time to process SLA violation")
                 .tag("operation", operation)
                 .tag("success", String.valueOf(success))
                 .register(registry)
        );
    }

    /**
     * Sets the gauge to the given active SLA count.
     */
    public void setActiveSLACount(long count) {
        // Overwrites the running count; later increments and decrements continue from it, so
        // setting 40 and then recording a violation gives 39.
        activeSLAsGauge.set(count);
    }
}
