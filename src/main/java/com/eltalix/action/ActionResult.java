/*
 * Immutable outcome of one violation action: the action type, a success flag, a message, and an
 * error detail that only failures fill in, built through the two factories.
 */
package com.eltalix.action;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ActionResult {

    String actionType;
    boolean success;
    String message;
    String errorDetail;

    public static ActionResult success(String type, String msg) {
        return ActionResult.builder().actionType(type).success(true).message(msg).build();
    }

    public static ActionResult failure(String type, String detail) {
        // Failures always carry the fixed message "Action failed"; the cause goes in errorDetail.
        return ActionResult.builder().actionType(type).success(false)
                .message("Action failed").errorDetail(detail).build();
    }
}
