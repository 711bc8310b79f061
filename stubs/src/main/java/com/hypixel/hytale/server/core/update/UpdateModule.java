/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.update;

import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.server.core.plugin.PluginBase;

/** The server's own updater module. */
public class UpdateModule extends PluginBase {
    public volatile boolean downloadInProgress;

    public UpdateModule(PluginManifest manifest) {
        super(manifest, null);
    }

    public boolean isDownloadInProgress() { return downloadInProgress; }
}
