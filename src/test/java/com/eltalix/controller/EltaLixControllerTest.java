/*
 * Drives the /api/sla REST API through MockMvc in a full Spring context: tracking states,
 * completing, pausing, resuming and cancelling them, managing policies and reading stats. Each
 * test uses its own entityType and random entity ids, so tests sharing one database do not see
 * each other's rows, and stats are compared as before and after deltas. The private helpers post
 * JSON bodies built from maps, assert a 200 status and parse the response with the injected
 * ObjectMapper.
 */
package com.eltalix.controller;

import com.eltalix.entity.WorkflowState;
import com.eltalix.repository.WorkflowStateRepository;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest
@AutoConfigureMockMvc
class EltaLixControllerTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private WorkflowStateRepository workflowStateRepository;

    @Test
    void trackStartsActiveStateWithPolicyDeadlineAndNoneWithoutPolicy() throws Exception {
        // A one-hour policy for OPEN only; SHIPPED, tracked below, has no policy and so gets no
        // deadline while still being ACTIVE.
        createPolicy("TRACK_ORDER", "OPEN", 3600);

        JsonNode tracked = track(UUID.randomUUID().toString(), "TRACK_ORDER", "OPEN");
        assertThat(tracked.get("status").asText()).isEqualTo("ACTIVE");
        Instant enteredAt = instant(tracked, "enteredAt");
        // The deadline is enteredAt plus durationSeconds exactly: enteredAt + 3600 s.
        assertThat(instant(tracked, "deadlineAt")).isEqualTo(enteredAt.plusSeconds(3600));

        JsonNode untracked = track(UUID.randomUUID().toString(), "TRACK_ORDER", "SHIPPED");
        assertThat(untracked.get("status").asText()).isEqualTo("ACTIVE");
        assertThat(untracked.get("deadlineAt").isNull()).isTrue();
    }

    @Test
    void completeMarksActiveStateCompleted() throws Exception {
        String id = UUID.randomUUID().toString();
        track(id, "COMPLETE_ORDER", "OPEN");

        // No state is named; the call acts on whatever state the entity is in.
        entityCall("/complete", id, "COMPLETE_ORDER");

        assertThat(states(id, "COMPLETE_ORDER").get(0).get("status").asText()).isEqualTo("COMPLETED");
    }

    @Test
    void pauseThenResumeMovesDeadlineByThePause() throws Exception {
        createPolicy("PAUSE_ORDER", "OPEN", 3600);
        String id = UUID.randomUUID().toString();
        track(id, "PAUSE_ORDER", "OPEN");
        // Read before the pause so the shift caused by pause and resume can be measured.
        Instant deadline = instant(states(id, "PAUSE_ORDER").get(0), "deadlineAt");

        entityCall("/pause", id, "PAUSE_ORDER");
        assertThat(states(id, "PAUSE_ORDER").get(0).get("status").asText()).isEqualTo("PAUSED");
        // The sleep makes totalPausedMs at least 300, so the deadline shift is measurable.
        Thread.sleep(300);
        entityCall("/resume", id, "PAUSE_ORDER");

        JsonNode resumed = states(id, "PAUSE_ORDER").get(0);
        long pausedMs = resumed.get("totalPausedMs").asLong();
        assertThat(resumed.get("status").asText()).isEqualTo("ACTIVE");
        assertThat(pausedMs).isGreaterThanOrEqualTo(300);
        // The deadline moves by exactly the paused time, e.g. 312 ms paused pushes it 312 ms
        // later.
        assertThat(instant(resumed, "deadlineAt")).isEqualTo(deadline.plusMillis(pausedMs));
        assertThat(resumed.get("pausedAt").isNull()).isTrue();
    }

    @Test
    void stateChangeWhilePausedClosesThePausedStateSoResumeCannotReviveIt() throws Exception {
        createPolicy("PAUSE_MOVE_ORDER", "OPEN", 3600);
        String id = UUID.randomUUID().toString();
        track(id, "PAUSE_MOVE_ORDER", "OPEN");
        entityCall("/pause", id, "PAUSE_MOVE_ORDER");

        // Tracking a new state while OPEN is paused ends OPEN, so resume then has no paused state
        // to revive and complete finishes SHIPPED.
        track(id, "PAUSE_MOVE_ORDER", "SHIPPED");
        entityCall("/resume", id, "PAUSE_MOVE_ORDER");
        entityCall("/complete", id, "PAUSE_MOVE_ORDER");

        // Two rows, both COMPLETED: no ACTIVE or PAUSED row is left for the entity.
        assertThat(states(id, "PAUSE_MOVE_ORDER").findValuesAsText("status"))
                .containsExactly("COMPLETED", "COMPLETED");
    }

    @Test
    void cancelMarksActiveStateCancelled() throws Exception {
        String id = UUID.randomUUID().toString();
        track(id, "CANCEL_ORDER", "OPEN");

        entityCall("/cancel", id, "CANCEL_ORDER");

        assertThat(states(id, "CANCEL_ORDER").get(0).get("status").asText()).isEqualTo("CANCELLED");
    }

    @Test
    void listStatesReturnsEveryStateOfTheEntity() throws Exception {
        String id = UUID.randomUUID().toString();
        track(id, "LIST_ORDER", "OPEN");
        track(id, "LIST_ORDER", "SHIPPED");
        // A second entity of the same type, showing the listing filters by entityId as well as by
        // type.
        track(UUID.randomUUID().toString(), "LIST_ORDER", "OPEN");

        JsonNode states = states(id, "LIST_ORDER");

        assertThat(states).hasSize(2);
        assertThat(states.findValuesAsText("currentState")).containsExactlyInAnyOrder("OPEN", "SHIPPED");
        // Tracking SHIPPED completed the earlier OPEN state, leaving exactly one ACTIVE.
        assertThat(states.findValuesAsText("status")).containsExactlyInAnyOrder("COMPLETED", "ACTIVE");
    }

    @Test
    void policiesAreCreatedListedAndDisabled() throws Exception {
        JsonNode created = createPolicy("POLICY_ORDER", "OPEN", 120);
        assertThat(created.get("active").asBoolean()).isTrue();
        assertThat(created.get("businessHoursOnly").asBoolean()).isFalse();

        // DELETE disables rather than removes: the policy is still listed afterwards, with active
        // false.
        mockMvc.perform(delete("/api/sla/policies/POLICY_ORDER/OPEN")).andExpect(status().isOk());

        JsonNode listed = read(mockMvc.perform(get("/api/sla/policies")).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString());
        JsonNode policy = null;
        // Matched by id because other tests add their own policies to the same list.
        for (JsonNode p : listed) {
            if (p.get("id").asText().equals(created.get("id").asText())) policy = p;
        }
        assertThat(policy).isNotNull();
        assertThat(policy.get("durationSeconds").asLong()).isEqualTo(120);
        assertThat(policy.get("active").asBoolean()).isFalse();

        // A disabled policy no longer gives tracked states a deadline.
        assertThat(track(UUID.randomUUID().toString(), "POLICY_ORDER", "OPEN").get("deadlineAt").isNull()).isTrue();
    }

    @Test
    void statsCountActiveStatesAndRecentViolations() throws Exception {
        JsonNode before = stats();
        track(UUID.randomUUID().toString(), "STATS_ORDER", "OPEN");
        // Saved directly as VIOLATED with enteredAt now and no pipeline run; the test expects it
        // to add one to violationsLastHour but nothing to activeSLAs.
        workflowStateRepository.save(WorkflowState.builder()
                .entityId(UUID.randomUUID().toString()).entityType("STATS_ORDER").currentState("OPEN")
                .enteredAt(Instant.now()).status(WorkflowState.SLAStatus.VIOLATED).build());

        JsonNode after = stats();

        // Deltas rather than absolute values, since other tests in the shared context also create
        // states.
        assertThat(after.get("activeSLAs").asLong()).isEqualTo(before.get("activeSLAs").asLong() + 1);
        assertThat(after.get("violationsLastHour").asLong())
                .isEqualTo(before.get("violationsLastHour").asLong() + 1);
    }

    @Test
    void blankEntityIdIsRejected() throws Exception {
        // A whitespace-only entityId and a missing one must both be answered with 400.
        mockMvc.perform(post("/api/sla/track").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"entityId\":\" \",\"entityType\":\"ORDER\",\"state\":\"OPEN\"}"))
                .andExpect(status().isBadRequest());
        mockMvc.perform(post("/api/sla/complete").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"entityType\":\"ORDER\"}"))
                .andExpect(status().isBadRequest());
    }

    // --- helpers ---

    private JsonNode track(String entityId, String entityType, String state) throws Exception {
        String body = objectMapper.writeValueAsString(
                Map.of("entityId", entityId, "entityType", entityType, "state", state));
        // Asserting 200 here makes every caller fail at once on an error status; the parsed state
        // is returned.
        return read(mockMvc.perform(post("/api/sla/track").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }

    /**
     * Shared by complete, pause, resume and cancel, which name the entity but no state.
     */
    private void entityCall(String path, String entityId, String entityType) throws Exception {
        String body = objectMapper.writeValueAsString(
                Map.of("entityId", entityId, "entityType", entityType));
        mockMvc.perform(post("/api/sla" + path).contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk());
    }

    private JsonNode createPolicy(String entityType, String state, long seconds) throws Exception {
        String body = objectMapper.writeValueAsString(
                Map.of("entityType", entityType, "state", state, "durationSeconds", seconds));
        return read(mockMvc.perform(post("/api/sla/policies").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }

    private JsonNode states(String entityId, String entityType) throws Exception {
        // The path takes type then id, the reverse of this helper's parameters.
        return read(mockMvc.perform(get("/api/sla/state/{type}/{id}", entityType, entityId))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }

    private JsonNode stats() throws Exception {
        return read(mockMvc.perform(get("/api/sla/stats")).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString());
    }

    private JsonNode read(String json) throws Exception {
        return objectMapper.readTree(json);
    }

    private Instant instant(JsonNode node, String field) throws Exception {
        // Converts the JSON value with the configured ObjectMapper, so comparisons are between
        // Instants rather than text.
        return objectMapper.treeToValue(node.get(field), Instant.class);
    }
}
