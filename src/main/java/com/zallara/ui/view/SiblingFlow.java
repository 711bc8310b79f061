package com.zallara.ui.view;

import com.zallara.ui.page.Paint;

import java.util.Arrays;

/**
 * Tracks which of a fixed row of siblings are shown. On a change, every wanted
 * sibling from the first changed one onward is hidden and shown again so the
 * row keeps its order.
 */
final class SiblingFlow {

    private final String[] selectors;
    private final boolean[] defaults;
    private final boolean[] shown;

    SiblingFlow(String[] selectors, boolean[] defaults) {
        if (selectors.length != defaults.length) {
            throw new IllegalArgumentException("One default per sibling");
        }
        // Copies keep later changes to the caller's arrays from reaching this flow.
        this.selectors = selectors.clone();
        this.defaults = defaults.clone();
        this.shown = defaults.clone();
    }

    void reset() {
        // Only the tracked state returns to the defaults; nothing is repainted here.
        System.arraycopy(defaults, 0, shown, 0, shown.length);
    }

    void apply(Paint paint, boolean... wanted) {
        if (wanted.length != shown.length) {
            throw new IllegalArgumentException("One visibility per sibling");
        }
        int first = -1;
        for (int i = 0; i < shown.length; i++) {
            if (shown[i] != wanted[i]) {
                first = i;
                break;
            }
        }
        if (first < 0) {
            return;
        }
        // Siblings before the first change keep their state and position; every later one is
        // repainted.
        for (int i = first; i < shown.length; i++) {
            if (wanted[i]) {
                // Hide before showing so a sibling after the first change moves behind the earlier
                // ones. At the first change the sibling was hidden, so it is only shown.
                if (shown[i] || i > first) {
                    paint.visible(selectors[i], false);
                }
                paint.visible(selectors[i], true);
            } else if (shown[i]) {
                paint.visible(selectors[i], false);
            }
        }
        // Record the new state only after every paint call has run.
        System.arraycopy(wanted, 0, shown, 0, shown.length);
    }

    boolean[] shown() {
        return Arrays.copyOf(shown, shown.length);
    }
}
