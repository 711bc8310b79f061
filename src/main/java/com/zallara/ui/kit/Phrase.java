package com.zallara.ui.kit;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A piece of text that is resolved by locale only when it is actually shown.
 *
 * <p>State is stored as a message key plus the values it interpolates rather
 * than as already-translated text, so {@link Texts#t(Phrase)} can render the
 * same state again for whoever is looking at it, in their own language.
 *
 * <p>The arguments may mix phrases, plain text and numbers. {@link Texts}
 * resolves {@link Phrase} arguments recursively before interpolating, so one
 * phrase can be composed from several parts.
 *
 * @param key  message key, e.g. {@code "ui.status.scanned"}
 * @param args values interpolated into the message; {@code null} values become
 *             empty strings. A {@code Phrase} is resolved before interpolation.
 */
public record Phrase(String key, List<Object> args) {

    public Phrase {
        Objects.requireNonNull(key, "key");
        // Nulls become "" before List.copyOf, which rejects null elements. The result is always
        // immutable.
        args = args == null ? List.of() : List.copyOf(args.stream().map(a -> a == null ? "" : a).toList());
    }

    public static Phrase of(String key, Object... args) {
        // A null varargs array gives no arguments, whereas of(key, (Object) null) gives one
        // empty-string argument.
        return new Phrase(key, args == null ? List.of() : java.util.Arrays.asList(args));
    }
}
