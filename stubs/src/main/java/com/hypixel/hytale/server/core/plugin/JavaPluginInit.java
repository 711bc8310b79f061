/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.common.plugin.PluginManifest;

import java.nio.file.Path;

/** What the loader hands a plugin's constructor. file may be null (a plugin on the class path). */
public record JavaPluginInit(PluginManifest manifest, Path dataDirectory, Path file, PluginClassLoader classLoader) {
}
