/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The loaded plugins and modules. */
public class PluginManager {
    public static final Path MODS_PATH = Path.of("mods");
    private static volatile PluginManager instance;
    public final List<PluginBase> plugins = new CopyOnWriteArrayList<>();

    public static PluginManager get() { return instance; }

    public static void set(PluginManager manager) { instance = manager; }

    public Iterable<PluginBase> getPlugins() { return plugins; }

    public <T> T getPlugin(Class<T> type) {
        for (PluginBase plugin : plugins) {
            if (type.isInstance(plugin)) return type.cast(plugin);
        }
        return null;
    }
}
