/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.event.EventRegistry;

import java.nio.file.Path;

/** A loaded plugin or module. The host drives its life with runSetup, runStart and runShutdown. */
public abstract class PluginBase {
    private final PluginManifest manifest;
    private final Path dataDirectory;
    private final EventRegistry eventRegistry = new EventRegistry();
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private volatile boolean enabled;

    protected PluginBase(PluginManifest manifest, Path dataDirectory) {
        this.manifest = manifest;
        this.dataDirectory = dataDirectory;
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    public final void runSetup() { setup(); }

    public final void runStart() {
        start();
        enabled = true;
    }

    public final void runShutdown() {
        enabled = false;
        shutdown();
    }

    public boolean isEnabled() { return enabled; }

    public PluginManifest getManifest() { return manifest; }

    public Path getDataDirectory() { return dataDirectory; }

    public HytaleLogger getLogger() { return HytaleLogger.get(manifest.getName()); }

    public EventRegistry getEventRegistry() { return eventRegistry; }

    public CommandRegistry getCommandRegistry() { return commandRegistry; }
}
