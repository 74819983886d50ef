package com.eltalix.starter.aop;

import com.eltalix.annotation.TrackSLA;

import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * A host's service, with the three ways of naming the entity that TrackSLA documents.
 */
@Component
public class TrackedTicketService {

    @TrackSLA(entityType = "ASPECT_TICKET", state = "UNCLAIMED")
    public UUID createTicket(String title) {
        return UUID.randomUUID();
    }

    @TrackSLA(entityType = "ASPECT_TICKET", state = "IN_PROGRESS", completeExisting = true)
    public void claimTicket(UUID ticketId) {
    }

    @TrackSLA(entityType = "ASPECT_EMPLOYEE", state = "TRAINING", entityIdParam = "employeeId")
    public void startTraining(String course, UUID employeeId) {
    }
}
