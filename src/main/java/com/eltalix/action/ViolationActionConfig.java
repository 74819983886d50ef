package com.eltalix.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Parsed representation of the violation action configuration stored as JSON
 * in an SLA policy.
 *
 * <p><b>Example JSON stored in the policy:</b>
 * <pre>
 * {
 *   "transitionTo": "ARCHIVED",
 *   "notify": "sla-admins",
 *   "actions": ["TRANSITION", "NOTIFY", "WEBHOOK"],
 *   "webhookUrl": "https://api.example.com/hooks/sla",
 *   "kafkaTopic": "sla-violations",
 *   "emailTemplate": "sla-breach-alert",
 *   "escalationLevel": "CRITICAL"
 * }
 * </pre>
 *
 * <p>All fields are optional. Unknown properties are ignored.
 * If {@code actions} is absent, it defaults to ["AUDIT_LOG"].
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ViolationActionConfig {

    /**
     * State to transition to when SLA is violated.
     * e.g. "ARCHIVED", "PRIORITY_ESCALATED"
     */
    private String transitionTo;

    /** Notification target for the NOTIFY action. */
    private String notify;

    /**
     * List of named actions to execute on violation.
     * Defaults to ["AUDIT_LOG"] if not specified.
     */
    @Builder.Default
    private List<String> actions = List.of("AUDIT_LOG");

    /** HTTP endpoint for WEBHOOK action. */
    private String webhookUrl;

    /** Kafka topic for KAFKA action. */
    private String kafkaTopic;

    /** Email template name for EMAIL action. */
    private String emailTemplate;

    /** Escalation level for ESCALATE action. */
    private String escalationLevel;

}
