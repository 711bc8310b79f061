/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.universe.world;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A world runs its tasks one at a time on its own thread. */
public class World implements Executor {
    private final String name;
    private final ExecutorService executor;

    public World(String name) {
        this.name = name;
        this.executor = Executors.newSingleThreadExecutor(task -> {
            Thread t = new Thread(task, "world-" + name);
            t.setDaemon(true);
            return t;
        });
    }

    public String getName() { return name; }

    @Override
    public void execute(Runnable task) {
        executor.execute(task);
    }
}
