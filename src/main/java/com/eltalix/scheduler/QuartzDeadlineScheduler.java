/*
 * Default DeadlineScheduler, used when sla.scheduler.type is quartz or unset. It turns a workflow
 * state's deadline into a one-shot Quartz job running ViolationProcessorJob, with the state id in
 * its job data. scheduleDeadline replaces any job under the same key and records that key on the
 * state. cancelDeadline deletes the job by the recorded key, so it only acts after a successful
 * schedule. Scheduler errors are logged, not thrown.
 */
package com.eltalix.scheduler;

import com.eltalix.entity.WorkflowState;
import com.eltalix.processor.ViolationProcessorJob;

import java.time.Instant;
import java.util.Date;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "sla.scheduler.type", havingValue = "quartz", matchIfMissing = true)
public class QuartzDeadlineScheduler implements DeadlineScheduler {

    private static final Logger log = LoggerFactory.getLogger(QuartzDeadlineScheduler.class);

    private final Scheduler quartzScheduler;

    private static final String JOB_GROUP = "sla-violations";

    @Override
    public void scheduleDeadline(WorkflowState state) {
        // With no deadline nothing is scheduled, and the state's stored key is left unchanged.
        if (state.getDeadlineAt() == null) return;

        String jobKeyStr = buildJobKey(state);
        JobKey jobKey = new JobKey(jobKeyStr, JOB_GROUP);

        try {
            // Build the job
            JobDetail job = JobBuilder.newJob(ViolationProcessorJob.class)
                    .withIdentity(jobKey)
                    .usingJobData("workflowStateId", state.getId().toString())
                    .storeDurably(false)
                    .build();

            // Trigger at the SLA deadline
            Date triggerAt = Date.from(
                    state.getDeadlineAt().isBefore(Instant.now())
                            ? Instant.now()  // If deadline already passed, fire immediately
                            : state.getDeadlineAt()
            );

            // A simple schedule has no repeats, so it fires once. Fire-now misfire handling runs
            // the job as soon as possible if its start time passed unfired.
            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity("trigger-" + jobKeyStr, JOB_GROUP)
                    .startAt(triggerAt)
                    .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                            .withMisfireHandlingInstructionFireNow()) // Re-fire if missed
                    .build();

            // Remove old job if exists (idempotent reschedule)
            if (quartzScheduler.checkExists(jobKey)) {
                // Quartz's scheduleJob rejects a job key that already exists, so the old job and
                // its triggers are removed first.
                quartzScheduler.deleteJob(jobKey);
            }

            quartzScheduler.scheduleJob(job, trigger);
            // This is reached only after scheduleJob succeeds; on failure the state keeps its
            // earlier key.
            state.setQuartzJobKey(jobKeyStr);

            log.debug("Quartz job scheduled: {} fires at {}", jobKeyStr, triggerAt);

        } catch (SchedulerException e) {
            // The caller gets no signal and continues without a live trigger.
            log.error("Failed to schedule Quartz job for workflowStateId={}", state.getId(), e);
            // Don't rethrow
        }
    }

    @Override
    public void cancelDeadline(WorkflowState state) {
        String jobKeyStr = state.getQuartzJobKey();
        // A state that was never scheduled has no key, so there is nothing to delete.
        if (jobKeyStr == null) return;

        JobKey jobKey = new JobKey(jobKeyStr, JOB_GROUP);
        try {
            // This returns false if the job is already gone, for example after firing, since
            // non-durable jobs are dropped after their only trigger.
            boolean deleted = quartzScheduler.deleteJob(jobKey);
            if (deleted) {
                log.debug("Quartz job cancelled: {}", jobKeyStr);
            }
        } catch (SchedulerException e) {
            log.warn("Failed to cancel Quartz job {}: {}", jobKeyStr, e.getMessage());
        }
    }

    /**
     * For example, the trigger is named "trigger-sla-" followed by the UUID.
     */
    private String buildJobKey(WorkflowState state) {
        // Key depends only on the state id, so it is stable across reschedules
        return String.format("sla-%s", state.getId());
    }

    public QuartzDeadlineScheduler(Scheduler quartzScheduler) {
        this.quartzScheduler = quartzScheduler;
    }
}
