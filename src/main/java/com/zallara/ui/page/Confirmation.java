package com.zallara.ui.page;

import com.zallara.ui.action.Dialog;

import java.util.Objects;

/** A confirmed request for an action that needs confirmation, with the dialog that confirmed it. */
public record Confirmation(Action action, PageEvent event, Object request, Dialog dialog) {
    public Confirmation {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(event, "event");
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(dialog, "dialog");
        // Only actions flagged as needing confirmation are accepted; wrapping CONFIRM or CLOSE
        // throws.
        if (!action.needsConfirmation())
            throw new IllegalArgumentException(action + " does not use confirmation");
    }

    /** Returns the request as the given type, failing if it is of another type. */
    public <T> T request(Class<T> type) {
        // The type is checked first so a mismatch names the action and the actual class.
        if (!type.isInstance(request)) {
            throw new IllegalStateException(action + " was confirmed with " + request.getClass().getSimpleName());
        }
        return type.cast(request);
    }
}
