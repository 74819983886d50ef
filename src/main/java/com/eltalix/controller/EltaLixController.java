/*
 * Exposes the SLA engine over HTTP under /api/sla, turning JSON bodies and path segments into
 * calls on the state tracker, the policy evaluator and two repositories. Write endpoints (track,
 * complete, pause, resume, cancel, policies) validate their request DTO and delegate, returning
 * either the saved entity or an empty 200 response. Read endpoints query the repositories directly
 * and return the lists unchanged. The controller keeps no state beyond its four injected
 * collaborators, so it imposes no call order; any ordering between tracking, pausing and
 * completing is left to the service.
 */
package com.eltalix.controller;

import com.eltalix.entity.SLAPolicy;
import com.eltalix.entity.SLAViolationLog;
import com.eltalix.entity.WorkflowState;
import com.eltalix.repository.SLAViolationLogRepository;
import com.eltalix.repository.WorkflowStateRepository;
import com.eltalix.service.SLAPolicyEvaluator;
import com.eltalix.service.StateTrackerService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every mapping below is relative to the /api/sla prefix set on the class.
 */
@Slf4j
@RestController
@RequestMapping("/api/sla")
@Tag(name = "SLA Engine", description = "Operations for tracking workflow state and managing SLA policies")
public class EltaLixController {

    /**
     * Collaborators are final and assigned only in the constructor, so they stay fixed for the
     * controller's lifetime.
     */
    private final StateTrackerService stateTrackerService;
    private final SLAPolicyEvaluator policyEvaluator;
    private final WorkflowStateRepository workflowStateRepository;
    private final SLAViolationLogRepository violationLogRepository;

    // --- Request DTOs ---

    @Data
    public static class TrackRequest {
        @NotBlank
        private String entityId;
        @NotBlank
        private String entityType;
        @NotBlank
        private String state;
    }

    /**
     * Shared body for complete, pause, resume and cancel; it identifies an entity by id plus type,
     * and both must be non-blank.
     */
    @Data
    public static class EntityRequest {
        @NotBlank
        private String entityId;
        @NotBlank
        private String entityType;
    }

    @Data
    public static class PolicyRequest {
        @NotBlank
        private String entityType;
        @NotBlank
        private String state;
        /**
         * Unlike the two string keys, this field and the ones after it carry no constraints and
         * reach the builder as received, so any of them may be null.
         */
        private Long durationSeconds;
        private String violationActionJson;
        private String description;
        private Boolean businessHoursOnly;
    }

    // --- Endpoints ---

    @PostMapping("/track")
    @Operation(summary = "Track state change", description = "Registers a state transition for an entity and starts SLA tracking")
    public ResponseEntity<WorkflowState> trackStateChange(@Valid @RequestBody TrackRequest request) {
        // The 200 body is whatever WorkflowState the service returns for this transition.
        WorkflowState state = stateTrackerService.trackStateChange(request.getEntityId(),
                request.getEntityType(), request.getState());
        return ResponseEntity.ok(state);
    }

    @PostMapping("/complete")
    @Operation(summary = "Complete state tracking", description = "Marks SLA tracking as complete for the specified entity")
    public ResponseEntity<Void> complete(@Valid @RequestBody EntityRequest request) {
        stateTrackerService.completeStateTracking(request.getEntityId(), request.getEntityType());
        // Success is signalled only by the empty 200; an exception from the service propagates to
        // Spring's error handling instead.
        return ResponseEntity.ok().build();
    }

    @PostMapping("/pause")
    @Operation(summary = "Pause SLA", description = "Pauses SLA timer for the specified entity")
    public ResponseEntity<Void> pause(@Valid @RequestBody EntityRequest request) {
        stateTrackerService.pauseSLA(request.getEntityId(), request.getEntityType());
        return ResponseEntity.ok().build();
    }

    @PostMapping("/resume")
    @Operation(summary = "Resume SLA", description = "Resumes a previously paused SLA for an entity")
    public ResponseEntity<Void> resume(@Valid @RequestBody EntityRequest request) {
        stateTrackerService.resumeSLA(request.getEntityId(), request.getEntityType());
        return ResponseEntity.ok().build();
    }

    @PostMapping("/cancel")
    @Operation(summary = "Cancel SLA", description = "Cancels SLA tracking for the specified entity")
    public ResponseEntity<Void> cancel(@Valid @RequestBody EntityRequest request) {
        stateTrackerService.cancelSLA(request.getEntityId(), request.getEntityType());
        return ResponseEntity.ok().build();
    }

    @GetMapping("/state/{entityType}/{entityId}")
    @Operation(summary = "Get workflow states", description = "Returns all states recorded for a given entity")
    public ResponseEntity<List<WorkflowState>> getStates(@PathVariable("entityType") String entityType,
            @PathVariable("entityId") String entityId) {
        // The path gives type before id, but the repository method takes id first, matching the
        // order in its derived query name.
        List<WorkflowState> states = workflowStateRepository.findByEntityIdAndEntityType(entityId, entityType);
        return ResponseEntity.ok(states);
    }

    @GetMapping("/violations/{entityType}/{entityId}")
    @Operation(summary = "Get violation logs", description = "Fetch SLA violation records for an entity")
    public ResponseEntity<List<SLAViolationLog>> getViolations(@PathVariable("entityType") String entityType,
            @PathVariable("entityId") String entityId) {
        // Newest violations come first because the query sorts on violatedAt descending.
        List<SLAViolationLog> logs = violationLogRepository
                .findByEntityIdAndEntityTypeOrderByViolatedAtDesc(entityId, entityType);
        return ResponseEntity.ok(logs);
    }

    @PostMapping("/policies")
    @Operation(summary = "Create policy", description = "Create or update an SLA policy")
    public ResponseEntity<SLAPolicy> createPolicy(@Valid @RequestBody PolicyRequest request) {
        // A fresh policy is built from the request on each call and always marked active, and a
        // null businessHoursOnly becomes false through Boolean.TRUE.equals, so only an explicit
        // true enables it; whether an existing policy for the same type and state is replaced
        // depends on savePolicy.
        SLAPolicy policy = SLAPolicy.builder()
                .entityType(request.getEntityType())
                .state(request.getState())
                .durationSeconds(request.getDurationSeconds())
                .violationAction(request.getViolationActionJson())
                .description(request.getDescription())
                .businessHoursOnly(Boolean.TRUE.equals(request.getBusinessHoursOnly()))
                .active(true)
                .build();
        return ResponseEntity.ok(policyEvaluator.savePolicy(policy));
    }

    @GetMapping("/policies")
    @Operation(summary = "List policies", description = "Retrieve all SLA policies")
    public ResponseEntity<List<SLAPolicy>> listPolicies() {
        return ResponseEntity.ok(policyEvaluator.findAllPolicies());
    }

    @DeleteMapping("/policies/{entityType}/{state}")
    @Operation(summary = "Disable policy", description = "Disable the policy for a given entity type and state")
    public ResponseEntity<Void> disablePolicy(@PathVariable("entityType") String entityType,
            @PathVariable("state") String state) {
        // A policy is addressed by its entityType and state pair, the same two fields required
        // when creating one.
        policyEvaluator.disablePolicy(entityType, state);
        return ResponseEntity.ok().build();
    }

    @GetMapping("/stats")
    @Operation(summary = "Get statistics", description = "Retrieve simple SLA statistics from the database")
    public ResponseEntity<Map<String, Object>> getStats() {
        // The window covers the last 3600 seconds before the request, so a call at 12:00:00 uses a
        // cutoff of 11:00:00.
        Instant oneHourAgo = Instant.now().minusSeconds(3600);
        // Map.of throws on null values, so both counts must be non-null; the timestamp comes from
        // a second Instant.now() call and so is slightly later than the moment the cutoff was
        // computed from.
        return ResponseEntity.ok(Map.of(
                "activeSLAs", workflowStateRepository.countActiveSLAs(),
                "violationsLastHour", workflowStateRepository.countViolationsSince(oneHourAgo),
                "timestamp", Instant.now()));
    }

    /**
     * Spring injects all four collaborators through this sole constructor.
     */
    public EltaLixController(StateTrackerService stateTrackerService,
            SLAPolicyEvaluator policyEvaluator,
            WorkflowStateRepository workflowStateRepository,
            SLAViolationLogRepository violationLogRepository) {
        this.stateTrackerService = stateTrackerService;
        this.policyEvaluator = policyEvaluator;
        this.workflowStateRepository = workflowStateRepository;
        this.violationLogRepository = violationLogRepository;
    }
}
