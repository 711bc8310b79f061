/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

/** A plugin loaded from a jar. */
public abstract class JavaPlugin extends PluginBase {
    private final Path file;
    private final PluginClassLoader classLoader;

    protected JavaPlugin(JavaPluginInit init) {
        super(init.manifest(), init.dataDirectory());
        this.file = init.file();
        this.classLoader = init.classLoader();
    }

    public Path getFile() { return file; }

    public PluginClassLoader getClassLoader() { return classLoader; }
}
