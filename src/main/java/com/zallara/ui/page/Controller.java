package com.zallara.ui.page;

import com.zallara.ui.action.Prepared;
import com.zallara.ui.action.Result;

import java.util.Set;

/** Controller of a UI page: declares its actions, prepares and handles them, and paints regions. */
public interface Controller {
    /** Actions this page handles. */
    Set<Action> actions();

    /** Builds the page's structure. */
    default void compose(Paint builder) {}

    /** Called when the page enters the given section. */
    default void entered(Section section) {}

    /** Prepares an action; refused as unavailable by default. */
    default Prepared<?> prepare(Action action, PageEvent event) {
        // Pages that don't override this refuse every action with the "ui.status.unavailable"
        // error.
        return Prepared.refused(Result.error("ui.status.unavailable"));
    }

    /** Paints the dirty regions. */
    void paint(Paint paint, Set<Region> dirty);

    /** Handles an action. */
    void handle(Action action, PageEvent event, Confirmation confirmation);
}
