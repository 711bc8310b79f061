/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.universe;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Universe {
    private static volatile Universe instance;
    public final List<PlayerRef> players = new CopyOnWriteArrayList<>();

    public static Universe get() { return instance; }

    public static void set(Universe universe) { instance = universe; }

    public Collection<PlayerRef> getPlayers() { return players; }
}
