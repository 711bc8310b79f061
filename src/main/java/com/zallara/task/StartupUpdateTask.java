/*
 * Runs the update check once at startup, and only when auto-update on startup is enabled. It
 * passes the auto-apply setting to UpdateService, prints a banner and then a summary. Interruption
 * before or after the check, or a CancellationException, ends it without an error log; any other
 * exception is logged as a failure.
 */
package com.zallara.task;

import com.zallara.config.PluginConfig;
import com.zallara.logging.UpdateLogger;
import com.zallara.model.UpdateCheckResult;
import com.zallara.service.UpdateService;

import java.util.concurrent.CancellationException;

/**
 * Task for startup update checks.
 */
public class StartupUpdateTask implements Runnable {
    
    private final UpdateService updateService;
    private final UpdateLogger logger;
    private final PluginConfig config;

    public StartupUpdateTask(UpdateService updateService, UpdateLogger logger,
                             PluginConfig config) {
        this.updateService = updateService;
        this.logger = logger;
        this.config = config;
    }

    @Override
    public void run() {
        if (Thread.currentThread().isInterrupted() || !config.isAutoUpdateOnStartup()) {
            return;
        }

        String title = logger.text("logs.startupCheck", "Startup update check");
        logger.logBanner(title);

        try {
            UpdateCheckResult result = updateService.checkForUpdates(config.isAutoApplyUpdates());
            // Rechecked after the check so a task cancelled while it ran prints no summary.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            logger.logCheckSummary(result, config, title);
            
        } catch (CancellationException e) {
            logger.debug("Startup update check cancelled");
        } catch (Exception e) {
            // An exception caused by interruption is treated as cancellation, not as a failure.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            logger.error("Startup update check failed", e);
        }
    }
}
