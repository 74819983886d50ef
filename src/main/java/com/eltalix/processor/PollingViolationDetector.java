package com.eltalix.processor;

import com.eltalix.entity.WorkflowState;
import com.eltalix.repository.WorkflowStateRepository;

import java.time.Instant;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * PollingViolationDetector — fallback mechanism for violation detection.
 *
 * This poller selects workflow states whose deadline has passed and delegates
 * each to ViolationProcessor, which skips states that are no longer ACTIVE so a
 * state already handled by the Quartz job is not processed twice.
 *
 * The poller runs every 60 seconds by default.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class PollingViolationDetector {

    private final WorkflowStateRepository workflowStateRepository;
    private final ViolationProcessor violationProcessor;

    // Process at most 100 states per poller invocation
    private static final int BATCH_SIZE = 100;

    /**
     * With a fixed delay, the next run starts the interval after this one finishes, so runs in one
     * instance never overlap.
     */
    @Scheduled(fixedDelayString = "${sla.poller.interval-ms:60000}")
    public void detectViolations() {
        Instant now = Instant.now();
        // Only the first page of at most 100 states is read per run. Overdue states beyond it are
        // left for later runs.
        Page<WorkflowState> overdue = workflowStateRepository.findOverdueStates(
                now, PageRequest.of(0, BATCH_SIZE));

        if (overdue.isEmpty()) {
            log.trace("PollingViolationDetector: no overdue SLAs found");
            return;
        }

        log.info("PollingViolationDetector: found {} overdue SLAs (batch size {})",
                overdue.getNumberOfElements(), BATCH_SIZE);

        int processed = 0;
        for (WorkflowState state : overdue) {
            try {
                // Each call runs through the injected ViolationProcessor bean, so a failure for
                // one state does not affect the others in this loop.
                violationProcessor.process(state.getId());
                // This counts every call that returned normally, including states that
                // ViolationProcessor skipped as no longer ACTIVE or not yet due.
                processed++;
            } catch (Exception e) {
                log.error("PollingViolationDetector: error processing workflowStateId={}",
                        state.getId(), e);
                // Continue processing remaining states - do not let one failure
                // block the entire batch.
            }
        }

        if (processed > 0) {
            log.info("PollingViolationDetector: processed {} violations", processed);
        }
    }
}
