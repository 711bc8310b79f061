package com.zallara.ui.view;

import com.zallara.ui.page.Paint;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Remembers the last value shown per property and skips a set that equals it.
 *
 * <p>Keys are properties - a control id plus the property name - not ids
 * alone, so one id can carry several independent properties.
 */
final class PaintMemo {
    private final Map<String, Object> shown = new HashMap<>();

    static String key(String selector, String property) {
        // E.g. ("#X", "Visible") gives "#X.Visible".
        return selector + "." + property;
    }

    /** Records the value and returns {@code true} when it differs from the last one. */
    boolean changed(String key, Object value) {
        // put returns the previous value, or null the first time, so a key's first set always
        // counts as a change. E.g. true, then true again: sent once, then skipped.
        return !Objects.equals(shown.put(key, value), value);
    }

    /** Sends the visibility only when the shown state moved. */
    void visible(Paint paint, String selector, boolean visible) {
        if (changed(key(selector, "Visible"), visible)) {
            paint.visible(selector, visible);
        }
    }

    /** Records a value painted by another call, sending nothing. */
    void known(String key, Object value) {
        shown.put(key, value);
    }

    /** Records a default unless a value is already known, so the first identical set elides. */
    void seed(String key, Object value) {
        // An existing value wins over the seed.
        shown.putIfAbsent(key, value);
    }

    /** Forgets one property's shown state so its next set is sent unconditionally. */
    void forget(String key) {
        shown.remove(key);
    }

    /** Forgets every key starting with the prefix. */
    void forgetPrefix(String prefix) {
        // A prefix "#X." forgets every property of #X. A prefix "#X" would also forget
        // "#XY.Visible".
        shown.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /** Forgets everything, so every next set is sent. */
    void clear() {
        shown.clear();
    }
}
