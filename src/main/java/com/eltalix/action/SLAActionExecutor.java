/*
 * Runs the violation actions a policy configures for one SLA breach. Each SLAAction bean is
 * indexed by its action type at construction. execute parses the policy's violation-action JSON,
 * appends AUDIT_LOG when it is missing, and runs each type in list order through the registry. It
 * collects the results into an ExecutionSummary. Unknown types and thrown exceptions become failed
 * results, so one bad action never stops the rest.
 */
package com.eltalix.action;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SLAActionExecutor {

    private final Map<String, SLAAction> actionRegistry;
    private final ObjectMapper objectMapper;

    public SLAActionExecutor(List<SLAAction> actions, ObjectMapper objectMapper) {
        // Collectors.toMap throws IllegalStateException on duplicate keys, so two beans reporting
        // the same action type make construction fail.
        this.actionRegistry = actions.stream()
                .collect(Collectors.toMap(SLAAction::getActionType, Function.identity()));
        this.objectMapper = objectMapper;
        log.info("SLAActionExecutor initialized with {} actions: {}",
                actions.size(), actionRegistry.keySet());
    }

    /**
     * Parse the policy's violation_action JSON, resolve configured action handlers,
     * and execute them in order. AUDIT_LOG is appended last if not already configured.
     *
     * @param context fully populated SLAContext
     * @return ExecutionSummary with per-action results
     */
    public ExecutionSummary execute(SLAContext context) {
        ViolationActionConfig config = parseConfig(context.getPolicyViolationJson());
        List<String> actionTypes = resolveActionTypes(config);

        log.info("Executing {} SLA actions for entity={}/{}: {}",
                actionTypes.size(), context.getEntityType(), context.getEntityId(), actionTypes);

        // The sequential stream runs actions one after another in configured order, each wrapped
        // by executeAction.
        List<ActionResult> results = actionTypes.stream()
                .map(type -> executeAction(type, context))
                .collect(Collectors.toList());

        long failures = results.stream().filter(r -> !r.isSuccess()).count();
        log.info("SLA actions complete for entity={}/{}: {}/{} succeeded",
                context.getEntityType(), context.getEntityId(),
                results.size() - failures, results.size());

        // Example: three results with one failure log "2/3 succeeded" and give allSucceeded false
        // with failureCount 1.
        return new ExecutionSummary(results, failures == 0, failures);
    }

    private ActionResult executeAction(String type, SLAContext context) {
        // Lookup is by exact, case-sensitive string, so a configured type must equal some bean's
        // getActionType().
        SLAAction action = actionRegistry.get(type);
        if (action == null) {
            log.warn("No SLAAction registered for type '{}' — skipping", type);
            return ActionResult.failure(type, "No action registered for type: " + type);
        }

        // Each action is isolated — a failure in EMAIL doesn't block AUDIT_LOG
        try {
            return action.execute(context);
        } catch (Exception e) {
            log.error("SLAAction '{}' threw exception for entity={}/{}",
                    type, context.getEntityType(), context.getEntityId(), e);
            return ActionResult.failure(type, e.getMessage());
        }
    }

    private List<String> resolveActionTypes(ViolationActionConfig config) {
        // Guarantee AUDIT_LOG always runs
        List<String> configured = config.getActions();
        // Example: ["EMAIL"] becomes ["EMAIL", "AUDIT_LOG"]. A list that already names AUDIT_LOG
        // is returned unchanged, so its position there decides when it runs.
        if (!configured.contains("AUDIT_LOG")) {
            return Stream.concat(
                    configured.stream(),
                    Stream.of("AUDIT_LOG")
            ).collect(Collectors.toList());
        }
        return configured;
    }

    private ViolationActionConfig parseConfig(String json) {
        // Null or blank JSON and unparseable JSON both fall back to the builder defaults rather
        // than aborting the run; the warning logs the raw JSON.
        if (json == null || json.isBlank()) return ViolationActionConfig.builder().build();
        try {
            return objectMapper.readValue(json, ViolationActionConfig.class);
        } catch (Exception e) {
            log.warn("Failed to parse violation action JSON: {} — using defaults", json);
            return ViolationActionConfig.builder().build();
        }
    }

    public record ExecutionSummary(
            List<ActionResult> results,
            boolean allSucceeded,
            long failureCount
    ) {
        /**
         * A serialization error yields "{}" instead of propagating.
         */
        public String toJson(ObjectMapper mapper) {
            try {
                return mapper.writeValueAsString(this);
            } catch (Exception e) {
                return "{}";
            }
        }
    }
}
