/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Fired once a player's entity is in the world. */
public class PlayerReadyEvent {
    private final Ref<EntityStore> playerRef;
    private final Player player;

    public PlayerReadyEvent(Ref<EntityStore> playerRef, Player player) {
        this.playerRef = playerRef;
        this.player = player;
    }

    public Ref<EntityStore> getPlayerRef() { return playerRef; }

    public Player getPlayer() { return player; }
}
