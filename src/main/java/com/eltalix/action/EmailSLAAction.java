/*
 * Formats an SLA violation from the context into a recipient, a subject and a plain-text body,
 * then hands them to sendEmail, which here only logs them. execute turns any exception into a
 * failed ActionResult instead of throwing, so the executor always gets a result back.
 */
package com.eltalix.action;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * Extend and override sendEmail() to integrate with a real
 * SMTP or email service provider.
 */
@Slf4j
@Component
public class EmailSLAAction implements SLAAction {

    @Override
    public String getActionType() { return "EMAIL"; }

    @Override
    public ActionResult execute(SLAContext ctx) {
        // The try also covers recipient resolution and formatting, so a context that breaks
        // formatting yields a failure result too.
        try {
            String recipient = resolveRecipient(ctx.getNotifyTarget());
            String subject   = buildSubject(ctx);
            String body      = buildBody(ctx);

            sendEmail(recipient, subject, body);

            log.info("SLA violation email sent to {} for entity={}/{} state={}",
                    recipient, ctx.getEntityType(), ctx.getEntityId(), ctx.getCurrentState());
            return ActionResult.success(getActionType(), "Email sent to " + recipient);

        } catch (Exception e) {
            log.error("Failed to send SLA violation email for entity={}/{}",
                    ctx.getEntityType(), ctx.getEntityId(), e);
            return ActionResult.failure(getActionType(), e.getMessage());
        }
    }

    private String resolveRecipient(String notifyTarget) {
        // A null target is swapped for "DEFAULT" because a switch on a null String throws
        // NullPointerException.
        return switch (notifyTarget != null ? notifyTarget : "DEFAULT") {
            case "MANAGER"    -> "manager@example.com";
            case "ESCALATION" -> "escalation@example.com";
            // Any other target, including a literal "DEFAULT", is used as the address itself; only
            // a null target falls back to the operations address.
            default           -> notifyTarget != null ? notifyTarget : "operations@example.com";
        };
    }

    private String buildSubject(SLAContext ctx) {
        return String.format("[SLA VIOLATION] %s #%s is %s overdue",
                ctx.getEntityType(), ctx.getEntityId(),
                formatDuration(ctx.getOverdueMs()));
    }

    private String buildBody(SLAContext ctx) {
        return String.format("""
                SLA Violation Alert
                -------------------
                Entity Type : %s
                Entity ID   : %s
                State       : %s
                Deadline    : %s
                Violated At : %s
                Overdue By  : %s
                
                Action: Transitioning to state '%s'
                
                Please take immediate action.
                """,
                ctx.getEntityType(), ctx.getEntityId(), ctx.getCurrentState(),
                ctx.getDeadlineAt(),
                ctx.getViolatedAt(),
                formatDuration(ctx.getOverdueMs()),
                ctx.getTargetState());
    }

    /**
     * Whole seconds only, with milliseconds truncated; null overdue prints "unknown".
     */
    private String formatDuration(Long ms) {
        if (ms == null) return "unknown";
        long s = ms / 1000;
        if (s < 60) return s + "s";
        // Example: 125000 ms gives 125 s, printed as "2m 5s".
        if (s < 3600) return (s / 60) + "m " + (s % 60) + "s";
        // Hours drop the seconds: 3725000 ms gives 3725 s, printed as 3725/3600 = 1 hour and
        // 125/60 = 2 minutes, so "1h 2m".
        return (s / 3600) + "h " + ((s % 3600) / 60) + "m";
    }

    /**
     * Override this method in your deployment to wire real email delivery.
     */
    protected void sendEmail(String to, String subject, String body) {
        // Logs the email instead of sending it
        log.info("📧 [EMAIL] To={} Subject='{}'\n{}", to, subject, body);
    }
}
