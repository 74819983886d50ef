package com.eltalix.scheduler;

import com.eltalix.entity.WorkflowState;

/**
 * Schedules and cancels the deadline trigger of a workflow state's SLA.
 */
public interface DeadlineScheduler {
    /**
     * Callers pass a state that is already saved.
     */
    void scheduleDeadline(WorkflowState state);
    /**
     * Does nothing for a state without a stored job key.
     */
    void cancelDeadline(WorkflowState state);
}
