/*
 * Describes an action's outcome as a severity kind plus a translated phrase. The factories build
 * one result per kind from a key and its arguments. of() maps a thrown failure to a fixed key, so
 * no exception message is shown. Each kind carries the display tone used to render it, from OK for
 * success to BAD for errors.
 */
package com.zallara.ui.action;

import com.zallara.ui.kit.Phrase;
import com.zallara.ui.kit.Tone;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

/** The result of an action, described as plain text with translated keys. */
public record Result(Kind kind, Phrase phrase) {

    public enum Kind {
        SUCCESS(Tone.OK),
        INFO(Tone.INFO),
        WARN(Tone.WARN),
        ERROR(Tone.BAD);

        private final Tone tone;

        Kind(Tone tone) {
            this.tone = tone;
        }

        public Tone tone() {
            return tone;
        }
    }

    public Result {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(phrase, "phrase");
    }

    public static Result success(String key, Object... args) {
        return new Result(Kind.SUCCESS, Phrase.of(key, args));
    }

    public static Result info(String key, Object... args) {
        return new Result(Kind.INFO, Phrase.of(key, args));
    }

    public static Result warn(String key, Object... args) {
        return new Result(Kind.WARN, Phrase.of(key, args));
    }

    public static Result error(String key, Object... args) {
        return new Result(Kind.ERROR, Phrase.of(key, args));
    }

    public boolean failed() {
        return kind == Kind.ERROR;
    }

    /** Describes a failure without exposing its internal details. */
    public static Result of(Throwable failure) {
        var cause = failure;
        // Strips nested CompletionException and ExecutionException layers, stopping at a wrapper
        // without a cause. For example, CompletionException(SecurityException) gives the denied
        // error.
        while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof SecurityException) {
            return error("ui.status.denied");
        }
        // A task refused by an executor is reported as busy, a warning rather than an error.
        if (cause instanceof RejectedExecutionException) {
            return warn("ui.status.busy");
        }
        // Cancellation, such as a Lane causes for a displaced job, counts only as information.
        if (cause instanceof CancellationException) {
            return info("ui.status.cancelledWork");
        }
        // Anything else, including an IOException or a NullPointerException, becomes the generic
        // failure key.
        return error("ui.status.failed");
    }
}
