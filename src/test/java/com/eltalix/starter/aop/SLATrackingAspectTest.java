/*
 * Integration test for annotation-driven SLA tracking: it calls methods on TrackedTicketService
 * through the Spring context, then reads the stored WorkflowState rows and recorded application
 * events to check which entity id was used and how states change.
 */
package com.eltalix.starter.aop;

import com.eltalix.entity.WorkflowState;
import com.eltalix.event.SLAEvents;
import com.eltalix.repository.WorkflowStateRepository;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/**
 * A full application context is needed so that the service bean is the tracked one; recorded
 * events are gathered for each test.
 */
@SpringBootTest
@AutoConfigureMockMvc
@RecordApplicationEvents
class SLATrackingAspectTest {

    @Autowired
    private TrackedTicketService ticketService;

    @Autowired
    private WorkflowStateRepository workflowStateRepository;

    @Autowired
    private ApplicationEvents events;

    @Test
    void tracksReturnValueThenFirstArgumentCompletingTheExistingState() {
        // The method has no id argument, so the returned UUID is what the rows are found by.
        UUID ticketId = ticketService.createTicket("Printer on fire");

        assertThat(statesOf(ticketId, "ASPECT_TICKET"))
                .extracting(WorkflowState::getCurrentState, WorkflowState::getStatus)
                .containsExactly(tuple("UNCLAIMED", WorkflowState.SLAStatus.ACTIVE));

        ticketService.claimTicket(ticketId);

        // Claiming keeps the earlier UNCLAIMED row but marks it COMPLETED, so both rows exist;
        // their order is not checked.
        assertThat(statesOf(ticketId, "ASPECT_TICKET"))
                .extracting(WorkflowState::getCurrentState, WorkflowState::getStatus)
                .containsExactlyInAnyOrder(
                        tuple("UNCLAIMED", WorkflowState.SLAStatus.COMPLETED),
                        tuple("IN_PROGRESS", WorkflowState.SLAStatus.ACTIVE));
        // anyMatch tolerates other events recorded during the test.
        assertThat(events.stream(SLAEvents.SLACompletedEvent.class))
                .anyMatch(e -> e.getEntityId().equals(ticketId.toString()) && e.getState().equals("UNCLAIMED"));
    }

    @Test
    void tracksTheNamedParameter() {
        // A fresh random id keeps this lookup free of rows left by other tests.
        UUID employeeId = UUID.randomUUID();

        ticketService.startTraining("Onboarding", employeeId);

        // Finding rows under employeeId shows the second, named parameter was used rather than the
        // first argument.
        assertThat(statesOf(employeeId, "ASPECT_EMPLOYEE"))
                .extracting(WorkflowState::getCurrentState).containsExactly("TRAINING");
    }

    private List<WorkflowState> statesOf(UUID entityId, String entityType) {
        // Entity ids are stored as strings, so the UUID is converted before the query.
        return workflowStateRepository.findByEntityIdAndEntityType(entityId.toString(), entityType);
    }
}
