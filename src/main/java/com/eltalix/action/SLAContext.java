/*
 * Immutable snapshot of one SLA breach, passed to each SLAAction, which Jackson can also build
 * through the Lombok builder. from copies identity and timing fields from the workflow state and
 * takes the target state and notify target from the parsed config. It keeps the policy's raw
 * violation JSON for the executor to parse again, and stamps the violation time.
 */
package com.eltalix.action;

import com.eltalix.entity.SLAPolicy;
import com.eltalix.entity.WorkflowState;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class SLAContext {
    UUID workflowStateId;
    String entityId;
    String entityType;
    String currentState;
    String targetState;
    Instant enteredAt;
    Instant deadlineAt;
    Instant violatedAt;
    Long overdueMs;
    String notifyTarget;
    String policyViolationJson;
    Map<String, Object> metadata;

    public static SLAContext from(WorkflowState state, SLAPolicy policy,
                                  ViolationActionConfig config) {
        // A single now serves both violatedAt and overdueMs so they agree; e.g. deadline 10:00:00
        // and now 10:02:05 give overdueMs 125000. deadlineAt must be non-null or the subtraction
        // throws.
        Instant now = Instant.now();
        return SLAContext.builder()
                .workflowStateId(state.getId())
                .entityId(state.getEntityId())
                .entityType(state.getEntityType())
                .currentState(state.getCurrentState())
                .targetState(config.getTransitionTo())
                .enteredAt(state.getEnteredAt())
                .deadlineAt(state.getDeadlineAt())
                .violatedAt(now)
                .overdueMs(now.toEpochMilli() - state.getDeadlineAt().toEpochMilli())
                .notifyTarget(config.getNotify())
                .policyViolationJson(policy.getViolationAction())
                .metadata(Map.of())
                .build();
    }
}
