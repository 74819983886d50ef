/*
 * Derived-query lookups of SLA violation log rows, by workflow state or by entity, newest
 * violation first.
 */
package com.eltalix.repository;

import com.eltalix.entity.SLAViolationLog;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SLAViolationLogRepository extends JpaRepository<SLAViolationLog, UUID> {

    List<SLAViolationLog> findByWorkflowStateIdOrderByViolatedAtDesc(UUID workflowStateId);

    /**
     * Both id and type must match, so equal ids of different entity types are kept apart.
     */
    List<SLAViolationLog> findByEntityIdAndEntityTypeOrderByViolatedAtDesc(
            String entityId, String entityType);
}
