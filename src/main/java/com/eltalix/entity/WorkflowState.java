/*
 * JPA entity holding one SLA timer for a tracked entity while it sits in a given state: who it
 * belongs to, when the state was entered, its raw deadline, its status, pause bookkeeping and the
 * policy and scheduled job it belongs to. Before the first insert, the lifecycle callbacks stamp
 * the timestamps and fill in the default status and paused total, and every update refreshes
 * updatedAt. effectiveDeadline combines deadlineAt with totalPausedMs, so pausing pushes the
 * deadline later without rewriting the raw value.
 */
package com.eltalix.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The first index serves scans that filter by status and deadline column together; the second
 * serves lookups by entity id, type and current state.
 */
@Entity
@Table(
    name = "workflow_state",
    indexes = {
        @Index(name = "idx_workflow_sla_scan",
               columnList = "status, deadline_at"),
        @Index(name = "idx_workflow_entity",
               columnList = "entity_id, entity_type, current_state")
    }
)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WorkflowState {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    // Together with entityType this identifies the tracked object, so the same id under different
    // types is a different record.
    @Column(name = "entity_id", nullable = false, length = 255)
    private String entityId;

    @Column(name = "entity_type", nullable = false, length = 100)
    private String entityType;

    @Column(name = "current_state", nullable = false, length = 100)
    private String currentState;

    @Column(name = "entered_at", nullable = false)
    private Instant enteredAt;

    /** Raw deadline, before time spent paused is added. May be null. */
    @Column(name = "deadline_at")
    private Instant deadlineAt;

    // Stored as the constant name, so renaming a constant orphans rows that hold the old name; the
    // length of 20 must fit the longest name.
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 20)
    private SLAStatus status;

    /** Moment the SLA was paused */
    @Column(name = "paused_at")
    private Instant pausedAt;

    /** Accumulated milliseconds spent in PAUSED state */
    @Builder.Default
    @Column(name = "total_paused_ms")
    private Long totalPausedMs = 0L;

    @Column(name = "policy_id")
    private UUID policyId;

    /** Key of the scheduled Quartz job */
    @Column(name = "quartz_job_key", length = 255)
    private String quartzJobKey;

    // JPA increments this on each update, and an update carrying a stale value fails, so
    // concurrent writers of the same row cannot silently overwrite each other.
    @Version
    private Integer version;

    @Column(name = "created_at", updatable = false)
    private Instant createdAt;

    @Column(name = "updated_at")
    private Instant updatedAt;

    // --- Lifecycle callbacks ---
    @PrePersist
    protected void onCreate() {
        this.createdAt  = Instant.now();
        this.updatedAt  = Instant.now();
        // A status set through the builder or setter is kept; only a missing one becomes ACTIVE.
        if (this.status == null) this.status = SLAStatus.ACTIVE;
        // Guards against a setter nulling the builder default, since effectiveDeadline unboxes
        // this value.
        if (this.totalPausedMs == null) this.totalPausedMs = 0L;
    }

    @PreUpdate
    protected void onUpdate() {
        this.updatedAt = Instant.now();
    }

    // --- Helpers ---

    public boolean isActive()    { return SLAStatus.ACTIVE    == this.status; }
    // COMPLETED and CANCELLED rows answer false to all three helpers.
    public boolean isPaused()    { return SLAStatus.PAUSED    == this.status; }
    public boolean isViolated()  { return SLAStatus.VIOLATED  == this.status; }

    /**
     * Returns the effective deadline, accounting for time spent in the PAUSED state.
     */
    public Instant effectiveDeadline() {
        // A null raw deadline means the row has no deadline, so callers must handle a null result.
        if (deadlineAt == null) return null;
        // For example, a deadline of 10:00:00 with 90000 ms paused yields 10:01:30.
        return deadlineAt.plusMillis(totalPausedMs);
    }

    // --- Enum ---

    public enum SLAStatus {
        ACTIVE,      // deadline is running
        PAUSED,      // deadline suspended
        VIOLATED,    // deadline exceeded without completion
        COMPLETED,   // transitioned to terminal state before deadline
        CANCELLED    // cancelled
    }
}
