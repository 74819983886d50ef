/*
 * Records one detected violation: which WorkflowState and entity overran, in what state, when, and
 * by how many milliseconds. ViolationPipelineTest reads these rows newest first by workflowStateId
 * and checks both outcome and actionTaken after the outbox has run.
 */
package com.eltalix.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Audit record of one violation; its outcome and actionTaken are filled in by the outbox.
 */
@Entity
@Table(name = "sla_violation_log")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SLAViolationLog {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    @Column(name = "workflow_state_id", nullable = false)
    private UUID workflowStateId;

    @Column(name = "entity_id", nullable = false, length = 255)
    private String entityId;

    @Column(name = "entity_type", nullable = false, length = 100)
    private String entityType;

    /**
     * Held as a plain string rather than a reference to the state row.
     */
    @Column(name = "state_at_violation", nullable = false, length = 100)
    private String stateAtViolation;

    @Column(name = "violated_at", nullable = false)
    private Instant violatedAt;

    /**
     * A nullable wrapper; the poller test expects at least 5000 here for a deadline five seconds
     * past.
     */
    @Column(name = "overdue_ms")
    private Long overdueMs;

    /**
     * Stored by name; the retry test expects PARTIAL_FAILURE once a WEBHOOK entry is
     * dead-lettered.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "outcome", length = 20)
    private Outcome outcome;

    /** JSON summary of the actions run for this violation. */
    @Column(name = "action_taken", columnDefinition = "TEXT")
    private String actionTaken;

    public enum Outcome {
        SUCCESS,
        FAILED,
        PARTIAL_FAILURE
    }
}
