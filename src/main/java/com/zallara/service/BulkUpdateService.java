/*
 * Checks a list of installed mods for newer files by first sending one batched search that covers
 * the queries of every mod that is not a bundle early plugin, then resolving each of those mods to
 * a project through layered discovery. Discovery tries explicit identity, batch matches, a cached
 * artifact mapping, individual searches, slug variants and an optional CurseForge fallback,
 * fetching file histories to strengthen the ranking. A resolved project is written back to the
 * mod, scanner and cache, and its merged file list goes through GameCompatibilityPolicy to pick a
 * newer eligible file. Volatile counters are reset when a check starts and filled when it ends,
 * and a debug path runs the same discovery for a single mod.
 */
package com.zallara.service;

import com.zallara.api.NyoCFClient;
import com.zallara.api.model.BatchSearchResponse;
import com.zallara.api.model.FileInfo;
import com.zallara.api.model.ModInfo;
import com.zallara.api.model.SearchResponse;
import com.zallara.cache.CacheService;
import com.zallara.config.PluginConfig;
import com.zallara.logging.UpdateLogger;
import com.zallara.model.InstalledMod;
import com.zallara.model.ModUpdate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class BulkUpdateService {

    private final NyoCFClient nyoCFClient;
    private final CurseForgeApiService fallbackService;
    private final ProjectVerifier verifier;
    private final CacheService cacheService;
    private final ModScannerService modScannerService;
    private final PluginConfig config;
    private final UpdateLogger logger;

    /**
     * Run statistics, written by the checking thread and read through the getters. modsFallback is
     * incremented inside the loop, while the other counts are assigned only once the loop
     * finishes.
     */
    private volatile int modsChecked = 0;
    private volatile int modsVerified = 0;
    private volatile int modsWithUpdates = 0;
    private volatile int modsNotFound = 0;
    private volatile int modsFallback = 0;
    private volatile long lastCheckDurationMs = 0;

    public BulkUpdateService(NyoCFClient nyoCFClient,
                             CurseForgeApiService fallbackService,
                             ProjectVerifier verifier,
                             CacheService cacheService,
                             ModScannerService modScannerService,
                             PluginConfig config,
                             UpdateLogger logger) {
        this.nyoCFClient = nyoCFClient;
        this.fallbackService = fallbackService;
        this.verifier = verifier;
        this.cacheService = cacheService;
        this.modScannerService = modScannerService;
        this.config = config;
        this.logger = logger;
    }

    public NyoCFClient getNyoCFClient() { return nyoCFClient; }
    public ProjectVerifier getVerifier() { return verifier; }
    public CurseForgeApiService getFallbackService() { return fallbackService; }

    /**
     * The lists are immutable copies, and success is true only when no mod landed in errors.
     * Bundle early plugins are counted in totalChecked but appear in none of the lists.
     */
    public record BulkCheckResult(
            List<ModUpdate> updates,
            List<InstalledMod> verified,
            List<InstalledMod> notFound,
            List<InstalledMod> errors,
            int totalChecked,
            long durationMs,
            boolean success,
            String message
    ) {
        public boolean hasUpdates() {
            return updates != null && !updates.isEmpty();
        }

        public int updateCount() {
            return updates != null ? updates.size() : 0;
        }
    }

    /**
     * A null list is treated as empty, which gives an empty successful result. The per-mod outcome
     * is one of verified (and possibly an update), notFound or errors.
     */
    public BulkCheckResult checkForUpdates(
            List<InstalledMod> installedMods,
            List<String> allowedReleaseTypes
    ) {
        long startTime = System.currentTimeMillis();
        resetStats();

        List<InstalledMod> mods = installedMods == null ? List.of() : installedMods;
        List<ModUpdate> updates = new ArrayList<>();
        List<InstalledMod> verified = new ArrayList<>();
        List<InstalledMod> notFound = new ArrayList<>();
        List<InstalledMod> errors = new ArrayList<>();

        modsChecked = mods.size();

        // The insertion order follows the input list. Bundle early plugins get no queries and are
        // skipped again in the main loop.
        Map<InstalledMod, List<String>> queriesByMod = new LinkedHashMap<>();
        for (InstalledMod mod : mods) {
            if (!mod.isBundleEarlyPlugin()) queriesByMod.put(mod, searchQueries(mod));
        }

        BatchSearchResponse batch = null;
        boolean searchFailed = false;
        // Queries shared by several mods are sent once: if two mods both yield "foo", the batch
        // holds one "foo".
        List<String> allQueries = queriesByMod.values().stream()
                .flatMap(Collection::stream).distinct().toList();
        if (!allQueries.isEmpty()) {
            try {
                // A failed batch does not abort the check. searchFailed makes discover start as
                // unavailable, so a mod that still finds no project is reported as an error rather
                // than as not found.
                batch = nyoCFClient.batchSearch(allQueries);
            } catch (Exception e) {
                searchFailed = true;
                logger.warn("Bulk search unavailable (%s); searching mods individually", e.getMessage());
            }
        }

        for (InstalledMod mod : mods) {
            if (mod.isBundleEarlyPlugin()) {
                continue;
            }
            // Once the thread is interrupted, every remaining mod is put in errors without any
            // network call, so the loop ends quickly and the result reports failure.
            if (Thread.currentThread().isInterrupted()) {
                errors.add(mod);
                continue;
            }
            try {
                DiscoveryResult result = discover(mod, batch, searchFailed, allowedReleaseTypes);
                ModInfo project = result.decision().project();
                // Without a project, the unavailable flag decides whether the mod goes to errors
                // (a route failed) or to notFound (every route answered but nothing matched).
                if (project == null) {
                    if (result.unavailable()) errors.add(mod);
                    else notFound.add(mod);
                    continue;
                }
                // Called before the update check, so the mod already carries the project id and
                // slug when the check runs.
                remember(mod, project);
                verified.add(mod);
                if (result.fallback()) modsFallback++;
                ModUpdate update = checkForUpdateFromModInfo(mod, project, allowedReleaseTypes);
                if (update != null) updates.add(update);
            } catch (Exception e) {
                errors.add(mod);
                logger.warn("Could not check %s: %s", mod.getFileName(), e.getMessage());
            }
        }

        modsVerified = verified.size();
        modsNotFound = notFound.size();
        modsWithUpdates = updates.size();
        lastCheckDurationMs = System.currentTimeMillis() - startTime;

        return new BulkCheckResult(
                List.copyOf(updates), List.copyOf(verified), List.copyOf(notFound),
                List.copyOf(errors), modsChecked, lastCheckDurationMs,
                errors.isEmpty(), errors.isEmpty() ? "Check complete" : "Some discovery routes failed"
        );
    }

    /**
     * The priority is a configured mapped slug, then the mod id when the mod has CurseForge data,
     * then the mod's own slug. Blank values count as absent, and null means there is no explicit
     * identity.
     */
    private String explicitIdentity(InstalledMod mod) {
        String mapped = config == null ? null : config.getMappedCurseforgeSlug(mod);
        if (mapped != null && !mapped.isBlank()) return mapped;
        if (mod.hasCurseForgeData()) return mod.getModId();
        return mod.getModSlug() == null || mod.getModSlug().isBlank()
                ? null
                : mod.getModSlug();
    }

    /**
     * An explicit identity becomes the only query; otherwise ProjectDiscovery derives the queries.
     */
    private List<String> searchQueries(InstalledMod mod) {
        String explicit = explicitIdentity(mod);
        if (explicit != null) return List.of(explicit);
        return ProjectDiscovery.queries(mod);
    }

    /**
     * unavailable means some route failed and no project was proven. fallback means CurseForge
     * lookup candidates were added, and source is the label shown in the debug output.
     */
    private record DiscoveryResult(ProjectDiscovery.Decision decision, boolean unavailable,
                                   boolean fallback, String source) {}

    /**
     * Collects candidates from several routes into one list, reselecting between routes so that
     * later, costlier routes run only when needed. The final decision is recorded in
     * DiscoveryRegistry and the fallback service before it is returned.
     */
    private DiscoveryResult discover(InstalledMod mod,
                                     BatchSearchResponse batch,
                                     boolean searchFailed,
                                     List<String> allowedReleaseTypes) {
        String explicit = explicitIdentity(mod);
        List<ModInfo> candidates = new ArrayList<>();
        List<String> unavailableRoutes = new ArrayList<>();
        boolean unavailable = searchFailed;
        boolean fallbackUsed = false;
        Set<Integer> enrichedProjects = new HashSet<>();
        if (explicit != null) {
            // A direct project lookup runs only for slug-like identities (alphanumeric start, then
            // letters, digits, underscores or hyphens). Any other identity still reaches the final
            // select as the explicit argument, but with no candidates.
            if (explicit.matches("[A-Za-z0-9][A-Za-z0-9_-]*")) {
                try {
                    nyoCFClient.getProject(explicit).ifPresent(candidates::add);
                } catch (RuntimeException e) {
                    unavailable = true;
                    unavailableRoutes.add(e.getMessage());
                }
                if (batch != null) candidates.addAll(batch.getMatches(explicit));
            }
        } else {
            List<String> queries = searchQueries(mod);
            if (batch != null) {
                for (String query : queries) {
                    candidates.addAll(batch.getMatches(query));
                }
            }
            // A mapping stored by remember in an earlier run adds the cached project as a
            // candidate without a network call.
            if (cacheService != null) {
                cacheService.getProjectIdForArtifact(mod)
                        .flatMap(cacheService::getCachedMod).ifPresent(candidates::add);
            }
            // Histories are attached before the first selection, so file-level evidence can
            // already settle the match from batch and cache candidates.
            enrich(mod, candidates, enrichedProjects, unavailableRoutes);
            ProjectDiscovery.Decision searched = ProjectDiscovery.select(mod, candidates, null);
            // Individual searches run only when the batch and cache candidates selected nothing.
            // Each query fetches at most two pages of 20 (offset 0, then offset 20 if hasMore).
            if (searched.project() == null) {
                for (String query : queries) {
                    if (Thread.currentThread().isInterrupted()) {
                        unavailable = true;
                        break;
                    }
                    try {
                        SearchResponse response = nyoCFClient.search(query, 20, 0);
                        if (response != null && response.data() != null) candidates.addAll(response.data());
                        if (response != null && response.hasMore()) {
                            SearchResponse next = nyoCFClient.search(query, 20, 20);
                            if (next != null && next.data() != null) candidates.addAll(next.data());
                        }
                    } catch (RuntimeException e) {
                        unavailable = true;
                        unavailableRoutes.add(e.getMessage());
                        // The first failure stops all remaining queries, and its message is kept
                        // for the reason text.
                        break;
                    }
                    enrich(mod, candidates, enrichedProjects, unavailableRoutes);
                }
            }
            ProjectDiscovery.Decision current = ProjectDiscovery.select(mod, candidates, null);
            // Slug-variant lookups run whenever no ranked candidate has a strong artifact match,
            // even if a project was already selected.
            if (current.ranking().stream().noneMatch(ProjectDiscovery.ScoredCandidate::strongArtifact)) {
                for (String slug : ProjectDiscovery.slugVariants(mod)) {
                    if (Thread.currentThread().isInterrupted()) {
                        unavailable = true;
                        break;
                    }
                    try {
                        nyoCFClient.getProject(slug).ifPresent(candidates::add);
                    } catch (RuntimeException e) {
                        unavailable = true;
                        unavailableRoutes.add(e.getMessage());
                        break;
                    }
                }
                enrich(mod, candidates, enrichedProjects, unavailableRoutes);
            }
        }

        ProjectDiscovery.Decision decision = ProjectDiscovery.select(mod, candidates, explicit);
        if (decision.project() == null && config != null && config.isEnableFallback()
                && fallbackService != null && !Thread.currentThread().isInterrupted()) {
            // The fallback service may overwrite the mod's id and slug. The finally block restores
            // them so the fallback cannot change the mod's identity, and its candidates are read
            // afterwards through getLookupResult.
            String originalId = mod.getModId();
            String originalSlug = mod.getModSlug();
            try {
                fallbackService.checkForUpdate(mod, allowedReleaseTypes);
            } catch (RuntimeException e) {
                unavailable = true;
                unavailableRoutes.add(e.getMessage());
            } finally {
                mod.setModId(originalId);
                mod.setModSlug(originalSlug);
            }
            // The lookup result is read even when checkForUpdate threw, so partial candidates can
            // still be used.
            CurseForgeApiService.LookupResult lookup = fallbackService.getLookupResult(mod);
            if (lookup != null) {
                candidates.addAll(lookup.candidateMetadata);
                fallbackUsed = true;
            }
            decision = ProjectDiscovery.select(mod, candidates, explicit);
        }

        // Failure messages are appended to the selection reason, for example "...; Unavailable
        // routes: History 42: timeout".
        String reason = decision.reason() + (unavailableRoutes.isEmpty()
                ? "" : "; Unavailable routes: " + String.join("; ", unavailableRoutes));
        decision = new ProjectDiscovery.Decision(
                decision.project(), decision.ranking(), reason, decision.ambiguous());
        DiscoveryRegistry.record(mod, decision);
        // A found project clears any earlier failure. Without a project, a failed history fetch
        // (the "History " prefix comes from enrich) marks the mod unavailable even when every
        // search succeeded.
        if (decision.project() != null) {
            // A later route can prove identity after an earlier route failed.
            unavailable = false;
        } else if (unavailableRoutes.stream().anyMatch(route -> route.startsWith("History "))) {
            unavailable = true;
        }
        if (fallbackService != null) fallbackService.recordDiscovery(mod, decision);
        return new DiscoveryResult(decision, unavailable, fallbackUsed,
                fallbackUsed ? "nyoCF + CurseForge" : "nyoCF");
    }

    /**
     * Takes the top-ranked candidates whose project id has not been enriched yet and appends a
     * copy of each with its full file list as the last constructor argument. The original entry
     * stays in the list as well.
     */
    private void enrich(InstalledMod mod, List<ModInfo> candidates,
                        Set<Integer> enrichedProjects, List<String> unavailableRoutes) {
        // The cap keeps history fetches to at most 10 projects per discovery: with 7 already
        // enriched, at most 3 more are taken, and Math.max stops a negative limit.
        List<ModInfo> toEnrich = ProjectDiscovery.select(mod, candidates, null).ranking().stream()
                .filter(candidate -> !enrichedProjects.contains(candidate.project().id()))
                .limit(Math.max(0, 10 - enrichedProjects.size()))
                .map(ProjectDiscovery.ScoredCandidate::project)
                .toList();
        for (ModInfo project : toEnrich) {
            // Set.add returns false for an id already handled, so the same project appearing twice
            // in the ranking is fetched only once.
            if (!enrichedProjects.add(project.id())) continue;
            try {
                List<FileInfo> files = nyoCFClient.getFiles(String.valueOf(project.id()));
                if (files != null) {
                    candidates.add(new ModInfo(
                            project.id(), project.name(), project.slug(), project.summary(),
                        project.downloadCount(), project.isFeatured(), project.logoThumbnailUrl(),
                        project.primaryAuthor(), project.categories(), project.mainFile(), files));
                }
            } catch (RuntimeException e) {
                // The "History " prefix is what discover checks to treat history failures as
                // unavailability.
                unavailableRoutes.add("History " + project.id() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Writes the project id and slug back onto the mod, persists them, and caches both the project
     * and the artifact-to-project mapping that the cache route in discover reads on later runs.
     */
    private void remember(InstalledMod mod, ModInfo project) {
        mod.setModId(project.id());
        if (project.slug() != null) mod.setModSlug(project.slug());
        if (modScannerService != null) modScannerService.persistModMetadata(mod);
        if (cacheService != null) {
            cacheService.cacheMod(project, "nyocf-discovered", true);
            cacheService.cacheArtifactToProjectId(mod, project.id(), project.slug());
        }
    }

    /**
     * Merges the main file, the recent files and the full history fetched by slug; a failed
     * history fetch is only logged. Returns null when the policy selects no file or when the
     * selected file is not newer than the installed one.
     */
    private ModUpdate checkForUpdateFromModInfo(InstalledMod mod, ModInfo modInfo, List<String> allowedReleaseTypes) {
        List<FileInfo> files = new ArrayList<>();
        if (modInfo.mainFile() != null) files.add(modInfo.mainFile());
        if (modInfo.recentFiles() != null) files.addAll(modInfo.recentFiles());
        if (modInfo.slug() != null && nyoCFClient != null) {
            try {
                files.addAll(nyoCFClient.getFiles(modInfo.slug()));
            } catch (Exception e) {
                logger.debug("[Bulk] Full history unavailable: %s", e.getMessage());
            }
        }
        // Duplicates by file id keep the more complete entry, and ties keep the earlier one. For
        // example, an entry with 2 hashes and 1 game version (21) beats one with no hashes and 3
        // versions (3).
        Map<Integer, FileInfo> unique = new LinkedHashMap<>();
        files.forEach(file -> {
            if (file == null) return;
            unique.merge(file.id(), file, (current, replacement) ->
                    fileCompleteness(replacement) > fileCompleteness(current)
                            ? replacement : current);
        });
        files = new ArrayList<>(unique.values());

        // The per-project policy, pin and server version come from the base context, while the
        // release types come from the caller's list, with null giving an empty set.
        var base = GameCompatibilityPolicy.contextFor(config, mod, String.valueOf(modInfo.id()));
        var context = new GameCompatibilityPolicy.SelectionContext(
                base.serverVersion(), base.patchline(),
                allowedReleaseTypes == null ? Set.of() : new HashSet<>(allowedReleaseTypes),
                base.projectPolicy(), base.pinnedFileId(), false);
        FileInfo latestFile = GameCompatibilityPolicy.select(files, context).orElse(null);
        if (latestFile == null || !GameCompatibilityPolicy.isNewer(mod, latestFile, files)) return null;
        var compatibility = GameCompatibilityPolicy.evaluate(latestFile, context.serverVersion());
        // An incompatible status only logs a warning; the update is still returned.
        if (compatibility.status() != GameCompatibilityPolicy.Status.COMPATIBLE) {
            logger.warn("%s: %s; the update is still offered", mod.getModName(), compatibility.reason());
        }

        ModUpdate update = new ModUpdate(
                mod, latestFile.extractVersion(), String.valueOf(latestFile.id()),
                    latestFile.downloadUrl(), latestFile.fileName(),
                    latestFile.fileLength(), latestFile.releaseType(), null,
                    latestFile.hashes() == null ? null : latestFile.hashes().md5()
        );
        update.setLatestFile(latestFile);
        update.setAvailableVersions(files);
        return update;
    }

    private void resetStats() {
        modsChecked = 0;
        modsVerified = 0;
        modsWithUpdates = 0;
        modsNotFound = 0;
        modsFallback = 0;
        lastCheckDurationMs = 0;
    }

    /**
     * Scores a file's metadata: 10 per hash, 1 per game version, and 1 each for a positive length
     * and a present date. For example, 2 hashes, 3 versions, a length and a date give 20+3+1+1=25.
     */
    private static int fileCompleteness(FileInfo file) {
        return (file.hashes() == null ? 0 : file.hashes().asMap().size() * 10)
                + file.gameVersions().size()
                + (file.fileLength() > 0 ? 1 : 0)
                + (file.fileDate() == null ? 0 : 1);
    }

    public int getModsChecked() { return modsChecked; }
    public int getModsVerified() { return modsVerified; }
    public int getModsWithUpdates() { return modsWithUpdates; }
    public int getModsNotFound() { return modsNotFound; }
    public int getModsFallback() { return modsFallback; }
    public long getLastCheckDurationMs() { return lastCheckDurationMs; }

    // ===== Debug Methods =====

    public record DebugCheckInfo(
            String modName,
            String fileName,
            long fileSize,
            String currentVersion,
            String derivedSlug,
            String slugSource,
            boolean foundInBulk,
            String apiSource,
            String projectSlug,
            String projectTitle,
            int projectId,
            String curseforgeUrl,
            String latestVersion,
            String latestFileName,
            long latestFileSize,
            String releaseType,
            boolean hasUpdate,
            String reason,
            boolean verified,
            String verificationReason
    ) {}

    /**
     * Repeats the batch search and discovery for one mod. Unlike checkForUpdates it does not skip
     * bundle early plugins and does not touch the counters, but on success it still calls
     * remember, which writes to the mod and the cache.
     */
    public DebugCheckInfo checkSingleModDebug(InstalledMod mod, List<String> allowedReleaseTypes) {
        List<String> queries = searchQueries(mod);
        BatchSearchResponse batch = null;
        boolean failed = false;
        try {
            if (!queries.isEmpty()) batch = nyoCFClient.batchSearch(queries);
        } catch (RuntimeException e) {
            failed = true;
        }

        DiscoveryResult result = discover(mod, batch, failed, allowedReleaseTypes);
        ModInfo project = result.decision().project();
        String explicit = explicitIdentity(mod);
        String source = explicit != null ? "explicit identity" : "layered search";

        // On failure the reason lists up to five ranked candidates as "slug=score", joined by
        // commas.
        if (project == null) {
            String ranking = result.decision().ranking().stream().limit(5)
                    .map(candidate -> candidate.project().slug() + "=" + candidate.score())
                    .collect(Collectors.joining(", "));
            return new DebugCheckInfo(
                mod.getModName(), mod.getFileName(), mod.getFileSize(),
                mod.getCurrentVersion(), String.join(" | ", queries), source,
                false, result.source(), null, null, 0, null,
                null, null, 0, null, false,
                result.decision().reason() + (ranking.isBlank() ? "" : "; Candidates: " + ranking),
                false, result.decision().reason()
            );
        }

        remember(mod, project);
        ModUpdate update = checkForUpdateFromModInfo(mod, project, allowedReleaseTypes);
        return new DebugCheckInfo(
            mod.getModName(), mod.getFileName(), mod.getFileSize(), mod.getCurrentVersion(),
            String.join(" | ", queries), source, true, result.source(),
            project.slug(), project.name(), project.id(), project.getCurseForgeUrl(),
            update == null ? null : update.getNewVersion(),
            update == null ? null : update.getFileName(),
            update == null ? 0 : update.getFileSize(),
            update == null ? null : update.getReleaseType(), update != null,
            update == null ? "Project identified; no proven newer artifact satisfies game, channel and project policy"
                    : "Proven newer eligible artifact",
            true, result.decision().reason()
        );
    }
}
