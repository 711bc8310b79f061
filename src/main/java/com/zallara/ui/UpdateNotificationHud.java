/*
 * Custom HUD that shows the update-count badge under a fixed key. It is built from a UI document
 * whose count text and hint are filled from the player's translations. A full build paints both
 * elements. refreshCount repaints only the count through an incremental update, or hides the HUD
 * once the count is zero or less. hide schedules removal on the player's world thread.
 */
package com.zallara.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zallara.ui.kit.Texts;

import javax.annotation.Nonnull;

public class UpdateNotificationHud extends CustomUIHud {

    public static final String KEY = "zallara:update_badge";
    /* UI document holding the #Count and #Hint elements. */
    static final String DOCUMENT = "ZallaRa/Hud/UpdateBadge.ui";
    static final String COUNT = "#Count";
    static final String HINT = "#Hint";
    private volatile int updateCount;

    public UpdateNotificationHud(@Nonnull PlayerRef playerRef, int updateCount) {
        super(playerRef, KEY, 10);
        // Negative counts are stored as 0.
        this.updateCount = Math.max(0, updateCount);
    }

    @Override
    protected void build(@Nonnull UICommandBuilder cmd) {
        cmd.append(DOCUMENT);
        paint(cmd, Texts.forPlayer(getPlayerRef()), updateCount, true);
    }

    /* Fills the count and, optionally, the hint with the player's translations. */
    static void paint(@Nonnull UICommandBuilder cmd, @Nonnull Texts texts, int count, boolean withHint) {
        // Example: 1 uses the singular key; 0 and 2 use the plural key, each given the
        // locale-formatted number.
        cmd.set(COUNT + ".Text", texts.t(
                count == 1 ? "ui.hud.count.one" : "ui.hud.count.many", texts.number(count)));
        if (withHint) cmd.set(HINT + ".Text", texts.t("ui.hud.hint"));
    }

    public void refreshCount(int count) {
        this.updateCount = Math.max(0, count);
        // Tests the raw argument: refreshCount(-3) stores 0 and hides the badge.
        if (count <= 0) hide();
        else {
            UICommandBuilder cmd = new UICommandBuilder();
            // The hint is left out because it never changes after the initial build.
            paint(cmd, Texts.forPlayer(getPlayerRef()), updateCount, false);
            update(false, cmd);
        }
    }

    /** Removes this HUD on the player's world thread without touching siblings. */
    public void hide() {
        Ref<EntityStore> ref = getPlayerRef().getReference();
        if (ref == null || !ref.isValid()) return;
        World world = ref.getStore().getExternalData().getWorld();
        world.execute(() -> {
            // Checked again because the reference can become invalid before the world thread runs
            // the task.
            if (!ref.isValid()) return;
            Player player = ref.getStore().getComponent(ref, Player.getComponentType());
            // Removal is by this HUD's key only, so other custom HUDs on the player stay.
            if (player != null)
                player.getHudManager().removeCustomHud(getPlayerRef(), KEY);
        });
    }

    public int getUpdateCount() { return updateCount; }
}
