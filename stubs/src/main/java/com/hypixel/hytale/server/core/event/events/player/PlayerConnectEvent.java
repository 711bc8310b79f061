/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public class PlayerConnectEvent {
    private final PlayerRef playerRef;
    private final Player player;

    public PlayerConnectEvent(PlayerRef playerRef, Player player) {
        this.playerRef = playerRef;
        this.player = player;
    }

    public PlayerRef getPlayerRef() { return playerRef; }

    public Player getPlayer() { return player; }
}
