/*
 * Cached read access to SLA policies in front of SLAPolicyRepository. The two lookups keep results
 * in separate caches. Both write methods clear every entry of both caches once they finish, so
 * later lookups reload from the repository.
 */
package com.eltalix.service;

import com.eltalix.entity.SLAPolicy;
import com.eltalix.repository.SLAPolicyRepository;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class SLAPolicyEvaluator {

    private static final Logger log = LoggerFactory.getLogger(SLAPolicyEvaluator.class);

    private final SLAPolicyRepository policyRepository;

    /**
     * Find the matching policy for a given entity type and state.
     *
     * CACHE INVALIDATION: see savePolicy() and disablePolicy().
     */
    @Cacheable(value = "slaPolicies", key = "#entityType + ':' + #state")
    public Optional<SLAPolicy> findPolicy(String entityType, String state) {
        // The cache key joins the arguments with a colon; entity type ORDER and state NEW give
        // "ORDER:NEW".
        return policyRepository.findByEntityTypeAndStateAndActiveTrue(entityType, state);
    }

    /**
     * All active policies for an entity type.
     */
    @Cacheable(value = "slaPoliciesByType", key = "#entityType")
    public List<SLAPolicy> findPoliciesForType(String entityType) {
        return policyRepository.findByEntityTypeAndActiveTrue(entityType);
    }

    /**
     * Eviction runs after the method returns, so a failed save leaves the caches as they were. All
     * entries are cleared because a save can affect any key in either cache.
     */
    @CacheEvict(value = {"slaPolicies", "slaPoliciesByType"}, allEntries = true)
    public SLAPolicy savePolicy(SLAPolicy policy) {
        SLAPolicy saved = policyRepository.save(policy);
        log.info("SLA policy saved: entityType={} state={} duration={}s",
                policy.getEntityType(), policy.getState(), policy.getDurationSeconds());
        return saved;
    }

    @CacheEvict(value = {"slaPolicies", "slaPoliciesByType"}, allEntries = true)
    public void disablePolicy(String entityType, String state) {
        // Only the active policy for the pair is switched off. If there is none, nothing is saved,
        // but both caches are still cleared.
        policyRepository.findByEntityTypeAndStateAndActiveTrue(entityType, state)
                .ifPresent(p -> {
                    p.setActive(false);
                    policyRepository.save(p);
                    log.info("SLA policy disabled: entityType={} state={}", entityType, state);
                });
    }

    /**
     * This bypasses the caches and returns active and inactive policies alike.
     */
    public List<SLAPolicy> findAllPolicies() {
        return policyRepository.findAll();
    }

    public SLAPolicyEvaluator(final SLAPolicyRepository policyRepository) {
        this.policyRepository = policyRepository;
    }

}
