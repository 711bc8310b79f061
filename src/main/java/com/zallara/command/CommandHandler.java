/*
 * Turns each '/updates' subcommand into asynchronous work that calls the update, scanner, config,
 * cache and i18n services and writes styled reply lines back to the sender. Nearly every public
 * handler wraps its body in runCommandAsync, which checks the sender's permission again on the
 * async thread and turns an uncaught runtime failure into an error reply; the player path of
 * handleOpenUI instead runs on the world's executor and checks permission itself. Three volatile
 * fields hold the last check result, the updates it found and the scanned mods. handleCheck and
 * handleApply refill them, handleList and mod lookup refresh the mod list, and handleDone,
 * handleCacheClear and setCachedUpdates reset or replace them. All visible text goes through t()
 * with translation keys, and long lists are cut at MAX_LISTED with a hint that counts the rest.
 */
package com.zallara.command;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zallara.Version;
import com.zallara.ZallaRaPlugin;
import com.zallara.api.model.ModInfo;
import com.zallara.cache.CacheService;
import com.zallara.config.PluginConfig;
import com.zallara.i18n.I18nService;
import com.zallara.i18n.LanguageInfo;
import com.zallara.i18n.TranslationKey;
import com.zallara.logging.UpdateLogger;
import com.zallara.model.InstalledMod;
import com.zallara.model.ModUpdate;
import com.zallara.model.UpdateCheckResult;
import com.zallara.service.AdminNotifications;
import com.zallara.service.BulkUpdateService;
import com.zallara.service.CurseForgeApiService;
import com.zallara.service.GameCompatibilityPolicy;
import com.zallara.service.HytaleUpdateIntegration;
import com.zallara.service.ModCheckStatus;
import com.zallara.service.ModScannerService;
import com.zallara.service.OwnPluginFiles;
import com.zallara.service.ProjectDiscovery;
import com.zallara.service.UpdateService;
import com.zallara.ui.UICurseForgeIdentity;
import com.zallara.ui.UIDiscoveryMessages;
import com.zallara.ui.UIManager;
import com.zallara.ui.UpdateHudService;
import com.zallara.updater.GeneratedPacks;
import com.zallara.updater.SafeFiles;
import com.zallara.updater.UpdatePlan;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * Logic for subcommands like '/updates check'.
 * <p>
 * Diagnostics, queue state, health checks and management actions are formatted here.
 */
public class CommandHandler {

    /**
     * Cap on the rows printed for most lists. more() turns the overflow into one hint line; for
     * example, 22 pending updates print 15 rows and then a hint that 7 more exist.
     */
    private static final int MAX_LISTED = 15;
    /**
     * Shared formatter for epoch-millisecond timestamps (last check, rollback creation time, cache
     * save). It uses minute precision and the JVM's default time zone, so the output follows the
     * server host's clock settings.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());

    private final UpdateService updateService;
    private final ModScannerService modScanner;
    private final PluginConfig config;
    private final UpdateLogger logger;
    /**
     * Taken once from the plugin when the handler is built. Enable and the debug output use this
     * value, while isEarlyPluginInstalled asks the plugin for its early-plugin roots on each call.
     */
    private final File earlyPluginsFolder;
    private final ZallaRaPlugin plugin;

    // Keep the last result to show quick summaries
    private volatile UpdateCheckResult lastCheckResult;

    // Save found updates to show them in lists or apply them later
    private volatile List<ModUpdate> cachedUpdates = new CopyOnWriteArrayList<>();

    // Installed mods cache
    private volatile List<InstalledMod> cachedModList = new CopyOnWriteArrayList<>();

    /** Wires the command layer to the already-created services. */
    public CommandHandler(UpdateService updateService, ModScannerService modScanner,
                          PluginConfig config, UpdateLogger logger,
                          ZallaRaPlugin plugin) {
        this.updateService = updateService;
        this.modScanner = modScanner;
        this.config = config;
        this.logger = logger;
        this.plugin = plugin;
        // The early-plugins folder is read here, so the plugin must already know its folder when
        // the handler is constructed.
        this.earlyPluginsFolder = plugin.getEarlyPluginsFolder();
    }

    // ==================== UPDATE COMMANDS ====================

    /**
     * Checks for updates without downloading.
     */
    public CompletableFuture<Void> handleCheck(CommandContext context) {
        // The body runs only after runCommandAsync has confirmed the permission, so the start
        // message is also held back from a sender without access.
        return runCommandAsync(context, () -> {
            send(context, Reply.info(t("commands.check.start")));

            // If a check is already running, the handler warns and returns before anything is
            // cached, so the earlier result, updates and mod list stay as they were.
            if (updateService.isCheckingUpdates()) {
                send(context, Reply.warning(t("commands.check.running")));
                return;
            }

            try {
                // The result is stored first. Both lists are then copied into new
                // CopyOnWriteArrayList instances and swapped in whole, so code that reads the
                // volatile fields sees either the old snapshot or the new one, never a mix.
                lastCheckResult = updateService.checkForUpdates(false);
                cachedUpdates = new CopyOnWriteArrayList<>(lastCheckResult.getAvailableUpdates());
                cachedModList = new CopyOnWriteArrayList<>(lastCheckResult.getScannedMods());
                // The summary is logged before any report line is sent, so the log records the
                // check even if the sender gets only part of the reply.
                logger.recordCheckSummary(lastCheckResult, config, t("commands.check.title"));

                UpdateLogger.CheckReport report = UpdateLogger.CheckReport.of(lastCheckResult, config);
                // A failed report replaces the normal summary: each error is listed as its own
                // item, a danger toast is offered, and the method returns without calling
                // sendReport.
                if (report.failed()) {
                    send(context, Reply.error(t("commands.check.error")));
                    for (String error : report.errors()) {
                        send(context, Reply.item(error, Reply.Tone.ERROR));
                    }
                    sendCheckToast(context, TranslationKey.NOTIF_CHECK_FAILED,
                            TranslationKey.NOTIF_CHECK_FAILED_DETAIL, NotificationStyle.Danger);
                    return;
                }
                sendReport(context, report);
                // Toast rule after a report: any error still gives the failure toast even though
                // updates may have been listed, and a fully current set gives the success toast.
                // When updates were found with no errors, no toast is sent from here.
                if (!report.errors().isEmpty()) {
                    sendCheckToast(context, TranslationKey.NOTIF_CHECK_FAILED,
                            TranslationKey.NOTIF_CHECK_FAILED_DETAIL, NotificationStyle.Danger);
                } else if (report.allCurrent()) {
                    sendCheckToast(context, TranslationKey.NOTIF_ALL_UP_TO_DATE,
                            TranslationKey.NOTIF_ALL_UP_TO_DATE_DETAIL, NotificationStyle.Success);
                }
            } catch (RuntimeException e) {
                // Runtime failures from the check itself are shown with the unwrapped cause from
                // describe, logged with the stack trace, and still trigger the failure toast.
                send(context, Reply.error(t("commands.common.error", describe(e))));
                logger.error("Update check command failed", e);
                sendCheckToast(context, TranslationKey.NOTIF_CHECK_FAILED,
                        TranslationKey.NOTIF_CHECK_FAILED_DETAIL, NotificationStyle.Danger);
            }
        });
    }

    /**
     * Renders one CheckReport in this order: header, identification hint, updates or current
     * state, per-state counts, unresolved mods with discovery reasons, blocked names, errors, and
     * the apply hint.
     */
    private void sendReport(CommandContext context, UpdateLogger.CheckReport report) {
        // Durations under one second print in whole milliseconds; longer ones print in seconds
        // with one decimal and a dot separator from Locale.ROOT. For example, 850 gives "850 ms"
        // and 2340 gives "2.3 s".
        String duration = report.durationMs() < 1_000
                ? report.durationMs() + " ms"
                : String.format(Locale.ROOT, "%.1f s", report.durationMs() / 1000.0);
        send(context, Reply.header(t("commands.check.title"),
                t("commands.check.details", report.scanned(), duration)));
        send(context, Reply.hint(t("commands.check.identified",
                report.identified(), report.managed())));

        // Only one of three lines is chosen: updates take priority over the all-current message,
        // and the neutral "none" line covers the case where nothing is current but nothing needs
        // updating either.
        if (!report.updates().isEmpty()) {
            send(context, Reply.line(Reply.Tone.WARNING,
                    t("commands.check.updates", report.updates().size())));
            for (ModUpdate update : report.updates().stream().limit(MAX_LISTED).toList()) {
                send(context, updateItem(update));
            }
            // The full count is passed, so more() reports how many updates past the first 15 were
            // left out.
            more(context, report.updates().size());
        } else if (report.allCurrent()) {
            send(context, Reply.success(t("commands.check.allCurrent")));
        } else {
            send(context, Reply.info(t("commands.check.none")));
        }

        // Builds one muted line of state counts from separate segments so that each number can
        // take its own state colour.
        List<Message> counts = new ArrayList<>();
        // The states are printed in this fixed order regardless of how the report stores them.
        // UPDATE_AVAILABLE is not in the list because updates are already reported above.
        for (ModCheckStatus.State state : List.of(ModCheckStatus.State.CURRENT,
                ModCheckStatus.State.BLOCKED, ModCheckStatus.State.UNKNOWN,
                ModCheckStatus.State.UNRESOLVED, ModCheckStatus.State.ERROR,
                ModCheckStatus.State.NOT_CHECKED)) {
            long count = report.count(state);
            // States with a zero count are left out entirely. A three-space separator goes before
            // every entry except the first, so the line never starts or ends with a gap.
            if (count == 0) continue;
            if (!counts.isEmpty()) counts.add(Reply.segment("   ", Reply.Tone.MUTED));
            counts.add(Reply.segment(logger.stateLabel(state) + ": ", Reply.Tone.MUTED));
            counts.add(Reply.segment(Long.toString(count), stateTone(state)));
        }
        // Generated packs are appended as one plain muted segment (label and count together)
        // instead of the coloured label/number pair used for the other states.
        if (report.generated() > 0) {
            if (!counts.isEmpty()) counts.add(Reply.segment("   ", Reply.Tone.MUTED));
            counts.add(Reply.segment(logger.stateLabel(ModCheckStatus.State.GENERATED)
                    + ": " + report.generated(), Reply.Tone.MUTED));
        }
        if (!counts.isEmpty()) {
            // The two-space indent is added only when at least one count exists, so a report with
            // all zero counts sends no count line at all.
            counts.addFirst(Reply.segment("  ", Reply.Tone.MUTED));
            send(context, Reply.join(counts.toArray(Message[]::new)));
        }

        // Unresolved mods get their own section, which lists at most 8 mods instead of MAX_LISTED.
        if (!report.unresolved().isEmpty()) {
            send(context, Reply.line(Reply.Tone.WARNING,
                    t("commands.check.unresolvedTitle", report.unresolved().size())));
            send(context, Reply.hint(t("commands.check.unresolvedMessage")));
            // The locale is read once before the loop, so every explanation in this section is
            // worded for the same language.
            String locale = I18nService.getInstance().getCurrentLocale();
            for (InstalledMod mod : report.unresolved().stream().limit(8).toList()) {
                // The discovery decision is optional. A missing decision becomes null, which both
                // the explanation and the possible-match lookup below handle.
                ProjectDiscovery.Decision review = updateService.getDiscoveryReview(mod).orElse(null);
                send(context, Reply.item(Reply.segment(name(mod), Reply.Tone.VALUE),
                        Reply.segment("  " + mod.getFileName(), Reply.Tone.MUTED)));
                // The explanation is printed indented under the mod row, and only when
                // explainDecision returns a non-blank string.
                String reason = UIDiscoveryMessages.explainDecision(review, locale);
                if (reason != null && !reason.isBlank()) {
                    send(context, Reply.hint("    " + reason));
                }
                if (review != null) {
                    // Only the first ranked candidate with a positive score is suggested, together
                    // with its project name and CurseForge URL. Candidates with a score of zero or
                    // less are never offered.
                    review.ranking().stream().filter(candidate -> candidate.score() > 0).findFirst()
                            .ifPresent(candidate -> send(context, Reply.hint("    "
                                    + t("commands.check.possibleMatch",
                                    candidate.project().name() + " ("
                                            + candidate.project().getCurseForgeUrl() + ")"))));
                }
            }
            // more() subtracts MAX_LISTED, so adding 15 back makes the hint count the mods beyond
            // the 8 shown here. For example, 20 unresolved mods give more(27), which prints "12
            // more". With 8 or fewer, the total stays at or below 15 and no hint is printed.
            more(context, report.unresolved().size() - 8 + MAX_LISTED);
            send(context, Reply.hint(t("commands.check.unresolvedHint")));
        }

        // Blocked mods are joined into one comma-separated hint of at most 15 names, without a
        // "more" line.
        if (!report.blocked().isEmpty()) {
            send(context, Reply.hint(t("commands.check.blocked",
                    String.join(", ", report.blocked().stream().limit(MAX_LISTED)
                            .map(this::name).toList()))));
        }
        if (!report.errors().isEmpty()) {
            send(context, Reply.line(Reply.Tone.ERROR,
                    t("commands.check.failedTitle", report.errors().size())));
            // At most 8 errors are printed, with no overflow hint. The section title already shows
            // the full count.
            for (String error : report.errors().stream().limit(8).toList()) {
                send(context, Reply.item(error, Reply.Tone.TEXT));
            }
        }
        // The apply hint appears only when at least one update was listed.
        if (!report.updates().isEmpty()) {
            send(context, Reply.hint(t("commands.check.applyHint")));
        }
    }

    /**
     * Builds one update row as name, then "current -> new", then an optional release-type tag. A
     * missing name falls back to the file name, and a missing version prints "?".
     */
    private Message updateItem(ModUpdate update) {
        String type = update.getReleaseType();
        List<Message> parts = new ArrayList<>(List.of(
                Reply.segment(Objects.toString(update.getModName(), update.getFileName()), Reply.Tone.VALUE),
                Reply.segment("  " + Objects.toString(update.getCurrentVersion(), "?") + " -> ", Reply.Tone.MUTED),
                Reply.segment(Objects.toString(update.getNewVersion(), "?"), Reply.Tone.SUCCESS)));
        // The release type is tagged in warning colour unless it is blank or equals "release" in
        // any letter case; for example, "beta" gets a tag and "Release" does not.
        if (type != null && !type.isBlank() && !type.equalsIgnoreCase("release")) {
            parts.add(Reply.segment("  " + type, Reply.Tone.WARNING));
        }
        return Reply.item(parts.toArray(Message[]::new));
    }

    /**
     * Maps a check state to a reply colour. States not listed here, such as NOT_CHECKED, GENERATED
     * or UNKNOWN, fall through to muted.
     */
    private static Reply.Tone stateTone(ModCheckStatus.State state) {
        return switch (state) {
            case CURRENT -> Reply.Tone.SUCCESS;
            case UPDATE_AVAILABLE, BLOCKED, UNRESOLVED -> Reply.Tone.WARNING;
            case ERROR -> Reply.Tone.ERROR;
            default -> Reply.Tone.MUTED;
        };
    }

    private void sendCheckToast(CommandContext context, TranslationKey primary,
                                TranslationKey secondary, NotificationStyle style) {
        // A toast is sent only when update notifications are enabled in config and the command
        // came from a player, because the console has no PlayerRef to notify.
        if (!config.isNotifyOnAvailableUpdates() || !context.isPlayer()) return;
        try {
            AdminNotifications.sendTo(
                    context.senderAs(PlayerRef.class), primary, secondary, style);
        } catch (RuntimeException ex) {
            // A toast failure is logged at debug level and swallowed, so it cannot turn an
            // otherwise finished check into a command error.
            logger.debug("Check notification failed: %s", ex.getMessage());
        }
    }

    /**
     * Checks for updates and stages every available update.
     */
    public CompletableFuture<Void> handleApply(CommandContext context) {
        // Runs a fresh check and then stages whatever it found, so apply never relies on an
        // earlier, possibly outdated, cached result.
        return runCommandAsync(context, () -> {
            try {
                send(context, Reply.info(t("commands.apply.start")));

                UpdateCheckResult result = updateService.checkForUpdates(false);
                // Only a failed check that also scanned no mods aborts; its errors are joined with
                // "; " into the exception message. A partial failure with scanned mods continues,
                // and its errors are listed below.
                if (!result.isSuccess() && result.getScannedMods().isEmpty()) {
                    throw new IllegalStateException(String.join("; ", result.getErrors()));
                }
                // The result and updates are cached like in handleCheck, but cachedModList is left
                // as it was.
                lastCheckResult = result;
                cachedUpdates = new CopyOnWriteArrayList<>(result.getAvailableUpdates());

                int available = result.getUpdatesAvailableCount();
                // When nothing is available, applyUpdates is not called. The lambda reports
                // whether the plugin is initialized and the sender still has the command's
                // permission at the moment applyUpdates invokes it, not once at the time of this
                // call.
                int staged = available == 0 ? 0
                        : updateService.applyUpdates(result.getAvailableUpdates(),
                        () -> plugin.isPluginInitialized()
                                && context.getCalledCommand().hasPermission(context.sender()));

                // Errors from the check are reported before the staging result, at most 5 of them,
                // so the user sees which mods could not be checked even when the others were
                // staged.
                if (!result.getErrors().isEmpty()) {
                    send(context, Reply.warning(t("commands.apply.unchecked", result.getErrors().size())));
                    for (String error : result.getErrors().stream().limit(5).toList()) {
                        send(context, Reply.item(error, Reply.Tone.TEXT));
                    }
                }
                if (available == 0) {
                    send(context, Reply.success(t("commands.apply.nothing")));
                    return;
                }
                // A staged count different from the available count is shown as partial; for
                // example, 3 of 5 prints the partial warning with 3 and 5.
                if (staged != available) {
                    send(context, Reply.warning(t("commands.apply.partial", staged, available)));
                } else {
                    send(context, Reply.success(t("commands.apply.success", staged)));
                }
                // The next-step hint depends on automaticInstallation(), which needs server mode,
                // the early-plugin flag and an early copy actually present on disk.
                if (staged > 0) {
                    send(context, Reply.hint(automaticInstallation()
                            ? t("commands.apply.autoNext") : t("commands.apply.manualNext")));
                }
            } catch (RuntimeException ex) {
                send(context, Reply.error(t("commands.apply.error", describe(ex))));
                logger.error("Apply command failed", ex);
            }
        });
    }

    /**
     * Shows the prepared version and operation of every pending operation.
     */
    public CompletableFuture<Void> handlePending(CommandContext context) {
        // Lists every pending operation without a cap, unlike most other lists in this class.
        return runCommandAsync(context, () -> {
            try {
                List<UpdatePlan> pending = updateService.listPendingOperations();
                if (pending.isEmpty()) {
                    send(context, Reply.info(t("commands.pending.none")));
                    return;
                }
                send(context, Reply.header(t("commands.pending.title"),
                        Integer.toString(pending.size())));
                for (UpdatePlan plan : pending) {
                    send(context, operationItem(plan));
                }
                // In manual mode, the hint shows the absolute path of the generated script inside
                // the updates folder, which is the file the user has to run.
                if (automaticInstallation()) {
                    send(context, Reply.hint(t("commands.pending.auto")));
                } else {
                    send(context, Reply.hint(t("commands.pending.manual",
                            updateService.getUpdatesFolder().toPath()
                                    .resolve(plugin.getScriptGenerator().getScriptFileName())
                                    .toAbsolutePath())));
                }
                send(context, Reply.hint(t("commands.pending.preflightHint")));
            } catch (RuntimeException ex) {
                send(context, Reply.error(t("commands.pending.error", describe(ex))));
                logger.error("Pending command failed", ex);
            }
        });
    }

    /**
     * One pending or completed operation as a single item row; the rollback list reuses
     * operationSegments with a timestamp placed in front.
     */
    private Message operationItem(UpdatePlan plan) {
        return Reply.item(operationSegments(plan).toArray(Message[]::new));
    }

    private List<Message> operationSegments(UpdatePlan plan) {
        // The action name is lowercased with Locale.ROOT to build its translation key, so an
        // action such as "UPDATE" looks up "commands.pending.action.update".
        String action = t("commands.pending.action." + plan.action().toLowerCase(Locale.ROOT));
        List<Message> parts = new ArrayList<>(List.of(
                Reply.segment(action + "  ", Reply.Tone.ACCENT),
                Reply.segment(plan.name(), Reply.Tone.VALUE)));
        // The version is shown only when it is non-blank and the action is neither DISABLE nor
        // ENABLE. Those two actions compare against the exact uppercase text.
        if (plan.version() != null && !plan.version().isBlank()
                && !plan.action().equals("DISABLE") && !plan.action().equals("ENABLE")) {
            parts.add(Reply.segment(" " + plan.version(), Reply.Tone.SUCCESS));
        }
        // The operation id comes last in muted text, so it can be copied for commands such as
        // rollback.
        parts.add(Reply.segment("  " + plan.id(), Reply.Tone.MUTED));
        return parts;
    }

    /**
     * Validates queued downloads and renders each status as a coloured row.
     */
    public CompletableFuture<Void> handlePreflight(CommandContext context) {
        // Parses each text row from preflightPending into a ready or blocked line, with the reason
        // on an indented hint below a blocked line.
        return runCommandAsync(context, () -> {
            try {
                List<String> rows = updateService.preflightPending();
                // Pending plans are indexed by id so a row's first word can be matched back to its
                // plan name when splitting the detail text.
                Map<String, UpdatePlan> plans = new HashMap<>();
                for (UpdatePlan plan : updateService.listPendingOperations()) {
                    plans.put(plan.id(), plan);
                }
                if (rows.isEmpty()) {
                    send(context, Reply.info(t("commands.pending.none")));
                    return;
                }
                send(context, Reply.header(t("commands.preflight.title")));
                int ready = 0;
                int blocked = 0;
                for (String row : rows) {
                    // Rows are expected as "<id> <status> <detail>". The detail is limited to a
                    // third part so it keeps its own spaces; a row with fewer than three parts is
                    // printed unchanged and not counted.
                    String[] parts = row.split(" ", 3);
                    if (parts.length < 3) {
                        send(context, Reply.item(row));
                        continue;
                    }
                    // Only the exact status "READY" counts as ready; any other status word counts
                    // as blocked.
                    boolean ok = parts[1].equals("READY");
                    if (ok) ready++; else blocked++;
                    String detail = parts[2];
                    UpdatePlan plan = plans.get(parts[0]);
                    // For blocked rows the reason starts after "name: ". The known plan name is
                    // preferred so a name that itself contains ": " is not cut short. For example,
                    // plan "A: B" with detail "A: B: missing file" splits after "A: B", while a
                    // plain indexOf would stop after "A".
                    int colon = ok ? -1
                            : plan != null && detail.startsWith(plan.name() + ": ")
                            ? plan.name().length() : detail.indexOf(": ");
                    // Ready rows, and blocked rows with no ": " anywhere (colon -1), show the
                    // whole detail as the name and have no reason hint.
                    String name = colon < 0 ? detail : detail.substring(0, colon);
                    send(context, Reply.item(
                            Reply.segment(t(ok ? "commands.preflight.ready" : "commands.preflight.blocked")
                                    + "  ", ok ? Reply.Tone.SUCCESS : Reply.Tone.ERROR),
                            Reply.segment(name, Reply.Tone.VALUE)));
                    if (colon >= 0) {
                        send(context, Reply.hint("    " + detail.substring(colon + 2)));
                    }
                }
                // The summary is green only when nothing is blocked, and turns to warning colour
                // for one or more blocked rows.
                send(context, Reply.line(blocked == 0 ? Reply.Tone.SUCCESS : Reply.Tone.WARNING,
                        t("commands.preflight.summary", ready, blocked)));
            } catch (Exception ex) {
                send(context, Reply.error(t("commands.preflight.error", describe(ex))));
            }
        });
    }

    /**
     * Rolls back one completed transaction, or lists completed transactions.
     */
    public CompletableFuture<Void> handleRollback(CommandContext context, String transaction) {
        // The argument is either the word "list" in any letter case or a transaction id passed
        // directly to the update service.
        return runCommandAsync(context, () -> {
            try {
                if ("list".equalsIgnoreCase(transaction)) {
                    List<UpdatePlan> completed = updateService.listCompletedOperations();
                    if (completed.isEmpty()) {
                        send(context, Reply.info(t("commands.rollback.none")));
                        return;
                    }
                    send(context, Reply.header(t("commands.rollback.title"),
                            Integer.toString(completed.size())));
                    // Completed operations are listed at most 15 at a time, each row starting with
                    // its creation time formatted by DATE_TIME.
                    for (UpdatePlan plan : completed.stream().limit(MAX_LISTED).toList()) {
                        List<Message> parts = new ArrayList<>(List.of(
                                Reply.segment(DATE_TIME.format(Instant.ofEpochMilli(plan.createdAt())) + "  ",
                                        Reply.Tone.MUTED)));
                        parts.addAll(operationSegments(plan));
                        send(context, Reply.item(parts.toArray(Message[]::new)));
                    }
                    more(context, completed.size());
                    send(context, Reply.hint(t("commands.rollback.usageHint")));
                    return;
                }
                // scheduleRollback returning false is reported with the transaction id itself.
                // Thrown failures use the same key but show the exception description.
                if (!updateService.scheduleRollback(transaction)) {
                    send(context, Reply.error(t("commands.rollback.error", transaction)));
                    return;
                }
                send(context, Reply.success(t("commands.rollback.scheduled", transaction)));
                // After a rollback is scheduled, the same automatic/manual next-step hints as
                // pending and apply are reused.
                send(context, Reply.hint(automaticInstallation()
                        ? t("commands.pending.auto") : t("commands.apply.manualNext")));
            } catch (Exception ex) {
                send(context, Reply.error(t("commands.rollback.error", describe(ex))));
            }
        });
    }

    // ==================== INFO COMMANDS ====================

    /**
     * Shows the installed mods. Reports the status from the last check that still matches a mod file.
     */
    public CompletableFuture<Void> handleList(CommandContext context) {
        // Rescans the mods folder on each call and replaces cachedModList, so numbered rows here
        // follow the same order as the list later used for mod lookups.
        return runCommandAsync(context, () -> {
            try {
                List<InstalledMod> mods = modScanner.scanInstalledMods();
                cachedModList = new CopyOnWriteArrayList<>(mods);

                if (mods.isEmpty()) {
                    send(context, Reply.info(t("commands.list.empty")));
                    return;
                }

                send(context, Reply.header(t("commands.list.title"),
                        Integer.toString(mods.size())));

                // The mapping map is read once and passed to listStatus for every row instead of
                // being fetched again per mod.
                Map<String, String> mappings = config.getCurseforgeMapping();
                // Row numbers start at 1 and follow the scan order.
                int id = 1;
                for (InstalledMod mod : mods) {
                    List<Message> parts = new ArrayList<>(List.of(
                            Reply.segment("#" + id++ + "  ", Reply.Tone.ACCENT),
                            Reply.segment(name(mod), mod.isDisabled() || mod.isGenerated()
                                    ? Reply.Tone.MUTED : Reply.Tone.VALUE),
                            Reply.segment("  " + Objects.toString(mod.getCurrentVersion(), "?"),
                                    Reply.Tone.MUTED)));

                    // The status text is chosen by listStatus. Its colour is warning only when a
                    // cached update exists for a mod that is not disabled; every other status is
                    // muted.
                    String status = listStatus(mod, mappings);
                    if (status != null) {
                        parts.add(Reply.segment("  " + status,
                                findUpdate(mod) != null && !mod.isDisabled() ? Reply.Tone.WARNING : Reply.Tone.MUTED));
                    }
                    send(context, Reply.join(parts.toArray(Message[]::new)));
                }

                send(context, Reply.hint(t("commands.list.hint")));
            } catch (RuntimeException e) {
                send(context, Reply.error(t("commands.common.error", describe(e))));
                logger.error("List command failed", e);
            }
        });
    }

    /** One compact status per row; the first matching condition wins. */
    private String listStatus(InstalledMod mod, Map<String, String> mappings) {
        // For example, a disabled mod with an available update shows the disabled status, because
        // that test comes before the update lookup.
        if (mod.isGenerated()) return t("commands.list.status.generated");
        if (mod.isDisabled()) return t("commands.list.status.disabled");
        if (isModIgnored(mod, config.getIgnoredMods())) return t("commands.list.status.ignored");
        // findUpdate matches by file path against cachedUpdates, or against the service's last
        // result when the local list is empty.
        if (findUpdate(mod) != null) return t("commands.list.status.update");
        if (mod.isReadOnly()) return t("commands.list.status.readOnly");
        if (hasMapping(mod, mappings)) return t("commands.list.status.mapped");
        return null;
    }

    /**
     * Shows full info for one mod including CurseForge link, status and mapping.
     */
    public CompletableFuture<Void> handleInfo(CommandContext context, String input) {
        return runCommandAsync(context, () -> {
            try {
                // A missing or blank argument only prints the usage line and never reaches the mod
                // lookup.
                if (input == null || input.isBlank()) {
                    send(context, Reply.info(t("commands.common.usage", "/updates info <mod>")));
                    return;
                }

                // Lookup can throw IllegalArgumentException for an ambiguous input; the dedicated
                // catch below shows its message as a warning instead of an error.
                InstalledMod mod = getModByIdOrName(input);
                if (mod == null) {
                    send(context, Reply.warning(t("commands.common.modNotFound", input)));
                    return;
                }

                // Uses the service's last check result, not the local field, so status reflects
                // whichever check ran last, including scheduled ones.
                UpdateCheckResult result = updateService.getLastCheckResult();
                ProjectDiscovery.Decision review = updateService.getDiscoveryReview(mod).orElse(null);
                send(context, Reply.header(name(mod), mod.getIdentity()));
                send(context, Reply.field(t("commands.info.version"),
                        Objects.toString(mod.getCurrentVersion(), t("common.unknown"))));
                send(context, Reply.field(t("commands.info.file"), mod.getFileName()));
                // Generated packs show only the generated status. Project, update, policy, mapping
                // and ignore details are skipped for them.
                if (mod.isGenerated()) {
                    send(context, Reply.field(t("commands.info.status"), t("ui.compat.generated"), Reply.Tone.MUTED));
                } else {
                    ModInfo project = review == null ? null : review.project();
                    send(context, project == null
                            ? Reply.field(t("commands.info.project"),
                                t("commands.info.projectUnknown"), Reply.Tone.WARNING)
                            : Reply.field(t("commands.info.project"),
                                project.name() + "  " + project.getCurseForgeUrl()));
                    // The state comes from ModCheckStatus.evaluate with the current config, so
                    // config changes made since the check, such as ignores, can change what is
                    // shown.
                    ModCheckStatus.State state = ModCheckStatus.evaluate(mod, result, config);
                    send(context, Reply.field(t("commands.info.status"), logger.stateLabel(state), stateTone(state)));
                    ModUpdate update = findUpdate(mod);
                    if (update != null) {
                        send(context, Reply.field(t("commands.info.update"),
                                Objects.toString(update.getCurrentVersion(), "?") + " -> "
                                        + update.getNewVersion(), Reply.Tone.SUCCESS));
                    }
                    // The policy lookup uses the discovered CurseForge project id when a decision
                    // has a project, and falls back to the mod's own mod id otherwise.
                    GameCompatibilityPolicy.SelectionContext selection = GameCompatibilityPolicy.contextFor(
                            config, mod, project == null
                                    ? mod.getModId()
                                    : String.valueOf(project.id()));
                    // The policy name is translated from its key, and a pinned file id, if any, is
                    // appended in parentheses.
                    String policy = t("ui.compat.policy." + selection.projectPolicy());
                    send(context, Reply.field(t("commands.info.policy"),
                            selection.pinnedFileId() == null
                                    ? policy : policy + " (" + selection.pinnedFileId() + ")"));
                    String mapping = config.getMappedCurseforgeSlug(mod);
                    if (mapping != null) {
                        send(context, Reply.field(t("commands.info.mapping"), mapping));
                    }
                    if (isModIgnored(mod, config.getIgnoredMods())) {
                        send(context, Reply.field(t("commands.info.updates"),
                                t("commands.list.status.ignored"), Reply.Tone.MUTED));
                    }
                }
                // The location is printed as a normalized absolute path whether or not the file
                // still exists.
                Path path = mod.getFile().toPath().toAbsolutePath().normalize();
                send(context, Reply.field(t("commands.info.location"), path));
                // Size is shown only for a regular file, so folder-based mods and files removed
                // after the scan print no size.
                if (Files.isRegularFile(path)) {
                    send(context, Reply.field(t("commands.info.size"), size(mod.getFileSize())));
                }
            } catch (IllegalArgumentException ambiguous) {
                // The warning shows the exception message as it is; for an ambiguous lookup that
                // is the already translated text from getModByIdOrName.
                send(context, Reply.warning(ambiguous.getMessage()));
            } catch (RuntimeException e) {
                send(context, Reply.error(t("commands.common.error", describe(e))));
                logger.error("Info command failed", e);
            }
        });
    }

    // ==================== STATUS COMMAND ====================

    /**
     * Shows plugin status. Includes mod count and current config.
     */
    public CompletableFuture<Void> handleStatus(CommandContext context) {
        return runCommandAsync(context, () -> {
            try {
                // The singleplayer flag is read once so every line of this report uses the same
                // environment.
                boolean singleplayer = plugin.isSingleplayer();
                send(context, Reply.header(t("commands.status.title"), "ZallaRa " + Version.VERSION));
                send(context, Reply.field(t("commands.status.environment"),
                        t(singleplayer ? "commands.status.singleplayer" : "commands.status.server")));
                send(context, Reply.field(t("commands.status.modsFolder"),
                        modScanner.getModsFolder().getAbsolutePath()));
                // Singleplayer always reports offline installation and skips the early-copy lines,
                // because automatic installation only applies on a server.
                if (singleplayer) {
                    send(context, Reply.field(t("commands.status.installation"),
                            t("commands.status.installationOffline"), Reply.Tone.TEXT));
                } else {
                    // The installation line is green only when automatic installation is enabled
                    // and an early copy is found; enabled without a copy shows warning colour, and
                    // disabled is neutral.
                    boolean installed = isEarlyPluginInstalled();
                    send(context, config.isEnableEarlyPlugin()
                            ? Reply.field(t("commands.status.installation"),
                                    t("commands.status.installationAuto"),
                                    installed ? Reply.Tone.SUCCESS : Reply.Tone.WARNING)
                            : Reply.field(t("commands.status.installation"),
                                    t("commands.status.installationManual"), Reply.Tone.TEXT));
                    if (config.isEnableEarlyPlugin()) {
                        send(context, Reply.field(t("commands.status.earlyCopy"),
                                t(installed ? "commands.status.earlyInstalled" : "commands.status.earlyMissing"),
                                installed ? Reply.Tone.SUCCESS : Reply.Tone.WARNING));
                    }
                }
                // A last-check time of zero or less is treated as no check yet.
                long lastCheck = updateService.getLastCheckTime();
                send(context, Reply.field(t("commands.status.lastCheck"),
                        lastCheck > 0 ? DATE_TIME.format(Instant.ofEpochMilli(lastCheck))
                                : t("commands.status.never")));
                // The update count is shown only when a last result exists and succeeded, so a
                // failed check does not report a misleading zero.
                UpdateCheckResult last = updateService.getLastCheckResult();
                if (last != null && last.isSuccess()) {
                    send(context, Reply.field(t("commands.status.updates"), last.getUpdatesAvailableCount(),
                            last.getUpdatesAvailableCount() > 0 ? Reply.Tone.WARNING : Reply.Tone.SUCCESS));
                }
                // Activity has a fixed priority: a running check wins over preparing updates, and
                // idle is shown only when neither is running.
                String activity = updateService.isCheckingUpdates() ? t("commands.status.checking")
                        : updateService.isUpdating() ? t("commands.status.preparing")
                        : t("commands.status.idle");
                send(context, Reply.field(t("commands.status.activity"), activity));
                int pending = updateService.getPendingUpdatesCount();
                send(context, Reply.field(t("commands.status.pending"), pending,
                        pending > 0 ? Reply.Tone.WARNING : Reply.Tone.VALUE));
                // Mods are rescanned here and the count of generated packs is appended next to the
                // total when it is not zero.
                List<InstalledMod> mods = modScanner.scanInstalledMods();
                long generated = mods.stream().filter(InstalledMod::isGenerated).count();
                send(context, Reply.field(t("commands.status.mods"),
                        generated > 0 ? mods.size() + "  "
                                + t("commands.status.generated", generated) : mods.size()));
                send(context, Reply.field(t("commands.status.ignored"),
                        config.getIgnoredMods().size()));
                send(context, Reply.field(t("commands.status.mappings"),
                        config.getCurseforgeMapping().size()));
                // An interval of zero or less is shown as off.
                send(context, Reply.field(t("commands.status.interval"),
                        config.getCheckIntervalHours() > 0
                                ? t("commands.status.every", config.getCheckIntervalHours())
                                : t("commands.status.off")));
                send(context, Reply.field(t("commands.status.channels"),
                        String.join(", ", config.getReleaseTypesAllowed())));
                // Native update details appear only when an integration instance exists. Without
                // the native module it shows "unavailable"; otherwise it shows download progress
                // and the staged version, or "none".
                HytaleUpdateIntegration nativeIntegration = HytaleUpdateIntegration.getInstance();
                if (nativeIntegration != null) {
                    String nativeStatus = !nativeIntegration.isNativeUpdateModuleDetected()
                            ? t("commands.status.nativeUnavailable")
                            : t("commands.status.nativeActive",
                                t(nativeIntegration.isNativeDownloadInProgress() ? "common.yes" : "common.no"),
                                Objects.toString(nativeIntegration.getStagedVersion(), t("common.none")));
                    send(context, Reply.field(t("commands.status.native"), nativeStatus));
                }
            } catch (RuntimeException e) {
                send(context, Reply.error(t("commands.common.error", describe(e))));
                logger.error("Status command failed", e);
            }
        });
    }

    // ==================== SETUP / ENABLE / DISABLE ====================

    /**
     * Shows setup instructions for the current environment and installation mode.
     */
    public CompletableFuture<Void> handleSetup(CommandContext context) {
        // No try block here, so a failure while printing falls through to runCommandAsync's
        // generic error reply.
        return runCommandAsync(context, () -> {

            send(context, Reply.header(t("commands.setup.title")));

            // Three cases: singleplayer gets the manual steps, a server with the flag on and a
            // copy present gets the automatic instructions, and anything else gets manual steps
            // plus a hint about enabling automatic mode.
            if (plugin.isSingleplayer()) {
                send(context, Reply.info(t("commands.setup.singleplayer.message")));
                sendManualSteps(context);
            } else if (config.isEnableEarlyPlugin() && isEarlyPluginInstalled()) {
                send(context, Reply.success(t("commands.setup.auto.title")));
                send(context, Reply.hint(t("commands.setup.auto.message")));
                send(context, Reply.hint(t("commands.setup.auto.flag")));
                send(context, Reply.hint(t("commands.setup.auto.disable")));
            } else {
                send(context, Reply.info(t("commands.setup.manual.title")));
                send(context, Reply.hint(t("commands.setup.manual.message")));
                sendManualSteps(context);
                send(context, Reply.hint(t("commands.setup.manual.auto")));
            }
        });
    }

    /**
     * Prints the four manual steps numbered from 1, in a fixed order.
     */
    private void sendManualSteps(CommandContext context) {
        String[] steps = {"commands.steps.prepare", "commands.steps.stop",
                "commands.steps.script", "commands.steps.restart"};
        for (int i = 0; i < steps.length; i++) {
            send(context, Reply.step(i + 1, t(steps[i])));
        }
    }

    /**
     * Installs the early-plugin copy and switches to automatic installation.
     */
    public CompletableFuture<Void> handleEnable(CommandContext context) {
        return runCommandAsync(context, () -> {
            // Singleplayer is refused before any file is touched.
            if (plugin.isSingleplayer()) {
                send(context, Reply.warning(t("commands.enable.singleplayer.message")));
                send(context, Reply.hint(t("commands.enable.singleplayer.hint")));
                return;
            }
            try {
                // Without the plugin's own jar there is nothing to copy; the IOException goes to
                // the generic catch and is shown as an enable error.
                File sourceJar = plugin.getOwnJarFile();
                if (sourceJar == null) {
                    throw new IOException(t("commands.enable.missingJar"));
                }
                // The copy is made before config changes, so a copy failure leaves automatic
                // installation off. The third argument is the process working directory.
                File destJar = OwnPluginFiles.installEarlyCopy(
                        sourceJar.toPath(), earlyPluginsFolder.toPath(),
                        Path.of("").toAbsolutePath()).toFile();
                // Permission and initialization are checked again after the copy. If either fails,
                // the method returns with no reply and no config change, but the copied jar stays
                // in place.
                if (!context.getCalledCommand().hasPermission(context.sender())
                        || !plugin.isPluginInitialized()) {
                    return;
                }

                // The flag is set before onConfigurationChanged so the plugin sees the new value
                // when it reacts.
                config.setEnableEarlyPlugin(true);
                plugin.onConfigurationChanged();

                send(context, Reply.header(t("commands.enable.title")));
                send(context, Reply.field(t("commands.enable.copy"),
                        destJar.getAbsolutePath()));

                send(context, Reply.step(1, t("commands.enable.step1")));
                send(context, Reply.step(2, t("commands.enable.step2")));
                send(context, Reply.hint(t("commands.enable.example")));

                logger.info("Automatic installation enabled; early copy at %s", destJar.getAbsolutePath());
            } catch (Exception e) {
                send(context, Reply.error(t("commands.enable.error", describe(e))));
                logger.error("Enable command failed", e);
            }
        });
    }

    /**
     * Switches back to manual script mode.
     */
    public CompletableFuture<Void> handleDisable(CommandContext context) {
        return runCommandAsync(context, () -> {
            try {
                // The flag is cleared and the plugin notified, but no file is removed.
                config.setEnableEarlyPlugin(false);
                plugin.onConfigurationChanged();

                send(context, Reply.success(t("commands.disable.success")));
                send(context, Reply.hint(t("commands.disable.manual")));

                // If an early copy is still on disk, a hint says that the jar was kept.
                if (isEarlyPluginInstalled()) {
                    send(context, Reply.hint(t("commands.disable.jarRetained")));
                }

                logger.info("Automatic installation disabled; prepared updates require the update script");
            } catch (Exception e) {
                send(context, Reply.error(t("commands.disable.error", describe(e))));
                logger.error("Disable command failed", e);
            }
        });
    }

    // ==================== IGNORE / UNIGNORE ====================

    /**
     * Excludes a mod from update checks. Get the mod slug with '/updates list'.
     */
    public CompletableFuture<Void> handleIgnore(CommandContext context, String input) {
        return runCommandAsync(context, () -> {
            try {
                // A known mod is stored under its identity; unknown input is stored as the
                // stripped text the user typed, so a mod that is not installed yet can still be
                // ignored.
                InstalledMod mod = getModByIdOrName(input);
                String modKey = mod != null ? getModKey(mod) : input.strip();
                String label = mod != null ? name(mod) : modKey;

                // The "already ignored" test compares only this key, case-insensitively, against
                // the stored entries.
                if (config.getIgnoredMods().stream().anyMatch(m -> m.equalsIgnoreCase(modKey))) {
                    send(context, Reply.info(t("commands.ignore.already", label)));
                    return;
                }

                config.addIgnoredMod(modKey);
                send(context, Reply.success(t("commands.ignore.success", label)));
                // Free-text entries get an extra hint showing the exact key that was saved.
                if (mod == null) send(context, Reply.hint(t("commands.ignore.typed", modKey)));
            } catch (IllegalArgumentException ambiguous) {
                send(context, Reply.warning(ambiguous.getMessage()));
            } catch (Exception e) {
                send(context, Reply.error(t("commands.ignore.error", describe(e))));
                logger.error("Ignore command failed", e);
            }
        });
    }

    /**
     * Removes a mod from the ignore list. Get the mod slug with '/updates list'.
     */
    public CompletableFuture<Void> handleUnignore(CommandContext context, String input) {
        return runCommandAsync(context, () -> {
            try {
                InstalledMod mod = getModByIdOrName(input);
                // For a known mod, the identity plus its name, file name and slug (when not null)
                // all count as aliases, because an ignore entry may have been stored under any of
                // them.
                String modKey = mod != null ? getModKey(mod) : input.strip();
                String label = mod != null ? name(mod) : modKey;
                List<String> aliases = new ArrayList<>(List.of(modKey));
                if (mod != null) {
                    for (String alias : new String[]{mod.getModName(), mod.getFileName(), mod.getModSlug()}) {
                        if (alias != null) aliases.add(alias);
                    }
                }
                // The mod counts as ignored if any stored entry equals any alias, ignoring case.
                boolean ignored = config.getIgnoredMods().stream().anyMatch(m ->
                        aliases.stream().anyMatch(m::equalsIgnoreCase));

                if (!ignored) {
                    send(context, Reply.info(t("commands.unignore.notIgnored", label)));
                    // When nothing matched, the current ignore list is shown so the user can retry
                    // with one of its exact entries.
                    if (!config.getIgnoredMods().isEmpty()) {
                        send(context, Reply.hint(t("commands.unignore.current",
                                String.join(", ", config.getIgnoredMods()))));
                    }
                    return;
                }

                // Every alias is removed, not only the one that matched, so no leftover entry
                // keeps the mod ignored.
                for (String alias : aliases) config.removeIgnoredMod(alias);
                send(context, Reply.success(t("commands.unignore.success", label)));

            } catch (IllegalArgumentException ambiguous) {
                send(context, Reply.warning(ambiguous.getMessage()));
            } catch (Exception e) {
                send(context, Reply.error(t("commands.unignore.error", describe(e))));
                logger.error("Unignore command failed", e);
            }
        });
    }

    // ==================== GENERATED PACK COMMANDS ====================

    /**
     * Shows configured generated-pack rules, what each of them matches, and the detected
     * generated packs.
     */
    public CompletableFuture<Void> handleGeneratedList(CommandContext context) {
        return runCommandAsync(context, () -> {
            try {
                // Rules come from config and are each matched against a fresh scan; detected packs
                // are the scanned mods that the scanner itself flagged as generated.
                List<String> patterns = config.getGeneratedPacks();
                List<InstalledMod> installed = modScanner.scanInstalledMods();
                List<InstalledMod> detected = installed.stream().filter(InstalledMod::isGenerated).toList();

                send(context, Reply.header(t("commands.generated.header")));
                send(context, Reply.field(t("commands.generated.patterns"),
                        patterns.isEmpty() ? t("common.none") : String.valueOf(patterns.size())));
                for (String pattern : patterns.stream().limit(MAX_LISTED).toList()) {
                    // Each rule is matched on its own, so the row shows what that single rule
                    // catches, not what the combined rule set catches.
                    RuleMatches matches = ruleMatches(pattern, installed);
                    Message state;
                    // Row status: a pack count in green; a folder-only match in warning colour (it
                    // matched a directory that is not a pack); otherwise muted "no match".
                    if (!matches.packs().isEmpty()) {
                        state = Reply.segment("  " + t("commands.generated.matches", matches.packs().size()),
                                Reply.Tone.SUCCESS);
                    } else if (!matches.folders().isEmpty()) {
                        state = Reply.segment("  " + t("commands.generated.folderShort"), Reply.Tone.WARNING);
                    } else {
                        state = Reply.segment("  " + t("commands.generated.noMatchShort"), Reply.Tone.MUTED);
                    }
                    send(context, Reply.item(Reply.segment(pattern, Reply.Tone.ACCENT), state));
                }
                // The overflow hints are counted separately for rules and for detected packs, each
                // against MAX_LISTED.
                more(context, patterns.size());

                send(context, Reply.field(t("commands.generated.detected"), detected.size()));
                for (InstalledMod mod : detected.stream().limit(MAX_LISTED).toList()) {
                    // The source shown is the first rule that matches the pack on its own. Packs
                    // no rule matches are labelled as detected automatically.
                    String source = patterns.stream()
                            .filter(pattern -> matchesRule(GeneratedPacks.of(List.of(pattern)), mod))
                            .findFirst().map(pattern -> t("commands.generated.byRule", pattern))
                            .orElse(t("commands.generated.automatic"));
                    send(context, Reply.item(
                            Reply.segment(name(mod), Reply.Tone.VALUE),
                            Reply.segment("  " + source, Reply.Tone.TEXT),
                            Reply.segment("  " + mod.getFile().toPath().toAbsolutePath().normalize(),
                                    Reply.Tone.MUTED)));
                }
                more(context, detected.size());
                send(context, Reply.hint(t("commands.generated.hint")));
                send(context, Reply.hint(t("commands.generated.hintBuiltIn")));
                send(context, Reply.hint(t("commands.generated.hintSyntax")));
            } catch (RuntimeException ex) {
                send(context, Reply.error(t("commands.generated.error", describe(ex))));
                logger.error("Generated pack list failed", ex);
            }
        });
    }

    /**
     * Adds a rule and reports the packs or folders it matches immediately.
     */
    public CompletableFuture<Void> handleGeneratedAdd(CommandContext context, String pattern) {
        return runCommandAsync(context, () -> {
            try {
                // The stripped entry is used for the replies and for matching, while the raw
                // pattern goes to addGeneratedPack, which decides whether it is new.
                String entry = pattern.strip();
                // A duplicate is reported as already existing, and its matches are still shown
                // below.
                boolean added = config.addGeneratedPack(pattern);
                send(context, added ? Reply.success(t("commands.generated.added", entry))
                        : Reply.info(t("commands.generated.exists", entry)));

                // Matching runs against a fresh scan so the user sees what the rule catches right
                // away.
                RuleMatches matches = ruleMatches(entry, modScanner.scanInstalledMods());
                if (!matches.packs().isEmpty()) {
                    send(context, Reply.field(t("commands.generated.matched"), matches.packs().size()));
                    for (InstalledMod mod : matches.packs().stream().limit(MAX_LISTED).toList()) {
                        send(context, Reply.item(Reply.segment(name(mod), Reply.Tone.VALUE),
                                Reply.segment("  " + mod.getFile().toPath().toAbsolutePath().normalize(),
                                        Reply.Tone.MUTED)));
                    }
                    more(context, matches.packs().size());
                    send(context, Reply.hint(t("commands.generated.effect")));
                    // A matched mod whose artifact type is "plugin" triggers a warning naming it,
                    // plus the hint for removing this rule again.
                    Optional<InstalledMod> code = matches.packs().stream()
                            .filter(mod -> "plugin".equals(mod.getArtifactType())).findFirst();
                    if (code.isPresent()) {
                        send(context, Reply.warning(t("commands.generated.plugin", name(code.get()))));
                        send(context, Reply.hint(t("commands.generated.removeHint", entry)));
                    }
                } else if (!matches.folders().isEmpty()) {
                    // A folder-only match warns with the first matched folder's name and suggests
                    // removing the rule.
                    send(context, Reply.warning(t("commands.generated.folder",
                            matches.folders().getFirst().getFileName())));
                    send(context, Reply.hint(t("commands.generated.removeHint", entry)));
                } else {
                    // A rule with no match is kept in config and only reported as matching nothing
                    // yet.
                    send(context, Reply.info(t("commands.generated.noMatch", entry)));
                }
            } catch (IllegalArgumentException invalid) {
                // An IllegalArgumentException raised while adding or matching is shown as an
                // invalid pattern together with its message, and is not logged.
                send(context, Reply.error(t("commands.generated.invalid", invalid.getMessage())));
            } catch (RuntimeException ex) {
                send(context, Reply.error(t("commands.generated.error", describe(ex))));
                logger.error("Generated pack update failed", ex);
            }
        });
    }

    /**
     * Removes a configured rule.
     */
    public CompletableFuture<Void> handleGeneratedRemove(CommandContext context, String pattern) {
        return runCommandAsync(context, () -> {
            try {
                // A false result from removeGeneratedPack means no rule was removed and is
                // reported as not found.
                if (!config.removeGeneratedPack(pattern)) {
                    send(context, Reply.info(t("commands.generated.notFound", pattern.strip())));
                    return;
                }
                send(context, Reply.success(t("commands.generated.removed", pattern.strip())));
            } catch (RuntimeException ex) {
                send(context, Reply.error(t("commands.generated.error", describe(ex))));
                logger.error("Generated pack update failed", ex);
            }
        });
    }

    /**
     * Result of matching one rule: the installed packs it matches, and the directories it matches
     * when no pack does.
     */
    private record RuleMatches(List<InstalledMod> packs, List<Path> folders) {}

    private RuleMatches ruleMatches(String pattern, List<InstalledMod> installed) {
        // The single pattern is wrapped in its own GeneratedPacks so matching reflects that rule
        // alone.
        GeneratedPacks rule = GeneratedPacks.of(List.of(pattern));
        List<InstalledMod> packs = installed.stream().filter(mod -> matchesRule(rule, mod)).toList();
        List<Path> folders = new ArrayList<>();
        // Folders are searched only when no installed pack matched, so a non-empty packs list
        // always comes with an empty folders list.
        if (packs.isEmpty()) {
            for (Path root : plugin.getModsRoots()) {
                // Mods roots that are not existing directories are skipped before listing.
                if (!Files.isDirectory(root)) continue;
                // try-with-resources closes the directory stream; the listing covers direct
                // children only, not nested directories.
                try (Stream<Path> children = Files.list(root)) {
                    // A candidate folder must be a real directory (symbolic links are not
                    // followed), must lack a manifest.json and must match the rule relative to its
                    // root.
                    children.filter(child -> Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)
                                    && !Files.isRegularFile(child.resolve("manifest.json"))
                                    && rule.matchesConfigured(root, child))
                            .forEach(folders::add);
                } catch (IOException | UncheckedIOException unreadable) {
                    // IOException from opening the listing and UncheckedIOException from reading
                    // the stream are both logged at debug level; that root then adds no folders
                    // and the other roots are still searched.
                    logger.debug("Cannot list %s: %s", root, describe(unreadable));
                }
            }
        }
        return new RuleMatches(packs, folders);
    }

    private boolean matchesRule(GeneratedPacks rule, InstalledMod mod) {
        // A mod without a file never matches.
        if (mod.getFile() == null) return false;
        Path path = mod.getFile().toPath().toAbsolutePath().normalize();
        // The rule is tested relative to the first configured mods root that contains the file. A
        // file outside every root uses its own parent directory as the root.
        Path root = plugin.getModsRoots().stream()
                .map(candidate -> candidate.toAbsolutePath().normalize())
                .filter(path::startsWith).findFirst().orElse(path.getParent());
        // A null root, possible only when the path has no parent, counts as no match.
        return root != null && rule.matchesConfigured(root, path);
    }

    // ==================== MAPPING COMMANDS ====================

    /**
     * Adds a CurseForge mapping for a mod.
     */
    public CompletableFuture<Void> handleMappingAdd(CommandContext context, String modInput, String urlInput) {
        return runCommandAsync(context, () -> {
            try {
                // A known mod is keyed by its identity; unknown input is saved as the stripped
                // text so a mapping can be prepared before the mod is installed.
                InstalledMod mod = getModByIdOrName(modInput);
                String modKey = mod != null ? getModKey(mod) : modInput.strip();

                // A null or empty slug from the parser is rejected with an invalid-input error and
                // a hint listing accepted formats, and nothing is saved.
                String slug = extractSlugFromUrl(urlInput);
                if (slug == null || slug.isEmpty()) {
                    send(context, Reply.error(t("commands.mapping.add.invalid", urlInput)));
                    send(context, Reply.hint(t("commands.mapping.add.formats")));
                    return;
                }

                config.addCurseforgeMapping(modKey, slug);

                send(context, Reply.success(t("commands.mapping.add.success", mod != null ? name(mod) : modKey, slug)));
                // A mapping saved under typed text gets an extra hint showing the exact key used.
                if (mod == null) send(context, Reply.hint(t("commands.mapping.add.typed", modKey)));
                send(context, Reply.hint(t("commands.mapping.add.verify")));

                logger.info("CurseForge mapping saved: %s -> %s", modKey, slug);
            } catch (IllegalArgumentException ambiguous) {
                send(context, Reply.warning(ambiguous.getMessage()));
            } catch (Exception e) {
                send(context, Reply.error(t("commands.mapping.add.error", describe(e))));
                logger.error("Mapping add command failed", e);
            }
        });
    }

    /**
     * Thin wrapper so this class uses the same slug parsing as the UI.
     */
    private String extractSlugFromUrl(String input) {
        return UICurseForgeIdentity.parse(input);
    }

    /**
     * Removes a CurseForge mapping for a mod.
     */
    public CompletableFuture<Void> handleMappingRemove(CommandContext context, String modInput) {
        return runCommandAsync(context, () -> {
            try {
                InstalledMod mod = getModByIdOrName(modInput);
                String modKey = mod != null ? getModKey(mod) : modInput.strip();
                // Works on a copy of the mappings, so the key search and the not-found listing
                // below see the map as it was before removal.
                Map<String, String> mappings = new HashMap<>(config.getCurseforgeMapping());

                // For a known mod, the key is chosen by precedence: the exact absolute file path
                // first, then identity, file name and mod name, each compared case-insensitively.
                // The first key found wins; otherwise the identity stays the key.
                if (mod != null) {
                    String physical = mod.getFile().toPath().toAbsolutePath().normalize().toString();
                    if (mappings.containsKey(physical)) {
                        modKey = physical;
                    } else {
                        for (String alias : new String[]{mod.getIdentity(), mod.getFileName(), mod.getModName()}) {
                            String matching = mappings.keySet().stream()
                                    .filter(key -> key.equalsIgnoreCase(alias)).findFirst().orElse(null);
                            if (matching != null) {
                                modKey = matching;
                                break;
                            }
                        }
                    }
                }
                // The label prefers the mod's display name over the key, so the reply stays
                // readable when the key is a full path.
                String label = mod != null ? name(mod) : modKey;

                // A null return from removeCurseforgeMapping means no mapping had this key. The
                // reply then lists up to 15 existing mappings from the copy so the user can pick
                // the right key.
                if (config.removeCurseforgeMapping(modKey) == null) {
                    send(context, Reply.info(t("commands.mapping.remove.notFound", label)));
                    for (Map.Entry<String, String> entry : mappings.entrySet().stream().limit(MAX_LISTED).toList()) {
                        send(context, Reply.item(Reply.segment(entry.getKey(), Reply.Tone.VALUE),
                                Reply.segment("  -> ", Reply.Tone.MUTED),
                                Reply.segment(entry.getValue(), Reply.Tone.ACCENT)));
                    }
                    return;
                }

                send(context, Reply.success(t("commands.mapping.remove.success", label)));
                logger.info("CurseForge mapping removed: %s", modKey);
            } catch (IllegalArgumentException ambiguous) {
                send(context, Reply.warning(ambiguous.getMessage()));
            } catch (Exception e) {
                send(context, Reply.error(t("commands.mapping.remove.error", describe(e))));
                logger.error("Mapping remove command failed", e);
            }
        });
    }

    /**
     * Shows all saved CurseForge mappings.
     */
    public CompletableFuture<Void> handleMappingList(CommandContext context) {
        return runCommandAsync(context, () -> {
            try {
                // Every mapping is printed without a cap, as key followed by slug.
                Map<String, String> mappings = config.getCurseforgeMapping();

                if (mappings.isEmpty()) {
                    send(context, Reply.info(t("commands.mapping.list.empty")));
                    send(context, Reply.hint(t("commands.mapping.list.hint")));
                    return;
                }

                send(context, Reply.header(t("commands.mapping.list.title"),
                        Integer.toString(mappings.size())));

                for (Map.Entry<String, String> entry : mappings.entrySet()) {
                    send(context, Reply.item(Reply.segment(entry.getKey(), Reply.Tone.VALUE),
                            Reply.segment("  -> ", Reply.Tone.MUTED), Reply.segment(entry.getValue(), Reply.Tone.ACCENT)));
                }

                send(context, Reply.hint(t("commands.mapping.list.hint")));
            } catch (Exception e) {
                send(context, Reply.error(t("commands.mapping.list.error", describe(e))));
                logger.error("Mapping list command failed", e);
            }
        });
    }

    // ==================== LANGUAGE COMMANDS ====================

    /**
     * Changes plugin language at runtime and saves the selection to config.
     */
    public CompletableFuture<Void> handleLang(CommandContext context, String localeArg) {
        return runCommandAsync(context, () -> {
            try {
                I18nService i18n = I18nService.getInstance();

                // "list" rescans the language files on each call so newly added translations show
                // up, and marks the active locale.
                if ("list".equalsIgnoreCase(localeArg)) {
                    i18n.rescanLanguages();
                    send(context, Reply.header(t("commands.lang.title")));
                    for (LanguageInfo language : i18n.getAvailableLanguages()) {
                        boolean current = language.locale().equalsIgnoreCase(i18n.getCurrentLocale());
                        List<Message> parts = new ArrayList<>(List.of(
                                Reply.segment(language.locale() + "  ", Reply.Tone.ACCENT),
                                Reply.segment(language.displayName(), Reply.Tone.VALUE),
                                Reply.segment("  " + t("commands.lang.by", language.author()), Reply.Tone.MUTED)));
                        if (current) {
                            parts.add(Reply.segment("  " + t("commands.lang.current"), Reply.Tone.SUCCESS));
                        }
                        send(context, Reply.item(parts.toArray(Message[]::new)));
                    }
                    send(context, Reply.hint(t("commands.lang.hint",
                            plugin.getDataDirectory().resolve("lang").toAbsolutePath())));
                    return;
                }

                // Locale codes are lowercased with Locale.ROOT, so "DE" and "de" name the same
                // language.
                String locale = localeArg.toLowerCase(Locale.ROOT);
                // Languages are rescanned only when the code is not already known, then the code
                // is checked again; a code still missing after the rescan is rejected.
                if (!i18n.isLocaleAvailable(locale)) {
                    i18n.rescanLanguages();
                }
                if (!i18n.isLocaleAvailable(locale)) {
                    send(context, Reply.warning(t("commands.lang.notFound", locale)));
                    return;
                }

                // The language is loaded before it is saved to config, so a load failure leaves
                // the saved language unchanged.
                i18n.loadLanguage(locale);
                config.setLanguage(locale);
                // The success message falls back to the raw code when no language info is
                // available, and the author hint needs a non-blank author.
                LanguageInfo info = i18n.getCurrentLanguageInfo();
                send(context, Reply.success(t("commands.lang.changed",
                        info != null ? info.displayName() : locale, locale)));
                if (info != null && info.author() != null && !info.author().isBlank()) {
                    send(context, Reply.hint(t("commands.lang.translationBy", info.author())));
                }
            } catch (Exception e) {
                send(context, Reply.error(t("commands.lang.error", describe(e))));
                logger.error("Language command failed", e);
            }
        });
    }

    /**
     * Reloads config and the active language without restarting the server.
     */
    public CompletableFuture<Void> handleReload(CommandContext context) {
        return runCommandAsync(context, () -> {
            try {
                // Config is reloaded first so that the plugin's change handler and the echoed
                // values below all see the reloaded settings.
                config.reload();
                plugin.onConfigurationChanged();
                I18nService.getInstance().reload();

                send(context, Reply.success(t("commands.reload.success")));
                // After reloading, the settings most likely changed are echoed back, using the
                // same interval rule as status: zero or less shows off.
                send(context, Reply.field(t("commands.reload.startupCheck"),
                        t(config.isAutoCheckEnabled() ? "common.yes" : "common.no")));
                send(context, Reply.field(t("commands.status.interval"),
                        config.getCheckIntervalHours() > 0
                                ? t("commands.status.every", config.getCheckIntervalHours())
                                : t("commands.status.off")));
                send(context, Reply.field(t("commands.status.ignored"),
                        config.getIgnoredMods().size()));
                send(context, Reply.field(t("commands.status.mappings"),
                        config.getCurseforgeMapping().size()));
                send(context, Reply.field(t("commands.generated.patterns"),
                        config.getGeneratedPacks().isEmpty() ? t("common.none")
                                : String.join(", ", config.getGeneratedPacks())));
            } catch (Exception e) {
                send(context, Reply.error(t("commands.reload.error", describe(e))));
                logger.error("Reload command failed", e);
            }
        });
    }

    // ==================== CACHE COMMANDS ====================

    /**
     * Clears all cached data.
     */
    public CompletableFuture<Void> handleCacheClear(CommandContext context) {
        return runCommandAsync(context, () -> {
            try {
                // Local caches are cleared first, so they are emptied even when the cache service
                // is unavailable and the command ends with a warning.
                cachedUpdates.clear();
                lastCheckResult = null;
                CacheService cache = plugin.getCacheService();
                if (cache == null) {
                    send(context, Reply.warning(t("commands.cache.unavailable")));
                    return;
                }
                // invalidateAll is only reached when the plugin provides a cache service.
                cache.invalidateAll();
                send(context, Reply.success(t("commands.cache.cleared")));
            } catch (Exception e) {
                send(context, Reply.error(t("commands.cache.error", describe(e))));
                logger.error("Cache clear command failed", e);
            }
        });
    }

    /**
     * Shows how many projects are stored in cache and the hit rate.
     */
    public CompletableFuture<Void> handleCacheStats(CommandContext context) {
        return runCommandAsync(context, () -> {
            try {
                CacheService cache = plugin.getCacheService();
                if (cache == null) {
                    send(context, Reply.warning(t("commands.cache.unavailable")));
                    return;
                }
                // Stats are read once so every field comes from the same snapshot.
                CacheService.CacheStats stats = cache.getStats();
                send(context, Reply.header(t("commands.cache.title")));
                send(context, Reply.field(t("commands.cache.projects"), stats.modEntries()));
                send(context, Reply.field(t("commands.cache.slugs"), stats.slugEntries()));
                // The rate is multiplied by 100 and printed with one decimal, followed by hits
                // over total lookups. For example, 30 hits and 10 misses with a rate of 0.75 print
                // "75.0%  (30 / 40)".
                send(context, Reply.field(t("commands.cache.hitRate"),
                        String.format(Locale.ROOT, "%.1f%%  (%d / %d)", stats.getHitRate() * 100.0,
                                stats.hits(), stats.hits() + stats.misses())));
                send(context, Reply.field(t("commands.cache.lastSave"),
                        stats.lastSaveTime() > 0 ? DATE_TIME.format(Instant.ofEpochMilli(stats.lastSaveTime()))
                                : t("commands.status.never")));
                send(context, Reply.hint(t("commands.cache.clearHint")));
            } catch (Exception e) {
                send(context, Reply.error(t("commands.cache.error", describe(e))));
                logger.error("Cache stats command failed", e);
            }
        });
    }

    // ==================== DONE COMMAND ====================

    /**
     * Clears update cache after user is done reviewing updates.
     * Use when users want to dismiss the update notification without applying.
     */
    public CompletableFuture<Void> handleDone(CommandContext context) {
        return runCommandAsync(context, () -> {
            UpdateCheckResult last = updateService.getLastCheckResult();
            // The dismissed count is the larger of the local cache size and the service's last
            // result count; for example, an empty local list with 3 updates in the service's
            // result reports 3.
            int cached = Math.max(cachedUpdates == null ? 0 : cachedUpdates.size(),
                    last == null ? 0 : last.getUpdatesAvailableCount());
            // A new empty list is assigned instead of clearing the old one, so a caller still
            // holding the previous list keeps it as it was.
            cachedUpdates = new CopyOnWriteArrayList<>();
            lastCheckResult = null;

            // The HUD counter is reset only when a HUD service instance exists.
            UpdateHudService hud = UpdateHudService.getInstance();
            if (hud != null) {
                hud.setUpdateCount(0);
            }

            send(context, cached == 0 ? Reply.info(t("commands.done.none"))
                    : Reply.success(t("commands.done.success", cached)));
        });
    }

    // ==================== HELP COMMAND ====================

    /**
     * Shows help with all available subcommands.
     */
    public CompletableFuture<Void> handleHelp(CommandContext context) {
        return runCommandAsync(context, () -> {
            send(context, Reply.header(t("commands.help.title"), "ZallaRa " + Version.VERSION));

            // Each row pairs the usage text shown to the user with the suffix of its description
            // key under "commands.help.".
            String[][] entries = {
                    {"/updates ui", "ui"},
                    {"/updates check", "check"},
                    {"/updates apply", "apply"},
                    {"/updates pending", "pending"},
                    {"/updates preflight", "preflight"},
                    {"/updates list", "list"},
                    {"/updates info <mod>", "info"},
                    {"/updates status", "status"},
                    {"/updates setup", "setup"},
                    {"/updates enable", "enable"},
                    {"/updates disable", "disable"},
                    {"/updates ignore <mod>", "ignore"},
                    {"/updates unignore <mod>", "unignore"},
                    {"/updates generated <list|add|remove>", "generated"},
                    {"/updates mapping <add|remove|list>", "mapping"},
                    {"/updates policy <mod> <automatic|manual|pinned>", "policy"},
                    {"/updates pin <mod> <fileId|none>", "pin"},
                    {"/updates rollback <list|id>", "rollback"},
                    {"/updates lang <list|code>", "lang"},
                    {"/updates reload", "reload"},
                    {"/updates cache <clear|stats>", "cache"},
                    {"/updates done", "done"},
                    {"/updates debug <info|mods|check>", "debug"}
            };

            for (String[] entry : entries) {
                send(context, Reply.command(entry[0], t("commands.help." + entry[1])));
            }
            send(context, Reply.hint(t("commands.help.footer")));
        });
    }

    /**
     * Opens the mod manager UI for the calling player.
     */
    public CompletableFuture<Void> handleOpenUI(CommandContext context) {
        // Only players can open the UI; the console gets an informational reply through the usual
        // async path.
        if (!context.isPlayer()) {
            return runCommandAsync(context, () -> send(context, Reply.info(t("commands.ui.consoleOnly"))));
        }

        // The not-in-world warning here is sent synchronously on the calling thread, and a
        // completed future is returned without scheduling any work.
        Ref<EntityStore> ref = context.senderAsPlayerRef();
        if (ref == null || !ref.isValid()) {
            send(context, Reply.warning(t("commands.ui.notInWorld")));
            return CompletableFuture.completedFuture(null);
        }
        // Store and world are taken now, while the ref is known to be valid, because the world is
        // needed as the executor.
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        // The work runs on the world's executor instead of plugin.runAsync. Component reads and
        // opening the UI then happen on the world's thread, and this path does not pass through
        // runCommandAsync.
        return CompletableFuture.runAsync(() -> {
            try {
                // Validity, initialization and permission are checked again on the world thread,
                // because the player may have left or lost access since scheduling; in that case
                // it returns with no reply.
                if (!ref.isValid() || !plugin.isPluginInitialized()
                        || !context.getCalledCommand().hasPermission(context.sender())) {
                    return;
                }
                // Both components are required. If either is missing, the sender is told they are
                // not in a world.
                PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
                Player player = store.getComponent(ref, Player.getComponentType());
                if (playerRef == null || player == null) {
                    send(context, Reply.warning(t("commands.ui.notInWorld")));
                    return;
                }
                UIManager.getInstance(plugin).openUI(playerRef, ref, store);
                logger.debug("Mod manager opened by %s", playerRef.getUsername());
            } catch (Exception e) {
                send(context, Reply.error(t("commands.ui.error", describe(e))));
                logger.error("Mod manager could not be opened", e);
            }
        }, world);
    }

    /**
     * Saves a per-mod update policy under the mod's identity. The mod must be installed; typed
     * text is not accepted here.
     */
    public CompletableFuture<Void> handlePolicy(CommandContext context, String input, String policy) {
        return runCommandAsync(context, () -> {
            try {
                InstalledMod mod = getModByIdOrName(input);
                if (mod == null) {
                    send(context, Reply.warning(t("commands.common.modNotFound", input))); return;
                }
                // The policy word is lowercased with Locale.ROOT before it is saved and before its
                // translation key is built.
                String value = policy.toLowerCase(Locale.ROOT);
                config.setProjectPolicy(mod.getIdentity(), value);
                send(context, Reply.success(t("commands.policy.saved", name(mod),
                        t("ui.compat.policy." + value))));
            } catch (RuntimeException ex) {
                send(context, Reply.error(t("commands.common.error", describe(ex))));
            }
        });
    }

    /**
     * Pins a mod to one file id, or with "none" removes the pin and sets the policy back to
     * manual.
     */
    public CompletableFuture<Void> handlePin(CommandContext context, String input, String fileId) {
        return runCommandAsync(context, () -> {
            try {
                InstalledMod mod = getModByIdOrName(input);
                if (mod == null) {
                    send(context, Reply.warning(t("commands.common.modNotFound", input))); return;
                }
                boolean remove = "none".equalsIgnoreCase(fileId);
                // Both settings are written to a draft and applied together, so the pinned id and
                // the policy change as a pair.
                PluginConfig draft = config.createDraft();
                draft.setPinnedFileId(mod.getIdentity(), remove ? null : fileId);
                draft.setProjectPolicy(mod.getIdentity(), remove ? "manual" : "pinned");
                config.applyDraft(draft);
                send(context, Reply.success(remove ? t("commands.pin.removed", name(mod))
                        : t("commands.pin.saved", name(mod), fileId)));
            } catch (RuntimeException ex) {
                send(context, Reply.error(t("commands.common.error", describe(ex))));
            }
        });
    }

    // ==================== DEBUG COMMANDS ====================

    /**
     * Shows basic plugin info: version, Java, OS, folders and configuration.
     */
    public CompletableFuture<Void> handleDebug(CommandContext context) {
        return runCommandAsync(context, () -> {
            try {
                send(context, Reply.header(t("commands.debug.info.title"), "ZallaRa " + Version.VERSION));
                // Java, OS and server versions come straight from system properties and the
                // compatibility policy, so the output can be pasted as-is into a support report.
                send(context, Reply.field("Java", System.getProperty("java.version")
                        + "  (" + System.getProperty("java.vendor") + ")"));
                send(context, Reply.field(t("commands.debug.info.os"), System.getProperty("os.name")
                        + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch")));
                send(context, Reply.field(t("commands.debug.info.server"),
                        GameCompatibilityPolicy.currentServerVersion()));
                send(context, Reply.field(t("commands.status.environment"), t(plugin.isSingleplayer()
                        ? "commands.status.singleplayer" : "commands.status.server")));
                folderField(context, t("commands.status.modsFolder"), modScanner.getModsFolder());
                folderField(context, t("commands.debug.info.queue"), updateService.getUpdatesFolder());
                folderField(context, t("commands.debug.info.earlyFolder"), earlyPluginsFolder);
                send(context, Reply.field(t("commands.status.earlyCopy"), t(isEarlyPluginInstalled()
                        ? "commands.status.earlyInstalled" : "commands.status.earlyMissing")));
                // Config flags are printed under their raw setting names, not translated labels.
                send(context, Reply.field(t("commands.debug.info.config"),
                        "enableEarlyPlugin=" + config.isEnableEarlyPlugin()
                                + ", autoUpdateOnStartup=" + config.isAutoCheckEnabled()
                                + ", autoDownloadUpdates=" + config.isAutoDownloadUpdates()
                                + ", checkIntervalHours=" + config.getCheckIntervalHours()
                                + ", releaseTypesAllowed=" + config.getReleaseTypesAllowed()
                                + ", enableBulkApi=" + config.isEnableBulkApi()
                                + ", enableFallback=" + config.isEnableFallback()));

                long lastCheck = updateService.getLastCheckTime();
                send(context, Reply.field(t("commands.status.lastCheck"),
                        lastCheck > 0 ? DATE_TIME.format(Instant.ofEpochMilli(lastCheck))
                                : t("commands.status.never")));
                send(context, Reply.field(t("commands.status.pending"),
                        updateService.getPendingUpdatesCount()));
                send(context, Reply.hint(t("commands.debug.info.hint")));
            } catch (Exception e) {
                send(context, Reply.error(t("commands.common.error", describe(e))));
                logger.error("Diagnostics command failed", e);
            }
        });
    }

    /**
     * Shows a folder path with its state: missing, writable, or read-only. Anything other than an
     * existing writable folder is shown in warning colour.
     */
    private void folderField(CommandContext context, String label, File folder) {
        String state = !folder.exists() ? t("commands.debug.info.missing")
                : folder.canWrite() ? t("commands.debug.info.writable")
                : t("commands.debug.info.readOnly");
        send(context, Reply.field(label, folder.getAbsolutePath() + "  (" + state + ")",
                folder.exists() && folder.canWrite() ? Reply.Tone.VALUE : Reply.Tone.WARNING));
    }

    /**
     * Lists every installed mod with version, location and status.
     */
    public CompletableFuture<Void> handleDebugMods(CommandContext context) {
        return runCommandAsync(context, () -> {
            try {

                // Every scanned mod is listed without a cap, each with an identity line, a details
                // line and a path line.
                List<InstalledMod> mods = modScanner.scanInstalledMods();
                send(context, Reply.header(t("commands.debug.mods.title"), Integer.toString(mods.size())));

                int id = 1;
                for (InstalledMod mod : mods) {
                    send(context, Reply.join(
                            Reply.segment("  #" + id++ + "  ", Reply.Tone.ACCENT),
                            Reply.segment(name(mod), Reply.Tone.VALUE),
                            Reply.segment("  " + Objects.toString(mod.getCurrentVersion(), "?")
                                    + "  " + mod.getIdentity(), Reply.Tone.MUTED)));
                    // Artifact type, source and activation state are always added. Project id,
                    // slug and mapping are added only when present.
                    List<String> details = new ArrayList<>();
                    details.add(mod.getArtifactType());
                    details.add(mod.getSource());
                    details.add(mod.getActivationState());
                    if (mod.getModId() != null) details.add("project " + mod.getModId());
                    if (mod.getModSlug() != null) details.add("slug " + mod.getModSlug());
                    String mapping = config.getMappedCurseforgeSlug(mod);
                    if (mapping != null) details.add("mapping " + mapping);
                    if (isModIgnored(mod, config.getIgnoredMods())) {
                        details.add(t("commands.list.status.ignored"));
                    }
                    // Generated takes precedence over read-only, so at most one of the two tags
                    // appears.
                    if (mod.isGenerated()) {
                        details.add(t("commands.list.status.generated"));
                    } else if (mod.isReadOnly()) {
                        details.add(t("commands.list.status.readOnly"));
                    }
                    send(context, Reply.hint("     " + String.join(" | ", details)));
                    send(context, Reply.hint("     " + mod.getFile().toPath().toAbsolutePath().normalize()));
                }
            } catch (Exception e) {
                send(context, Reply.error(t("commands.common.error", describe(e))));
                logger.error("Diagnostics mods command failed", e);
            }
        });
    }

    /**
     * Checks each installed mod and sends the raw API result for debugging.
     */
    public CompletableFuture<Void> handleDebugCheck(CommandContext context) {
        // Checks mods one by one against the API with a printed trace for each; the final summary
        // counts updates, current, not found and skipped mods.
        return runCommandAsync(context, () -> {
            try {

                List<InstalledMod> mods = modScanner.scanInstalledMods();
                List<String> ignoredMods = config.getIgnoredMods();
                BulkUpdateService bulkService = updateService.getBulkUpdateService();
                // The bulk service is used only when it exists and the bulk API is enabled in
                // config; otherwise each mod is checked directly through the CurseForge service.
                boolean bulk = bulkService != null && config.isEnableBulkApi();
                send(context, Reply.header(t("commands.debug.check.title"), Integer.toString(mods.size())));
                send(context, Reply.hint(t("commands.debug.check.running")));

                // Every mod lands in exactly one counter, so updates + current + notFound +
                // skipped equals the mod count when the loop completes.
                int updates = 0, current = 0, notFound = 0, skipped = 0;
                int index = 1;
                for (InstalledMod mod : mods) {
                    send(context, Reply.join(
                            Reply.segment("  [" + index++ + "/" + mods.size() + "]  ", Reply.Tone.ACCENT),
                            Reply.segment(name(mod), Reply.Tone.VALUE),
                            Reply.segment("  " + Objects.toString(mod.getCurrentVersion(), "?")
                                    + "  " + mod.getFileName(), Reply.Tone.MUTED)));

                    // Generated packs and ignored mods are skipped before any API call and counted
                    // together as skipped.
                    if (mod.isGenerated()) {
                        send(context, Reply.hint("     " + t("commands.list.status.generated")));
                        skipped++;
                        continue;
                    }
                    if (isModIgnored(mod, ignoredMods)) {
                        send(context, Reply.hint("     " + t("commands.debug.check.skipped")));
                        skipped++;
                        continue;
                    }

                    // Bulk mode asks the bulk service; otherwise the CurseForge API service is queried directly.
                    boolean found, hasUpdate;
                    String project, latest, decision;
                    // Both branches fill the same local variables so the output below does not
                    // depend on which service answered.
                    if (bulk) {
                        BulkUpdateService.DebugCheckInfo debug = bulkService.checkSingleModDebug(
                                mod, config.getReleaseTypesAllowed());
                        found = debug.foundInBulk();
                        hasUpdate = debug.hasUpdate();
                        // In bulk mode, the project line shows title, slug and id. An unverified
                        // match adds its verification reason after the project.
                        project = found ? debug.projectTitle() + " (" + debug.projectSlug() + ", "
                                + debug.projectId() + ")"
                                + (debug.verified() ? "" : "  " + debug.verificationReason()) : null;
                        latest = debug.latestVersion() == null ? null : debug.latestVersion() + "  "
                                + debug.latestFileName() + "  " + debug.releaseType();
                        decision = debug.reason();
                    } else {
                        CurseForgeApiService.DebugCheckInfo debug = updateService.getCurseForgeService()
                                .checkForUpdateDebug(mod, config.getReleaseTypesAllowed());
                        found = debug.projectFound;
                        hasUpdate = debug.hasUpdate;
                        // In direct mode, the project line shows title and slug, with a marker
                        // when a manual mapping was used.
                        project = found ? debug.projectTitle + " (" + debug.projectSlug + ")"
                                + (debug.hasManualMapping ? "  mapping" : "") : null;
                        latest = debug.latestVersion == null ? null : debug.latestVersion + "  "
                                + debug.latestFileName + "  " + debug.releaseType;
                        decision = debug.reason;
                    }
                    // A project that was not found prints the reason when one exists, counts as
                    // not found and skips the project lines.
                    if (!found) {
                        send(context, Reply.join(
                                Reply.segment("     ", Reply.Tone.MUTED),
                                Reply.segment(t("commands.debug.check.notFound"), Reply.Tone.WARNING)));
                        if (decision != null) {
                            send(context, Reply.hint("     " + decision));
                        }
                        notFound++;
                        continue;
                    }
                    send(context, Reply.hint("     " + t("commands.debug.check.project") + ": " + project));
                    if (latest != null) {
                        send(context, Reply.hint("     " + t("commands.debug.check.latest") + ": " + latest));
                    }
                    send(context, Reply.join(
                            Reply.segment("     ", Reply.Tone.MUTED),
                            Reply.segment(t(hasUpdate ? "commands.debug.check.update" : "commands.debug.check.current"),
                                    hasUpdate ? Reply.Tone.WARNING : Reply.Tone.SUCCESS),
                            Reply.segment(decision == null ? "" : "  " + decision, Reply.Tone.MUTED)));
                    // A found project counts as an update or as current, depending on hasUpdate.
                    if (hasUpdate) updates++; else current++;
                }
                send(context, Reply.info(t("commands.debug.check.summary",
                        mods.size(), updates, current, notFound, skipped)));
            } catch (Exception e) {
                send(context, Reply.error(t("commands.common.error", describe(e))));
                logger.error("Diagnostics check command failed", e);
            }
        });
    }

    /**
     * Single point through which every reply goes to the command sender.
     */
    private void send(CommandContext context, Message message) {
        context.sendMessage(message);
    }

    /**
     * Prints the overflow hint only when the total exceeds MAX_LISTED; for example, a total of 18
     * prints 3 more.
     */
    private void more(CommandContext context, int total) {
        if (total > MAX_LISTED) {
            send(context, Reply.hint("  " + t("logs.moreResults", total - MAX_LISTED)));
        }
    }

    /**
     * Looks up the key in the currently loaded language, so output switches immediately after a
     * language change.
     */
    private static String t(String key, Object... args) {
        return I18nService.getInstance().get(key, args);
    }

    /**
     * Unwraps one level of CompletionException so the message describes the real cause, not the
     * async wrapper.
     */
    private static String describe(Throwable failure) {
        Throwable cause = failure instanceof CompletionException && failure.getCause() != null
                ? failure.getCause() : failure;
        return SafeFiles.describe(cause);
    }

    /**
     * The display name falls back to the file name when the mod has no name.
     */
    private String name(InstalledMod mod) {
        return Objects.toString(mod.getModName(), mod.getFileName());
    }

    /**
     * Binary units: for example, 512 gives "512 B", 1536 gives "1.5 KB" and 3145728 gives "3.0
     * MB". 1024 bytes is already shown as KB.
     */
    private static String size(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * All three must hold: server mode, the early-plugin flag in config, and an early copy
     * actually on disk.
     */
    private boolean automaticInstallation() {
        return !plugin.isSingleplayer() && config.isEnableEarlyPlugin() && isEarlyPluginInstalled();
    }

    /**
     * Looks in every early-plugin root for a .jar file that OwnPluginFiles recognizes as this
     * plugin; the first match ends the search.
     */
    private boolean isEarlyPluginInstalled() {
        return plugin.getEarlyPluginRoots().stream().anyMatch(root -> {
            // Lists only the direct contents of each root, and try-with-resources closes the
            // directory stream.
            try (Stream<Path> files = Files.list(root)) {
                return files.anyMatch(file -> file.getFileName().toString().endsWith(".jar")
                        && OwnPluginFiles.isOwnJar(file));
            } catch (IOException ex) {
                // A root that cannot be listed, for example one that does not exist, counts as not
                // holding the copy; the remaining roots are still checked.
                return false;
            }
        });
    }

    /**
     * Finds the cached update for this mod by its normalized absolute file path, not by name, so
     * two mods with the same name in different files stay separate.
     */
    private ModUpdate findUpdate(InstalledMod mod) {
        Path path = mod.getFile().toPath().toAbsolutePath().normalize();
        List<ModUpdate> updates = cachedUpdates;
        UpdateCheckResult last = updateService.getLastCheckResult();
        // When the local cache is empty or null, the service's last check result is used instead,
        // so scheduled checks also feed list and info.
        if ((updates == null || updates.isEmpty()) && last != null) {
            updates = last.getAvailableUpdates();
        }
        if (updates == null) return null;
        // Updates without an installed mod are skipped, and the first path match wins.
        return updates.stream()
                .filter(u -> u.getInstalledMod() != null
                        && u.getInstalledMod().getFile().toPath().toAbsolutePath().normalize().equals(path))
                .findFirst().orElse(null);
    }

    /**
     * Keys match the file name, mod name or identity regardless of case, or the full absolute path
     * exactly; null names never match.
     */
    private boolean hasMapping(InstalledMod mod, Map<String, String> mappings) {
        if (mappings == null || mappings.isEmpty()) return false;
        for (String key : mappings.keySet()) {
            if (key.equalsIgnoreCase(mod.getFileName())
                    || key.equalsIgnoreCase(mod.getModName())
                    || key.equalsIgnoreCase(mod.getIdentity())
                    || key.equals(mod.getFile().toPath().toAbsolutePath().normalize().toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the input to a freshly scanned installed mod; throws IllegalArgumentException
     * when the input is ambiguous.
     */
    private InstalledMod getModByIdOrName(String input) {
        // The local mod list is filled from a scan only when empty, so a lookup can resolve
        // against the list from the last list or check command.
        if (cachedModList.isEmpty()) {
            cachedModList = new CopyOnWriteArrayList<>(modScanner.scanInstalledMods());
        }

        // Resolution runs on an immutable copy of the cached list; an ambiguous result is thrown
        // as IllegalArgumentException with a translated message.
        ModCommandSelection.Result selected = ModCommandSelection.resolve(
                input, List.copyOf(cachedModList));
        if (selected.ambiguous()) {
            throw new IllegalArgumentException(t("commands.modAmbiguous", input));
        }
        if (selected.mod() == null) return null;
        // The chosen mod is confirmed against a fresh scan by both path and identity. If the file
        // was removed or now holds a different mod since the cache was filled, null is returned as
        // if nothing matched.
        Path path = selected.mod().getFile().toPath().toAbsolutePath().normalize();
        return modScanner.scanInstalledMods().stream()
                .filter(mod -> mod.getFile().toPath().toAbsolutePath().normalize().equals(path)
                        && mod.getIdentity().equals(selected.mod().getIdentity()))
                .findFirst().orElse(null);
    }

    /**
     * Gets the key to store in config for this mod: its identity.
     */
    private String getModKey(InstalledMod mod) {
        // Identity is the key used for new ignore entries and mappings, so every command writes
        // the same form for an installed mod.
        return mod.getIdentity();
    }

    /**
     * Checks if the mod is in the ignored list. Matches slug, name, file name or identity.
     */
    private boolean isModIgnored(InstalledMod mod, List<String> ignoredMods) {
        // Any entry that equals the slug, name, file name or identity, ignoring case, marks the
        // mod as ignored; null fields never match.
        for (String ignored : ignoredMods) {
            if (ignored.equalsIgnoreCase(mod.getModSlug())
                    || ignored.equalsIgnoreCase(mod.getModName())
                    || ignored.equalsIgnoreCase(mod.getFileName())
                    || ignored.equalsIgnoreCase(mod.getIdentity())) {
                return true;
            }
        }
        return false;
    }

    // ==================== GETTERS / SETTERS ====================

    public void setCachedUpdates(List<ModUpdate> updates) {
        // Accepts updates from elsewhere; null becomes an empty list, and the input is copied so
        // later changes to the caller's list do not reach this cache.
        this.cachedUpdates = updates != null ? new CopyOnWriteArrayList<>(updates) : new CopyOnWriteArrayList<>();
    }

    /** Runs a command asynchronously after checking the sender's permission. */
    private CompletableFuture<Void> runCommandAsync(CommandContext context, Runnable action) {
        // All handler work is handed to plugin.runAsync, and the permission is checked there at
        // run time, just before the command body runs.
        return plugin.runAsync(() -> {
            // A sender without permission gets the denied message and the action never runs.
            if (!context.getCalledCommand().hasPermission(context.sender())) {
                send(context, Reply.error(t("ui.permissions.denied")));
                return;
            }
            try {
                action.run();
            } catch (RuntimeException failure) {
                // Last safety net: runtime failures that a handler did not catch itself are shown
                // with the unwrapped cause and logged, so the returned future does not complete
                // with an exception from them.
                send(context, Reply.error(t("commands.common.error", describe(failure))));
                logger.error("Command failed", failure);
            }
        });
    }
}
