package com.eltalix.processor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eltalix.action.SLAActionExecutor;
import com.eltalix.action.SLAContext;
import com.eltalix.entity.SLAOutbox;
import com.eltalix.entity.SLAViolationLog;
import com.eltalix.repository.SLAOutboxRepository;
import com.eltalix.repository.SLAViolationLogRepository;

import java.time.Instant;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * OutboxProcessor — consumes PENDING outbox entries and executes SLA actions.
 *
 * Polls the outbox repository at a fixed interval, retrieves pending entries,
 * reconstructs the SLAContext from the stored JSON payload, and dispatches to
 * SLAActionExecutor. Success/failure outcomes are written back to the outbox
 * entry and the violation log.
 *
 *   - Failed entries are retried with exponential backoff up to MAX_ATTEMPTS.
 *   - After exhausting retries, entries move to DEAD_LETTER.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class OutboxProcessor {

    private final SLAOutboxRepository outboxRepository;
    private final SLAViolationLogRepository violationLogRepository;
    private final SLAActionExecutor actionExecutor;
    private final ObjectMapper objectMapper;

    /**
     * Caps each poll and retry run. Only page 0 is read, so entries beyond 50 wait for a later
     * run.
     */
    private static final int BATCH_SIZE = 50;
    /**
     * Compared with attemptCount after it has been incremented, so the fifth failed attempt
     * dead-letters the entry and backoff is computed only for attempts 1 to 4.
     */
    private static final int MAX_ATTEMPTS = 5;

    /**
     * Main polling job. Reads up to {@value #BATCH_SIZE} pending entries and
     * processes each individually so a single failure does not stop the batch.
     */
    @Scheduled(fixedDelayString = "${sla.outbox.poll-interval-ms:5000}")
    public void processPendingEntries() {
        Page<SLAOutbox> pending = outboxRepository.findPendingEntries(
                Instant.now(), PageRequest.of(0, BATCH_SIZE));

        if (pending.isEmpty()) {
            return;
        }

        log.debug("OutboxProcessor: processing {} pending entries", pending.getNumberOfElements());

        // Each entry is handled on its own, and catching here keeps one bad entry from skipping
        // the rest of the page.
        pending.forEach(entry -> {
            try {
                processEntry(entry);
            } catch (Exception e) {
                log.error("OutboxProcessor: unhandled error for outbox id={}", entry.getId(), e);
            }
        });
    }

    /**
     * Retry job for FAILED entries.
     * Entries are only retried once the backoff that scheduleRetry wrote into scheduledAt has
     * passed.
     */
    @Scheduled(fixedDelayString = "${sla.outbox.retry-interval-ms:30000}")
    public void retryFailedEntries() {
        // The repository query takes entries last attempted over 30 seconds ago; those whose
        // scheduledAt is still ahead are left for a later run.
        Instant now = Instant.now();
        Instant retryBefore = now.minusSeconds(30);
        List<SLAOutbox> failed = outboxRepository.findRetryableEntries(
                MAX_ATTEMPTS, retryBefore, PageRequest.of(0, BATCH_SIZE))
                .filter(entry -> !entry.getScheduledAt().isAfter(now)).toList();

        if (failed.isEmpty()) {
            return;
        }

        log.info("OutboxProcessor: retrying {} failed entries", failed.size());
        failed.forEach(entry -> {
            try {
                processEntry(entry);
            } catch (Exception e) {
                log.error("OutboxProcessor: retry error for outbox id={}", entry.getId(), e);
            }
        });
    }

    @Transactional
    protected void processEntry(SLAOutbox entry) {
        // Status, timestamp and counter are saved before the action runs, so every branch below,
        // including the MAX_ATTEMPTS checks, sees the count for this attempt.
        entry.setStatus(SLAOutbox.OutboxStatus.PROCESSING);
        entry.setLastAttemptedAt(Instant.now());
        entry.setAttemptCount(entry.getAttemptCount() + 1);
        outboxRepository.save(entry);

        try {
            // A payload that cannot be parsed throws here. It is handled like a failed action,
            // under the same retry and dead-letter rules.
            SLAContext context = objectMapper.readValue(entry.getPayload(), SLAContext.class);
            SLAActionExecutor.ExecutionSummary summary = actionExecutor.execute(context);

            if (summary.allSucceeded()) {
                entry.setStatus(SLAOutbox.OutboxStatus.COMPLETED);
                entry.setProcessedAt(Instant.now());
                updateViolationLogOutcome(entry, SLAViolationLog.Outcome.SUCCESS,
                        summary.toJson(objectMapper));
            } else {
                handlePartialFailure(entry, summary);
            }

        } catch (Exception e) {
            log.error("OutboxProcessor: action execution failed for outbox id={}, attempt={}",
                    entry.getId(), entry.getAttemptCount(), e);

            // attemptCount already includes this attempt, so with MAX_ATTEMPTS 5 the fifth failure
            // ends here.
            if (entry.getAttemptCount() >= MAX_ATTEMPTS) {
                entry.setStatus(SLAOutbox.OutboxStatus.DEAD_LETTER);
                entry.setErrorMessage("Max attempts exceeded: " + e.getMessage());
                updateViolationLogOutcome(entry, SLAViolationLog.Outcome.FAILED, null);
                log.error("OutboxProcessor: entry {} moved to DEAD_LETTER after {} attempts",
                        entry.getId(), entry.getAttemptCount());
            } else {
                entry.setStatus(SLAOutbox.OutboxStatus.FAILED);
                entry.setErrorMessage(e.getMessage());
                scheduleRetry(entry);
            }
        }

        // This final save covers every branch: COMPLETED, FAILED with a new scheduledAt, or
        // DEAD_LETTER.
        outboxRepository.save(entry);
    }

    /**
     * Some actions failed without an exception. While retries remain, the violation log is left
     * unchanged. Only on dead-lettering is it set to PARTIAL_FAILURE with the summary.
     */
    private void handlePartialFailure(SLAOutbox entry, SLAActionExecutor.ExecutionSummary summary) {
        if (entry.getAttemptCount() >= MAX_ATTEMPTS) {
            entry.setStatus(SLAOutbox.OutboxStatus.DEAD_LETTER);
            updateViolationLogOutcome(entry, SLAViolationLog.Outcome.PARTIAL_FAILURE,
                    summary.toJson(objectMapper));
        } else {
            entry.setStatus(SLAOutbox.OutboxStatus.FAILED);
            scheduleRetry(entry);
        }
    }

    /**
     * Called only while attemptCount is below MAX_ATTEMPTS, so 240s is the longest delay.
     */
    private void scheduleRetry(SLAOutbox entry) {
        // Exponential back-off: 2^attemptCount * 15 seconds
        // attempt 1 -> 30s, attempt 2 -> 60s, attempt 3 -> 120s, attempt 4 -> 240s
        long backoffSeconds = (long) Math.pow(2, entry.getAttemptCount()) * 15;
        entry.setScheduledAt(Instant.now().plusSeconds(backoffSeconds));
        log.info("Scheduled retry for outbox id={} attempt={} after {}s",
                entry.getId(), entry.getAttemptCount(), backoffSeconds);
    }

    private void updateViolationLogOutcome(SLAOutbox entry,
                                            SLAViolationLog.Outcome outcome,
                                            String actionJson) {
        // Entries without a linked violation log skip the audit update, and a log id with no row
        // is also skipped.
        if (entry.getViolationLogId() == null) {
            return;
        }
        violationLogRepository.findById(entry.getViolationLogId())
                .ifPresent(log -> {
                    log.setOutcome(outcome);
                    // A null actionJson leaves any earlier actionTaken in place. The exception
                    // path to DEAD_LETTER passes null.
                    if (actionJson != null) {
                        log.setActionTaken(actionJson);
                    }
                    violationLogRepository.save(log);
                });
    }
}
