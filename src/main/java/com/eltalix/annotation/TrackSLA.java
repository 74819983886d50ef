package com.eltalix.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method as an SLA tracking point.
 *
 * <h3>Example</h3>
 * <pre>
 * &#64;TrackSLA(entityType = "IT_TICKET", state = "UNCLAIMED")
 * public UUID createTicket(String title, String priority) { ... }
 *
 * &#64;TrackSLA(entityType = "IT_TICKET", state = "IN_PROGRESS", completeExisting = true)
 * public void claimTicket(UUID ticketId) { ... }
 *
 * &#64;TrackSLA(entityType = "EMPLOYEE",
 *            state      = "TRAINING",
 *            entityIdParam = "employeeId")
 * public void startTraining(UUID employeeId) { ... }
 * </pre>
 *
 * <p>The entityType is just a String — any type your domain has can be used.</p>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TrackSLA {

    /**
     * Domain entity type — any string your domain uses.
     * Examples: "IT_TICKET", "EMPLOYEE", "LEAVE", "POLICY", "ORDER"
     */
    String entityType();

    /**
     * State name to register SLA for.
     * Examples: "UNCLAIMED", "IN_PROGRESS", "APPROVAL_PENDING"
     */
    String state();

    /**
     * Identifies where the entityId is taken from.
     * Empty (default) uses the default resolution.
     */
    String entityIdParam() default "";

    /**
     * If true, any existing active SLA for this entity is completed
     * before registering the new one.
     */
    boolean completeExisting() default false;
}
