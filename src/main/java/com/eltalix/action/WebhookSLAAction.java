/*
 * Reports an SLA violation to an HTTP endpoint. execute reads webhookUrl from the policy's
 * violation JSON, builds a JSON body from the SLAContext, POSTs it with the shared RestTemplate
 * and ObjectMapper, and maps the outcome to an ActionResult. A missing URL, a non-2xx status or a
 * caught exception each yields a failure result instead of a thrown error.
 */
package com.eltalix.action;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Built-in action: POST an HTTP webhook to the URL in policy config.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class WebhookSLAAction implements SLAAction {

    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;

    @Override
    public String getActionType() { return "WEBHOOK"; }

    @Override
    public ActionResult execute(SLAContext context) {
        String webhookUrl = extractWebhookUrl(context.getPolicyViolationJson());
        // A blank or absent URL fails early, so no HTTP call is attempted for a policy without
        // webhookUrl.
        if (webhookUrl == null || webhookUrl.isBlank()) {
            log.warn("WEBHOOK action configured but no webhookUrl in policy for {}/{}",
                    context.getEntityType(), context.getEntityId());
            return ActionResult.failure(getActionType(), "No webhookUrl configured in policy");
        }

        try {
            // Map.of throws on null values, which the catch turns into a failure, so targetState
            // falls back to an empty string; deadlineAt and violatedAt must be non-null for
            // toString.
            Map<String, Object> payload = Map.of(
                    "event",           "SLA_VIOLATED",
                    "workflowStateId", context.getWorkflowStateId(),
                    "entityType",      context.getEntityType(),
                    "entityId",        context.getEntityId(),
                    "state",           context.getCurrentState(),
                    "targetState",     context.getTargetState() != null ? context.getTargetState() : "",
                    "deadlineAt",      context.getDeadlineAt().toString(),
                    "violatedAt",      context.getViolatedAt().toString(),
                    "overdueMs",       context.getOverdueMs()
            );

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<String> request = new HttpEntity<>(objectMapper.writeValueAsString(payload), headers);
            ResponseEntity<String> response = restTemplate.exchange(
                    webhookUrl, HttpMethod.POST, request, String.class);

            // A response outside 200–299 that arrives without an exception is reported as a
            // failure carrying its status.
            if (response.getStatusCode().is2xxSuccessful()) {
                log.info("Webhook fired successfully to {} for entity={}/{}",
                        webhookUrl, context.getEntityType(), context.getEntityId());
                return ActionResult.success(getActionType(), "Webhook delivered to " + webhookUrl);
            }
            return ActionResult.failure(getActionType(),
                    "Webhook returned HTTP " + response.getStatusCode());

        } catch (Exception e) {
            log.error("Webhook call failed for entity={}/{}",
                    context.getEntityType(), context.getEntityId(), e);
            return ActionResult.failure(getActionType(), e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private String extractWebhookUrl(String policyJson) {
        if (policyJson == null) return null;
        try {
            // Malformed JSON, a JSON null, or a non-string webhookUrl (failing the cast) all
            // return null, which execute treats as unconfigured.
            Map<?, ?> map = objectMapper.readValue(policyJson, Map.class);
            return (String) map.get("webhookUrl");
        } catch (Exception e) {
            return null;
        }
    }
}
