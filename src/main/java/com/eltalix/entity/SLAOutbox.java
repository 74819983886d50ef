/*
 * Persists one queued unit of work per violation: the serialized SLAContext, its processing status
 * and its retry bookkeeping. Entries refer to the WorkflowState and the SLAViolationLog by bare
 * id, with no JPA relation, so each row is read and saved on its own. In ViolationPipelineTest a
 * failing attempt raises attemptCount and moves scheduledAt forward, and an entry that reaches
 * five failed attempts ends as DEAD_LETTER.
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
 * A violation's actions waiting to run: written with the violation, worked off by the
 * OutboxProcessor.
 */
@Entity
@Table(name = "sla_outbox")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SLAOutbox {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    /**
     * A bare id; the tests find an entity's entries by filtering on this column.
     */
    @Column(name = "workflow_state_id", nullable = false)
    private UUID workflowStateId;

    /**
     * Nullable, unlike workflowStateId; in the retry test the processed outcome is written back to
     * the log row it names.
     */
    @Column(name = "violation_log_id")
    private UUID violationLogId;

    /** The violation's SLAContext as JSON. */
    @Column(name = "payload", nullable = false, columnDefinition = "TEXT")
    private String payload;

    /**
     * Stored by name, so reordering the constants leaves saved rows intact, but renaming one does
     * not.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 20)
    private OutboxStatus status;

    /**
     * Earliest time the entry may run; retryFailedEntries skips FAILED entries whose scheduledAt
     * is still ahead.
     */
    @Column(name = "scheduled_at", nullable = false)
    private Instant scheduledAt;

    /**
     * A primitive int, so an entry built without it starts at 0.
     */
    @Column(name = "attempt_count", nullable = false)
    private int attemptCount;

    @Column(name = "last_attempted_at")
    private Instant lastAttemptedAt;

    @Column(name = "processed_at")
    private Instant processedAt;

    @Column(name = "error_message", columnDefinition = "TEXT")
    private String errorMessage;

    public enum OutboxStatus {
        PENDING,
        PROCESSING,
        COMPLETED,
        FAILED,
        DEAD_LETTER
    }
}
