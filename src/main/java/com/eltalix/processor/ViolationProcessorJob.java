package com.eltalix.processor;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * ViolationProcessorJob — Quartz Job that invokes the ViolationProcessor.
 *
 * This is a thin layer. All business logic lives in ViolationProcessor.
 * If the Quartz job fires but the workflow state is no longer ACTIVE, the
 * ViolationProcessor's idempotency guard prevents double-processing.
 *
 * The job receives the WorkflowState UUID via the JobDataMap.
 */
@Component
@Slf4j
public class ViolationProcessorJob implements Job {

    @Autowired
    private ViolationProcessor violationProcessor;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        String workflowStateIdStr = context.getJobDetail().getJobDataMap().getString("workflowStateId");

        // A missing id returns without throwing, so Quartz records the run as finished normally.
        if (workflowStateIdStr == null) {
            log.error("ViolationProcessorJob fired with no workflowStateId in job data");
            return;
        }

        try {
            // An invalid UUID string throws here and goes through the same catch as a processing
            // failure.
            UUID workflowStateId = UUID.fromString(workflowStateIdStr);
            log.debug("ViolationProcessorJob firing for workflowStateId={}", workflowStateId);
            violationProcessor.process(workflowStateId);
        } catch (Exception e) {
            log.error("ViolationProcessorJob failed for workflowStateId={}", workflowStateIdStr, e);
            // refireImmediately=false so Quartz does not re-fire the job right away.
            throw new JobExecutionException(e, false);
        }
    }
}
