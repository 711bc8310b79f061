/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.server.core.universe.world.World;

/** The entity data of one world. */
public class EntityStore {
    private final World world;

    public EntityStore(World world) {
        this.world = world;
    }

    public World getWorld() { return world; }
}
