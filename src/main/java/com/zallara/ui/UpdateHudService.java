/*
 * Shows an update-count badge HUD to online players who hold the CHECK permission while update
 * notifications are enabled in the plugin config. Players enter a HudAudience on connect or at
 * startup. Count changes, acknowledgements, the two-second eligibility check and shutdown all
 * funnel into reconcile, which hops onto the player's world thread to add, refresh or remove the
 * badge. activeHuds remembers the HUD object this service added per player, so refreshes reuse it
 * and removals can avoid another instance's badge. The singleton is rebuilt after shutdown and at
 * once picks up players already online.
 */
package com.zallara.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zallara.ZallaRaPlugin;
import com.zallara.logging.UpdateLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class UpdateHudService {

    private static volatile UpdateHudService instance;
    private final UpdateLogger logger;
    private final HudAudience<PlayerRef> audience = new HudAudience<>();
    private final Map<String, UpdateNotificationHud> activeHuds = new ConcurrentHashMap<>();
    private final ScheduledExecutorService eligibilityMonitor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ZallaRa-HudPermissions");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean stopped;

    private UpdateHudService(UpdateLogger logger) {
        this.logger = logger;
        eligibilityMonitor.scheduleWithFixedDelay(() -> {
            // The stopped check skips work in the gap between shutdown setting the flag and the
            // executor stopping.
            if (!stopped) audience.recipients().forEach(this::reconcile);
        }, 2, 2, TimeUnit.SECONDS);
    }

    public static synchronized UpdateHudService getInstance(@Nonnull UpdateLogger logger) {
        if (instance == null || instance.stopped) {
            instance = new UpdateHudService(logger);
            // Called after assigning instance, so the instance check in reconcile treats this
            // service as current.
            instance.registerExistingPlayers();
        }
        return instance;
    }

    /** Catches players that were already online before plugin start or reload. */
    private void registerExistingPlayers() {
        Universe universe = Universe.get();
        if (universe == null) return;
        for (PlayerRef player : universe.getPlayers()) {
            if (player != null) {
                audience.register(player.getUuid().toString(), player);
                reconcile(player);
            }
        }
    }

    public void refreshAll() {
        if (!stopped) audience.recipients().forEach(this::reconcile);
    }
    @Nullable public static UpdateHudService getInstance() { return instance; }

    public void onPlayerConnect(@Nonnull Player player, @Nonnull PlayerRef playerRef) {
        if (stopped) return;
        audience.register(playerRef.getUuid().toString(), playerRef);
        reconcile(playerRef);
    }

    public void onPlayerReady(@Nonnull Player player, @Nonnull PlayerRef playerRef) {
        // Repeats the connect path, so a player not registered at connect is still registered and
        // reconciled once ready.
        onPlayerConnect(player, playerRef);
    }

    public void onPlayerDisconnect(@Nonnull String playerId) {
        audience.remove(playerId);
        // Only the map entry is dropped; no HUD removal is queued for a departing player.
        activeHuds.remove(playerId);
    }

    /**
     * Synchronized with shutdown, so a count change cannot interleave with teardown.
     */
    public synchronized void setUpdateCount(int count) {
        if (stopped) return;
        audience.setCount(count);
        audience.recipients().forEach(this::reconcile);
    }

    private boolean eligible(PlayerRef player) {
        ZallaRaPlugin plugin = ZallaRaPlugin.getInstance();
        // Once stopped, every player is ineligible; this is how the pass in shutdown removes
        // badges.
        return !stopped && UIPermissions.can(player, UIPermissions.CHECK) && plugin != null
                && plugin.getConfig().isNotifyOnAvailableUpdates();
    }

    private void reconcile(PlayerRef playerRef) {
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) return;
        World world = ref.getStore().getExternalData().getWorld();
        // Read before switching threads; it identifies the badge this service added, for the
        // ownership check below.
        UpdateNotificationHud owned = activeHuds.get(playerRef.getUuid().toString());
        try {
            // All HUD and component access happens on the world thread. A RuntimeException from
            // scheduling is logged at debug level and that refresh is skipped.
            world.execute(() -> {
                // Skips the task if the player's reference became invalid or was replaced after
                // scheduling.
                if (!ref.isValid() || playerRef.getReference() != ref) return;
                String id = playerRef.getUuid().toString();
                Player player = ref.getStore().getComponent(ref, Player.getComponentType());
                if (player == null) return;
                // The identity check makes a stale PlayerRef registered under the same id act as
                // hidden.
                boolean show = audience.recipient(id) == playerRef
                        && audience.shouldShow(id, eligible(playerRef));
                if (!show) {
                    // A replaced or cleared service removes the badge only if the one shown is the
                    // one it added, leaving a newer service's badge in place.
                    if (instance != this && player.getHudManager().getCustomHud(UpdateNotificationHud.KEY) != owned) return;
                    player.getHudManager().removeCustomHud(playerRef, UpdateNotificationHud.KEY);
                    activeHuds.remove(id);
                    return;
                }
                UpdateNotificationHud hud = activeHuds.get(id);
                // The existing badge is reused only while it is still the one displayed; otherwise
                // a fresh badge is built with the current count.
                if (hud != null && player.getHudManager().getCustomHud(UpdateNotificationHud.KEY) == hud)
                    hud.refreshCount(audience.count());
                else {
                    hud = new UpdateNotificationHud(playerRef, audience.count());
                    player.getHudManager().addCustomHud(playerRef, hud);
                    activeHuds.put(id, hud);
                }
            });
        } catch (RuntimeException e) {
            logger.debug("HUD refresh skipped: %s", e.getMessage());
        }
    }

    public void clearHudForPlayer(@Nonnull String playerId) {
        // Acknowledge first so the following reconcile sees shouldShow turn false.
        audience.acknowledge(playerId);
        PlayerRef player = audience.recipient(playerId);
        if (player != null) reconcile(player);
    }

    public int getCachedUpdateCount() { return audience.count(); }

    public synchronized void shutdown() {
        stopped = true;
        eligibilityMonitor.shutdownNow();
        // These removal tasks run later on world threads, after instance is cleared below, so the
        // ownership check in reconcile decides what they remove.
        audience.recipients().forEach(this::reconcile);
        audience.clear();
        activeHuds.clear();
        if (instance == this) instance = null;
    }
}
