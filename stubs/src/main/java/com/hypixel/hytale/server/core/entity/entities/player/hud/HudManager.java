/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A player's HUDs by key. */
public class HudManager {
    /** Sent to the player when the HUD under key is taken away. */
    public record Removed(String key) {
    }

    private final Map<String, CustomUIHud> huds = new ConcurrentHashMap<>();

    public CustomUIHud getCustomHud(String key) { return huds.get(key); }

    public void addCustomHud(PlayerRef playerRef, CustomUIHud hud) {
        huds.put(hud.getKey(), hud);
        hud.show();
    }

    public void removeCustomHud(PlayerRef playerRef, String key) {
        PacketHandler handler = playerRef.getPacketHandler();
        if (huds.remove(key) != null && handler != null) handler.sent.add(new Removed(key));
    }
}
