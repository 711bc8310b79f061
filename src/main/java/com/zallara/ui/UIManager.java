/*
 * Tracks at most one open manager page per player, keyed by the player's UUID string, and closes
 * any previous page before opening a new one. If the client page fails to open, the new entry is
 * rolled back. A daemon thread rechecks each page's session authorization every two seconds and
 * closes pages that no longer pass. A page reports its own dismissal through dismissed. The
 * singleton is rebuilt when it is stopped or bound to a different plugin, and shutdown stops the
 * monitor, closes every page and clears the static reference.
 */
package com.zallara.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zallara.ZallaRaPlugin;
import com.zallara.ui.page.ManagerPage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Owns at most one manager page per player and clears references on dismissal. */
public final class UIManager {

    private static volatile UIManager instance;
    private final ZallaRaPlugin plugin;
    private final Map<String, ManagerPage> activePages = new ConcurrentHashMap<>();
    private volatile boolean stopped;
    /**
     * Daemon thread, so the monitor never keeps the JVM alive on its own.
     */
    private final ScheduledExecutorService permissionMonitor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ZallaRa-UIPermissions");
        thread.setDaemon(true);
        return thread;
    });

    private UIManager(ZallaRaPlugin plugin) {
        this.plugin = plugin;
        // First run comes 2 seconds after construction, then 2 seconds after each run ends.
        // Removing entries while iterating is allowed because ConcurrentHashMap iterators are
        // weakly consistent.
        this.permissionMonitor.scheduleWithFixedDelay(() -> {
            for (Map.Entry<String, ManagerPage> entry : activePages.entrySet()) {
                if (!entry.getValue().isSessionAuthorized()) {
                    closeUI(entry.getKey());
                }
            }
        }, 2, 2, TimeUnit.SECONDS);
    }

    public static synchronized UIManager getInstance(@Nonnull ZallaRaPlugin plugin) {
        if (instance == null || instance.stopped || instance.plugin != plugin) {
            instance = new UIManager(plugin);
        }
        return instance;
    }

    @Nullable public static UIManager getInstance() { return instance; }

    public void openUI(@Nonnull PlayerRef playerRef, @Nonnull Ref<EntityStore> entityRef,
                       @Nonnull Store<EntityStore> store) {
        // Permission and stopped checks run before any state changes, so a refused call leaves
        // existing pages untouched.
        if (stopped || !UIPermissions.can(playerRef, UIPermissions.VIEW))
            throw new SecurityException("Missing " + UIPermissions.VIEW + " permission");
        if (!entityRef.isValid() || entityRef.getStore() != store) return;
        Player player = store.getComponent(entityRef, Player.getComponentType());
        if (player == null) return;
        String id = playerRef.getUuid().toString();
        // Closing first keeps the one-page-per-player rule: the old page is disposed and closed
        // before the new one is stored.
        closeUI(id);
        ManagerPage page = new ManagerPage(playerRef, plugin);
        activePages.put(id, page);
        try {
            player.getPageManager().openCustomPage(entityRef, store, page);
            UpdateHudService hud = UpdateHudService.getInstance();
            if (hud != null) hud.clearHudForPlayer(id);
        } catch (RuntimeException e) {
            // The two-argument remove only drops the entry if it still maps to this page, so a
            // newer page stored concurrently survives.
            activePages.remove(id, page);
            page.dispose();
            throw e;
        }
    }

    public void dismissed(String playerId, ManagerPage page) { activePages.remove(playerId, page); }

    public void closeUI(@Nonnull String playerId) {
        ManagerPage page = activePages.remove(playerId);
        if (page != null) {
            page.dispose();
            // The entry is already removed at this point, so a later dismissed call for this page
            // finds nothing to remove.
            page.closeManagedPage();
        }
    }

    public boolean hasOpenUI(@Nonnull String playerId) { return activePages.containsKey(playerId); }
    public int activeSessionCount() { return activePages.size(); }

    public void shutdown() {
        // Set first so openUI refuses new pages while teardown runs.
        stopped = true;
        permissionMonitor.shutdownNow();
        for (String id : activePages.keySet()) closeUI(id);
        activePages.clear();
        // Locks the same monitor as the synchronized getInstance, and only clears the reference if
        // no replacement instance has been stored.
        synchronized (UIManager.class) {
            if (instance == this) instance = null;
        }
    }
}
