/*
 * Turns update checks, new installs, version changes, early-plugin repairs and enable/disable
 * requests into UpdatePlan records queued in a PlanStore for the offline updater. Each staging
 * path downloads or copies an artifact into the store's artifacts folder, builds a plan through a
 * fresh DistributionPlanner, re-checks hashes and the compatibility policy, and then goes through
 * commitPlan. commitPlan holds lifecycleLock, writes the launcher scripts and queues the plan.
 * configureRoots sets the roots and the installation lease, and setUpdaterJar must supply a jar
 * before any plan can be committed. A shared closed flag, read by ensureActive, cancels work in
 * progress. The checking and updating flags reject overlapping runs, and the downloadQuota monitor
 * limits parallel downloads.
 */
package com.zallara.service;

import com.zallara.ZallaRaPlugin;
import com.zallara.api.NyoCFClient;
import com.zallara.api.model.FileInfo;
import com.zallara.api.model.ModInfo;
import com.zallara.cache.CacheService;
import com.zallara.config.PluginConfig;
import com.zallara.logging.UpdateLogger;
import com.zallara.model.InstalledMod;
import com.zallara.model.ModUpdate;
import com.zallara.model.UpdateCheckResult;
import com.zallara.script.ScriptGenerator;
import com.zallara.ui.reactive.UIEventBus;
import com.zallara.ui.reactive.UIUpdateEvent;
import com.zallara.updater.ActivationOrigins;
import com.zallara.updater.ArtifactValidator;
import com.zallara.updater.PlanRegistry;
import com.zallara.updater.PlanStore;
import com.zallara.updater.SafeFiles;
import com.zallara.updater.UpdateApplier;
import com.zallara.updater.UpdatePlan;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Coordinates planning and staging for the external updater.
 */
public class UpdateService {

    private final CurseForgeApiService curseForgeApi;
    private final ModScannerService modScanner;
    private final PluginConfig config;
    private final UpdateLogger logger;
    private final ScheduledExecutorService threadPool;
    private final PlanStore store;
    /**
     * Sits inside the mods folder; the PlanStore is rooted here, so queued plans and staged
     * artifacts live below it.
     */
    private final File updatesFolder;
    private final File disabledFolder;
    private final Path distributions;
    /**
     * Holds only the scanner's mods folder until configureRoots replaces it. It is volatile
     * because staging threads read it without locks.
     */
    private volatile List<Path> modRoots;
    /**
     * Stays empty until configureRoots runs, so early-root loops do nothing before then.
     */
    private volatile List<Path> earlyRoots = List.of();
    /**
     * Null until setUpdaterJar runs; while it is null, commitPlan refuses to queue and
     * regenerateUpdateScripts returns without writing.
     */
    private volatile Path updaterJar;
    /**
     * Taken at most once by configureRoots and released by shutdown; both methods are synchronized
     * on this instance, which keeps the field consistent.
     */
    private UpdateApplier.Lease lease;

    private BulkUpdateService bulkUpdateService;
    /**
     * checking and updating are compare-and-set guards: a second caller is turned away at once
     * instead of waiting.
     */
    private final AtomicBoolean checking = new AtomicBoolean();
    private final AtomicBoolean updating = new AtomicBoolean();
    /**
     * Set only by beginShutdown and never cleared, so the service cannot be restarted.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Serializes every read-then-write of the plan queue and of versionDownloads, so checks and
     * queueing happen as one step.
     */
    private final Object lifecycleLock = new Object();
    /**
     * Monitor for activeDownloads: waiters in acquireDownloadQuota are woken by a finished
     * download, by refreshConfiguration and by beginShutdown.
     */
    private final Object downloadQuota = new Object();
    private int activeDownloads;

    private volatile UpdateCheckResult lastCheckResult;
    private volatile long lastCheckTime;
    /**
     * Keeps the downloaded path, its digest at download time, the file metadata and whether
     * unknown compatibility was accepted, so scheduling can later detect changes and repeat the
     * same policy decision.
     */
    private record VersionDownload(Path path, String hash, FileInfo file, boolean approved) {}
    /**
     * Keyed by the published file name, so at most one staged version download exists per name.
     */
    private final Map<String, VersionDownload> versionDownloads = new ConcurrentHashMap<>();

    public UpdateService(CurseForgeApiService curseForgeApi, ModScannerService modScanner,
                         PluginConfig config, UpdateLogger logger, ScheduledExecutorService threadPool) {
        this.curseForgeApi = curseForgeApi;
        this.modScanner = modScanner;
        this.config = config;
        this.logger = logger;
        this.threadPool = threadPool;
        this.updatesFolder = new File(modScanner.getModsFolder(), ".updates");
        this.disabledFolder = new File(modScanner.getDataFolder(), "disabled");
        this.distributions = modScanner.getDataFolder().toPath().resolve("distributions");
        // Any failure here is wrapped as unchecked, so the service cannot be constructed without a
        // usable plan store.
        try {
            this.store = new PlanStore(updatesFolder.toPath());
            this.modRoots = List.of(SafeFiles.absolute(modScanner.getModsFolder().toPath()));
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to initialize safe update storage", exception);
        }
    }

    public synchronized void configureRoots(List<Path> mods, List<Path> early, Path installation)
            throws IOException {
        // An empty mod-root list is rejected before any state changes.
        if (mods.isEmpty()) {
            throw new IOException("No mod root configured");
        }
        List<Path> safeMods = new ArrayList<>();
        List<Path> safeEarly = new ArrayList<>();
        for (Path root : mods) {
            safeMods.add(SafeFiles.absolute(root));
        }
        for (Path root : early) {
            safeEarly.add(SafeFiles.absolute(root));
        }
        Path base = SafeFiles.absolute(installation);
        // Blocks switching only when a roots file exists, names a different installation and still
        // holds queued plans; an empty queue from another installation may be taken over.
        if (Files.exists(store.rootsFile()) && !store.installation().equals(base)
                && !store.read().isEmpty()) {
            throw new IOException("Pending queue belongs to another installation; resolve it before switching roots");
        }
        // The allowed roots are mod roots, early roots, the disabled folder and the distributions
        // folder. Every pending artifact's target and old file are run through SafeFiles.confined
        // against this list before the store is reconfigured.
        List<Path> all = new ArrayList<>(safeMods);
        all.addAll(safeEarly);
        all.add(disabledFolder.toPath());
        all.add(distributions);
        for (UpdatePlan pending : store.read()) {
            for (UpdatePlan.Artifact artifact : pending.artifacts()) {
                SafeFiles.confined(artifact.targetFile(), all);
                if (artifact.oldFile() != null) {
                    SafeFiles.confined(artifact.oldFile(), all);
                }
            }
        }
        // Checked before a lease is taken, so no new lease is acquired once shutdown has begun.
        if (closed.get()) {
            throw new IOException("Updater is shutting down");
        }
        // A new lease is acquired only when none is held; reconfiguring keeps the existing one.
        UpdateApplier.Lease acquired = lease == null
            ? UpdateApplier.acquireServerLease(base) : null;
        try {
            store.configure(base, all);
            store.configureWitnessFiles(List.of(DistributionPlanner.serverArtifact()));
            store.synchronizePolicy(config.isEnableEarlyPlugin(), config.getConfigFile(),
                config.getGeneratedPacks());
            PlanRegistry.register(base, store.root());
        } catch (IOException exception) {
            // Only a lease acquired in this call is released on failure; a previously held lease
            // stays.
            if (acquired != null) {
                acquired.close();
            }
            throw exception;
        }
        if (acquired != null) {
            lease = acquired;
        }
        // Roots are published only after the store accepted the configuration, and List.copyOf
        // keeps callers from changing them.
        modRoots = List.copyOf(safeMods);
        earlyRoots = List.copyOf(safeEarly);
        modScanner.setGeneratedPacks(config.getGeneratedPackPolicy());
        // Queue files from the older format are left in place and only reported; nothing here
        // reads them.
        if (Files.exists(store.root().resolve("pending.json"))
            || Files.exists(store.root().resolve("pending_disables.json"))) {
            logger.warn("Updates prepared by ZallaRa 2.x were kept but cannot be installed; "
                + "prepare them again with /updates apply");
        }
    }

    public void setUpdaterJar(Path jar) {
        // Scripts are rewritten at once so that they point at the new jar.
        this.updaterJar = jar;
        regenerateUpdateScripts();
    }

    /**
     * Returns the number of early-root copies queued for replacement. It returns 0 when the early
     * plugin is disabled, when every copy already has the source's hash, or when a pending plan
     * already touches one of the files.
     */
    public int stageOwnEarlyRepair(Path source) throws IOException {
        if (!config.isEnableEarlyPlugin()) {
            return 0;
        }
        synchronized (lifecycleLock) {
            ensureActive();
            // The source must lie inside a mod root and must be recognized as this plugin's own
            // jar.
            Path ownSource = SafeFiles.confined(source, modRoots);
            if (!OwnPluginFiles.isOwnJar(ownSource)) {
                throw new IOException("Early repair source is not the managed ZallaRa plugin");
            }
            // The source hash is taken first so that it can be compared again after copying, which
            // detects changes made while the repair is being prepared.
            String sourceHash = SafeFiles.digest(ownSource);
            DistributionPlanner.Manifest manifest = DistributionPlanner.manifest(ownSource);
            if (!"dotJunyo:zallaRa".equals(manifest.identity())) {
                throw new IOException("Early repair source identity changed");
            }
            Map<Path, Path> replacements = new LinkedHashMap<>();
            Map<Path, String> originals = new LinkedHashMap<>();
            List<UpdatePlan> pending = store.read();
            for (Path root : earlyRoots) {
                // Each early root is checked for links; a root that is missing or is not a
                // directory is skipped.
                SafeFiles.rejectLinks(root);
                if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                List<Path> own;
                try (Stream<Path> entries = Files.list(root)) {
                    own = entries.filter(OwnPluginFiles::isOwnJar).toList();
                }
                // More than one own jar in one early root aborts the whole repair, since it is
                // unclear which copy to replace.
                if (own.size() > 1) {
                    throw new IOException("Multiple own early copies; review duplicates before synchronization");
                }
                if (own.isEmpty()) {
                    continue;
                }
                Path old = SafeFiles.confined(own.getFirst(), earlyRoots);
                String oldHash = SafeFiles.digest(old);
                // The jar check runs again after hashing, so a file swapped between listing and
                // digest is rejected.
                if (!OwnPluginFiles.isOwnJar(old)) {
                    throw new IOException("Own early copy changed during discovery");
                }
                // A copy with the same hash as the source is already in sync, so that root is left
                // out.
                if (sourceHash.equals(oldHash)) {
                    continue;
                }
                // The target takes the source's file name in the same early root. For example, old
                // early copy a-1.jar and source a-2.jar give a move to a-2.jar.
                Path target = SafeFiles.confined(root.resolve(SafeFiles.basename(
                    ownSource.getFileName().toString())), earlyRoots);
                // If any pending plan already uses the old copy or the target, the call returns 0
                // for every root, and nothing has been staged yet.
                if (pending.stream().flatMap(pendingPlan -> pendingPlan.artifacts().stream())
                    .anyMatch(a -> old.equals(a.oldFile()) || old.equals(a.targetFile())
                        || target.equals(a.targetFile()))) {
                    return 0;
                }
                // Renaming onto a name held by another file is refused; keeping the same name is
                // allowed.
                if (!old.equals(target) && Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("The early copy cannot be updated because another file uses its name");
                }
                replacements.put(old, target);
                originals.put(old, oldHash);
            }
            if (replacements.isEmpty()) {
                return 0;
            }
            // The staged copy gets a random name inside the artifacts folder and is shared by
            // every replacement artifact below.
            Path staged = SafeFiles.confined(store.artifacts().resolve(UUID.randomUUID()
                + ".jar"), List.of(store.artifacts()));
            // The finally block deletes the staged copy unless commitPlan returned normally.
            boolean queued = false;
            try {
                SafeFiles.copy(ownSource, staged);
                // Both the copy and the source are hashed again, so a source modified during the
                // copy aborts the repair.
                if (!sourceHash.equals(SafeFiles.digest(staged))
                    || !sourceHash.equals(SafeFiles.digest(ownSource))) {
                    throw new IOException("Own plugin changed while preparing early synchronization");
                }
                if (!OwnPluginFiles.isOwnJar(staged)) {
                    throw new IOException("Staged early repair is not the own plugin");
                }
                ArtifactValidator.archive(staged, config.getMaxArchiveEntries(),
                    config.getMaxExpandedArchiveBytes());
                List<UpdatePlan.Artifact> artifacts = new ArrayList<>();
                for (Map.Entry<Path, Path> entry : replacements.entrySet()) {
                    artifacts.add(UpdatePlan.Artifact.replacement(entry.getKey(), entry.getValue(),
                        staged, originals.get(entry.getKey()), sourceHash));
                }
                // The key "early-sync:" plus the source path is what commitPlan looks for when a
                // later update of that same jar supersedes this repair.
                UpdatePlan plan = planner().withDependencyChecks(UpdatePlan.create(
                    "early-sync:" + ownSource, "ZallaRa early synchronization",
                    manifest.version(), "UPDATE", artifacts));
                List<UpdatePlan.Prerequisite> checks = new ArrayList<>(plan.prerequisites());
                // An extra prerequisite pins the source jar to the hash used here.
                checks.add(new UpdatePlan.Prerequisite(ownSource.toString(), sourceHash));
                // At commit time, authorization only depends on whether the early plugin is still
                // enabled in the config.
                commitPlan(plan.withPrerequisites(checks), config::isEnableEarlyPlugin);
                queued = true;
                regenerateUpdateScripts();
                return artifacts.size();
            } finally {
                if (!queued) {
                    Files.deleteIfExists(staged);
                }
            }
        }
    }

    public void setEarlyApplicationEnabled(boolean enabled) throws IOException {
        // After shutdown has begun, the store policy is no longer changed.
        if (!closed.get()) {
            store.synchronizePolicy(enabled, config.getConfigFile(), config.getGeneratedPacks());
        }
    }

    public void refreshConfiguration() throws IOException {
        setEarlyApplicationEnabled(config.isEnableEarlyPlugin());
        modScanner.setGeneratedPacks(config.getGeneratedPackPolicy());
        // Waiters in acquireDownloadQuota are woken so that a changed concurrency limit is read at
        // once rather than after their 250 ms wait.
        synchronized (downloadQuota) {
            downloadQuota.notifyAll();
        }
    }

    public PlanStore getPlanStore() {
        return store;
    }

    public Optional<ProjectDiscovery.Decision> getDiscoveryReview(InstalledMod mod) {
        return DiscoveryRegistry.get(mod);
    }

    public File getUpdatesFolder() {
        return updatesFolder;
    }

    private DistributionPlanner planner() {
        // A new planner is built on every call, so it sees the current volatile roots.
        return new DistributionPlanner(store, modRoots, earlyRoots, distributions, config);
    }

    public void initializeBulkService(NyoCFClient nyoCFClient, CacheService cacheService) {
        // Without bulk support or a client, the field stays null and checkForUpdates checks mods
        // one by one.
        if (config.isEnableBulkApi() && nyoCFClient != null) {
            bulkUpdateService = new BulkUpdateService(nyoCFClient, curseForgeApi,
                    new ProjectVerifier(nyoCFClient, cacheService, logger),
                    cacheService, modScanner,
                    config, logger);
        }
    }

    public UpdateCheckResult checkForUpdates(boolean performUpdates) {
        // These early returns skip the CHECK_COMPLETE event and leave lastCheckResult unchanged.
        if (closed.get()) {
            return UpdateCheckResult.builder().success(false).addError("Updater is shutting down").build();
        }
        if (!checking.compareAndSet(false, true)) {
            return UpdateCheckResult.builder().success(false)
                .addError("Check already running; wait for it to finish").build();
        }
        long start = System.currentTimeMillis();
        UpdateCheckResult completed;
        try {
            // Discovery decisions and the unverified-mod list are cleared so that this run's
            // results are not mixed with older ones.
            DiscoveryRegistry.clear();
            curseForgeApi.clearUnverifiedMods();
            List<InstalledMod> scanned = modScanner.scanInstalledMods();
            // Bundled early plugins, generated, read-only and ignored mods are never checked.
            List<InstalledMod> candidates = scanned.stream()
                    .filter(mod -> !mod.isBundleEarlyPlugin() && !mod.isGenerated()
                        && !mod.isReadOnly() && !isIgnored(mod)).toList();
            List<ModUpdate> found = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            List<InstalledMod> fallback = candidates;
            if (bulkUpdateService != null && config.isEnableBulkApi()) {
                BulkUpdateService.BulkCheckResult bulk = bulkUpdateService.checkForUpdates(
                    candidates, config.getReleaseTypesAllowed());
                found.addAll(bulk.updates());
                // Once the bulk path runs, the per-mod fallback list is emptied, so mods that
                // failed in bulk are reported with their discovery reason and are not retried one
                // by one.
                fallback = List.of();
                for (InstalledMod mod : bulk.errors()) {
                    errors.add(mod.getFileName() + ": "
                        + DiscoveryRegistry.get(mod)
                            .map(ProjectDiscovery.Decision::reason)
                            .orElse("Discovery unavailable"));
                }
            }
            for (InstalledMod mod : fallback) {
                // Shutdown or interruption throws here and ends in the outer catch as a failed
                // result.
                ensureActive();
                try {
                    ModUpdate update = curseForgeApi.checkForUpdate(
                        mod, config.getReleaseTypesAllowed());
                    if (update != null) {
                        found.add(update);
                    }
                } catch (Exception exception) {
                    errors.add(mod.getFileName() + ": " + exception.getMessage());
                    logger.warn("Unable to check %s: %s", mod.getFileName(), exception.getMessage());
                }
            }
            ensureActive();
            UpdateCheckResult.Builder result = UpdateCheckResult.builder()
                    .scannedMods(scanned).availableUpdates(found).success(errors.isEmpty())
                    .checkDurationMs(System.currentTimeMillis() - start);
            errors.forEach(result::addError);
            lastCheckResult = result.build();
            lastCheckTime = System.currentTimeMillis();
            if (performUpdates) {
                // Staging runs while checking is still set; applyUpdates uses the separate
                // updating flag, so the two guards do not block each other.
                applyUpdates(found);
            }
            completed = lastCheckResult;
        } catch (Exception exception) {
            logger.error("Update check failed", exception);
            lastCheckResult = UpdateCheckResult.builder().success(false)
                    .addError(SafeFiles.describe(exception)).build();
            completed = lastCheckResult;
        } finally {
            // The flag is cleared before the event is emitted, so listeners can start a new check
            // right away.
            checking.set(false);
        }
        UIEventBus.getInstance().emit(new UIUpdateEvent(UIUpdateEvent.Type.CHECK_COMPLETE, completed));
        return completed;
    }

    public int updateAllMods() {
        // Checks without staging, then stages whatever updates the result reports, under
        // applyUpdates' own guard.
        UpdateCheckResult result = checkForUpdates(false);
        return result != null ? applyUpdates(result.updates()) : 0;
    }

    public int applyUpdates(List<ModUpdate> updates) {
        return applyUpdates(updates, () -> true);
    }

    public int applyUpdates(List<ModUpdate> updates, BooleanSupplier authorized) {
        // Returns 0 at once if the service is closing or another apply is running; the updates are
        // not queued for later.
        if (closed.get() || !updating.compareAndSet(false, true)) {
            return 0;
        }
        try {
            int count = 0;
            for (ModUpdate update : updates) {
                // The loop stops at the first shutdown, interrupt or revoked authorization, and
                // updates staged before that stay queued.
                if (closed.get() || Thread.currentThread().isInterrupted()
                    || !authorized.getAsBoolean()) {
                    break;
                }
                // stageUpdate logs and swallows its own failures, so one bad update does not stop
                // the rest.
                if (stageUpdate(update, authorized)) {
                    count++;
                }
            }
            // Scripts are regenerated once after the loop, and only when something was staged.
            finalizeUpdates(count);
            return count;
        } finally {
            updating.set(false);
        }
    }

    public boolean applyUpdate(ModUpdate update) {
        return applyUpdate(update, () -> true);
    }

    public boolean applyUpdate(ModUpdate update, BooleanSupplier authorized) {
        // Same guard as the batch method: a single update is refused while a batch is running.
        if (closed.get() || !updating.compareAndSet(false, true)) {
            return false;
        }
        try {
            boolean ok = stageUpdate(update, authorized);
            if (ok) {
                regenerateUpdateScripts();
            }
            return ok;
        } finally {
            updating.set(false);
        }
    }

    private boolean stageUpdate(ModUpdate update, BooleanSupplier authorized) {
        try {
            ensureActive();
            InstalledMod mod = update.getInstalledMod();
            if (mod.isReadOnly()) {
                throw new IOException("Read-only browser pack cannot be managed");
            }
            // A mapping changed in the config since the check makes the stored project choice
            // stale.
            if (!isUpdateProjectCurrent(update)) {
                throw new IOException("The CurseForge mapping changed since the last check;"
                    + " run /updates check again");
            }
            FileInfo file = update.latestFile();
            if (file == null) {
                throw new IOException("Selected file metadata required; rerun the compatibility check");
            }
            // The policy is evaluated before downloading so that a rejected file is never fetched.
            GameCompatibilityPolicy.Result policy = GameCompatibilityPolicy.validate(file,
                GameCompatibilityPolicy.contextFor(config, mod, mod.getModId()), false);
            if (!policy.accepted()) {
                throw new IOException(policy.reason());
            }
            // The installed file's hash is compared with the scan snapshot now and once more after
            // the download.
            String original = SafeFiles.digest(mod.getFile().toPath());
            verifyScannedArtifact(mod, original);
            Path staged = downloadArtifact(file, null);
            try {
                UpdatePlan plan = planner().plan(staged, file.fileName(), mod, mod.getModId(),
                    mod.getModName(), file.extractVersion(), "UPDATE", true);
                // The plan must replace this exact file with this exact hash; otherwise the
                // planner saw a different file.
                verifyPlanOriginal(plan, mod, original);
                // Catches the installed jar being replaced while the download ran.
                if (!original.equals(SafeFiles.digest(mod.getFile().toPath()))) {
                    throw new IOException("Installed mod changed during download");
                }
                // The policy is checked again because the config may change while the download is
                // running.
                if (!GameCompatibilityPolicy.validate(file,
                        GameCompatibilityPolicy.contextFor(config, mod, mod.getModId()), false).accepted()) {
                    throw new IOException("Policy changed during download");
                }
                if (!authorized.getAsBoolean()) {
                    throw new IOException("Permission was revoked before the update was prepared");
                }
                // The commit-time condition repeats authorization, the ignore list, the mapping
                // and the policy, and commitPlan evaluates it while holding lifecycleLock.
                commitPlan(plan, () -> authorized.getAsBoolean() && !isIgnored(mod)
                    && isUpdateProjectCurrent(update)
                    && GameCompatibilityPolicy.validate(file,
                        GameCompatibilityPolicy.contextFor(config, mod, mod.getModId()), false).accepted());
            } catch (IOException | RuntimeException exception) {
                // A download that is not queued is removed before the error is passed on.
                SafeFiles.delete(staged);
                throw exception;
            }
            return true;
        } catch (Exception exception) {
            logger.error("Update could not be prepared", exception);
            return false;
        }
    }

    private boolean isUpdateProjectCurrent(ModUpdate update) {
        // With no mapping only the identity flag counts; otherwise the mapping must equal the
        // project id exactly or the slug ignoring case, so "jei" matches slug "JEI".
        String mapping = config.getMappedCurseforgeSlug(update.getInstalledMod());
        return update.isProjectIdentityCurrent()
            && (mapping == null || mapping.equals(update.getProjectId())
                || mapping.equalsIgnoreCase(Objects.toString(update.getProjectSlug(), "")));
    }

    public String stageNewInstall(ModInfo mod, FileInfo file, Consumer<Double> progress,
            boolean allowUnknown, BooleanSupplier authorized) throws IOException {
        // Unlike stageUpdate, failures here are thrown to the caller instead of being turned into
        // a boolean.
        ensureActive();
        GameCompatibilityPolicy.Result policy = GameCompatibilityPolicy.validateSelection(
            file, config, Integer.toString(mod.id()), allowUnknown);
        if (!policy.accepted()) {
            throw new IOException(policy.reason());
        }
        Path staged = downloadArtifact(file, progress);
        try {
            // No installed mod is passed because this is a new install; policy.accepted() is
            // always true at this point, since rejection threw above.
            UpdatePlan plan = planner().plan(staged, file.fileName(), null,
                Integer.toString(mod.id()), mod.name(), file.extractVersion(), "INSTALL", policy.accepted());
            if (!GameCompatibilityPolicy.validateSelection(file, config, Integer.toString(mod.id()),
                    allowUnknown).accepted()) {
                throw new IOException("Policy changed during download");
            }
            commitPlan(plan, () -> authorized.getAsBoolean() && GameCompatibilityPolicy.validateSelection(
                file, config, Integer.toString(mod.id()), allowUnknown).accepted());
        } catch (IOException | RuntimeException exception) {
            // A download that is not queued is removed before the error is passed on.
            SafeFiles.delete(staged);
            throw exception;
        }
        // Scripts are regenerated only after a successful commit.
        regenerateUpdateScripts();
        // Returns the published file name, not the target name chosen by the planner.
        return file.fileName();
    }

    private Path downloadArtifact(FileInfo file, Consumer<Double> progress) throws IOException {
        ensureActive();
        // Called for its check of the file name; its return value is not used, and the raw name is
        // resolved below.
        SafeFiles.basename(file.fileName());
        // Each download gets its own random directory, so two files with the same name cannot
        // overwrite each other.
        Path directory = store.artifacts().resolve(UUID.randomUUID().toString());
        Files.createDirectories(directory);
        Path downloadPath = directory.resolve(file.fileName());
        // The quota is taken before the try, so the decrement in finally only runs after a
        // matching increment.
        acquireDownloadQuota();
        try {
            downloadWithRetries(file, downloadPath, (downloaded, total) -> {
                if (progress != null) {
                    // Reports a fraction clamped at 1; 512 of 1024 bytes gives 0.5, and an unknown
                    // total (zero or less) reports 0.
                    progress.accept(total > 0 ? Math.min(1D, (double) downloaded / total) : 0D);
                }
            });
            ArtifactValidator.expected(downloadPath, file.fileLength(),
                file.hashes() == null ? Map.of() : file.hashes().asMap());
            ArtifactValidator.archive(downloadPath, config.getMaxArchiveEntries(),
                config.getMaxExpandedArchiveBytes());
            // A shutdown that began during validation discards the download through the catch
            // below.
            ensureActive();
            return downloadPath;
        } catch (IOException | RuntimeException exception) {
            // Only the file is deleted on failure; its random directory remains.
            SafeFiles.delete(downloadPath);
            throw exception;
        } finally {
            synchronized (downloadQuota) {
                // Each release wakes all waiters, which then compare the count with the current
                // limit again.
                activeDownloads--;
                downloadQuota.notifyAll();
            }
        }
    }

    private void acquireDownloadQuota() throws IOException {
        synchronized (downloadQuota) {
            // The limit is read on every pass, so a config change takes effect without restarting.
            // With a limit of zero or less, callers wait until shutdown or interrupt makes
            // ensureActive throw.
            while (activeDownloads >= config.getMaxConcurrentDownloads()) {
                ensureActive();
                try {
                    // A timed wait makes sure shutdown and interrupts are noticed even if no
                    // notify arrives.
                    downloadQuota.wait(250L);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Download cancelled");
                }
            }
            ensureActive();
            activeDownloads++;
        }
    }

    private void downloadWithRetries(FileInfo file, Path path,
            BiConsumer<Long, Long> progress) throws IOException {
        IOException failure = null;
        // Makes maxRetries plus one attempts, and at least one when the setting is negative.
        for (int attempt = 0; attempt <= Math.max(0, config.getMaxRetries()); attempt++) {
            ensureActive();
            try {
                SecureDownloader.download(file.downloadUrl(), path, file.fileLength(),
                    config.getMaxDownloadBytes(), config.getConnectionTimeoutSeconds(),
                    config.getReadTimeoutSeconds(), progress, () -> !closed.get());
                return;
            } catch (IOException exception) {
                // An interrupted read caused by shutdown or a thread interrupt is rethrown at
                // once; other InterruptedIOExceptions, such as timeouts, are retried.
                if (exception instanceof InterruptedIOException
                    && (closed.get() || Thread.currentThread().isInterrupted())) {
                    throw exception;
                }
                failure = exception;
                // Breaking on the final attempt avoids a useless sleep before failing.
                if (attempt == config.getMaxRetries()) {
                    break;
                }
                try {
                    // The backoff doubles and is capped: attempt 0 waits 500 ms, attempt 1 waits
                    // 1000 ms, attempt 2 waits 2000 ms, and attempt 3 or later waits 4000 ms.
                    Thread.sleep(Math.min(4000L, 500L << Math.min(attempt, 3)));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Download cancelled");
                }
            }
        }
        // The error from the last failed attempt is the one reported.
        throw failure;
    }

    private void ensureActive() throws InterruptedIOException {
        // InterruptedIOException is an IOException, so cancellation goes through the same error
        // paths as I/O failures.
        if (closed.get() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Updater operation cancelled");
        }
    }

    private boolean isIgnored(InstalledMod mod) {
        // An ignore entry matches when it equals, ignoring case, any non-null one of the file
        // name, mod name, identity, mod id or slug; entry "jei" matches mod id "JEI".
        return config.getIgnoredMods().stream().anyMatch(name -> Stream.of(
            mod.getFileName(), mod.getModName(), mod.getIdentity(), mod.getModId(), mod.getModSlug())
            .filter(Objects::nonNull).anyMatch(name::equalsIgnoreCase));
    }

    private void verifyScannedArtifact(InstalledMod mod, String currentHash) throws IOException {
        String expected = mod.getSnapshotHash();
        // The scan snapshot hash is preferred and the SHA256 artifact hash is the fallback; when
        // neither exists, the hash comparison is skipped.
        if (expected == null) {
            expected = mod.getArtifactHashes().get("SHA256");
        }
        if (expected != null && !expected.equals(currentHash)) {
            throw new IOException("The installed file changed since the last check; run /updates check again");
        }
        // The manifest is read again so that version and identity changes are caught even when the
        // hash could not be compared.
        DistributionPlanner.Manifest actual = DistributionPlanner.manifest(mod.getFile().toPath());
        // The version is compared only when the scan recorded one, and the identity only when the
        // scan found a manifest name.
        if (mod.getCurrentVersion() != null && !mod.getCurrentVersion().equals(actual.version())) {
            throw new IOException("The installed version changed since the last check; run /updates check again");
        }
        if (mod.getManifestName() != null && !mod.getIdentity().equals(actual.identity())) {
            throw new IOException("The installed mod changed since the last check; run /updates check again");
        }
    }

    private void verifyPlanOriginal(UpdatePlan plan, InstalledMod mod, String original)
            throws IOException {
        // The mod path is made absolute so that it compares equal to the planner's artifact paths.
        Path selected = SafeFiles.absolute(mod.getFile().toPath());
        if (plan.artifacts().stream().noneMatch(artifact -> selected.equals(artifact.oldFile())
                && original.equals(artifact.oldHash()))) {
            throw new IOException("The installed file changed while the update was being prepared; try again");
        }
    }

    private void commitPlan(UpdatePlan plan, BooleanSupplier authorized) throws IOException {
        synchronized (lifecycleLock) {
            // Cancellation and authorization are checked inside the lock, so a revocation racing
            // with the commit is seen before queueing.
            ensureActive();
            if (!authorized.getAsBoolean()) {
                throw new IOException("Authorization revoked");
            }
            // Scripts are written before queueing, so a missing jar or a write failure leaves the
            // queue untouched.
            ensureLauncher();
            List<String> superseded = new ArrayList<>();
            // This is an update of this plugin's own jar: an artifact whose old file equals the
            // plan key, lies strictly inside a mod root, is not remove-only, and is an own jar
            // both before and after.
            boolean ownUpdate = plan.action().equals("UPDATE") && plan.artifacts().stream()
                .anyMatch(artifact -> artifact.oldFile() != null
                    && plan.key().equals(artifact.oldFile().toString())
                    && modRoots.stream().anyMatch(root -> artifact.oldFile().startsWith(root)
                        && !artifact.oldFile().equals(root))
                    && !artifact.removeOnly()
                    && OwnPluginFiles.isOwnJar(artifact.oldFile())
                    && OwnPluginFiles.isOwnJar(artifact.stagedFile()));
            if (ownUpdate) {
                for (UpdatePlan other : store.read()) {
                    // An early-sync plan is a candidate only when it is keyed to this same jar
                    // path, as built by stageOwnEarlyRepair.
                    if (other.key().equals("early-sync:" + plan.key())
                            && other.action().equals("UPDATE")) {
                        // It is superseded only if every repair replaces an own jar strictly
                        // inside an early root and the new plan also replaces that same old file
                        // with an own jar; a repair this plan does not cover stays queued.
                        boolean covered = other.artifacts().stream().allMatch(repair ->
                            repair.oldFile() != null && !repair.removeOnly()
                                && earlyRoots.stream().anyMatch(root -> repair.oldFile().startsWith(root)
                                    && !repair.oldFile().equals(root))
                                && OwnPluginFiles.isOwnJar(repair.oldFile())
                                && OwnPluginFiles.isOwnJar(repair.stagedFile())
                                && plan.artifacts().stream().anyMatch(next ->
                                    repair.oldFile().equals(next.oldFile())
                                        && !next.removeOnly()
                                        && OwnPluginFiles.isOwnJar(next.stagedFile())));
                        if (covered) {
                            superseded.add(other.id());
                        }
                    }
                }
            }
            // The store replaces the superseded plans as it queues; the supplier checks again for
            // shutdown, interrupt and authorization.
            store.queueReplacing(plan, () -> !closed.get()
                && !Thread.currentThread().isInterrupted() && authorized.getAsBoolean(), superseded);
        }
    }

    private void ensureLauncher() throws IOException {
        if (updaterJar == null) {
            // Unlike regenerateUpdateScripts, both a missing jar and a script write failure are
            // thrown, so the commit that called this stops.
            throw new IOException("Offline updater JAR is unavailable; operation not queued");
        }
        new ScriptGenerator(logger).writeStandaloneScripts(store.root(), updaterJar);
    }

    public boolean downloadFile(FileInfo file, Path destination) {
        try {
            ensureActive();
            Path downloaded = downloadArtifact(file, null);
            // The destination must lie inside the artifacts folder; the downloaded file is copied
            // there, not moved.
            Path safe = SafeFiles.confined(destination, List.of(store.artifacts()));
            SafeFiles.copy(downloaded, safe);
            return true;
        } catch (Exception exception) {
            logger.error("Download failed", exception);
            return false;
        }
    }

    public record DownloadResult(boolean success, String errorMessage) {
        /**
         * A successful result carries a null message.
         */
        public static DownloadResult ok() {
            return new DownloadResult(true, null);
        }

        public static DownloadResult fail(String message) {
            return new DownloadResult(false, message);
        }
    }

    public DownloadResult downloadFileForVersionChange(FileInfo file) {
        return downloadFileForVersionChange(file, false);
    }

    public DownloadResult downloadFileForVersionChange(FileInfo file, boolean allowUnknown) {
        return downloadFileForVersionChange(file, allowUnknown, () -> true);
    }

    public DownloadResult downloadFileForVersionChange(FileInfo file, boolean allowUnknown,
            BooleanSupplier authorized) {
        try {
            // No project id is given to the policy, because this download is not yet tied to an
            // installed mod.
            GameCompatibilityPolicy.Result result = GameCompatibilityPolicy.validateSelection(
                file, config, null, allowUnknown);
            if (!result.accepted()) {
                throw new IOException(result.reason());
            }
            Path path = downloadArtifact(file, null);
            // Recording happens under lifecycleLock, so it cannot interleave with beginShutdown
            // clearing the map or with scheduling.
            synchronized (lifecycleLock) {
                ensureActive();
                if (!authorized.getAsBoolean()) {
                    throw new IOException("Authorization revoked");
                }
                VersionDownload next = new VersionDownload(
                    path, SafeFiles.digest(path), file, allowUnknown);
                // The first download of a name is stored; a later one with the same file id
                // replaces it only if the entry still holds the record read here.
                VersionDownload prior = versionDownloads.putIfAbsent(file.fileName(), next);
                // Two different files with the same published name would share one slot, so the
                // second is refused.
                if (prior != null && prior.file.id() != file.id()) {
                    throw new IOException("Another selected version uses the same filename; cancel it first");
                } else if (prior != null) {
                    versionDownloads.replace(file.fileName(), prior, next);
                }
            }
            return DownloadResult.ok();
        } catch (Exception exception) {
            logger.error("Version download failed", exception);
            // The exception message is returned to the caller.
            return DownloadResult.fail(exception.getMessage());
        }
    }

    public DownloadResult downloadFileForVersionChange(String downloadUrl, String filename,
            long fileSize) {
        // This overload never downloads; callers must supply FileInfo so that length, hashes and
        // policy can be checked.
        return DownloadResult.fail("FileInfo metadata and explicit compatibility decision required");
    }

    public boolean schedulePendingVersionChange(InstalledMod mod, String filename,
            String newVersion) {
        return schedulePendingVersionChange(mod, filename, newVersion, () -> true);
    }

    public boolean schedulePendingVersionChange(InstalledMod mod, String filename,
            String newVersion, BooleanSupplier authorized) {
        try {
            if (mod.isReadOnly()) {
                throw new IOException("Read-only pack");
            }
            String original = SafeFiles.digest(mod.getFile().toPath());
            verifyScannedArtifact(mod, original);
            // The filename must be the one used as key by downloadFileForVersionChange; an entry
            // cleared by shutdown reads as missing.
            VersionDownload staged = versionDownloads.get(filename);
            if (staged == null) {
                throw new IOException("Download missing or session expired; download the version again");
            }
            // The staged file is hashed again, so a file changed after download is not queued.
            if (!staged.hash.equals(SafeFiles.digest(staged.path))) {
                throw new IOException("The downloaded file changed; download it again");
            }
            // The policy is evaluated with the approval recorded at download time, not with a new
            // decision.
            GameCompatibilityPolicy.Result policy = GameCompatibilityPolicy.validateSelection(
                staged.file, config, mod, mod.getModId(), staged.approved);
            if (!policy.accepted()) {
                throw new IOException(policy.reason());
            }
            UpdatePlan plan = planner().plan(staged.path, filename, mod, mod.getModId(),
                mod.getModName(), newVersion, "VERSION", policy.accepted());
            verifyPlanOriginal(plan, mod, original);
            commitPlan(plan, () -> authorized.getAsBoolean() && GameCompatibilityPolicy
                .validateSelection(staged.file, config, mod, mod.getModId(), staged.approved)
                .accepted());
            // The entry is removed only if it is still the same record; on failure it stays, so
            // the caller can retry without downloading again.
            versionDownloads.remove(filename, staged);
            regenerateUpdateScripts();
            return true;
        } catch (Exception exception) {
            logger.error("Version change could not be prepared", exception);
            return false;
        }
    }

    public boolean downloadAndApplyUpdate(String filename, FileInfo file) {
        // Rescans and takes the first mod whose file name matches exactly; with no match the
        // result is false.
        return modScanner.scanInstalledMods().stream()
                .filter(mod -> mod.getFileName().equals(filename))
                .findFirst()
                .map(mod -> {
                    ModUpdate update = new ModUpdate(mod, file.extractVersion(),
                            file.fileName(), file.downloadUrl(), file.fileLength(), null);
                    // Setting the latest file is what lets stageUpdate pass its metadata check.
                    update.setLatestFile(file);
                    return applyUpdate(update);
                })
                .orElse(false);
    }

    public boolean schedulePendingDisable(InstalledMod mod) {
        return stageState(mod, false, () -> true);
    }

    public boolean schedulePendingEnable(InstalledMod mod) {
        return stageState(mod, true, () -> true);
    }

    public boolean schedulePendingDisable(InstalledMod mod, BooleanSupplier authorized) {
        return stageState(mod, false, authorized);
    }

    public boolean schedulePendingEnable(InstalledMod mod, BooleanSupplier authorized) {
        return stageState(mod, true, authorized);
    }

    private boolean stageState(InstalledMod mod, boolean enable, BooleanSupplier authorized) {
        try {
            ensureActive();
            if (mod.isReadOnly()) {
                throw new IOException("Read-only pack");
            }
            // The requested state must differ from the current one: enabling needs a disabled mod,
            // disabling needs an enabled one.
            if (enable != mod.isDisabled()) {
                throw new IOException("The mod was enabled or disabled since the last check;"
                    + " run /updates check again");
            }
            String original = SafeFiles.digest(mod.getFile().toPath());
            verifyScannedArtifact(mod, original);
            Path old = SafeFiles.confined(mod.getFile().toPath(), store.roots());
            String filename = SafeFiles.basename(mod.getFileName());
            List<UpdatePlan.Artifact> artifacts = new ArrayList<>();
            if (enable) {
                // Recorded origins put every member of an earlier disable back in its own folder.
                List<ActivationOrigins.Member> origins = ActivationOrigins.resolve(store, old);
                if (!origins.isEmpty()) {
                    for (ActivationOrigins.Member member : origins) {
                        String restored = member.disabledCurrent().getFileName().toString();
                        if (restored.endsWith(".disabled")) {
                            // Nine characters is the length of ".disabled", so "a.jar.disabled" is
                            // restored as "a.jar" next to its recorded origin.
                            restored = restored.substring(0, restored.length() - 9);
                        }
                        artifacts.add(stateArtifact(member.disabledCurrent(),
                            member.activeOrigin().resolveSibling(restored)));
                    }
                } else if (modRoots.size() == 1) {
                    artifacts.add(stateArtifact(old, modRoots.getFirst().resolve(
                        filename.endsWith(".disabled") ? filename.substring(0, filename.length() - 9) : filename)));
                } else {
                    throw new IOException("The original folder of this disabled mod is unknown; move it back to its mods folder manually");
                }
            } else {
                List<Path> activeRoots = new ArrayList<>(modRoots);
                activeRoots.addAll(earlyRoots);
                // The disable group starts with the files ActivationOrigins ties to this mod
                // across mod and early roots.
                Set<Path> group = new LinkedHashSet<>(
                    ActivationOrigins.activeGroup(store, old, activeRoots));
                String identity = DistributionPlanner.manifest(old).identity();
                for (Path root : earlyRoots) {
                    if (!Files.isDirectory(root)) {
                        continue;
                    }
                    try (DirectoryStream<Path> files = Files.newDirectoryStream(root)) {
                        for (Path candidate : files) {
                            // Every early-root file whose manifest identity equals this mod's
                            // identity joins the group; unreadable files are skipped.
                            try {
                                if (DistributionPlanner.manifest(candidate).identity()
                                        .equals(identity)) {
                                    group.add(candidate);
                                }
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
                Set<String> identities = new HashSet<>();
                for (Path member : group) {
                    identities.add(DistributionPlanner.manifest(member).identity());
                }
                // Any enabled, non-generated mod outside the group that depends on an identity in
                // the group blocks the disable.
                for (InstalledMod dependent : modScanner.scanInstalledMods()) {
                    if (!dependent.isDisabled() && !dependent.isGenerated()
                            && !group.contains(dependent.getFile().toPath()
                                .toAbsolutePath().normalize())
                            && dependent.getDependencies().keySet().stream()
                                .anyMatch(identities::contains)) {
                        throw new IOException("Required by " + dependent.getModName()
                            + "; disable its dependent group first");
                    }
                }
                for (Path member : group) {
                    Path destination = disabledFolder.toPath()
                        .resolve(member.getFileName());
                    // Early-root members go to disabled/early/ plus the hex hash of their root's
                    // path string, so same-named files from different early roots do not collide.
                    for (Path root : earlyRoots) {
                        if (member.startsWith(root)) {
                            destination = disabledFolder.toPath().resolve("early")
                                .resolve(Integer.toHexString(root.toString().hashCode()))
                                .resolve(member.getFileName());
                        }
                    }
                    artifacts.add(stateArtifact(member, destination));
                }
            }
            // The plan is keyed by the mod's path string and carries the version from the last
            // scan.
            UpdatePlan plan = UpdatePlan.create(old.toString(), mod.getModName(), mod.getCurrentVersion(),
                enable ? "ENABLE" : "DISABLE", artifacts);
            plan = planner().withDependencyChecks(plan);
            // This confirms that the plan still starts from the hashed file.
            verifyPlanOriginal(plan, mod, original);
            commitPlan(plan, authorized);
            regenerateUpdateScripts();
            return true;
        } catch (Exception exception) {
            logger.error("Enable/disable could not be prepared", exception);
            return false;
        }
    }

    private UpdatePlan.Artifact stateArtifact(Path old, Path target) throws IOException {
        // Both ends must stay within the store's configured roots.
        old = SafeFiles.confined(old, store.roots());
        target = SafeFiles.confined(target, store.roots());
        // The content does not change, so the same hash serves as both old and new hash.
        String hash = SafeFiles.digest(old);
        // The destination may only be free or be the source itself.
        if (Files.exists(target) && !target.equals(old)) {
            throw new IOException("Activation destination is already occupied");
        }
        // The copy goes into a random directory in the artifacts folder, so the queued plan does
        // not depend on the live file.
        Path staged = store.artifacts().resolve(UUID.randomUUID().toString()).resolve(old.getFileName());
        SafeFiles.copy(old, staged);
        return UpdatePlan.Artifact.replacement(old, target, staged, hash, hash);
    }

    private List<UpdatePlan> plans() {
        try {
            return store.read();
        } catch (IOException exception) {
            logger.error("Prepared operations could not be read", exception);
            throw new IllegalStateException(exception);
        }
    }

    public List<String> preflightPending() throws IOException {
        return new UpdateApplier(store).preflight();
    }

    public List<String> listRollbackTransactions() throws IOException {
        return new UpdateApplier(store).rollbackTransactions();
    }

    public List<UpdatePlan> listCompletedOperations() throws IOException {
        List<UpdatePlan> completed = new ArrayList<>();
        // For each rollback id, the first plan decoded from history/<id>/journal.properties is
        // listed.
        for (String id : new UpdateApplier(store).rollbackTransactions()) {
            completed.add(PlanStore.decode(SafeFiles.properties(
                store.history().resolve(id).resolve("journal.properties"))).getFirst());
        }
        // Newest first by creation time.
        completed.sort(Comparator.comparingLong(UpdatePlan::createdAt).reversed());
        return completed;
    }

    public List<UpdatePlan> listPendingOperations() {
        return plans();
    }

    public boolean scheduleRollback(String id) throws IOException {
        synchronized (lifecycleLock) {
            ensureActive();
            // Scripts must be writable before a rollback is scheduled, as with commitPlan.
            ensureLauncher();
            new UpdateApplier(store).scheduleRollback(id);
            return true;
        }
    }

    public List<String> listPendingTransactions() {
        // Each line reads as id, action and name, then an arrow and the version.
        return plans().stream().map(plan -> plan.id() + " " + plan.action()
            + " " + plan.name() + " -> " + plan.version()).toList();
    }
    public String getPendingInstallFileName(String projectId) {
        // Only INSTALL plans keyed "project:" plus the id count, and the first target inside a mod
        // root gives the name; null when there is none.
        return plans().stream()
                .filter(plan -> plan.action().equals("INSTALL")
                        && plan.key().equals("project:" + projectId))
                .flatMap(plan -> plan.artifacts().stream())
                .filter(artifact -> modRoots.stream().anyMatch(root -> artifact.targetFile().startsWith(root)))
                .map(artifact -> artifact.targetFile().getFileName().toString())
                .findFirst()
                .orElse(null);
    }

    public int getPendingUpdatesCount() {
        return plans().size();
    }

    public String getPendingNewFileName(String oldFileName) {
        return plans().stream()
                .flatMap(plan -> plan.artifacts().stream())
                .filter(artifact -> artifact.oldFile() != null
                        && artifact.oldFile().getFileName().toString().equals(oldFileName))
                .map(artifact -> artifact.targetFile().getFileName().toString())
                .findFirst()
                .orElse(null);
    }

    public String getPendingNewFileName(InstalledMod mod) {
        Path old = mod.getFile().toPath().toAbsolutePath().normalize();
        // Matches on the normalized absolute path and only for UPDATE or VERSION plans, so
        // same-named files in other roots are ignored.
        return plans().stream()
                .filter(plan -> plan.action().equals("UPDATE") || plan.action().equals("VERSION"))
                .flatMap(plan -> plan.artifacts().stream())
                .filter(artifact -> old.equals(artifact.oldFile()))
                .map(artifact -> artifact.targetFile().getFileName().toString())
                .findFirst()
                .orElse(null);
    }

    public boolean removePendingUpdateForMod(String oldFilePath) {
        // Any action can be cancelled through this entry point.
        return cancelOne(oldFilePath, action -> true, "Prepared operation could not be cancelled");
    }

    /** Cancels the one prepared operation of these actions matched by id, key or old file name. */
    private boolean cancelOne(String oldFilePath, Predicate<String> actions, String failure) {
        try {
            synchronized (lifecycleLock) {
                ensureActive();
                List<UpdatePlan> matches = plans().stream().filter(plan ->
                        actions.test(plan.action())
                            && (plan.id().equals(oldFilePath) || plan.key().equals(oldFilePath)
                            || plan.artifacts().stream().anyMatch(artifact ->
                                artifact.oldFile() != null && artifact.oldFile().getFileName()
                                    .toString().equals(oldFilePath)))).toList();
                // Zero matches or more than one leave the queue untouched and return false.
                if (matches.size() != 1) {
                    return false;
                }
                store.cancel(matches.getFirst().id());
                regenerateUpdateScripts();
            }
            return true;
        } catch (IOException exception) {
            logger.error(failure, exception);
            return false;
        }
    }

    public boolean cancelPendingUpdateForMod(String oldFilePath) {
        return cancelOne(oldFilePath, action -> action.equals("UPDATE") || action.equals("VERSION"),
            "Prepared update could not be cancelled");
    }

    public boolean cancelPendingUpdateForMod(InstalledMod mod) {
        // The normalized absolute path is passed as the plan id or key to match.
        return cancelPendingUpdateForMod(mod.getFile().toPath().toAbsolutePath().normalize().toString());
    }

    public boolean cancelPendingDisable(String oldFilePath) {
        return cancelOne(oldFilePath, action -> action.equals("DISABLE") || action.equals("ENABLE"),
            "Prepared enable/disable could not be cancelled");
    }

    public boolean cancelPendingDisable(InstalledMod mod) {
        Path old = mod.getFile().toPath().toAbsolutePath().normalize();
        try {
            synchronized (lifecycleLock) {
                ensureActive();
                // Cancels the first ENABLE or DISABLE plan that moves this exact path; unlike
                // cancelOne it has no ambiguity check.
                for (UpdatePlan plan : plans()) {
                    if ((plan.action().equals("DISABLE") || plan.action().equals("ENABLE"))
                            && plan.artifacts().stream().anyMatch(artifact -> old.equals(artifact.oldFile()))) {
                        store.cancel(plan.id());
                        regenerateUpdateScripts();
                        return true;
                    }
                }
            }
            return false;
        } catch (IOException exception) {
            logger.error("Prepared enable/disable could not be cancelled", exception);
            return false;
        }
    }

    public boolean hasPendingDisable(String filename) {
        return hasState(filename, "DISABLE");
    }

    public boolean hasPendingEnable(String filename) {
        return hasState(filename, "ENABLE");
    }

    public boolean hasPendingDisable(InstalledMod mod) {
        return hasState(mod, "DISABLE");
    }

    public boolean hasPendingEnable(InstalledMod mod) {
        return hasState(mod, "ENABLE");
    }

    private boolean hasState(InstalledMod mod, String action) {
        // The path is normalized so that it compares equal to the stored artifact paths.
        Path old = mod.getFile().toPath().toAbsolutePath().normalize();
        return plans().stream().anyMatch(plan -> plan.action().equals(action)
                && plan.artifacts().stream().anyMatch(artifact -> old.equals(artifact.oldFile())));
    }

    private boolean hasState(String filename, String action) {
        // Matches on bare file names, so the same name in two roots counts as one.
        return plans().stream().anyMatch(plan -> plan.action().equals(action)
                && plan.artifacts().stream().anyMatch(artifact -> artifact.oldFile() != null
                        && artifact.oldFile().getFileName().toString().equals(filename)));
    }

    public int getPendingDisablesCount() {
        return (int) plans().stream()
                .filter(plan -> plan.action().equals("DISABLE") || plan.action().equals("ENABLE"))
                .count();
    }

    public List<String> getPendingDisablesList() {
        return plans().stream()
                .filter(plan -> plan.action().equals("DISABLE") || plan.action().equals("ENABLE"))
                .map(plan -> plan.name() + " " + plan.action())
                .toList();
    }

    public File getDisabledFolder() {
        return disabledFolder;
    }

    public void finalizeUpdates(int count) {
        // With nothing staged, the scripts are left as they are.
        if (count > 0) {
            regenerateUpdateScripts();
        }
    }

    public void regenerateUpdateScripts() {
        // A missing jar is silent, and write failures are only logged, so callers never fail here.
        if (updaterJar == null) {
            return;
        }
        try {
            new ScriptGenerator(logger).writeStandaloneScripts(store.root(), updaterJar);
        } catch (IOException exception) {
            logger.error("The update script could not be generated", exception);
        }
    }

    public void createUpdateScriptFromUpdates(List<ModUpdate> ignored) {
        regenerateUpdateScripts();
    }

    public void createUpdateScript() {
        regenerateUpdateScripts();
    }

    public void createCombinedScript() {
        regenerateUpdateScripts();
    }

    public void createDisableScript() {
        regenerateUpdateScripts();
    }

    public void deleteUpdateScript() {
    }

    public boolean isEarlyPluginEnabled() {
        // True only when the config enables the early plugin and at least one early root holds an
        // own jar; a root that cannot be listed counts as having none.
        return config.isEnableEarlyPlugin() && earlyRoots.stream().anyMatch(root -> {
            try (Stream<Path> files = Files.list(root)) {
                return files.anyMatch(OwnPluginFiles::isOwnJar);
            } catch (IOException exception) {
                return false;
            }
        });
    }

    public boolean isSingleplayer() {
        // False while the plugin instance is not yet available.
        return ZallaRaPlugin.getInstance() != null
                && ZallaRaPlugin.getInstance().isSingleplayer();
    }

    public boolean isCheckingUpdates() {
        return checking.get();
    }

    public boolean isUpdating() {
        return updating.get();
    }

    public UpdateCheckResult getLastCheckResult() {
        return lastCheckResult;
    }

    public long getLastCheckTime() {
        return lastCheckTime;
    }

    public CurseForgeApiService getCurseForgeService() {
        return curseForgeApi;
    }

    public BulkUpdateService getBulkUpdateService() {
        return bulkUpdateService;
    }

    public void beginShutdown() {
        // Running work is not awaited; it stops at its next ensureActive check or through the
        // downloader's cancel supplier.
        closed.set(true);
        // Wakes download waiters so that they see the closed flag and throw.
        synchronized (downloadQuota) {
            downloadQuota.notifyAll();
        }
        // Clearing under the lock makes sure no version commit is halfway through.
        synchronized (lifecycleLock) {
            versionDownloads.clear();
        }
    }

    /**
     * Synchronized with configureRoots, so the lease cannot be replaced while it is being
     * released.
     */
    public synchronized void shutdown() {
        beginShutdown();
        DiscoveryRegistry.clear();
        if (lease != null) {
            try {
                lease.close();
            } catch (IOException exception) {
                logger.error("The installation lock could not be released", exception);
            }
            // The field is cleared even if closing failed, so a later shutdown does not try again.
            lease = null;
        }
    }
}
