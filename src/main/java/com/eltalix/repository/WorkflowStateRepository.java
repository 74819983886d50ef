package com.eltalix.repository;

import com.eltalix.entity.WorkflowState;

import jakarta.persistence.LockModeType;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface WorkflowStateRepository extends JpaRepository<WorkflowState, UUID> {

    /**
     * Fetch all overdue ACTIVE SLAs, earliest deadline first.
     */
    @Query("""
            SELECT w FROM WorkflowState w
            WHERE w.status = 'ACTIVE'
            AND w.deadlineAt IS NOT NULL
            AND w.deadlineAt < :now
            ORDER BY w.deadlineAt ASC
            """)
    Page<WorkflowState> findOverdueStates(@Param("now") Instant now, Pageable pageable);

    /**
     * Pessimistic lock for exactly-once violation processing.
     * Prevents concurrent workers from double-processing the same SLA.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("SELECT w FROM WorkflowState w WHERE w.id = :id")
    Optional<WorkflowState> findByIdWithLock(@Param("id") UUID id);

    /**
     * Load the SLA with the given status for an entity.
     */
    Optional<WorkflowState> findByEntityIdAndEntityTypeAndStatus(
            String entityId, String entityType, WorkflowState.SLAStatus status);

    /**
     * Load all SLAs for an entity.
     */
    List<WorkflowState> findByEntityIdAndEntityType(String entityId, String entityType);

    /**
     * Dashboard: count active SLAs.
     */
    @Query("""
            SELECT COUNT(w) FROM WorkflowState w
            WHERE w.status = 'ACTIVE'
            """)
    long countActiveSLAs();

    /**
     * Dashboard: count violations updated after the given instant.
     */
    @Query("""
            SELECT COUNT(w) FROM WorkflowState w
            WHERE w.status = 'VIOLATED'
            AND w.updatedAt > :since
            """)
    long countViolationsSince(@Param("since") Instant since);
}
