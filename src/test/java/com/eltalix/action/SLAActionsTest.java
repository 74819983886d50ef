/*
 * Exercises the built-in violation actions inside the Spring context: the webhook action against a
 * local HTTP listener, the executor's handling of unknown and configured action types, and the
 * email action's wording of the overdue time with delivery stubbed out. Every case builds its
 * SLAContext with the shared context helper, fixed to entity ORDER/o1 in state OPEN.
 */
package com.eltalix.action;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest
@AutoConfigureMockMvc
class SLAActionsTest {

    @Autowired private WebhookSLAAction webhookAction;
    @Autowired private SLAActionExecutor actionExecutor;
    @Autowired private ObjectMapper objectMapper;

    @Test
    void webhookPostsTheViolationAsJson() throws Exception {
        CompletableFuture<String> received = new CompletableFuture<>();
        // Port 0 lets the OS pick a free port; the handler completes the future with the method
        // and raw body so the test thread can inspect them.
        HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        listener.createContext("/hook", exchange -> {
            received.complete(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes()));
            // Length -1 sends no response body; a bare 200 is all the webhook call gets back here.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        listener.start();
        try {
            String url = "http://127.0.0.1:" + listener.getAddress().getPort() + "/hook";
            ActionResult result = webhookAction.execute(
                    context("{\"actions\":[\"WEBHOOK\"],\"webhookUrl\":\"" + url + "\"}", 90000L));

            assertThat(result.isSuccess()).isTrue();
            // Waits at most five seconds, so a request that never arrives fails the test instead
            // of hanging it.
            String request = received.get(5, TimeUnit.SECONDS);
            assertThat(request).startsWith("POST ");
            // Skips the five characters of the "POST " prefix that the handler added, leaving only
            // the JSON body.
            JsonNode body = objectMapper.readTree(request.substring(5));
            assertThat(body.get("event").asText()).isEqualTo("SLA_VIOLATED");
            assertThat(body.get("entityType").asText()).isEqualTo("ORDER");
            assertThat(body.get("entityId").asText()).isEqualTo("o1");
            assertThat(body.get("overdueMs").asLong()).isEqualTo(90000L);
        } finally {
            listener.stop(0);
        }
    }

    @Test
    void unknownActionFailsAndAuditLogRunsExactlyOnce() {
        // PAGER matches no action, so its result fails; AUDIT_LOG is appended after it, giving two
        // results and one failure.
        SLAActionExecutor.ExecutionSummary unknown = actionExecutor.execute(context("{\"actions\":[\"PAGER\"]}", 1000L));

        assertThat(unknown.results()).extracting(ActionResult::getActionType).containsExactly("PAGER", "AUDIT_LOG");
        assertThat(unknown.results()).extracting(ActionResult::isSuccess).containsExactly(false, true);
        assertThat(unknown.allSucceeded()).isFalse();
        assertThat(unknown.failureCount()).isEqualTo(1);

        SLAActionExecutor.ExecutionSummary configured =
                actionExecutor.execute(context("{\"actions\":[\"AUDIT_LOG\",\"EMAIL\"]}", 1000L));

        // AUDIT_LOG listed in the policy yields a single AUDIT_LOG result in its listed position,
        // not a second one at the end.
        assertThat(configured.results()).extracting(ActionResult::getActionType).containsExactly("AUDIT_LOG", "EMAIL");
        assertThat(configured.allSucceeded()).isTrue();
        assertThat(configured.results().get(0).getMessage()).contains("ORDER").contains("o1");
    }

    @Test
    void emailSubjectFormatsTheOverdueDuration() {
        List<String> subjects = new ArrayList<>();
        // Overrides the protected sendEmail hook, so subjects are captured and nothing is sent.
        EmailSLAAction email = new EmailSLAAction() {
            @Override
            protected void sendEmail(String to, String subject, String body) {
                subjects.add(subject);
            }
        };

        for (long overdueMs : new long[] {5000L, 125000L, 3725000L}) {
            assertThat(email.execute(context("{}", overdueMs)).isSuccess()).isTrue();
        }

        // Worked values: 5000 ms is 5s; 125000 ms is 2 min 5 s; 3725000 ms is 1 h 2 min 5 s,
        // written 1h 2m, so seconds drop out once hours appear.
        assertThat(subjects).containsExactly(
                "[SLA VIOLATION] ORDER #o1 is 5s overdue",
                "[SLA VIOLATION] ORDER #o1 is 2m 5s overdue",
                "[SLA VIOLATION] ORDER #o1 is 1h 2m overdue");
    }

    private static SLAContext context(String policyJson, long overdueMs) {
        // The deadline lies overdueMs in the past, so deadlineAt plus overdueMs lands at about
        // violatedAt.
        Instant deadline = Instant.now().minusMillis(overdueMs);
        return SLAContext.builder().workflowStateId(UUID.randomUUID()).entityId("o1").entityType("ORDER")
                .currentState("OPEN").enteredAt(deadline.minusSeconds(60)).deadlineAt(deadline)
                .violatedAt(Instant.now()).overdueMs(overdueMs).policyViolationJson(policyJson)
                .metadata(Map.of()).build();
    }
}
