/*
 * Captures, in one read, the update status shown for the page together with the installed count,
 * the available updates, the number of pending queue entries and the last check time. The static
 * factory reads the page state and catalogue once, and the getters only hand back the values
 * captured then.
 */
package com.zallara.ui.view;

import com.zallara.model.ModUpdate;
import com.zallara.ui.action.Catalog;
import com.zallara.ui.page.Busy;
import com.zallara.ui.page.PageContext;
import com.zallara.ui.page.PageState;

import java.util.List;

/**
 * Snapshot of update facts read from the page state and catalogue.
 */
final class UpdateFacts {

    enum Check {
        LOADING, CHECKING, FAILED, NEVER, CURRENT, UPDATES
    }

    private final Check check;
    private final int installed;
    private final List<ModUpdate> updates;
    private final int prepared;
    private final long checkedAt;

    private UpdateFacts(Check check, int installed, List<ModUpdate> updates,
                        int prepared, long checkedAt) {
        this.check = check;
        this.installed = installed;
        this.updates = updates;
        this.prepared = prepared;
        this.checkedAt = checkedAt;
    }

    static UpdateFacts of(PageContext context) {
        PageState state = context.state();
        Catalog catalog = context.catalog();
        List<ModUpdate> updates = UpdatesController.available(catalog);
        long checkedAt = state.checkedAt();
        // Conditions are tried in this order, so a running check outranks loading and failure, a
        // recorded failure hides available updates, CURRENT needs a positive check time, and NEVER
        // is left when none of the earlier cases hold.
        Check check;
        if (state.isBusy(Busy.CHECK)) {
            check = Check.CHECKING;
        } else if (!catalog.loaded() && state.isBusy(Busy.INVENTORY)) {
            check = Check.LOADING;
        } else if (state.checkFailed()) {
            check = Check.FAILED;
        } else if (!updates.isEmpty()) {
            check = Check.UPDATES;
        } else if (checkedAt > 0L) {
            check = Check.CURRENT;
        } else {
            check = Check.NEVER;
        }
        // The prepared count is the size of the catalogue queue's pending list at the moment of
        // this call.
        return new UpdateFacts(check, catalog.installed().size(), updates,
                catalog.queue().pending().size(), checkedAt);
    }

    Check check() {
        return check;
    }

    int installed() {
        return installed;
    }

    List<ModUpdate> updates() {
        return updates;
    }

    int prepared() {
        return prepared;
    }

    long checkedAt() {
        return checkedAt;
    }
}
