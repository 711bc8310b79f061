/*
 * Holds the outcome of preparing a user action: either a request with the dialog that confirms it,
 * or a refusal result. The constructor rejects both or neither, and a request without a dialog.
 * The factories also null-check their arguments.
 */
package com.zallara.ui.action;

import java.util.Objects;

/** A prepared action: either a request together with its confirmation dialog, or a refusal. */
public record Prepared<T>(T request, Dialog dialog, Result refusal) {

    public Prepared {
        if ((refusal == null) == (request == null) || request != null && dialog == null) {
            throw new IllegalArgumentException("Either a request with its dialog, or a refusal");
        }
    }

    public static <T> Prepared<T> of(T request, Dialog dialog) {
        return new Prepared<>(Objects.requireNonNull(request, "request"), Objects.requireNonNull(dialog, "dialog"), null);
    }

    public static <T> Prepared<T> refused(Result refusal) {
        return new Prepared<>(null, null, Objects.requireNonNull(refusal, "refusal"));
    }

    public boolean accepted() {
        return request != null;
    }
}
