/*
 * Builds a snapshot, keyed by absolute normalized path, of mod files the running server has loaded
 * as Java plugins or asset packs. Plugins are recorded first, then asset packs merge into any
 * entry at the same path, so one file can carry both sources. The server's own artifact and Hytale
 * classes loaded from the server class path are excluded. A linkage or runtime failure midway
 * keeps the entries gathered so far, and the result is an unmodifiable copy. launchRoots
 * separately reports the mod directories given at launch.
 */
package com.zallara.service;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.server.core.Options;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginManager;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import joptsimple.OptionSet;

/**
 * Captures the activation state the Hytale server exposes for loaded plugins
 * and asset packs. It never executes mod code to determine whether code is loaded.
 */
final class LiveModInventory {

    /**
     * source is "plugin-manager", "asset-pack:<source>" or both joined by ";"; assetPackOnly is
     * true only when no plugin entry came first.
     */
    record State(String activation, String source, boolean readOnly) {
        boolean assetPackOnly() {
            return source.startsWith("asset-pack:");
        }
    }

    static Map<Path, State> snapshot() {
        Map<Path, State> result = new HashMap<>();
        try {
            PluginManager manager = PluginManager.get();
            if (manager != null) {
                for (PluginBase plugin : manager.getPlugins()) {
                    // Plugins whose class loader is on the server class path and whose class is
                    // under com.hypixel.hytale are passed as Hytale class-path plugins and
                    // skipped.
                    if (plugin instanceof JavaPlugin javaPlugin && javaPlugin.getFile() != null
                            && includePlugin(javaPlugin.getFile(),
                                    javaPlugin.getClassLoader().isInServerClassPath()
                                            && javaPlugin.getClass().getName()
                                                    .startsWith("com.hypixel.hytale."))) {
                        // A loaded but disabled plugin is recorded as "loaded" rather than
                        // "enabled".
                        result.put(javaPlugin.getFile().toAbsolutePath().normalize(),
                                new State(plugin.isEnabled() ? "enabled" : "loaded", "plugin-manager", false));
                    }
                }
            }
            AssetModule assets = AssetModule.get();
            if (assets != null) {
                for (AssetPack pack : assets.getAssetPacks()) {
                    // Core packs and packs without a location have no file to key on and are
                    // skipped.
                    if (pack.isCoreMod() || pack.getPackLocation() == null) {
                        continue;
                    }
                    Path path = pack.getPackLocation().toAbsolutePath().normalize();
                    if (!includePlugin(path, false)) {
                        continue;
                    }
                    State existing = result.get(path);
                    result.put(path, packState(pack, existing));
                }
            }
        } catch (LinkageError | RuntimeException ignored) {
            // Server internals unavailable; keep whatever was collected so far.
        }
        // Map.copyOf returns an unmodifiable map, so callers cannot alter the snapshot.
        return Map.copyOf(result);
    }

    /**
     * When the server artifact path cannot be resolved, the file is included rather than dropped.
     */
    static boolean includePlugin(Path file, boolean hytaleClasspathPlugin) {
        if (hytaleClasspathPlugin || file == null) {
            return false;
        }
        try {
            return !file.toAbsolutePath().normalize().equals(DistributionPlanner.serverArtifact());
        } catch (IOException ignored) {
            return true;
        }
    }

    static State packState(AssetPack pack, State existing) {
        // Plugin entries are never read-only, so a merged entry becomes read-only only when a pack
        // comes from the class path.
        boolean readOnly = pack.getSource() == AssetPack.PackSource.CLASSPATH
                || existing != null && existing.readOnly();
        // Packs always set activation to "enabled", overriding a plugin's "loaded"; for example an
        // existing "plugin-manager" entry with a CLASSPATH pack becomes
        // "plugin-manager;asset-pack:CLASSPATH" and read-only.
        return new State("enabled", existing == null
                ? "asset-pack:" + pack.getSource()
                : existing.source() + ";asset-pack:" + pack.getSource(), readOnly);
    }

    /**
     * Returns an immutable copy of the configured mod directories, or an empty list when launch
     * options are unavailable.
     */
    static List<Path> launchRoots() {
        try {
            OptionSet options = Options.getOptionSet();
            if (options != null) {
                return List.copyOf(options.valuesOf(Options.MODS_DIRECTORIES));
            }
        } catch (LinkageError | RuntimeException ignored) {
            // Launch options unavailable; no roots are reported.
        }
        return List.of();
    }
}
