/*
 * Spring Data JPA repository for SLAOutbox rows keyed by UUID, with two paged JPQL queries that
 * select work. One returns pending rows due at or before a given instant, earliest schedule first.
 * The other returns failed rows below an attempt cap whose last attempt is older than a cutoff.
 * Callers pass in both the clock value and the cutoff.
 */
package com.eltalix.repository;

import com.eltalix.entity.SLAOutbox;

import java.time.Instant;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * The ordering puts the longest-waiting rows on page 0. The cap is a strict less-than, so with
 * maxAttempts 5 a row with attemptCount 5 is excluded.
 */
@Repository
public interface SLAOutboxRepository extends JpaRepository<SLAOutbox, UUID> {

    /**
     * Pending outbox entries whose scheduled time has been reached.
     */
    @Query("""
            SELECT o FROM SLAOutbox o
            WHERE o.status = 'PENDING'
            AND o.scheduledAt <= :now
            ORDER BY o.scheduledAt ASC
            """)
    Page<SLAOutbox> findPendingEntries(@Param("now") Instant now, Pageable pageable);

    /**
     * Failed entries below the attempt limit whose last attempt is older than retryAfter.
     */
    @Query("""
            SELECT o FROM SLAOutbox o
            WHERE o.status = 'FAILED'
            AND o.attemptCount < :maxAttempts
            AND o.lastAttemptedAt < :retryAfter
            ORDER BY o.lastAttemptedAt ASC
            """)
    Page<SLAOutbox> findRetryableEntries(
            @Param("maxAttempts") int maxAttempts,
            @Param("retryAfter") Instant retryAfter,
            Pageable pageable
    );
}
