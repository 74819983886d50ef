package com.eltalix.processor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eltalix.action.SLAActionExecutor;
import com.eltalix.action.SLAContext;
import com.eltalix.action.ViolationActionConfig;
import com.eltalix.entity.SLAOutbox;
import com.eltalix.entity.SLAPolicy;
import com.eltalix.entity.SLAViolationLog;
import com.eltalix.entity.WorkflowState;
import com.eltalix.event.SLAEvents;
import com.eltalix.metrics.SLAMetrics;
import com.eltalix.repository.SLAOutboxRepository;
import com.eltalix.repository.SLAViolationLogRepository;
import com.eltalix.repository.WorkflowStateRepository;
import com.eltalix.service.SLAPolicyEvaluator;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * ViolationProcessor — core business logic for processing a detected SLA violation.
 *
 * When called (from Quartz or from the fallback poller) for a WorkflowState whose
 * deadline has passed and whose status is still ACTIVE, this service:
 *
 *   1. Loads the workflow state with a lock to prevent concurrent processing
 *      by both the Quartz job and the poller.
 *   2. Idempotency check: if the state is no longer ACTIVE, we exit immediately.
 *   3. Transitions the status to VIOLATED.
 *   4. Resolves the applicable SLAPolicy, falling back to an audit-only policy.
 *   5. Builds an SLAContext snapshot and writes an audit record to the violation log.
 *   6. Writes the context to the outbox for asynchronous action execution.
 *   7. Records a violation metric.
 *   8. Publishes an SLAViolatedEvent.
 *
 * The entire method runs in a single transaction so that the status change,
 * outbox entry, and audit log are committed together.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class ViolationProcessor {

    private final WorkflowStateRepository workflowStateRepository;
    private final SLAViolationLogRepository violationLogRepository;
    private final SLAOutboxRepository outboxRepository;
    private final SLAPolicyEvaluator policyEvaluator;
    private final SLAActionExecutor actionExecutor;
    private final ApplicationEventPublisher eventPublisher;
    private final SLAMetrics metrics;
    private final ObjectMapper objectMapper;

    @Transactional
    public void process(UUID workflowStateId) {
        log.debug("Processing potential violation for workflowStateId={}", workflowStateId);

        // Acquire lock. This is the primary guard against
        // concurrent processing from both Quartz firing and the poller.
        Optional<WorkflowState> stateOpt = workflowStateRepository.findByIdWithLock(workflowStateId);
        // An unknown id returns normally, so neither the Quartz job nor the poller treats it as an
        // error.
        if (stateOpt.isEmpty()) {
            log.warn("WorkflowState not found for id={} — skipping", workflowStateId);
            return;
        }

        WorkflowState state = stateOpt.get();

        // Idempotency: only process ACTIVE states
        if (!state.isActive()) {
            log.debug("WorkflowState {} is already {} — skipping violation processing",
                    workflowStateId, state.getStatus());
            return;
        }

        // Sanity check: deadline must genuinely be in the past
        Instant now = Instant.now();
        // A null deadline does not count as future, so such a state is processed as violated.
        if (state.getDeadlineAt() != null && state.getDeadlineAt().isAfter(now)) {
            log.debug("WorkflowState {} deadline {} not yet reached — skipping",
                    workflowStateId, state.getDeadlineAt());
            return;
        }

        // Transition to VIOLATED
        state.setStatus(WorkflowState.SLAStatus.VIOLATED);
        // This is saved before the policy lookup and the log and outbox writes. They share one
        // transaction, so a runtime exception after this point also rolls back the VIOLATED
        // status.
        workflowStateRepository.save(state);

        // Resolve applicable policy
        Optional<SLAPolicy> policyOpt = policyEvaluator.findPolicy(
                state.getEntityType(), state.getCurrentState());

        // With no matching policy, an unsaved policy with duration 0 and only the AUDIT_LOG action
        // is used, so the violation still gets a log row and an outbox entry.
        SLAPolicy policy = policyOpt.orElseGet(() -> buildFallbackPolicy(state));

        // Parse action config from the policy
        ViolationActionConfig config = parseActionConfig(policy.getViolationAction());

        // Build context snapshot
        SLAContext context = SLAContext.from(state, policy, config);

        // Write audit log entry
        SLAViolationLog violationLog = writeViolationLog(state, context);

        // Write outbox entry for async action processing
        writeOutboxEntry(state, violationLog, context);

        // Record metric
        metrics.recordViolation(state.getEntityType(), state.getCurrentState());
        metrics.recordOverdueDuration(state.getEntityType(), context.getOverdueMs());

        // Publish event for in-process consumers
        eventPublisher.publishEvent(new SLAEvents.SLAViolatedEvent(this, context));

        log.info("SLA violation recorded for {}/{} state={} overdue={}ms",
                state.getEntityType(), state.getEntityId(), state.getCurrentState(),
                context.getOverdueMs());
    }

    private SLAViolationLog writeViolationLog(WorkflowState state, SLAContext context) {
        // Outcome starts as SUCCESS. OutboxProcessor overwrites it only on completion or
        // dead-lettering, so the row still shows SUCCESS while its outbox entry is retrying.
        SLAViolationLog log = SLAViolationLog.builder()
                .workflowStateId(state.getId())
                .entityId(state.getEntityId())
                .entityType(state.getEntityType())
                .stateAtViolation(state.getCurrentState())
                .violatedAt(context.getViolatedAt())
                .overdueMs(context.getOverdueMs())
                .outcome(SLAViolationLog.Outcome.SUCCESS)   // updated later when action runs
                .build();
        // The id of the saved row is needed by writeOutboxEntry as violationLogId, so this write
        // must come first.
        return violationLogRepository.save(log);
    }

    private void writeOutboxEntry(WorkflowState state,
                                   SLAViolationLog violationLog,
                                   SLAContext context) {
        String payload = serializeContext(context);
        // scheduledAt is set to now, matching the time passed to the pending query. attemptCount
        // starts at 0, so MAX_ATTEMPTS allows five attempts.
        SLAOutbox outbox = SLAOutbox.builder()
                .workflowStateId(state.getId())
                .violationLogId(violationLog.getId())
                .payload(payload)
                .status(SLAOutbox.OutboxStatus.PENDING)
                .scheduledAt(Instant.now())
                .attemptCount(0)
                .build();
        outboxRepository.save(outbox);
    }

    private SLAPolicy buildFallbackPolicy(WorkflowState state) {
        return SLAPolicy.builder()
                .entityType(state.getEntityType())
                .state(state.getCurrentState())
                .durationSeconds(0L)
                .violationAction("{\"actions\":[\"AUDIT_LOG\"]}")
                .build();
    }

    /**
     * Null or unparsable JSON yields an empty config instead of failing the transaction.
     */
    private ViolationActionConfig parseActionConfig(String json) {
        if (json == null) {
            return ViolationActionConfig.builder().build();
        }
        try {
            return objectMapper.readValue(json, ViolationActionConfig.class);
        } catch (Exception e) {
            return ViolationActionConfig.builder().build();
        }
    }

    private String serializeContext(SLAContext context) {
        try {
            return objectMapper.writeValueAsString(context);
        } catch (Exception e) {
            // On a serialization error the violation is still committed, with an empty JSON object
            // as the outbox payload.
            return "{}";
        }
    }
}
