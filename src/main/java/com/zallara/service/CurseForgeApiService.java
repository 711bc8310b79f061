package com.zallara.service;

import com.zallara.api.ApiClient;
import com.zallara.api.ApiException;
import com.zallara.api.CurseForgeFallback;
import com.zallara.api.model.FileInfo;
import com.zallara.api.model.ModInfo;
import com.zallara.config.PluginConfig;
import com.zallara.logging.UpdateLogger;
import com.zallara.model.InstalledMod;
import com.zallara.model.ModUpdate;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

/**
 * Checks installed mods one at a time against CurseForge through the CFWidget client, and
 * downloads files for that client. UpdateService uses it when bulk lookups are off, and
 * BulkUpdateService as its discovery fallback.
 */
public class CurseForgeApiService {

    /** Receives the bytes written so far and the expected total, or -1 when it is unknown. */
    @FunctionalInterface
    public interface DownloadProgressCallback {
        void onProgress(long downloaded, long total);
    }

    /**
     * The projects the last lookup for a mod returned, and the project its last recorded discovery
     * picked (null while the mod is unverified).
     */
    public static final class LookupResult {
        public final List<ModInfo> candidateMetadata;
        private final ModInfo verified;

        private LookupResult(List<ModInfo> candidateMetadata, ModInfo verified) {
            this.candidateMetadata = List.copyOf(candidateMetadata);
            this.verified = verified;
        }
    }

    /** What one check found, for /updates debug check. */
    public static final class DebugCheckInfo {
        public final boolean projectFound;
        public final boolean hasUpdate;
        public final boolean hasManualMapping;
        public final String projectTitle;
        public final String projectSlug;
        public final String latestVersion;
        public final String latestFileName;
        public final String releaseType;
        public final String reason;

        private DebugCheckInfo(boolean projectFound, boolean hasUpdate, boolean hasManualMapping,
                               String projectTitle, String projectSlug, String latestVersion,
                               String latestFileName, String releaseType, String reason) {
            this.projectFound = projectFound;
            this.hasUpdate = hasUpdate;
            this.hasManualMapping = hasManualMapping;
            this.projectTitle = projectTitle;
            this.projectSlug = projectSlug;
            this.latestVersion = latestVersion;
            this.latestFileName = latestFileName;
            this.releaseType = releaseType;
            this.reason = reason;
        }
    }

    /** latest is the newest eligible file, update is set only when that file is newer. */
    private record Check(ProjectDiscovery.Decision decision, FileInfo latest, ModUpdate update,
                         ApiException failure) {}

    private final UpdateLogger logger;
    private final PluginConfig config;
    /** Keyed by the mod's normalized absolute path. */
    private final Map<Path, LookupResult> lookups = new ConcurrentHashMap<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Created on the first lookup, not here: the CFWidget client owns the service it is given, and
     * the instance ZallaRaPlugin wraps in its own CurseForgeFallback only downloads. Guarded by
     * this.
     */
    private ApiClient client;

    public CurseForgeApiService(UpdateLogger logger, PluginConfig config) {
        this.logger = logger;
        this.config = config;
    }

    /**
     * Finds the mod's project and returns the update to its newest eligible file, or null when the
     * project is unresolved or the installed file is current. May set the mod's id and slug to the
     * project found. A lookup failure is thrown only when no project could be picked.
     */
    public ModUpdate checkForUpdate(InstalledMod mod, List<String> allowedReleaseTypes) {
        Check check = check(mod, allowedReleaseTypes);
        if (check.decision().project() == null && check.failure() != null) throw check.failure();
        return check.update();
    }

    /** Runs the same check and reports what it found instead of throwing. */
    public DebugCheckInfo checkForUpdateDebug(InstalledMod mod, List<String> allowedReleaseTypes) {
        Check check = check(mod, allowedReleaseTypes);
        ModInfo project = check.decision().project();
        FileInfo latest = check.latest();
        String mapped = config.getMappedCurseforgeSlug(mod);
        String outcome = project == null ? null : check.update() != null ? "newer eligible file"
                : latest == null ? "no file passes channel, pin and project policy" : "installed file is current";
        return new DebugCheckInfo(project != null, check.update() != null, mapped != null && !mapped.isBlank(),
                project == null ? null : project.name(), project == null ? null : project.slug(),
                latest == null ? null : latest.extractVersion(), latest == null ? null : latest.fileName(),
                latest == null ? null : latest.releaseType(),
                check.decision().reason() + (outcome == null ? "" : "; " + outcome));
    }

    /** The projects the last lookup for this mod returned, or null if none is kept. */
    public LookupResult getLookupResult(InstalledMod mod) {
        return mod == null ? null : lookups.get(key(mod));
    }

    /** Keeps the project a discovery picked, so the next check looks it up again first. */
    public void recordDiscovery(InstalledMod mod, ProjectDiscovery.Decision decision) {
        if (mod == null || decision == null) return;
        lookups.compute(key(mod), (key, old) ->
                new LookupResult(old == null ? List.of() : old.candidateMetadata, decision.project()));
    }

    /** Forgets the lookups of mods whose last discovery picked no project. */
    public void clearUnverifiedMods() {
        lookups.values().removeIf(lookup -> lookup.verified == null);
    }

    /**
     * Downloads into a new file through SecureDownloader, with the configured timeouts, size limit
     * and retries. Returns false when the URL is refused by DownloadSecurityPolicy, the service is
     * closed, or every attempt failed.
     */
    public boolean downloadFile(String url, File destination, DownloadProgressCallback callback) {
        BiConsumer<Long, Long> progress = callback == null ? null : callback::onProgress;
        for (int attempt = 0; attempt <= Math.max(0, config.getMaxRetries()); attempt++) {
            if (closed.get() || Thread.currentThread().isInterrupted()) return false;
            try {
                SecureDownloader.download(url, destination.toPath(), 0, config.getMaxDownloadBytes(),
                        config.getConnectionTimeoutSeconds(), config.getReadTimeoutSeconds(), progress,
                        () -> !closed.get());
                return true;
            } catch (IOException failure) {
                logger.warn("[CF] Download attempt %d failed: %s", attempt + 1, failure.getMessage());
                // A redirect off the trusted hosts or a cancellation does not change on retry.
                if (failure.getCause() instanceof SecurityException || failure instanceof InterruptedIOException
                        && (closed.get() || Thread.currentThread().isInterrupted())) return false;
            }
            if (attempt < config.getMaxRetries()) {
                try {
                    Thread.sleep(Math.min(4000L, 500L << Math.min(attempt, 3)));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return false;
    }

    /** Cancels running downloads and lookups; later checks fail and downloads return false. */
    public void close() {
        if (!closed.compareAndSet(false, true)) return;
        ApiClient active;
        synchronized (this) {
            active = client;
        }
        // CurseForgeFallback.close() calls back here, which the flag turns into a no-op.
        if (active != null) active.close();
    }

    private synchronized ApiClient client() {
        if (closed.get()) throw ApiException.serviceUnavailable();
        if (client == null) client = new CurseForgeFallback(this, logger);
        return client;
    }

    private Check check(InstalledMod mod, List<String> releaseTypes) {
        Path key = key(mod);
        String explicit = explicitIdentity(mod);
        LookupResult previous = lookups.get(key);
        // An explicit identity is the only lookup, as in the bulk check. Otherwise the project
        // verified last time comes first, then the slug guesses.
        List<String> identities = new ArrayList<>();
        if (explicit != null) {
            if (explicit.matches("[A-Za-z0-9][A-Za-z0-9_-]*")) identities.add(explicit);
        } else {
            if (previous != null && previous.verified != null) identities.add(String.valueOf(previous.verified.id()));
            identities.addAll(ProjectDiscovery.slugVariants(mod));
        }
        List<ModInfo> candidates = new ArrayList<>();
        ApiException failure = null;
        for (String identity : identities) {
            try {
                if (Thread.currentThread().isInterrupted()) throw ApiException.networkError("Lookup cancelled");
                client().getProject(identity).ifPresent(candidates::add);
            } catch (ApiException e) {
                // The first failure stops the remaining lookups.
                failure = e;
                break;
            }
        }
        lookups.put(key, new LookupResult(candidates, previous == null ? null : previous.verified));
        ProjectDiscovery.Decision decision = ProjectDiscovery.select(mod, candidates, explicit);
        if (failure != null) {
            decision = new ProjectDiscovery.Decision(decision.project(), decision.ranking(),
                    decision.reason() + "; Unavailable routes: " + failure.getMessage(), decision.ambiguous());
        }
        DiscoveryRegistry.record(mod, decision);
        recordDiscovery(mod, decision);
        ModInfo project = decision.project();
        if (project == null) {
            logger.debug("[CF] %s: %s", mod.getFileName(), decision.reason());
            return new Check(decision, null, null, failure);
        }
        mod.setModId(project.id());
        if (project.slug() != null) mod.setModSlug(project.slug());

        Map<Integer, FileInfo> history = new LinkedHashMap<>();
        if (project.mainFile() != null) history.put(project.mainFile().id(), project.mainFile());
        project.recentFiles().forEach(file -> history.putIfAbsent(file.id(), file));
        List<FileInfo> files = List.copyOf(history.values());
        var base = GameCompatibilityPolicy.contextFor(config, mod, String.valueOf(project.id()));
        var context = new GameCompatibilityPolicy.SelectionContext(base.serverVersion(), base.patchline(),
                releaseTypes == null ? Set.of() : new HashSet<>(releaseTypes),
                base.projectPolicy(), base.pinnedFileId(), false);
        FileInfo latest = GameCompatibilityPolicy.select(files, context).orElse(null);
        if (latest == null || !GameCompatibilityPolicy.isNewer(mod, latest, files)) {
            return new Check(decision, latest, null, failure);
        }
        var compatibility = GameCompatibilityPolicy.evaluate(latest, context.serverVersion());
        if (compatibility.status() != GameCompatibilityPolicy.Status.COMPATIBLE) {
            logger.warn("%s: %s; the update is still offered", mod.getModName(), compatibility.reason());
        }
        ModUpdate update = new ModUpdate(mod, latest.extractVersion(), String.valueOf(latest.id()),
                latest.downloadUrl(), latest.fileName(), latest.fileLength(), latest.releaseType(), null,
                latest.hashes() == null ? null : latest.hashes().md5());
        update.setLatestFile(latest);
        update.setAvailableVersions(files);
        return new Check(decision, latest, update, failure);
    }

    /** Same precedence as the bulk check: mapping, then project id, then slug. */
    private String explicitIdentity(InstalledMod mod) {
        String mapped = config.getMappedCurseforgeSlug(mod);
        if (mapped != null && !mapped.isBlank()) return mapped;
        if (mod.hasCurseForgeData()) return mod.getModId();
        return mod.getModSlug() == null || mod.getModSlug().isBlank() ? null : mod.getModSlug();
    }

    private static Path key(InstalledMod mod) {
        return mod.getFile().toPath().toAbsolutePath().normalize();
    }
}
