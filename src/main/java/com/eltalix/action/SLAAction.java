package com.eltalix.action;

/**
 * Command pattern interface — one implementation per violation action type.
 * Executors iterate a list of SLAActions and execute each in sequence.
 */
public interface SLAAction {

    /** Identifier matching the action type string in violation_action JSON */
    String getActionType();

    /**
     * Execute this action against the given context.
     * Should be fault-tolerant: log and return a failed ActionResult on error, don't throw.
     *
     * @param context Rich domain object with entity, policy, and timing info
     * @return ActionResult with success status and message
     */
    ActionResult execute(SLAContext context);
}
