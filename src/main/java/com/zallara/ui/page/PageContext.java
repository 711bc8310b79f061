package com.zallara.ui.page;

import com.zallara.ui.IconSlots;
import com.zallara.ui.action.BrowseActions;
import com.zallara.ui.action.Catalog;
import com.zallara.ui.action.ModActions;
import com.zallara.ui.action.QueueActions;
import com.zallara.ui.action.Result;
import com.zallara.ui.action.SettingsActions;
import com.zallara.ui.kit.Phrase;
import com.zallara.ui.kit.Texts;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * What controllers and the composer can reach on the page.
 */
public interface PageContext {

    /**
     * The page's single mutable state; a paint only picks up the regions marked dirty.
     */
    PageState state();

    Texts texts();

    /**
     * Checks a permission for the page's player; implementations may answer false for everything
     * once the page is closed.
     */
    boolean can(String permission);

    Catalog catalog();

    ModActions mods();

    QueueActions queue();

    SettingsActions settings();

    BrowseActions browse();

    /** Current wall-clock time in milliseconds. */
    long now();

    /** The browse lane's picture slots; inert when a leaf composes without a page. */
    default IconSlots icons() {
        // A leaf composed without a page still gets slots, so it needs no null check.
        return IconSlots.NONE;
    }

    /**
     * Start work marked by {@code busy}. Work that is already complete finishes at once; otherwise
     * completion repaints the given regions and the status. Success, failure, and a synchronous
     * throw all clear {@code busy}; the status is the returned result or a rendered failure.
     */
    void submit(Busy busy, Supplier<CompletableFuture<Result>> work,
            BiConsumer<PageState, Result> done, Region... regions);

    /** Mutate the state on the world thread, then paint the named dirty regions. */
    void repaint(Consumer<PageState> change, Region... regions);

    /** Push a themed line to the player's chat; silent without the UI permission. */
    void chat(Phrase phrase);
}
