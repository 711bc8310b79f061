/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** The page a player has open; the host hands it the player's events and dismissals. */
public class PageManager {
    /** Sent to the player when the page closes. */
    public record Closed(InteractiveCustomUIPage<?> page) {
    }

    private volatile InteractiveCustomUIPage<?> customPage;
    private volatile Ref<EntityStore> ref;
    private volatile Store<EntityStore> store;

    public InteractiveCustomUIPage<?> getCustomPage() { return customPage; }

    /** Replaces any open page, then builds the new one and sends it. */
    public synchronized void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store,
            InteractiveCustomUIPage<?> page) {
        closeCustomPage();
        this.ref = ref;
        this.store = store;
        this.customPage = page;
        page.manager = this;
        page.open(ref, store);
    }

    /** Closes the open page, as when the player dismisses it. */
    public synchronized void closeCustomPage() {
        InteractiveCustomUIPage<?> page = customPage;
        if (page == null) return;
        customPage = null;
        PacketHandler handler = page.playerRef.getPacketHandler();
        if (handler != null) handler.sent.add(new Closed(page));
        page.onDismiss(ref, store);
    }

    /** Hands a client event, as JSON, to the open page. */
    public void handleEvent(String json) {
        InteractiveCustomUIPage<?> page = customPage;
        if (page != null) page.receive(ref, store, json);
    }
}
