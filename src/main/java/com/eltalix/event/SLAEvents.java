/*
 * Groups the Spring application events for the SLA lifecycle: start, violation, completion, pause
 * and resume. Each event passes its source to ApplicationEvent and keeps the remaining values in
 * final fields set once by the constructor and exposed through getters. The violation event
 * carries a whole SLAContext; the others carry the entity id and type plus state or deadline
 * values. SLAMetrics listens for the started and completed events to move its active gauge and
 * counters.
 */
package com.eltalix.event;

import com.eltalix.action.SLAContext;

import java.time.Instant;

import org.springframework.context.ApplicationEvent;

/**
 * All SLA Spring application events.
 */
public class SLAEvents {

    /** Published when a new SLA timer is started. */
    public static class SLAStartedEvent extends ApplicationEvent {
        /**
         * Final fields make the event unchangeable after publication, so every listener sees the
         * same values.
         */
        private final String entityId;
        private final String entityType;
        private final String state;
        private final Instant deadline;

        public SLAStartedEvent(Object source, String entityId, String entityType,
                               String state, Instant deadline) {
            // The inherited EventObject rejects a null source with IllegalArgumentException, and
            // ApplicationEvent records the creation time, which getTimestamp returns.
            super(source);
            this.entityId   = entityId;
            this.entityType = entityType;
            this.state      = state;
            this.deadline   = deadline;
        }

        public String getEntityId()   { return entityId; }
        public String getEntityType() { return entityType; }
        public String getState()      { return state; }
        public Instant getDeadline() { return deadline; }
    }

    /**
     * Published when an SLA has been violated.
     */
    public static class SLAViolatedEvent extends ApplicationEvent {
        /**
         * Holds the reference passed in, so listeners read whatever the SLAContext holds at the
         * time they run.
         */
        private final SLAContext context;

        public SLAViolatedEvent(Object source, SLAContext context) {
            super(source);
            this.context = context;
        }

        public SLAContext getContext() { return context; }
    }

    /** Published when an entity reaches a terminal state before its deadline. */
    public static class SLACompletedEvent extends ApplicationEvent {
        /**
         * Carries no deadline or completion time; the inherited timestamp gives when the event was
         * created.
         */
        private final String entityId;
        private final String entityType;
        private final String state;

        public SLACompletedEvent(Object source, String entityId, String entityType, String state) {
            super(source);
            this.entityId   = entityId;
            this.entityType = entityType;
            this.state      = state;
        }

        public String getEntityId()   { return entityId; }
        public String getEntityType() { return entityType; }
        public String getState()      { return state; }
    }

    /** Published when an SLA is paused. */
    public static class SLAPausedEvent extends ApplicationEvent {
        /**
         * Only the identity is carried, so listeners needing the pause moment must use the event
         * timestamp or the stored pausedAt.
         */
        private final String entityId;
        private final String entityType;

        public SLAPausedEvent(Object source, String entityId, String entityType) {
            super(source);
            this.entityId   = entityId;
            this.entityType = entityType;
        }

        public String getEntityId()   { return entityId; }
        public String getEntityType() { return entityType; }
    }

    /** Published when a paused SLA is resumed with a new deadline. */
    public static class SLAResumedEvent extends ApplicationEvent {
        private final String entityId;
        private final String entityType;
        /**
         * The deadline set on resume, reported separately from the one in the started event.
         */
        private final Instant newDeadline;

        public SLAResumedEvent(Object source, String entityId, String entityType,
                               Instant newDeadline) {
            super(source);
            this.entityId    = entityId;
            this.entityType  = entityType;
            this.newDeadline = newDeadline;
        }

        public String getEntityId()   { return entityId; }
        public String getEntityType() { return entityType; }
        public Instant getNewDeadline() { return newDeadline; }
    }
}
