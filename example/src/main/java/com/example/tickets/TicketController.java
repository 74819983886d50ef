package com.example.tickets;

import com.eltalix.annotation.TrackSLA;

import java.util.UUID;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host's own service methods, tracked with {@link TrackSLA}.
 */
@RestController
@RequestMapping("/tickets")
public class TicketController {

    /** The returned id becomes the tracked entityId. */
    @PostMapping
    @TrackSLA(entityType = "IT_TICKET", state = "UNCLAIMED")
    public UUID createTicket() {
        return UUID.randomUUID();
    }

    /** Returns nothing, so the first argument is the entityId. */
    @PostMapping("/{ticketId}/claim")
    @TrackSLA(entityType = "IT_TICKET", state = "IN_PROGRESS", completeExisting = true)
    public void claimTicket(@PathVariable("ticketId") UUID ticketId) {
    }
}
