/*
 * Describes a confirmation dialog as immutable data: a tone, translated title, body and confirm
 * phrases, a list of item lines, and a danger flag. of() builds an INFO-toned, non-dangerous
 * dialog, and warning() and dangerous() return copies with a stronger tone.
 */
package com.zallara.ui.action;

import com.zallara.ui.kit.Phrase;

import java.util.List;
import java.util.Objects;

/** A uniform confirmation dialog, described as plain text with translated keys. */
public record Dialog(Result.Kind tone, Phrase title, Phrase body, List<Object> items, Phrase confirm,
                     boolean danger) {

    public Dialog {
        Objects.requireNonNull(tone, "tone");
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(body, "body");
        Objects.requireNonNull(confirm, "confirm");
        // A null item list becomes empty, and any other list is copied. Every element must be a
        // String or a Phrase, so of() accepts List<?> but other element types fail here.
        items = items == null ? List.of() : List.copyOf(items);
        for (Object line : items) {
            if (!(line instanceof String) && !(line instanceof Phrase)) {
                throw new IllegalArgumentException("Dialog items are strings or phrases");
            }
        }
    }

    public static Dialog of(Phrase title, Phrase body, List<?> items, Phrase confirm) {
        return new Dialog(Result.Kind.INFO, title, body, items == null ? List.of() : List.copyOf(items), confirm, false);
    }

    /**
     * warning() keeps the current danger flag, so calling it after dangerous() gives a WARN-toned
     * dialog that is still marked dangerous.
     */
    public Dialog warning() {
        return new Dialog(Result.Kind.WARN, title, body, items, confirm, danger);
    }

    /**
     * dangerous() forces the ERROR tone and sets danger to true, whatever the dialog held before.
     */
    public Dialog dangerous() {
        return new Dialog(Result.Kind.ERROR, title, body, items, confirm, true);
    }
}
