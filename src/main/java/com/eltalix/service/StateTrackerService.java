package com.eltalix.service;

import com.eltalix.entity.SLAPolicy;
import com.eltalix.entity.WorkflowState;
import com.eltalix.event.SLAEvents;
import com.eltalix.repository.WorkflowStateRepository;
import com.eltalix.scheduler.DeadlineScheduler;

import java.time.Instant;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StateTrackerService {

    private static final Logger log = LoggerFactory.getLogger(StateTrackerService.class);

    private final WorkflowStateRepository workflowStateRepository;
    private final SLAPolicyEvaluator policyEvaluator;
    private final DeadlineScheduler deadlineScheduler;
    private final ApplicationEventPublisher eventPublisher;

    /**
     * Start tracking a new state for an entity.
     * If the entity already has an active or paused SLA, this COMPLETES it first (state transition).
     *
     * <p>TRANSACTION BOUNDARY:
     * - Load current active or paused state (if any) and mark as COMPLETED
     * - Create new WorkflowState record
     * - Schedule the deadline trigger
     * - Publish SLAStarted event
     */
    @Transactional
    public WorkflowState trackStateChange(String entityId, String entityType, String newState) {
        // The old ACTIVE or PAUSED row must be completed before the new one is saved. The lookups
        // return a single Optional and expect at most one ACTIVE row per entity.
        log.debug("Tracking state change: {}/{} → {}", entityType, entityId, newState);

        // Close out the previous state's SLA (if any)
        completeExistingActiveState(entityId, entityType);

        // Find matching policy for the new state
        Optional<SLAPolicy> policyOpt = policyEvaluator.findPolicy(entityType, newState);
        // Without a policy the state is still saved as ACTIVE with a null deadline. The overdue
        // query skips such states, and no timer or event follows.
        if (policyOpt.isEmpty()) {
            log.debug("No SLA policy found for {}/{} — state tracked without SLA timer", entityType, newState);
        }

        // Create and persist the new workflow state
        WorkflowState state = buildWorkflowState(entityId, entityType, newState, policyOpt.orElse(null));
        // Saved first so the scheduler receives the persisted instance whose id goes into the job
        // key and job data.
        state = workflowStateRepository.save(state);

        // Schedule the deadline trigger (only if policy exists)
        if (policyOpt.isPresent() && state.getDeadlineAt() != null) {
            // The Quartz implementation only logs scheduling failures, so the event below is
            // published either way.
            deadlineScheduler.scheduleDeadline(state);

            eventPublisher.publishEvent(new SLAEvents.SLAStartedEvent(
                    this, entityId, entityType, newState, state.getDeadlineAt()));

            log.info("SLA timer started for {}/{} state={} deadline={}",
                    entityType, entityId, newState, state.getDeadlineAt());
        }

        return state;
    }

    /**
     * Complete SLA tracking when entity reaches terminal state.
     * Cancels pending deadline trigger and marks state as COMPLETED.
     */
    @Transactional
    public void completeStateTracking(String entityId, String entityType) {
        workflowStateRepository.findByEntityIdAndEntityTypeAndStatus(
                entityId, entityType, WorkflowState.SLAStatus.ACTIVE
        ).ifPresent(state -> {
            // cancelDeadline relies on the quartzJobKey stored on this state. A state without one
            // is skipped.
            state.setStatus(WorkflowState.SLAStatus.COMPLETED);
            workflowStateRepository.save(state);
            deadlineScheduler.cancelDeadline(state);

            eventPublisher.publishEvent(new SLAEvents.SLACompletedEvent(
                    this, entityId, entityType, state.getCurrentState()));

            log.info("SLA completed for {}/{} state={}", entityType, entityId, state.getCurrentState());
        });
    }

    /**
     * Pause the SLA timer.
     * The deadline is extended by the pause duration when resumed.
     */
    @Transactional
    public void pauseSLA(String entityId, String entityType) {
        // Only ACTIVE SLAs can be paused. A PAUSED or missing SLA is left unchanged.
        workflowStateRepository.findByEntityIdAndEntityTypeAndStatus(
                entityId, entityType, WorkflowState.SLAStatus.ACTIVE
        ).ifPresent(state -> {
            state.setStatus(WorkflowState.SLAStatus.PAUSED);
            // resumeSLA measures the pause from this value to extend the deadline.
            state.setPausedAt(Instant.now());
            workflowStateRepository.save(state);
            deadlineScheduler.cancelDeadline(state);

            eventPublisher.publishEvent(new SLAEvents.SLAPausedEvent(this, entityId, entityType));
            log.info("SLA paused for {}/{}", entityType, entityId);
        });
    }

    /**
     * Resume a paused SLA. Recalculates the deadline by adding pause duration.
     *
     * <p>MATH:
     * pauseDuration = resumed_at - paused_at
     * newDeadline = deadline + pauseDuration
     */
    @Transactional
    public void resumeSLA(String entityId, String entityType) {
        workflowStateRepository.findByEntityIdAndEntityTypeAndStatus(
                entityId, entityType, WorkflowState.SLAStatus.PAUSED
        ).ifPresent(state -> {
            Instant now = Instant.now();
            // pausedAt must be set, as pauseSLA does for every PAUSED state. Example: paused at
            // 10:00:00 and resumed at 10:05:00 gives 300000 ms, so a 12:00:00 deadline moves to
            // 12:05:00.
            long pausedDurationMs = now.toEpochMilli() - state.getPausedAt().toEpochMilli();

            // Recalculate deadline accounting for pause time
            state.setTotalPausedMs(state.getTotalPausedMs() + pausedDurationMs);
            if (state.getDeadlineAt() != null) {
                state.setDeadlineAt(state.getDeadlineAt().plusMillis(pausedDurationMs));
            }
            // Cleared so that the next pause records its own start.
            state.setPausedAt(null);
            state.setStatus(WorkflowState.SLAStatus.ACTIVE);

            workflowStateRepository.save(state);
            // Replaces the job under the same key with the extended deadline. If that deadline
            // already passed, the job fires immediately.
            deadlineScheduler.scheduleDeadline(state);

            eventPublisher.publishEvent(new SLAEvents.SLAResumedEvent(
                    this, entityId, entityType, state.getDeadlineAt()));

            log.info("SLA resumed for {}/{} new deadline={}", entityType, entityId, state.getDeadlineAt());
        });
    }

    /**
     * Cancel an SLA entirely.
     */
    @Transactional
    public void cancelSLA(String entityId, String entityType) {
        // Only ACTIVE SLAs are cancelled here, and no event is published.
        workflowStateRepository.findByEntityIdAndEntityTypeAndStatus(
                entityId, entityType, WorkflowState.SLAStatus.ACTIVE
        ).ifPresentOrElse(state -> {
            state.setStatus(WorkflowState.SLAStatus.CANCELLED);
            workflowStateRepository.save(state);
            deadlineScheduler.cancelDeadline(state);
            log.info("SLA cancelled for {}/{}", entityType, entityId);
        }, () -> log.debug("No active SLA found to cancel for {}/{}", entityType, entityId));
    }

    // ── Private helpers ──────────────────────────────────────────────────────

    private void completeExistingActiveState(String entityId, String entityType) {
        // A PAUSED state is closed as well, so that a later resume cannot bring back a second
        // ACTIVE row.
        workflowStateRepository.findByEntityIdAndEntityTypeAndStatus(
                entityId, entityType, WorkflowState.SLAStatus.ACTIVE
        ).or(() -> workflowStateRepository.findByEntityIdAndEntityTypeAndStatus(
                entityId, entityType, WorkflowState.SLAStatus.PAUSED)
        ).ifPresent(existing -> {
            // Marked COMPLETED without an SLACompletedEvent, unlike completeStateTracking.
            existing.setStatus(WorkflowState.SLAStatus.COMPLETED);
            workflowStateRepository.save(existing);
            deadlineScheduler.cancelDeadline(existing);
        });
    }

    private WorkflowState buildWorkflowState(
            String entityId, String entityType, String state, SLAPolicy policy
    ) {
        Instant now = Instant.now();
        // Example: a durationSeconds of 3600 gives a deadline one hour after enteredAt.
        Instant deadline = policy != null
                ? now.plusSeconds(policy.getDurationSeconds())
                : null;

        // Every new state starts ACTIVE with zero paused time, even without a policy.
        return WorkflowState.builder()
                .entityId(entityId)
                .entityType(entityType)
                .currentState(state)
                .enteredAt(now)
                .deadlineAt(deadline)
                .status(WorkflowState.SLAStatus.ACTIVE)
                .policyId(policy != null ? policy.getId() : null)
                .totalPausedMs(0L)
                .build();
    }

    public StateTrackerService(WorkflowStateRepository workflowStateRepository, SLAPolicyEvaluator policyEvaluator,
            DeadlineScheduler deadlineScheduler, ApplicationEventPublisher eventPublisher) {
        this.workflowStateRepository = workflowStateRepository;
        this.policyEvaluator = policyEvaluator;
        this.deadlineScheduler = deadlineScheduler;
        this.eventPublisher = eventPublisher;
    }


}
