/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

/** A HUD element shown to one player under a key; its updates go to the player's connection. */
public abstract class CustomUIHud {
    /** A HUD batch as sent to the player; clear means the HUD was rebuilt from scratch. */
    public record Update(String key, boolean clear, UICommandBuilder commands) {
    }

    private final PlayerRef playerRef;
    private final String key;

    protected CustomUIHud(PlayerRef playerRef, String key, int order) {
        this.playerRef = playerRef;
        this.key = key;
    }

    protected abstract void build(UICommandBuilder commands);

    public PlayerRef getPlayerRef() { return playerRef; }

    public String getKey() { return key; }

    /** Builds the whole HUD and sends it. */
    public void show() {
        UICommandBuilder commands = new UICommandBuilder();
        build(commands);
        update(true, commands);
    }

    public void update(boolean clear, UICommandBuilder commands) {
        PacketHandler handler = playerRef.getPacketHandler();
        if (handler != null) handler.sent.add(new Update(key, clear, commands));
    }
}
