/*
 * Checks the Micrometer meters the state tracker keeps: starting a state under an active policy
 * adds one to sla_started_total for its entity type and raises the sla_active_count gauge, and
 * completing it adds one to sla_completed_total and lowers the gauge again. The gauge is read
 * first and compared as a delta, since other tests share the registry.
 */
package com.eltalix.metrics;

import com.eltalix.entity.SLAPolicy;
import com.eltalix.service.SLAPolicyEvaluator;
import com.eltalix.service.StateTrackerService;

import io.micrometer.core.instrument.MeterRegistry;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest
@AutoConfigureMockMvc
class SLAMetricsTest {

    @Autowired private MeterRegistry meterRegistry;
    @Autowired private StateTrackerService stateTrackerService;
    @Autowired private SLAPolicyEvaluator policyEvaluator;

    @Test
    void startedAndCompletedTimersAreCountedAndMoveTheActiveGauge() {
        // METRIC_ORDER is used only here, so the per-type counters start at zero and exactly 1.0
        // can be expected.
        policyEvaluator.savePolicy(SLAPolicy.builder().entityType("METRIC_ORDER").state("OPEN")
                .durationSeconds(3600L).active(true).build());
        double active = meterRegistry.get("sla_active_count").gauge().value();

        stateTrackerService.trackStateChange("m1", "METRIC_ORDER", "OPEN");

        assertThat(meterRegistry.counter("sla_started_total", "entity_type", "METRIC_ORDER").count()).isEqualTo(1.0);
        assertThat(meterRegistry.get("sla_active_count").gauge().value()).isEqualTo(active + 1);

        stateTrackerService.completeStateTracking("m1", "METRIC_ORDER");

        assertThat(meterRegistry.counter("sla_completed_total", "entity_type", "METRIC_ORDER").count()).isEqualTo(1.0);
        assertThat(meterRegistry.get("sla_active_count").gauge().value()).isEqualTo(active);
    }
}
