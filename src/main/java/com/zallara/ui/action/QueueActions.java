/*
 * Implements the queue view's use cases over the update service. read() builds a QueueSnapshot of
 * pending operations with their preflight readiness and of recent history, then stores it in the
 * catalog. Cancel, rollback and script regeneration each come in two steps. A prepare step checks
 * permission and the cached snapshot and returns a confirmation dialog. An executor-run step then
 * rechecks permission and the live service before acting. Cancel and rollback reread the queue
 * afterwards, so the catalog shows the result.
 */
package com.zallara.ui.action;

import com.zallara.service.UpdateService;
import com.zallara.ui.kit.Phrase;
import com.zallara.updater.UpdatePlan;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Queue use cases. Service access, permissions, and blocking scans are kept outside GUI
 * callbacks and confirmations remain protected against changes made by another source.
 */
public final class QueueActions {

    /**
     * Limits history to the first fifteen completed operations, in the order
     * listCompletedOperations returns them.
     */
    public static final int HISTORY = 15;

    /** A verified confirmation token for cancelling one staged operation. */
    public record CancelRequest(String id, String action, String name, long createdAt) {
    }

    /** A verified confirmation token for scheduling one rollback. */
    public record RollbackRequest(String id, String name, String version) {
    }

    /** Whether a staged operation passed the preflight check, and why not if it did not. */
    public record Readiness(boolean ready, String reason) {
    }

    private final Services services;
    private final Catalog catalog;
    private final Access access;
    private final Executor executor;

    public QueueActions(Services services, Catalog catalog, Access access, Executor executor) {
        this.services = services;
        this.catalog = catalog;
        this.access = access;
        this.executor = executor;
    }

    /** Reread the queue and validate staged operations. */
    public CompletableFuture<QueueSnapshot> refresh() {
        return CompletableFuture.supplyAsync(() -> {
            // Runs on the executor, so anything require throws fails the returned future instead
            // of reaching the caller directly.
            access.require("zallara.ui");
            return read();
        }, executor);
    }

    /** Read the queue. Blocking work must stay off the rendering thread. */
    public QueueSnapshot read() {
        UpdateService updates = services.updates();
        boolean early = services.earlyPluginInstalled();
        // Singleplayer takes precedence. Otherwise AUTOMATIC needs both the config switch and an
        // installed early copy; for example, enabled in config but with no jar found gives MANUAL.
        QueueSnapshot.Mode mode = services.singleplayer() ? QueueSnapshot.Mode.SINGLEPLAYER
                : services.config().isEnableEarlyPlugin() && early
                ? QueueSnapshot.Mode.AUTOMATIC : QueueSnapshot.Mode.MANUAL;
        QueueSnapshot previous = catalog.queue();
        QueueSnapshot result;
        // With no update service, the previous pending list and history are kept and the snapshot
        // is flagged failed. Its fresh timestamp still makes loaded() true.
        if (updates == null) {
            result = new QueueSnapshot(previous.pending(), previous.history(), mode, early, true,
                    System.currentTimeMillis());
        } else {
            try {
                List<UpdatePlan> pending = updates.listPendingOperations();
                Map<String, Readiness> readiness = readiness(updates.preflightPending(), pending);
                List<QueueSnapshot.Pending> entries = new ArrayList<>();
                for (UpdatePlan operation : pending) {
                    // The preflight may not report every operation, so the readiness lookup can be
                    // null. pending() then marks the operation not ready with a null reason.
                    entries.add(pending(operation, readiness.get(operation.id())));
                }
                List<QueueSnapshot.Completed> history = updates.listCompletedOperations().stream()
                        .limit(HISTORY)
                        .map(operation -> new QueueSnapshot.Completed(operation.id(), operation.key(),
                                operation.action(), operation.name(), operation.version(),
                                operation.createdAt()))
                        .toList();
                result = new QueueSnapshot(entries, history, mode, early, false, System.currentTimeMillis());
            } catch (IOException | RuntimeException unreadable) {
                // Never replace a known queue by empty on a temporary read or validation error.
                result = new QueueSnapshot(previous.pending(), previous.history(), mode, early, true,
                        System.currentTimeMillis());
            }
        }
        // Every branch, failed or not, overwrites the catalog's snapshot, which the prepare
        // methods read later.
        catalog.storeQueue(result);
        return result;
    }

    private static QueueSnapshot.Pending pending(UpdatePlan operation, Readiness readiness) {
        // Collects the artifacts' non-null old files, made absolute, normalised and deduplicated,
        // the same form QueueSnapshot.pendingFor compares against.
        List<Path> sources = operation.artifacts().stream()
                .map(UpdatePlan.Artifact::oldFile)
                .filter(Objects::nonNull)
                .map(path -> path.toAbsolutePath().normalize())
                .distinct().toList();
        // An unreported operation is not ready with a null reason. A reported not-ready row
        // carries a reason, possibly empty.
        boolean ready = readiness != null && readiness.ready();
        String reason = readiness == null ? null : readiness.reason();
        return new QueueSnapshot.Pending(operation.id(), operation.key(), operation.action(), operation.name(),
                operation.version(), operation.createdAt(), ready, reason, sources, cancellable(operation));
    }

    // early-sync:* operations belong to the early plugin's synchronisation and are never cancelled here.
    static boolean cancellable(UpdatePlan operation) {
        return !operation.key().startsWith("early-sync:");
    }

    // UpdateService exposes strings only. Match result rows to their exact staged operations.
    static Map<String, Readiness> readiness(List<String> rows, List<UpdatePlan> pending) {
        // Indexes plans by id so a not-ready row can find its operation's name. With duplicate
        // ids, the last plan wins.
        Map<String, UpdatePlan> byId = new HashMap<>();
        for (UpdatePlan operation : pending) {
            byId.put(operation.id(), operation);
        }
        Map<String, Readiness> result = new HashMap<>();
        for (String row : rows == null ? List.<String>of() : rows) {
            // A row is split into id, status and detail at its first two spaces. Rows with fewer
            // than three parts are skipped, and any status other than READY means not ready.
            String[] parts = row.split(" ", 3);
            if (parts.length < 3) {
                continue;
            }
            boolean ready = parts[1].equals("READY");
            String reason = null;
            if (!ready) {
                UpdatePlan operation = byId.get(parts[0]);
                String detail = parts[2];
                // The reason follows the operation's name plus ": " when the detail starts that
                // way, otherwise it follows the first ": ". For example, with name "Foo: Bar" and
                // detail "Foo: Bar: locked" the reason is "locked", where the first separator
                // would give "Bar: locked". With no separator the reason is an empty string.
                int separator = operation != null && detail.startsWith(operation.name() + ": ")
                        ? operation.name().length() : detail.indexOf(": ");
                reason = separator < 0 ? "" : detail.substring(separator + 2);
            }
            result.put(parts[0], new Readiness(ready, reason));
        }
        return result;
    }

    /** Prepare a cancellation. The caller confirms it, then passes the request to {@link #cancel}. */
    public Prepared<CancelRequest> prepareCancel(String operationId) {
        if (!access.can("zallara.apply")) {
            return Prepared.refused(Result.error("ui.status.denied"));
        }
        // Looks the id up in the cached snapshot, not the live queue. An id missing from the last
        // read, or a null id, is reported as a queue change.
        QueueSnapshot.Pending operation = operationId == null ? null : catalog.queue().findPending(operationId);
        if (operation == null) {
            return Prepared.refused(Result.warn("ui.status.queueChanged"));
        }
        // Synchronisation operations of the early plugin are refused before any dialog is built.
        if (!operation.cancellable()) {
            return Prepared.refused(Result.warn("ui.status.cancelUnavailable"));
        }
        // The body names the action's translated label and the operation. The item line shows a
        // version only when display() treats it as a real version change.
        Dialog dialog = Dialog.of(Phrase.of("ui.dialog.cancel.title"),
                Phrase.of("ui.dialog.cancel.body", actionPhrase(operation.action()), operation.name()),
                List.of(display(operation.name(), operation.version(), operation.action())),
                Phrase.of("ui.dialog.cancel.confirm")).warning();
        // The request records id, action and createdAt so cancel() can tell whether the operation
        // was replaced in the meantime.
        return Prepared.of(new CancelRequest(operation.id(), operation.action(), operation.name(),
                operation.createdAt()), dialog);
    }

    /** Cancel the operation only when it still exists with the displayed id, action, and timestamp. */
    public CompletableFuture<Result> cancel(CancelRequest request) {
        return CompletableFuture.supplyAsync(() -> {
            access.require("zallara.apply");
            UpdateService updates = services.updates();
            if (updates == null) {
                return Result.error("ui.status.unavailable");
            }
            // Revalidates against the live queue: same id, same action, same creation time, and
            // still cancellable. For example, an operation restaged under the same id with a new
            // timestamp does not match.
            boolean matches = updates.listPendingOperations().stream()
                    .anyMatch(o -> o.id().equals(request.id()) && o.action().equals(request.action())
                            && o.createdAt() == request.createdAt() && cancellable(o));
            if (!matches) {
                // Rereads so the catalog drops the stale entry the user saw.
                read();
                return Result.warn("ui.status.queueChanged");
            }
            // A second permission check right before removal, after the live scan.
            access.require("zallara.apply");
            // The service receives the operation id. A false return becomes an error naming the
            // operation, and the queue is reread either way.
            boolean removed = updates.removePendingUpdateForMod(request.id());
            read();
            return removed
                    ? Result.success("ui.status.operationCancelled", request.name())
                    : Result.error("ui.status.cancelFailed", request.name());
        }, executor);
    }

    /** Prepare a rollback. The caller confirms it, then passes the request to {@link #rollback}. */
    public Prepared<RollbackRequest> prepareRollback(String operationId) {
        if (!access.can("zallara.rollback")) {
            return Prepared.refused(Result.error("ui.status.denied"));
        }
        // Only entries in the cached history can be rolled back, that is, among the last HISTORY
        // completed operations read.
        QueueSnapshot.Completed operation =
                operationId == null ? null : catalog.queue().findCompleted(operationId);
        if (operation == null) {
            return Prepared.refused(Result.warn("ui.status.queueChanged"));
        }
        // dangerous() gives this dialog the ERROR tone and the danger flag, unlike the WARN-toned
        // cancel dialog.
        Dialog dialog = Dialog.of(Phrase.of("ui.dialog.rollback.title"),
                Phrase.of("ui.dialog.rollback.bodyPrevious", operation.name()),
                List.of(display(operation.name(), operation.version(), operation.action())),
                Phrase.of("ui.dialog.rollback.confirm")).dangerous();
        return Prepared.of(new RollbackRequest(operation.id(), operation.name(), operation.version()), dialog);
    }

    /** Schedule the rollback selected by the user. */
    public CompletableFuture<Result> rollback(RollbackRequest request) {
        return CompletableFuture.supplyAsync(() -> {
            access.require("zallara.rollback");
            UpdateService updates = services.updates();
            if (updates == null) {
                return Result.error("ui.status.unavailable");
            }
            try {
                // An IOException from scheduling becomes an error carrying its message, or an
                // empty string when the message is null. Other exceptions fail the future.
                updates.scheduleRollback(request.id());
            } catch (IOException refused) {
                read();
                return Result.error("ui.status.rollbackFailed", request.name(),
                        java.util.Objects.toString(refused.getMessage(), ""));
            }
            // The fresh read's mode chooses the wording: AUTOMATIC gets its own success key.
            QueueSnapshot snapshot = read();
            return Result.success(snapshot.mode() == QueueSnapshot.Mode.AUTOMATIC
                            ? "ui.status.rollbackScheduledAuto" : "ui.status.rollbackScheduled",
                    request.name());
        }, executor);
    }

    /** Prepare script regeneration. The caller confirms it, then passes the script to {@link #scripts}. */
    public Prepared<Path> prepareScripts() {
        if (!access.can("zallara.apply")) {
            return Prepared.refused(Result.error("ui.status.denied"));
        }
        // The script path is null when the update service, its updates folder or the script
        // generator is missing, and the action is then refused before any dialog.
        Path script = services.updateScript();
        if (script == null) {
            return Prepared.refused(Result.error("ui.status.unavailable"));
        }
        return Prepared.of(script, Dialog.of(Phrase.of("ui.dialog.scripts.title"),
                Phrase.of("ui.dialog.scripts.body"), List.of(),
                Phrase.of("ui.dialog.scripts.confirm")));
    }

    /** Recreate the update script and report whether it now exists. */
    public CompletableFuture<Result> scripts(Path script) {
        return CompletableFuture.supplyAsync(() -> {
            access.require("zallara.apply");
            UpdateService updates = services.updates();
            if (updates == null) {
                return Result.error("ui.status.unavailable");
            }
            // Success depends only on whether the script path is a regular file afterwards. The
            // call's own outcome is not inspected.
            updates.createUpdateScript();
            return Files.isRegularFile(script)
                    ? Result.success("ui.status.scriptsReady", script.toString())
                    : Result.error("ui.status.scriptsFailed");
        }, executor);
    }

    /** The translated label of an action, keyed by its lowercase name; "update" when absent. */
    public static Phrase actionPhrase(String action) {
        // A null action gives ui.pill.update, and "INSTALL" gives ui.pill.install.
        return Phrase.of("ui.pill." + java.util.Objects.toString(action, "update").toLowerCase(Locale.ROOT));
    }

    /** A displayed version suppresses routine toggles while retaining real version changes. */
    private static String display(String name, String version, String action) {
        // For example, name Foo, version 2.1 and action INSTALL give "Foo  2.1" with two spaces.
        // DISABLE, ENABLE, the version "rollback" or a blank version give just "Foo".
        boolean versioned = version != null && !version.isBlank()
                && !"DISABLE".equals(action) && !"ENABLE".equals(action)
                && !"rollback".equals(version);
        return versioned ? name + "  " + version : name;
    }

}
