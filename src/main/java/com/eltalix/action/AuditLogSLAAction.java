package com.eltalix.action;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * Built-in action: writes one audit line per violation. SLAActionExecutor runs it for every
 * violation, whatever the policy lists.
 */
@Slf4j
@Component
public class AuditLogSLAAction implements SLAAction {

    @Override
    public String getActionType() { return "AUDIT_LOG"; }

    /**
     * Only logs, so it never throws.
     */
    @Override
    public ActionResult execute(SLAContext ctx) {
        log.warn("[SLA AUDIT] entity={}/{} state={} deadline={} violatedAt={} overdueMs={}",
                ctx.getEntityType(), ctx.getEntityId(), ctx.getCurrentState(),
                ctx.getDeadlineAt(), ctx.getViolatedAt(), ctx.getOverdueMs());
        return ActionResult.success(getActionType(),
                "Audit logged for " + ctx.getEntityType() + " #" + ctx.getEntityId());
    }
}
