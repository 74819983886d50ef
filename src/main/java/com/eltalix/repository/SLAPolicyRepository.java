/*
 * Derived-query repository for SLAPolicy rows; both finders require active = true, so disabled
 * policies never match.
 */
package com.eltalix.repository;

import com.eltalix.entity.SLAPolicy;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SLAPolicyRepository extends JpaRepository<SLAPolicy, UUID> {

    /**
     * The Optional result allows at most one active policy per entity type and state.
     */
    Optional<SLAPolicy> findByEntityTypeAndStateAndActiveTrue(String entityType, String state);

    List<SLAPolicy> findByEntityTypeAndActiveTrue(String entityType);
}
