/*
 * Turns UI requests about installed mods and catalog projects into two-phase actions. A prepare
 * method checks permission and current catalog state on the calling thread and returns either a
 * refusal Result or a request record with a confirmation Dialog. The matching execute method runs
 * that request on the injected executor and checks permission and state again, since either can
 * change while the dialog is open. Execute steps fetch UpdateService, ModInstallService,
 * PluginConfig and the scanner from Services at run time, then refresh the catalog or re-read the
 * queue so staged operations become visible. Config edits that must pass validation are built on a
 * draft and applied in one step.
 */
package com.zallara.ui.action;

import com.zallara.api.model.FileInfo;
import com.zallara.api.model.ModInfo;
import com.zallara.config.PluginConfig;
import com.zallara.model.InstalledMod;
import com.zallara.model.ModUpdate;
import com.zallara.model.UpdateCheckResult;
import com.zallara.service.DiscoveryRegistry;
import com.zallara.service.GameCompatibilityPolicy;
import com.zallara.service.ModInstallService;
import com.zallara.service.ModScannerService;
import com.zallara.service.ProjectDiscovery;
import com.zallara.service.UpdateService;
import com.zallara.ui.UICompatibilityMessages;
import com.zallara.ui.UICurseForgeIdentity;
import com.zallara.ui.UIProjectApproval;
import com.zallara.ui.kit.Phrase;
import com.zallara.updater.SafeFiles;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

/** Owns mod-specific actions: each is prepared as a confirmation dialog and then run on the executor. */
public final class ModActions {
    /**
     * Services are fetched at run time inside each action; results of updates(), installer() and
     * scanner() are null-checked before use, while config() is used directly.
     */
    private final Services services;
    /**
     * Shared view of installed mods, updates, projects and pending operations; actions look things
     * up here and write back through apply, rescan and markAwaitingCheck.
     */
    private final Catalog catalog;
    /**
     * Permission gate: can() feeds the prepare checks and the authorization suppliers handed to
     * services, and require() is called at the start of each async body and again just before
     * committing changes.
     */
    private final Access access;
    private final Executor executor;
    /**
     * read() refreshes the pending-operation queue after changes; update also inspects the
     * returned snapshot's mode.
     */
    private final QueueActions queue;

    public record UpdateRequest(List<ModUpdate> updates) {
        /**
         * The list is copied, so later changes to the caller's list do not alter the confirmed
         * set; List.copyOf also rejects null elements.
         */
        public UpdateRequest { updates = List.copyOf(updates); }
    }

    /**
     * artifactKey is null for a fresh install and otherwise holds the installed mod's catalog key
     * from prepare time; allowUnknown is true only when the dialog warned about a non-COMPATIBLE
     * status.
     */
    public record InstallRequest(
            ModInfo project,
            FileInfo file,
            @Nullable String artifactKey,
            boolean allowUnknown,
            boolean downgrade) {}

    /**
     * CANCEL is chosen when a disable or enable is already pending, so the same control withdraws
     * a staged change instead of adding another.
     */
    public enum Toggle { DISABLE, ENABLE, CANCEL }
    public record ToggleRequest(String artifactKey, Toggle toggle, String name) {}
    public enum Policy { PINNED, AUTOMATIC, MANUAL }

    /**
     * policyKey is the installed mod's identity, or the project id as text; file is set only for
     * PINNED.
     */
    public record PolicyRequest(
            ModInfo project,
            String policyKey,
            @Nullable String installedSlug,
            Policy policy,
            @Nullable FileInfo file) {
        public int projectId() { return project.id(); }
        /**
         * Falls back to the numeric id when the project has no name, so id 1234 with a null name
         * gives "1234".
         */
        public String name() { return Objects.toString(project.name(), String.valueOf(project.id())); }
    }

    public record ApprovalRequest(UIProjectApproval approval, String projectName) {}

    public ModActions(Services services, Catalog catalog, Access access, Executor executor, QueueActions queue) {
        this.services = services;
        this.catalog = catalog;
        this.access = access;
        this.executor = executor;
        this.queue = queue;
    }

    /**
     * Returns an info Result instead of starting a second check when one is already running.
     */
    public CompletableFuture<Result> check() {
        return CompletableFuture.supplyAsync(() -> {
            access.require("zallara.check");
            UpdateService updates = services.updates();
            if (updates == null) return Result.error("ui.status.unavailable");
            if (updates.isCheckingUpdates()) return Result.info("ui.status.checkRunning");
            UpdateCheckResult result = updates.checkForUpdates(false);
            catalog.apply(result);
            // When the check result carries no scanned mods, the catalog runs its own rescan
            // instead of relying on the result.
            if (result.getScannedMods() == null || result.getScannedMods().isEmpty()) catalog.rescan();
            queue.read();
            if (result.isSuccess()) {
                // Counted from the catalog after apply, so the message reports what the catalog
                // now lists; 3 entries give checkFound with 3.
                int found = catalog.updates().size();
                return found > 0
                        ? Result.success("ui.status.checkFound", found)
                        : Result.success("ui.status.checkCurrent");
            }
            // A failed check that still scanned mods is a partial warning carrying the error
            // count; a failed check with nothing scanned is an error.
            return result.getScannedMods() != null && !result.getScannedMods().isEmpty()
                    ? Result.warn("ui.status.checkIncomplete", result.getErrors().size())
                    : Result.error("ui.status.checkFailed");
        }, executor);
    }

    /**
     * Rejects a missing, generated or read-only mod before looking for an update; the permission
     * check happens later, in prepareUpdates.
     */
    public Prepared<UpdateRequest> prepareUpdate(String artifactKey) {
        InstalledMod mod = catalog.findMod(artifactKey);
        if (mod == null) return Prepared.refused(Result.warn("ui.status.modGone"));
        Result refusal = refuseChange(mod);
        if (refusal != null) return Prepared.refused(refusal);
        ModUpdate update = catalog.findUpdate(mod);
        // An update that exists but that the catalog does not offer is refused the same way as no
        // update at all.
        if (update == null || !catalog.isOffered(update))
            return Prepared.refused(Result.info("ui.status.noUpdate"));
        return prepareUpdates(List.of(update));
    }

    public Prepared<UpdateRequest> prepareUpdateAll() {
        return prepareUpdates(catalog.availableUpdates());
    }

    public Prepared<UpdateRequest> prepareUpdateSelected(Collection<String> artifactKeys) {
        // A null selection becomes an empty set, which ends in the noUpdates refusal; keys with no
        // matching update are ignored.
        Set<String> keys = artifactKeys == null ? Set.of() : Set.copyOf(artifactKeys);
        return prepareUpdates(catalog.availableUpdates().stream()
                .filter(update -> keys.contains(catalog.key(update.getInstalledMod()))).toList());
    }

    /**
     * All three update paths end here, so the permission check and the isOffered filter apply to
     * each of them.
     */
    private Prepared<UpdateRequest> prepareUpdates(List<ModUpdate> candidates) {
        if (!access.can("zallara.apply")) return Prepared.refused(Result.error("ui.status.denied"));
        List<ModUpdate> eligible = candidates.stream().filter(catalog::isOffered).toList();
        if (eligible.isEmpty()) return Prepared.refused(Result.info("ui.status.noUpdates"));
        // Each item reads as name, two spaces, then old → new, with "?" for a missing version,
        // e.g. "Foo  1.0 → 1.2".
        List<Object> items = eligible.stream().<Object>map(update -> update.getModName() + "  "
                + Objects.toString(update.getCurrentVersion(), "?") + " → "
                + Objects.toString(update.getNewVersion(), "?")).toList();
        // Exactly one eligible update picks the singular title; four pick the counted title with
        // 4.
        Phrase title = eligible.size() == 1 ? Phrase.of("ui.dialog.prepare.titleOne")
                : Phrase.of("ui.dialog.prepare.title", eligible.size());
        Dialog dialog = Dialog.of(title, Phrase.of("ui.dialog.prepare.body"),
                items, Phrase.of("ui.dialog.prepare.confirm"));
        return Prepared.of(new UpdateRequest(eligible), dialog);
    }

    public CompletableFuture<Result> update(UpdateRequest request) {
        // Permission and the service's busy flag are checked again because time has passed since
        // the dialog was built.
        return CompletableFuture.supplyAsync(() -> {
            access.require("zallara.apply");
            UpdateService updates = services.updates();
            if (updates == null) return Result.error("ui.status.unavailable");
            if (updates.isUpdating()) return Result.warn("ui.status.busy");
            int total = request.updates().size();
            // A single update maps applyUpdate's boolean to 1 or 0, and several use applyUpdates'
            // count; the supplier lets the service re-check permission while it works.
            int prepared = total == 1
                    ? (updates.applyUpdate(request.updates().getFirst(), () -> access.can("zallara.apply")) ? 1 : 0)
                    : updates.applyUpdates(request.updates(), () -> access.can("zallara.apply"));
            // The rescan and queue read happen before the outcome is chosen, so the catalog is
            // refreshed even when nothing was prepared.
            catalog.rescan();
            QueueSnapshot snapshot = queue.read();
            if (prepared == 0) return Result.error(total == 1
                    ? "ui.status.prepareFailedOne" : "ui.status.prepareFailed",
                    total == 1 ? request.updates().getFirst().getModName() : total);
            // The Auto suffix picks a message variant when the queue runs automatically; 2 of 3
            // prepared then gives "ui.status.preparedPartialAuto" with 2 and 3.
            String modeSuffix = snapshot.mode() == QueueSnapshot.Mode.AUTOMATIC ? "Auto" : "";
            if (prepared < total)
                return Result.warn("ui.status.preparedPartial" + modeSuffix, prepared, total);
            return total == 1
                    ? Result.success("ui.status.preparedOne" + modeSuffix, request.updates().getFirst().getModName())
                    : Result.success("ui.status.prepared" + modeSuffix, prepared);
        }, executor);
    }

    /**
     * Handles both a fresh install and a version change of a mod already installed from the
     * project.
     */
    public Prepared<InstallRequest> prepareInstall(int projectId, int fileId) {
        if (!access.can("zallara.apply")) return Prepared.refused(Result.error("ui.status.denied"));
        ModInfo project = catalog.findProject(projectId);
        if (project == null) return Prepared.refused(Result.warn("ui.status.projectUnavailable"));
        FileInfo file = catalog.findFile(projectId, fileId);
        if (file == null) return Prepared.refused(Result.warn("ui.status.fileUnavailable"));
        InstalledMod installed;
        // An IllegalArgumentException from this lookup is reported as an ambiguous project; a null
        // result means nothing from the project is installed.
        try { installed = catalog.findInstalledForProject(project); }
        catch (IllegalArgumentException ambiguous) {
            return Prepared.refused(Result.error("ui.status.projectAmbiguous"));
        }
        if (installed != null) {
            Result refusal = refuseChange(installed);
            if (refusal != null) return Prepared.refused(refusal);
        }

        // Validated with allowUnknown false; a result that is accepted but not COMPATIBLE becomes
        // a warning rather than a refusal.
        GameCompatibilityPolicy.Result compatibility =
                GameCompatibilityPolicy.validateSelection(file, services.config(), installed, String.valueOf(projectId), false);
        if (!compatibility.accepted())
            return Prepared.refused(Result.error(UICompatibilityMessages.reasonKey(compatibility)));
        boolean warn = compatibility.status() != GameCompatibilityPolicy.Status.COMPATIBLE;

        List<FileInfo> files = catalog.files(projectId);
        // identifyLocal matches the installed mod to one of the project's files; if that is the
        // chosen file, there is nothing to do.
        FileInfo current = installed == null ? null
                : GameCompatibilityPolicy.identifyLocal(installed, files).orElse(null);
        if (current != null && current.id() == file.id())
            return Prepared.refused(Result.info("ui.status.alreadyInstalled"));
        // A downgrade is decided by file date alone; when the local file cannot be identified, it
        // never counts as one.
        boolean downgrade = current != null
                && GameCompatibilityPolicy.date(file).isBefore(GameCompatibilityPolicy.date(current));

        String version = display(file);
        String name = Objects.toString(project.name(), version);
        Phrase reason = Phrase.of(UICompatibilityMessages.reasonKey(compatibility));
        String from = installed == null ? null : installed.getCurrentVersion();
        // A missing or blank installed version is shown as "?".
        String shownFrom = from == null || from.isBlank() ? "?" : from;
        Phrase title, body;
        // A fresh install uses the install keys; a version change picks among downgrade and normal
        // bodies, and each has a variant that adds the compatibility reason when warn is set.
        if (installed == null) {
            title = Phrase.of("ui.dialog.install.title", name);
            body = warn ? Phrase.of("ui.dialog.install.bodyUnknown", name, version, reason)
                    : Phrase.of("ui.dialog.install.body", name, version);
        } else {
            title = Phrase.of("ui.dialog.version.title", name, version);
            if (downgrade) {
                body = warn ? Phrase.of("ui.dialog.version.bodyDowngradeUnknown", name, version, reason)
                        : Phrase.of("ui.dialog.version.bodyDowngrade", name, version);
            } else {
                body = warn ? Phrase.of("ui.dialog.version.bodyUnknown", name, version, reason)
                        : Phrase.of("ui.dialog.version.body", shownFrom);
            }
        }
        Dialog dialog = Dialog.of(
                title,
                body,
                List.of(installed == null ? name + "  " + version : name + "  " + shownFrom + " → " + version),
                Phrase.of(installed == null ? "ui.dialog.install.confirm" : "ui.dialog.version.confirm"));
        // Uncertain compatibility and downgrades get warning styling; other dialogs stay plain.
        if (warn || downgrade) dialog = dialog.warning();
        // allowUnknown is stored as warn, so execution accepts an unknown status only when the
        // user saw that warning.
        return Prepared.of(
                new InstallRequest(project, file,
                        installed == null ? null : catalog.key(installed), warn, downgrade),
                dialog);
    }

    public CompletableFuture<Result> install(InstallRequest request) {
        return CompletableFuture.supplyAsync(() -> {
            access.require("zallara.apply");
            ModInfo project = request.project();
            FileInfo file = request.file();
            String name = Objects.toString(project.name(), display(file));
            // A key that no longer resolves means the mod vanished after the dialog opened.
            InstalledMod installed = request.artifactKey() == null ? null
                    : catalog.findMod(request.artifactKey());
            if (request.artifactKey() != null && installed == null)
                return Result.warn("ui.status.modGone");
            InstalledMod owner;
            try { owner = catalog.findInstalledForProject(project); }
            catch (IllegalArgumentException ambiguous) {
                return Result.error("ui.status.projectAmbiguous");
            }
            // Compared by reference: the project's current owner must be the same object the
            // stored key resolves to, or both must be null for a fresh install.
            if (owner != installed) return Result.warn("ui.status.changedReview");

            // Validated again with the user's allowUnknown choice, since the config may have
            // changed since prepare.
            Result refused = validate(file, project.id(), installed, request.allowUnknown());
            if (refused != null) return refused;
            BooleanSupplier authorized = () -> access.can("zallara.apply");
            Result result;
            if (installed == null) {
                ModInstallService installer = services.installer();
                if (installer == null) return Result.error("ui.status.unavailable");
                ModInstallService.InstallResult staged =
                        installer.install(project, file, null, request.allowUnknown(), authorized);
                // The catalog is rescanned only when staging succeeded.
                if (staged.success()) catalog.rescan();
                result = staged.success()
                        ? Result.success("ui.status.installStaged", name)
                        : Result.error("ui.status.installFailed", name);
            } else {
                // The read-only check applies only to version changes; a fresh install has no
                // existing mod.
                if (installed.isReadOnly()) return Result.error(installed.isGenerated()
                        ? "ui.status.generated" : "ui.status.readOnly");
                UpdateService updates = services.updates();
                if (updates == null) return Result.error("ui.status.unavailable");
                UpdateService.DownloadResult download =
                        updates.downloadFileForVersionChange(file, request.allowUnknown(), authorized);
                if (!download.success()) return Result.error("ui.status.versionFailed", name);
                // The permission and compatibility checks are repeated after the download, so a
                // change during the download stops the schedule.
                access.require("zallara.apply");
                refused = validate(file, project.id(), installed, request.allowUnknown());
                if (refused != null) return refused;
                boolean scheduled = updates.schedulePendingVersionChange(
                        installed, file.fileName(), display(file), authorized);
                result = scheduled
                        ? Result.success("ui.status.versionStaged", name, display(file))
                        : Result.error("ui.status.versionFailed", name);
            }
            // Reached on both staging outcomes, but not on the early returns above.
            queue.read();
            return result;
        }, executor);
    }

    /**
     * Returns null when the selection is accepted, otherwise an error Result built from the
     * policy's reason key.
     */
    private Result validate(FileInfo file, int projectId, InstalledMod installed, boolean allowUnknown) {
        GameCompatibilityPolicy.Result result = GameCompatibilityPolicy.validateSelection(
                file, services.config(), installed, String.valueOf(projectId), allowUnknown);
        return result.accepted() ? null
                : Result.error(UICompatibilityMessages.reasonKey(result));
    }

    public Prepared<ToggleRequest> prepareToggle(String artifactKey) {
        if (!access.can("zallara.apply")) return Prepared.refused(Result.error("ui.status.denied"));
        InstalledMod mod = catalog.findMod(artifactKey);
        if (mod == null) return Prepared.refused(Result.warn("ui.status.modGone"));
        if (mod.isReadOnly()) return Prepared.refused(Result.error(
                mod.isGenerated() ? "ui.status.generated" : "ui.status.readOnly"));
        // Pending state comes from the catalog's operation list; only DISABLE and ENABLE actions
        // count, so a pending update alone leaves the choice to the disabled flag.
        boolean pending = catalog.pendingFor(mod).stream()
                .anyMatch(operation -> operation.action().equals("DISABLE")
                        || operation.action().equals("ENABLE"));
        Toggle toggle = pending ? Toggle.CANCEL
                : mod.isDisabled() ? Toggle.ENABLE : Toggle.DISABLE;
        String name = name(mod);
        // The suffix builds keys such as "ui.dialog.cancelToggle.title".
        String suffix = switch (toggle) {
            case DISABLE -> "disable"; case ENABLE -> "enable"; case CANCEL -> "cancelToggle";
        };
        Dialog dialog = Dialog.of(
                Phrase.of("ui.dialog." + suffix + ".title", name),
                Phrase.of("ui.dialog." + suffix + ".body", name),
                List.of(name), Phrase.of("ui.dialog." + suffix + ".confirm"));
        // Only DISABLE is styled as a warning.
        return Prepared.of(new ToggleRequest(artifactKey, toggle, name),
                toggle == Toggle.DISABLE ? dialog.warning() : dialog);
    }

    public CompletableFuture<Result> toggle(ToggleRequest request) {
        return CompletableFuture.supplyAsync(() -> {
            access.require("zallara.apply");
            UpdateService updates = services.updates();
            if (updates == null) return Result.error("ui.status.unavailable");
            InstalledMod mod = catalog.findMod(request.artifactKey());
            if (mod == null) return Result.warn("ui.status.modGone");
            if (mod.isReadOnly()) return Result.error(mod.isGenerated()
                    ? "ui.status.generated" : "ui.status.readOnly");
            // Execution reads pending state from UpdateService, not from the catalog snapshot used
            // in prepare.
            boolean pending = updates.hasPendingDisable(mod) || updates.hasPendingEnable(mod);
            Result result;
            if (request.toggle() == Toggle.CANCEL) {
                // Nothing pending any more means the queue changed under the dialog.
                if (!pending) result = Result.warn("ui.status.queueChanged");
                else {
                    access.require("zallara.apply");
                    result = updates.cancelPendingDisable(mod)
                            ? Result.success("ui.status.toggleCancelled", request.name())
                            : Result.error("ui.status.cancelFailed", request.name());
                }
            } else if (pending
                    || request.toggle() == Toggle.ENABLE != mod.isDisabled()) {
                result = Result.warn("ui.status.changedReview");
            } else {
                BooleanSupplier authorized = () -> access.can("zallara.apply");
                boolean scheduled = request.toggle() == Toggle.ENABLE
                        ? updates.schedulePendingEnable(mod, authorized)
                        : updates.schedulePendingDisable(mod, authorized);
                result = !scheduled ? Result.error("ui.status.activationFailed", request.name())
                        : Result.success(request.toggle() == Toggle.ENABLE
                                ? "ui.status.enableStaged" : "ui.status.disableStaged", request.name());
            }
            queue.read();
            return result;
        }, executor);
    }

    /**
     * Flips the ignore state; ignoring records only the identity and cancels any pending update.
     */
    public CompletableFuture<Result> toggleIgnore(String artifactKey) {
        return CompletableFuture.supplyAsync(() -> {
            access.require("zallara.ignore");
            InstalledMod mod = catalog.findMod(artifactKey);
            if (mod == null) return Result.warn("ui.status.modGone");
            // Generated mods are refused; unlike the other actions, read-only mods are not.
            if (mod.isGenerated()) return Result.error("ui.status.generated");
            PluginConfig config = services.config();
            String name = name(mod);
            if (catalog.isIgnored(mod)) {
                // Every non-null alias is removed, so an entry stored under any of these forms is
                // cleared; this branch returns without re-reading the queue.
                for (String alias : new String[]{mod.getIdentity(), mod.getModName(),
                        mod.getFileName(), mod.getModSlug(), mod.getModId()}) {
                    if (alias != null) config.removeIgnoredMod(alias);
                }
                return Result.success("ui.status.unignored", name);
            }
            config.addIgnoredMod(mod.getIdentity());
            UpdateService updates = services.updates();
            if (updates != null) updates.cancelPendingUpdateForMod(mod);
            queue.read();
            return Result.success("ui.status.ignored", name);
        }, executor);
    }

    public Prepared<PolicyRequest> preparePin(int projectId, int fileId) {
        return preparePolicy(projectId, Policy.PINNED, fileId);
    }

    public Prepared<PolicyRequest> prepareUnpin(int projectId) {
        // -1 is passed as the file id because preparePolicy reads the file only for PINNED.
        return preparePolicy(projectId, Policy.AUTOMATIC, -1);
    }

    public Prepared<PolicyRequest> prepareManual(int projectId) {
        return preparePolicy(projectId, Policy.MANUAL, -1);
    }

    /**
     * Policy edits need the ignore permission, not the apply permission.
     */
    private Prepared<PolicyRequest> preparePolicy(int projectId, Policy policy, int fileId) {
        if (!access.can("zallara.ignore")) return Prepared.refused(Result.error("ui.status.denied"));
        ModInfo project = catalog.findProject(projectId);
        if (project == null) return Prepared.refused(Result.warn("ui.status.projectUnavailable"));
        InstalledMod installed;
        try { installed = catalog.findInstalledForProject(project); }
        catch (IllegalArgumentException ambiguous) {
            return Prepared.refused(Result.error("ui.status.projectAmbiguous"));
        }
        if (installed != null && installed.isReadOnly()) return Prepared.refused(Result.error(
                installed.isGenerated() ? "ui.status.generated" : "ui.status.readOnly"));
        String id = String.valueOf(projectId);
        // Uses the installed identity when there is one, otherwise the project id; project 512
        // with nothing installed gives "512".
        String policyKey = installed == null || installed.getIdentity() == null
                ? id : installed.getIdentity();
        String slug = installed == null ? null : installed.getModSlug();
        String name = Objects.toString(project.name(), id);
        FileInfo file = null;
        if (policy == Policy.PINNED) {
            file = catalog.findFile(projectId, fileId);
            if (file == null) return Prepared.refused(Result.warn("ui.status.fileUnavailable"));
            // Validated on a draft with existing pins cleared, so pins already stored under the
            // project id, slug or policy key take no part in the check.
            Result refused = pinEligibility(file, installed, id, policyKey, slug);
            if (refused != null) return Prepared.refused(refused);
        }
        String suffix = switch (policy) {
            case PINNED -> "pin"; case AUTOMATIC -> "unpin"; case MANUAL -> "policy";
        };
        List<Object> items = List.of(file == null ? name : name + "  " + display(file));
        // The pin title also names the chosen file; unpin and manual titles carry only the project
        // name.
        Phrase title = file == null ? Phrase.of("ui.dialog." + suffix + ".title", name)
                : Phrase.of("ui.dialog." + suffix + ".title", name, display(file));
        Dialog dialog = Dialog.of(title, Phrase.of("ui.dialog." + suffix + ".body", name),
                items, Phrase.of("ui.dialog." + suffix + ".confirm"));
        return Prepared.of(new PolicyRequest(project, policyKey, slug, policy, file), dialog);
    }

    private Result pinEligibility(
            FileInfo file, InstalledMod installed, String projectId, String policyKey, String slug) {
        // Works on a draft, so the live config is not touched by this check.
        PluginConfig draft = services.config().createDraft();
        clearPins(draft, projectId, policyKey, slug);
        GameCompatibilityPolicy.Result result = GameCompatibilityPolicy.validateSelection(
                file, draft, installed, projectId, false);
        return result.accepted() ? null
                : Result.error(UICompatibilityMessages.reasonKey(result));
    }

    /**
     * Clears pins under all three keys; the slug is skipped when null, and the id and policy key
     * may be the same string.
     */
    private static void clearPins(
            PluginConfig draft, String projectId, String policyKey, String slug) {
        draft.setPinnedFileId(projectId, null);
        if (slug != null) draft.setPinnedFileId(slug, null);
        draft.setPinnedFileId(policyKey, null);
    }

    /**
     * PINNED and AUTOMATIC build a draft and apply it only after a final permission check; MANUAL
     * writes to the live config directly.
     */
    public CompletableFuture<Result> applyPolicy(PolicyRequest request) {
        return CompletableFuture.supplyAsync(() -> {
            access.require("zallara.ignore");
            PluginConfig live = services.config();
            String id = String.valueOf(request.projectId());
            try {
                switch (request.policy()) {
                    case PINNED -> {
                        PluginConfig draft = live.createDraft();
                        clearPins(draft, id, request.policyKey(), request.installedSlug());
                        // The installed mod is looked up again here instead of being taken from
                        // the request; an ambiguous lookup lands in the IllegalArgumentException
                        // handler.
                        InstalledMod installed = catalog.findInstalledForProject(request.project());
                        GameCompatibilityPolicy.Result eligibility =
                                GameCompatibilityPolicy.validateSelection(
                                        request.file(), draft, installed, id, false);
                        if (!eligibility.accepted()) return Result.error(
                                UICompatibilityMessages.reasonKey(eligibility));
                        // The pin is stored under policyKey as the file id in text, together with
                        // the "pinned" policy.
                        draft.setPinnedFileId(request.policyKey(), String.valueOf(request.file().id()));
                        draft.setProjectPolicy(request.policyKey(), "pinned");
                        access.require("zallara.ignore");
                        live.applyDraft(draft);
                    }
                    case AUTOMATIC -> {
                        PluginConfig draft = live.createDraft();
                        clearPins(draft, id, request.policyKey(), request.installedSlug());
                        draft.setProjectPolicy(request.policyKey(), "automatic");
                        access.require("zallara.ignore");
                        live.applyDraft(draft);
                    }
                    case MANUAL -> live.setProjectPolicy(request.policyKey(), "manual");
                }
            } catch (IllegalStateException conflict) {
                return Result.error("ui.status.settingsConflict");
            } catch (IllegalArgumentException ambiguous) {
                return Result.error("ui.status.projectAmbiguous");
            }
            return switch (request.policy()) {
                case PINNED -> Result.success("ui.status.pinned", request.name(), display(request.file()));
                case AUTOMATIC -> Result.success("ui.status.policyAutomatic", request.name());
                case MANUAL -> Result.success("ui.status.policyManual", request.name());
            };
        }, executor);
    }

    /**
     * Lookup and input parsing run on the caller's thread; failures return an already-completed
     * future without using the executor.
     */
    public CompletableFuture<Result> saveMapping(String artifactKey, String input) {
        InstalledMod selected = catalog.findMod(artifactKey);
        if (selected == null) return CompletableFuture.completedFuture(Result.warn("ui.status.modGone"));
        String slug = UICurseForgeIdentity.parse(input);
        if (slug == null || slug.isBlank())
            return CompletableFuture.completedFuture(Result.error("ui.status.mappingInvalid"));
        return CompletableFuture.supplyAsync(() -> {
            access.require("zallara.mapping");
            InstalledMod mod = catalog.findMod(artifactKey);
            if (mod == null) return Result.warn("ui.status.modGone");
            // The mapping is keyed by the mod file's absolute, normalized path.
            services.config().addCurseforgeMapping(
                    mod.getFile().toPath().toAbsolutePath().normalize().toString(), slug);
            catalog.markAwaitingCheck(mod);
            // An all-digit value is stored as the mod id with the slug cleared, any other value as
            // the slug with the id cleared: "238222" sets the id and "some-mod" sets the slug.
            mod.setModId(slug.matches("[0-9]+") ? slug : null);
            mod.setModSlug(slug.matches("[0-9]+") ? null : slug);
            // Drops the cached discovery decision, then persists the new metadata if a scanner is
            // available.
            DiscoveryRegistry.remove(mod);
            ModScannerService scanner = services.scanner();
            if (scanner != null) scanner.persistModMetadata(mod);
            return Result.success("ui.status.mappingSaved", name(mod), slug);
        }, executor);
    }

    public Prepared<ApprovalRequest> prepareProjectApproval(String artifactKey, int projectId) {
        if (!access.can("zallara.mapping"))
            return Prepared.refused(Result.error("ui.status.denied"));
        InstalledMod installed = catalog.findMod(artifactKey);
        if (installed == null) return Prepared.refused(Result.warn("ui.status.modGone"));
        ProjectDiscovery.Decision review = DiscoveryRegistry.get(installed).orElse(null);
        UIProjectApproval approval;
        try {
            // capture snapshots the mod, the chosen project and the current mapping; an
            // IllegalArgumentException from it is reported as the suggestion being gone.
            approval = UIProjectApproval.capture(installed, projectId,
                    services.config().getMappedCurseforgeSlug(installed), review);
        } catch (IllegalArgumentException gone) {
            return Prepared.refused(Result.warn("ui.status.suggestionGone"));
        }
        // The project is taken from the review's suggestions by id; orElseThrow throws
        // NoSuchElementException if none matches.
        ModInfo project = UIProjectApproval.suggestions(review).stream()
                .filter(candidate -> candidate.project().id() == projectId).findFirst()
                .orElseThrow().project();
        String projectName = Objects.toString(project.name(), String.valueOf(project.id()));
        // A missing or blank slug is shown as "?".
        String slug = project.slug() == null || project.slug().isBlank() ? "?" : project.slug();
        Dialog dialog = Dialog.of(
                Phrase.of("ui.dialog.project.title", name(installed)),
                Phrase.of("ui.dialog.project.body", name(installed), projectName, slug,
                        String.valueOf(project.id())),
                List.of(name(installed) + " → " + projectName),
                Phrase.of("ui.dialog.project.confirm"));
        return Prepared.of(new ApprovalRequest(approval, projectName), dialog);
    }

    /**
     * stillSelected is checked twice, once before validation and once just before the config
     * write.
     */
    public CompletableFuture<Result> confirmProject(
            ApprovalRequest request, BooleanSupplier stillSelected) {
        UIProjectApproval approval = request.approval();
        return CompletableFuture.supplyAsync(() -> {
            access.require("zallara.mapping");
            InstalledMod installed = catalog.findMod(approval.artifactKey());
            if (installed == null) return Result.warn("ui.status.modGone");
            if (!stillSelected.getAsBoolean()) return Result.warn("ui.status.selectionChanged");
            String diskHash;
            // The file's digest is handed to permits to compare against the snapshot; an
            // unreadable file is reported as a changed project.
            try { diskHash = SafeFiles.digest(installed.getFile().toPath()); }
            catch (IOException unreadable) { return Result.error("ui.status.projectChanged"); }
            ProjectDiscovery.Decision review = DiscoveryRegistry.get(installed).orElse(null);
            // permits compares the snapshot against the current mod, review, permission, digest
            // and mapping; any difference sends the user back.
            if (!approval.permits(installed, review, access.can("zallara.mapping"), diskHash,
                    services.config().getMappedCurseforgeSlug(installed)))
                return Result.warn("ui.status.projectChanged");
            ModInfo candidate = UIProjectApproval.suggestions(review).stream()
                    .filter(choice -> choice.project().id() == approval.projectId()).findFirst()
                    .orElseThrow().project();
            // Permission and selection are checked once more right before the mapping is written.
            access.require("zallara.mapping");
            if (!stillSelected.getAsBoolean()) return Result.warn("ui.status.selectionChanged");
            // Given the mapping seen when the dialog opened; a false return is reported as
            // mappingChanged and nothing else is updated.
            if (!services.config().confirmCurseforgeMapping(
                    installed, approval.mappingAtOpen(), String.valueOf(candidate.id())))
                return Result.warn("ui.status.mappingChanged");
            catalog.markAwaitingCheck(installed);
            // Links the mod by the candidate's numeric id and slug, then drops the discovery
            // decision and persists as saveMapping does.
            installed.setModId(String.valueOf(candidate.id()));
            installed.setModSlug(candidate.slug());
            DiscoveryRegistry.remove(installed);
            ModScannerService scanner = services.scanner();
            if (scanner != null) scanner.persistModMetadata(installed);
            return Result.success("ui.status.projectLinked",
                    Objects.toString(candidate.name(), request.projectName()));
        }, executor);
    }

    /** Reads only already-held metadata; never proxies or probes a URL. */
    public @Nullable String curseForgeUrl(InstalledMod mod) {
        // Returns null while the mod awaits a check, which the mapping actions set after changing
        // its identity.
        if (mod == null || catalog.isAwaitingCheck(mod)) return null;
        ModInfo project = catalog.cachedProject(mod);
        if (project != null && project.slug() != null && !project.slug().isBlank())
            return project.getCurseForgeUrl();
        String slug = mod.getModSlug();
        // The slug must start with a lowercase letter or digit, then hold at most 199 more
        // lowercase letters, digits or hyphens; "My Mod" is rejected and yields null.
        return slug == null || !slug.matches("[a-z0-9][a-z0-9-]{0,199}")
                ? null : "https://www.curseforge.com/hytale/mods/" + slug;
    }

    /** URL for a catalog project, or null when it has no slug. */
    public @Nullable String curseForgeUrl(int projectId) {
        ModInfo project = catalog.findProject(projectId);
        return project != null && project.slug() != null && !project.slug().isBlank()
                ? project.getCurseForgeUrl() : null;
    }

    /**
     * Generated is tested first, so a mod that is both generated and read-only reports generated.
     */
    private static Result refuseChange(InstalledMod mod) {
        if (mod.isGenerated()) return Result.error("ui.status.generated");
        if (mod.isReadOnly()) return Result.error("ui.status.readOnly");
        return null;
    }

    /**
     * Falls back to the file name when the display name is null or blank.
     */
    static String display(FileInfo file) {
        return file.displayName() == null || file.displayName().isBlank()
                ? file.fileName() : file.displayName();
    }

    /**
     * Falls back to the display file name when the mod name is null or blank.
     */
    static String name(InstalledMod mod) {
        return mod.getModName() == null || mod.getModName().isBlank()
                ? mod.getDisplayFileName() : mod.getModName();
    }
}
