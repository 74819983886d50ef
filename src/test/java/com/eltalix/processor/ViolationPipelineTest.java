/*
 * Tests the path from an overdue WorkflowState to a finished outbox entry: detection by a
 * scheduled deadline or by the poller, the ViolationProcessor's checks, and the OutboxProcessor's
 * retry and dead-letter handling. The end-to-end case goes through the REST API and waits for the
 * scheduled jobs; the others call the processors directly on rows saved by the helpers, each under
 * its own entityType. failingEntry builds FAILED entries whose WEBHOOK action lacks a webhookUrl,
 * so every attempt on them fails the same way.
 */
package com.eltalix.processor;

import com.eltalix.action.SLAContext;
import com.eltalix.entity.SLAOutbox;
import com.eltalix.entity.SLAViolationLog;
import com.eltalix.entity.WorkflowState;
import com.eltalix.repository.SLAOutboxRepository;
import com.eltalix.repository.SLAViolationLogRepository;
import com.eltalix.repository.WorkflowStateRepository;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest
@AutoConfigureMockMvc
class ViolationPipelineTest {

    @Autowired private MockMvc mockMvc;
    @Autowired private ObjectMapper objectMapper;
    @Autowired private MeterRegistry meterRegistry;
    @Autowired private WorkflowStateRepository workflowStateRepository;
    @Autowired private SLAViolationLogRepository violationLogRepository;
    @Autowired private SLAOutboxRepository outboxRepository;
    @Autowired private ViolationProcessor violationProcessor;
    @Autowired private PollingViolationDetector pollingViolationDetector;
    @Autowired private OutboxProcessor outboxProcessor;

    @Test
    void quartzDeadlineRunsThePolicyActionsToACompletedOutboxEntry() throws Exception {
        // A one-second policy, so the deadline passes almost at once; its action list names EMAIL
        // only.
        post("/api/sla/policies", Map.of("entityType", "E2E_ORDER", "state", "OPEN", "durationSeconds", 1,
                "violationActionJson", "{\"actions\":[\"EMAIL\"],\"notify\":\"MANAGER\"}"));
        post("/api/sla/track", Map.of("entityId", "o1", "entityType", "E2E_ORDER", "state", "OPEN"));
        // Entity id o1 is fixed, so this relies on no other test tracking o1 under E2E_ORDER.
        UUID stateId = workflowStateRepository.findByEntityIdAndEntityType("o1", "E2E_ORDER").get(0).getId();

        // Polls every 100 ms for up to 15 s, since the deadline job and the outbox run on their
        // own schedules.
        awaitTrue(() -> outboxOf(stateId).stream().anyMatch(o -> o.getStatus() == SLAOutbox.OutboxStatus.COMPLETED));

        assertThat(workflowStateRepository.findById(stateId).orElseThrow().getStatus())
                .isEqualTo(WorkflowState.SLAStatus.VIOLATED);
        List<SLAViolationLog> logs = violationLogRepository.findByWorkflowStateIdOrderByViolatedAtDesc(stateId);
        assertThat(logs).hasSize(1);
        assertThat(logs.get(0).getOutcome()).isEqualTo(SLAViolationLog.Outcome.SUCCESS);
        // AUDIT_LOG comes last although the policy lists only EMAIL.
        assertThat(objectMapper.readTree(logs.get(0).getActionTaken()).findValuesAsText("actionType"))
                .containsExactly("EMAIL", "AUDIT_LOG");
        assertThat(meterRegistry.counter("sla_violations_total", "entity_type", "E2E_ORDER", "state", "OPEN").count())
                .isEqualTo(1.0);
        // Exactly one overdue sample recorded for this entity type.
        assertThat(meterRegistry.get("sla_overdue_duration_ms").tag("entity_type", "E2E_ORDER").summary().count())
                .isEqualTo(1);
    }

    @Test
    void pollerPicksUpAnOverdueStateThatHasNoTrigger() {
        // Saved straight to the repository, so no deadline job was set up for it and only the
        // poller can find it.
        WorkflowState overdue = saveState("POLL_ORDER", WorkflowState.SLAStatus.ACTIVE, Instant.now().minusSeconds(5));

        pollingViolationDetector.detectViolations();

        assertThat(workflowStateRepository.findById(overdue.getId()).orElseThrow().getStatus())
                .isEqualTo(WorkflowState.SLAStatus.VIOLATED);
        List<SLAViolationLog> logs = violationLogRepository.findByWorkflowStateIdOrderByViolatedAtDesc(overdue.getId());
        assertThat(logs).hasSize(1);
        // At least 5000 ms because the deadline lay five seconds before the poll, e.g. a poll 80
        // ms later gives about 5080.
        assertThat(logs.get(0).getOverdueMs()).isGreaterThanOrEqualTo(5000);
        // Exactly one outbox entry, written with the single violation log.
        assertThat(outboxOf(overdue.getId())).hasSize(1);
    }

    @Test
    void statesNotActiveOrNotYetDueAreSkipped() {
        WorkflowState completed = saveState("SKIP_ORDER", WorkflowState.SLAStatus.COMPLETED, Instant.now().minusSeconds(5));
        WorkflowState notDue = saveState("SKIP_ORDER", WorkflowState.SLAStatus.ACTIVE, Instant.now().plusSeconds(3600));

        // Three inputs that must change nothing: a state no longer ACTIVE, an ACTIVE state due in
        // an hour, and an id with no row, which is passed over without an exception.
        violationProcessor.process(completed.getId());
        violationProcessor.process(notDue.getId());
        violationProcessor.process(UUID.randomUUID());

        assertThat(workflowStateRepository.findById(completed.getId()).orElseThrow().getStatus())
                .isEqualTo(WorkflowState.SLAStatus.COMPLETED);
        assertThat(workflowStateRepository.findById(notDue.getId()).orElseThrow().getStatus())
                .isEqualTo(WorkflowState.SLAStatus.ACTIVE);
        assertThat(violationLogRepository.findByWorkflowStateIdOrderByViolatedAtDesc(completed.getId())).isEmpty();
        assertThat(violationLogRepository.findByWorkflowStateIdOrderByViolatedAtDesc(notDue.getId())).isEmpty();
    }

    @Test
    void failingActionIsRetriedWithBackoffThenDeadLettered() throws Exception {
        // FAILED and never attempted, so neither scheduled job picks it up meanwhile.
        SLAOutbox entry = failingEntry(Instant.now(), null);
        UUID logId = entry.getViolationLogId();

        // First failing attempt: attemptCount 0 becomes 1, status stays FAILED, and scheduledAt is
        // about 30 s ahead, with 2 s of slack allowed.
        outboxProcessor.processEntry(entry);

        SLAOutbox retried = outboxRepository.findById(entry.getId()).orElseThrow();
        assertThat(retried.getStatus()).isEqualTo(SLAOutbox.OutboxStatus.FAILED);
        assertThat(retried.getAttemptCount()).isEqualTo(1);
        assertThat(Duration.between(Instant.now(), retried.getScheduledAt()).toSeconds()).isCloseTo(30, within(2L));

        // Jumps to the fifth attempt without waiting out the backoff; it fails too and the entry
        // becomes DEAD_LETTER.
        retried.setAttemptCount(4);
        outboxProcessor.processEntry(retried);

        SLAOutbox dead = outboxRepository.findById(entry.getId()).orElseThrow();
        assertThat(dead.getStatus()).isEqualTo(SLAOutbox.OutboxStatus.DEAD_LETTER);
        assertThat(dead.getAttemptCount()).isEqualTo(5);
        SLAViolationLog updated = violationLogRepository.findById(logId).orElseThrow();
        // The dead-lettered entry writes PARTIAL_FAILURE and the webhook error text into the
        // violation log it refers to, replacing the SUCCESS it was saved with.
        assertThat(updated.getOutcome()).isEqualTo(SLAViolationLog.Outcome.PARTIAL_FAILURE);
        assertThat(updated.getActionTaken()).contains("No webhookUrl configured in policy");
    }

    @Test
    void retryJobWaitsUntilTheScheduledBackoffHasPassed() throws Exception {
        // Both entries look attempted once, 90 s ago; they differ only in scheduledAt, 150 s ahead
        // against 1 s past.
        Instant lastAttempt = Instant.now().minusSeconds(90);
        SLAOutbox waiting = failingEntry(Instant.now().plusSeconds(150), lastAttempt);
        SLAOutbox due = failingEntry(Instant.now().minusSeconds(1), lastAttempt);

        outboxProcessor.retryFailedEntries();

        // Still 1: a future scheduledAt keeps the entry out of the retry run although 90 s have
        // passed since its last attempt.
        assertThat(outboxRepository.findById(waiting.getId()).orElseThrow().getAttemptCount()).isEqualTo(1);
        // Retried once and failed again, so 1 becomes 2.
        assertThat(outboxRepository.findById(due.getId()).orElseThrow().getAttemptCount()).isEqualTo(2);
    }

    // --- helpers ---

    private void post(String path, Map<String, Object> body) throws Exception {
        mockMvc.perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post(path)
                        .contentType(MediaType.APPLICATION_JSON).content(objectMapper.writeValueAsString(body)))
                .andExpect(status().isOk());
    }

    private WorkflowState saveState(String entityType, WorkflowState.SLAStatus status, Instant deadline) {
        // enteredAt is set one minute before the deadline; status and deadline come from the
        // caller.
        return workflowStateRepository.save(WorkflowState.builder().entityId(UUID.randomUUID().toString())
                .entityType(entityType).currentState("OPEN").enteredAt(deadline.minusSeconds(60))
                .deadlineAt(deadline).status(status).build());
    }

    /** A FAILED entry whose WEBHOOK action, having no webhookUrl, always fails. */
    private SLAOutbox failingEntry(Instant scheduledAt, Instant lastAttemptedAt) throws Exception {
        WorkflowState state = saveState("RETRY_ORDER", WorkflowState.SLAStatus.VIOLATED, Instant.now().minusSeconds(5));
        SLAViolationLog log = violationLogRepository.save(SLAViolationLog.builder()
                .workflowStateId(state.getId()).entityId(state.getEntityId()).entityType("RETRY_ORDER")
                .stateAtViolation("OPEN").violatedAt(Instant.now()).overdueMs(5000L)
                .outcome(SLAViolationLog.Outcome.SUCCESS).build());
        SLAContext context = SLAContext.builder().workflowStateId(state.getId()).entityId(state.getEntityId())
                .entityType("RETRY_ORDER").currentState("OPEN").deadlineAt(state.getDeadlineAt())
                .violatedAt(Instant.now()).overdueMs(5000L)
                .policyViolationJson("{\"actions\":[\"WEBHOOK\"]}").metadata(Map.of()).build();
        // attemptCount follows lastAttemptedAt: 0 when never attempted, otherwise 1; the payload
        // is the context serialized as JSON.
        return outboxRepository.save(SLAOutbox.builder().workflowStateId(state.getId())
                .violationLogId(log.getId()).payload(objectMapper.writeValueAsString(context))
                .status(SLAOutbox.OutboxStatus.FAILED).scheduledAt(scheduledAt)
                .attemptCount(lastAttemptedAt == null ? 0 : 1).lastAttemptedAt(lastAttemptedAt).build());
    }

    private List<SLAOutbox> outboxOf(UUID workflowStateId) {
        // Scans every outbox row and filters in memory by workflowStateId.
        return outboxRepository.findAll().stream()
                .filter(o -> o.getWorkflowStateId().equals(workflowStateId)).toList();
    }

    private static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        Instant end = Instant.now().plusSeconds(15);
        while (!condition.getAsBoolean()) {
            // Fails the test once 15 s pass without the condition holding.
            assertThat(Instant.now()).as("waited 15s").isBefore(end);
            Thread.sleep(100);
        }
    }
}
