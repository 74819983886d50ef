package com.eltalix.starter.aop;

import com.eltalix.annotation.TrackSLA;
import com.eltalix.service.StateTrackerService;

import java.util.Arrays;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implements {@link TrackSLA}: after an annotated method returns normally, the annotation's
 * state is tracked for the entity. A method that throws tracks nothing.
 *
 * <p>Registered by EltaLixAutoConfiguration, not by component scanning.
 */
@Aspect
public class SLATrackingAspect {

    @Autowired
    private StateTrackerService stateTrackerService;

    @AfterReturning(pointcut = "@annotation(trackSLA)", returning = "result")
    public void trackAfterReturning(JoinPoint joinPoint, TrackSLA trackSLA, Object result) {
        String entityId = resolveEntityId(joinPoint, trackSLA, result);

        // Ends the previous state with its SLACompletedEvent before the new one starts.
        if (trackSLA.completeExisting()) {
            stateTrackerService.completeStateTracking(entityId, trackSLA.entityType());
        }
        stateTrackerService.trackStateChange(entityId, trackSLA.entityType(), trackSLA.state());
    }

    /**
     * The argument named by entityIdParam when set; otherwise the return value, or the first
     * argument of a method that returns nothing.
     */
    private String resolveEntityId(JoinPoint joinPoint, TrackSLA trackSLA, Object result) {
        Object[] args = joinPoint.getArgs();
        Object entityId;
        if (!trackSLA.entityIdParam().isEmpty()) {
            String[] names = ((MethodSignature) joinPoint.getSignature()).getParameterNames();
            int index = Arrays.asList(names).indexOf(trackSLA.entityIdParam());
            entityId = index >= 0 ? args[index] : null;
        } else {
            entityId = result != null ? result : (args.length > 0 ? args[0] : null);
        }
        if (entityId == null) {
            throw new IllegalStateException("@TrackSLA found no entityId for "
                    + joinPoint.getSignature().toShortString());
        }
        return entityId.toString();
    }
}
