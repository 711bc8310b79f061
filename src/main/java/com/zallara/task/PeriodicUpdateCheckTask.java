/*
 * Runs one scheduled update check: it does nothing when the thread is already interrupted or the
 * configured interval is zero or less. Otherwise it prints a banner, asks UpdateService for a
 * check, logs a summary, pushes the update count to the HUD badge and may notify admins. The HUD
 * and notification helpers each catch their own exceptions, so a failure there is logged at debug
 * level and the rest of the run continues. A cancelled or interrupted run ends without an error
 * log and skips the closing "next check" line.
 */
package com.zallara.task;

import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.zallara.config.PluginConfig;
import com.zallara.i18n.TranslationKey;
import com.zallara.logging.ConsoleStyle;
import com.zallara.logging.UpdateLogger;
import com.zallara.model.UpdateCheckResult;
import com.zallara.service.AdminNotifications;
import com.zallara.service.UpdateService;
import com.zallara.ui.UpdateHudService;

import java.time.format.DateTimeFormatter;
import java.util.concurrent.CancellationException;

/**
 * Task for periodic update checks.
 * Uses ConsoleStyle for console output.
 */
public class PeriodicUpdateCheckTask implements Runnable {
    
    private static final DateTimeFormatter TIME_FORMAT = 
            DateTimeFormatter.ofPattern("HH:mm:ss");
    
    private final UpdateService updateService;
    private final UpdateLogger logger;
    private final PluginConfig config;

    public PeriodicUpdateCheckTask(UpdateService updateService, UpdateLogger logger,
                                    PluginConfig config) {
        this.updateService = updateService;
        this.logger = logger;
        this.config = config;
    }

    @Override
    public void run() {
        // An interval of zero or less means periodic checks are switched off, so a run that is
        // scheduled anyway returns before logging anything.
        if (Thread.currentThread().isInterrupted() || config.getCheckIntervalHours() <= 0) {
            return;
        }

        String title = logger.text("logs.periodicCheck", "Periodic update check");
        logger.logBanner(title);

        try {
            // Passes false where the startup task passes the auto-apply setting.
            UpdateCheckResult result = updateService.checkForUpdates(false);

            // Checked again after the possibly slow check, so a task cancelled during it logs no
            // summary and sends no notifications.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            logger.logCheckSummary(result, config, title);
            // The count is pushed even when it is zero, so a stale count from an earlier check is
            // replaced.
            updateHudBadge(result.getUpdatesAvailableCount());

            // Send admin notification if updates are available
            if (result.hasUpdates() && config.isNotifyOnAvailableUpdates()) {
                sendUpdateNotification(result.getUpdatesAvailableCount());
            }

            // Notify admins when the check reported errors or did not succeed
            if (result.hasErrors() || !result.isSuccess()) {
                // A result can report updates and errors together, in which case admins receive
                // both notifications.
                sendCheckFailedNotification();
            }

        } catch (CancellationException e) {
            // Cancellation ends the run quietly and also skips the next-check line below.
            logger.debug("Periodic update check cancelled");
            return;
        } catch (Exception e) {
            // A failure caused by interruption is treated like cancellation rather than reported
            // as an error.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            logger.error("Periodic update check failed", e);
        }

        // Reached after a normal run or after a logged failure.
        logger.info(ConsoleStyle.muted(logger.text("logs.nextCheck",
                "Next check in {0} h.", config.getCheckIntervalHours())));
    }

    /**
     * Sends a notification to admins when the update check failed.
     */
    private void sendCheckFailedNotification() {
        // Failure notices use the same setting as update notices, so turning off update
        // notifications also silences these.
        if (!config.isNotifyOnAvailableUpdates()) {
            return;
        }
        try {
            AdminNotifications.send(TranslationKey.NOTIF_CHECK_FAILED,
                TranslationKey.NOTIF_CHECK_FAILED_DETAIL,
                NotificationStyle.Danger);
        } catch (Exception e) {
            logger.debug("Failed to send check-failed notification: %s", e.getMessage());
        }
    }

    /**
     * Sends a notification to admins about available updates.
     */
    private void sendUpdateNotification(int count) {
        try {
            // The count fills in the detail message.
            AdminNotifications.send(TranslationKey.NOTIF_UPDATES_AVAILABLE,
                TranslationKey.NOTIF_UPDATES_DETAIL,
                NotificationStyle.Warning, count);
        } catch (Exception e) {
            logger.debug("Failed to send update notification: %s", e.getMessage());
        }
    }

    /** Pushes the freshly checked count to the HUD badge. */
    private void updateHudBadge(int updateCount) {
        try {
            // A null instance means there is no HUD to update, and the badge step is skipped.
            final UpdateHudService hud = UpdateHudService.getInstance();
            if (hud != null) {
                hud.setUpdateCount(updateCount);
            }
        } catch (Exception e) {
            logger.debug("Failed to update HUD badges: %s", e.getMessage());
        }
    }
}
