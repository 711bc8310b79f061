/*
 * Reports the state of the server's built-in updater module and logs prepared mod updates when the
 * server restarts for its own update. The most recently constructed instance is published through
 * a static field; shutdown marks it closed and clears that field only if it still holds this
 * instance. Every query goes through module(), which returns null once closed or when no plugin
 * manager exists.
 */
package com.zallara.service;

import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.update.UpdateModule;
import com.zallara.config.PluginConfig;
import com.zallara.logging.UpdateLogger;

public final class HytaleUpdateIntegration {

    /**
     * Volatile so getInstance on another thread sees the latest published instance or the null
     * written by shutdown.
     */
    private static volatile HytaleUpdateIntegration INSTANCE;

    private final UpdateLogger logger;
    private final UpdateService updates;
    private volatile boolean closed;

    /**
     * Constructing publishes this object as the instance, replacing any earlier one.
     */
    public HytaleUpdateIntegration(UpdateLogger logger, PluginConfig config, UpdateService updates) {
        this.logger = logger;
        this.updates = updates;
        INSTANCE = this;
    }

    public static HytaleUpdateIntegration getInstance() {
        return INSTANCE;
    }

    private UpdateModule module() {
        if (closed || PluginManager.get() == null) {
            return null;
        }
        return PluginManager.get().getPlugin(UpdateModule.class);
    }

    public void initialize() {
        logger.debug("Server updater: %s", getStatusLine());
    }

    public boolean isNativeUpdateModuleDetected() {
        UpdateModule module = module();
        return module != null && module.isEnabled();
    }

    public boolean isNativeDownloadInProgress() {
        UpdateModule module = module();
        return module != null && module.isEnabled() && module.isDownloadInProgress();
    }

    public boolean isNativeUpdatePending() {
        // Pending means a non-blank staged version exists on an enabled updater module.
        return getStagedVersion() != null;
    }

    public String getStagedVersion() {
        if (!isNativeUpdateModuleDetected()) {
            return null;
        }
        // Fully qualified because the same-package UpdateService type of the updates field shares
        // this simple name.
        String version = com.hypixel.hytale.server.core.update.UpdateService.getStagedVersion();
        return version == null || version.isBlank() ? null : version;
    }

    public String getCommandDifferenceHelp() {
        return "/update = server updates | /updates = mod updates";
    }

    public String getStatusLine() {
        if (!isNativeUpdateModuleDetected()) {
            return "unavailable/disabled";
        }
        String staged = getStagedVersion();
        return "active; downloading=" + isNativeDownloadInProgress()
                + "; staged=" + (staged == null ? "none" : staged);
    }

    public void onServerUpdateRestart() {
        // Only logs; it installs nothing and reads the count twice.
        if (updates.getPendingUpdatesCount() > 0) {
            logger.info("%d prepared mod update(s) are installed at restart only with automatic installation "
                    + "or the update script", updates.getPendingUpdatesCount());
        }
    }

    public void shutdown() {
        closed = true;
        // The identity check keeps a shutdown of an older instance from clearing a newer one.
        if (INSTANCE == this) {
            INSTANCE = null;
        }
    }
}
