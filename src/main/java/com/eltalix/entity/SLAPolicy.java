package com.eltalix.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * How long an entity of a type may stay in a state, and what runs when it stays longer.
 * Only active policies are matched; disabling one keeps the row.
 */
@Entity
@Table(name = "sla_policy")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SLAPolicy {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    @Column(name = "entity_type", nullable = false, length = 100)
    private String entityType;

    @Column(name = "state", nullable = false, length = 100)
    private String state;

    /** Time allowed in the state, counted from the moment it is entered. */
    @Column(name = "duration_seconds")
    private Long durationSeconds;

    /** Violation action JSON, parsed into a ViolationActionConfig. */
    @Column(name = "violation_action", columnDefinition = "TEXT")
    private String violationAction;

    @Column(name = "description", length = 500)
    private String description;

    @Column(name = "business_hours_only")
    private boolean businessHoursOnly;

    @Column(name = "active")
    private boolean active;
}
