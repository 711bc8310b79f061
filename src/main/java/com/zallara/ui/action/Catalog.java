/*
 * Holds the in-memory read models the interface queries: scanned installed mods, the update list,
 * projects seen in searches, per-project file lists and descriptions, awaiting-check marks and the
 * queue snapshot. seed, apply and rescan swap in new immutable Inventory and Updates snapshots
 * through volatile fields, so a reader sees one whole snapshot at a time. The per-project maps are
 * concurrent and are filled by BrowseActions through remember, storeFiles and storeDescription.
 * Lookups that miss in memory fall back to the CacheService from Services when one is present.
 * Mods are identified by a UIArtifactKeys key, memoised per instance in each snapshot.
 */
package com.zallara.ui.action;

import com.zallara.api.model.FileInfo;
import com.zallara.api.model.ModInfo;
import com.zallara.cache.CacheService;
import com.zallara.cache.ModCacheEntry;
import com.zallara.model.InstalledMod;
import com.zallara.model.ModUpdate;
import com.zallara.model.UpdateCheckResult;
import com.zallara.service.DiscoveryRegistry;
import com.zallara.service.GameCompatibilityPolicy;
import com.zallara.service.ModCheckStatus;
import com.zallara.service.ModScannerService;
import com.zallara.service.ProjectDiscovery;
import com.zallara.ui.UIArtifactKeys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public final class Catalog {

    /**
     * Immutable scan snapshot with lookup by key and a per-instance key memo.
     */
    private record Inventory(
            List<InstalledMod> mods,
            Map<String, InstalledMod> byKey,
            Map<InstalledMod, String> keys) {

        static final Inventory EMPTY = of(List.of());

        static Inventory of(List<InstalledMod> mods) {
            List<InstalledMod> list = mods == null ? List.of()
                    : mods.stream().filter(Objects::nonNull).toList();
            Map<String, InstalledMod> byKey = new HashMap<>();
            // Identity map: keys are memoised per object instance, so an equal but distinct
            // InstalledMod misses here and key() recomputes its key.
            Map<InstalledMod, String> keys = new IdentityHashMap<>();
            for (InstalledMod mod : list) {
                String key = keys.computeIfAbsent(mod, UIArtifactKeys::key);
                // When two mods share a key, findMod returns the first in scan order.
                byKey.putIfAbsent(key, mod);
            }
            return new Inventory(
                    list,
                    Collections.unmodifiableMap(byKey),
                    Collections.unmodifiableMap(keys));
        }
    }

    /**
     * Same shape as Inventory, keyed by each update's installed mod.
     */
    private record Updates(
            List<ModUpdate> list,
            Map<String, ModUpdate> byKey,
            Map<InstalledMod, String> keys) {

        static final Updates EMPTY = of(List.of());

        static Updates of(List<ModUpdate> updates) {
            List<ModUpdate> list = updates == null ? List.of()
                    : updates.stream().filter(Objects::nonNull).toList();
            Map<String, ModUpdate> byKey = new HashMap<>();
            Map<InstalledMod, String> keys = new IdentityHashMap<>();
            for (ModUpdate update : list) {
                InstalledMod mod = update.getInstalledMod();
                // Updates without an installed mod stay in the list but get no key; updates()
                // filters them out.
                if (mod == null) {
                    continue;
                }
                String key = keys.computeIfAbsent(mod, UIArtifactKeys::key);
                byKey.putIfAbsent(key, update);
            }
            return new Updates(
                    list,
                    Collections.unmodifiableMap(byKey),
                    Collections.unmodifiableMap(keys));
        }
    }

    private final Services services;
    /**
     * Snapshots are replaced whole and never changed in place, so readers need no locking.
     */
    private volatile Inventory inventory = Inventory.EMPTY;
    private volatile Updates updates = Updates.EMPTY;
    private final Map<Integer, ModInfo> projects = new ConcurrentHashMap<>();
    private final Map<Integer, List<FileInfo>> files = new ConcurrentHashMap<>();
    private final Set<Integer> failedFiles = ConcurrentHashMap.newKeySet();
    private final Map<Integer, String> descriptions = new ConcurrentHashMap<>();
    /**
     * Keys of mods whose earlier check data is hidden until a later check clears the mark.
     */
    private final Set<String> awaitingCheck = ConcurrentHashMap.newKeySet();
    /**
     * Becomes true on the first inventory replacement and stays true.
     */
    private volatile boolean loaded;
    private volatile UpdateCheckResult lastCheck;
    private volatile QueueSnapshot queue =
            QueueSnapshot.empty(QueueSnapshot.Mode.MANUAL);

    public Catalog(Services services) {
        this.services = Objects.requireNonNull(services, "services");
    }

    /** Seeds the read models from a persisted result; false if it has no scanned mods. */
    public boolean seed(@Nullable UpdateCheckResult last) {
        // A result without scanned mods leaves every read model untouched, including loaded.
        if (last == null || last.getScannedMods() == null
                || last.getScannedMods().isEmpty()) {
            return false;
        }
        updates = Updates.of(last.getAvailableUpdates());
        lastCheck = last;
        replaceInventory(last.getScannedMods());
        return true;
    }

    /**
     * Replaces the read models from a completed check. A successful check
     * clears every awaiting mark; a failed one clears only those whose
     * mapping matches the discovered project. A failed check without
     * scanned mods keeps the previous read models.
     */
    public void apply(UpdateCheckResult result) {
        if (result == null) {
            return;
        }
        if (result.isSuccess()) {
            // A successful check drops every mark.
            awaitingCheck.clear();
        } else {
            for (InstalledMod mod : result.getScannedMods()) {
                // A mod mapped to the discovered project's numeric id, or to its slug in any case,
                // has its mark removed; a mod with no discovered project or no mapping keeps it.
                ModInfo project = DiscoveryRegistry.get(mod)
                        .map(ProjectDiscovery.Decision::project).orElse(null);
                String mapping = services.config().getMappedCurseforgeSlug(mod);
                if (project != null && mapping != null
                        && (mapping.equals(String.valueOf(project.id()))
                        || mapping.equalsIgnoreCase(project.slug()))) {
                    awaitingCheck.remove(key(mod));
                }
            }
        }
        // A failed check that still scanned mods replaces updates, lastCheck and the inventory.
        if (result.isSuccess() || !result.getScannedMods().isEmpty()) {
            updates = Updates.of(result.getAvailableUpdates());
            lastCheck = result;
            replaceInventory(result.getScannedMods());
        }
    }

    public void rescan() {
        ModScannerService scanner = services.scanner();
        if (scanner != null) {
            // Only the inventory changes; updates and lastCheck keep their previous values.
            replaceInventory(scanner.scanInstalledMods());
        }
    }

    private void replaceInventory(List<InstalledMod> mods) {
        inventory = Inventory.of(mods);
        loaded = true;
    }

    public boolean loaded() {
        return loaded;
    }

    public List<InstalledMod> installed() {
        return inventory.mods();
    }

    public String key(InstalledMod mod) {
        // Prefers the key memoised in the current inventory, then in the current updates, and
        // computes one only for an instance neither snapshot holds.
        String known = inventory.keys().get(mod);
        if (known == null) {
            known = updates.keys().get(mod);
        }
        return known != null ? known : UIArtifactKeys.key(mod);
    }

    @Nullable
    public InstalledMod findMod(@Nullable String key) {
        return key == null ? null : inventory.byKey().get(key);
    }

    /** Current updates, except those for mods awaiting a new check. */
    public List<ModUpdate> updates() {
        // Updates without an installed mod are dropped as well.
        return updates.list().stream().filter(update ->
                update.getInstalledMod() != null
                        && !isAwaitingCheck(update.getInstalledMod())).toList();
    }

    /** Whether this update may be advertised as an available version. */
    public boolean isOffered(@Nullable ModUpdate update) {
        // Disabled, read-only, generated and ignored mods, and mods with entries in the queue
        // snapshot, are not offered.
        InstalledMod mod = update == null ? null : update.getInstalledMod();
        return mod != null
                && !mod.isDisabled()
                && !mod.isReadOnly()
                && !mod.isGenerated()
                && !isIgnored(mod)
                && pendingFor(mod).isEmpty();
    }

    /** Updates that the rest of the interface may advertise and enqueue. */
    public List<ModUpdate> availableUpdates() {
        return updates().stream().filter(this::isOffered).toList();
    }

    @Nullable
    public ModUpdate findUpdate(InstalledMod mod) {
        // Unlike isOffered, no ignore, state or queue test applies; only a mod awaiting a check
        // gets null.
        if (mod == null || isAwaitingCheck(mod)) {
            return null;
        }
        return updates.byKey().get(key(mod));
    }

    public boolean isIgnored(InstalledMod mod) {
        if (mod == null) {
            return false;
        }
        // An ignore entry matches when it equals, ignoring case, any non-null one of the file
        // name, mod name, identity, mod id or slug.
        return services.config().getIgnoredMods().stream().anyMatch(entry ->
                Stream.of(
                                mod.getFileName(), mod.getModName(), mod.getIdentity(),
                                mod.getModId(), mod.getModSlug())
                        .filter(Objects::nonNull)
                        .anyMatch(entry::equalsIgnoreCase));
    }

    public ModCheckStatus.State checkState(@Nullable InstalledMod mod) {
        if (mod == null) {
            return ModCheckStatus.State.NOT_CHECKED;
        }
        // Generated mods report GENERATED even while awaiting a check; awaiting mods report
        // NOT_CHECKED before the last check result is consulted.
        if (mod.isGenerated()) {
            return ModCheckStatus.State.GENERATED;
        }
        if (isAwaitingCheck(mod)) {
            return ModCheckStatus.State.NOT_CHECKED;
        }
        return ModCheckStatus.evaluate(mod, lastCheck, services.config());
    }

    public void markAwaitingCheck(InstalledMod mod) {
        // Marks by key, so every instance with the same key counts as awaiting.
        awaitingCheck.add(key(mod));
    }

    public boolean isAwaitingCheck(InstalledMod mod) {
        return mod != null && awaitingCheck.contains(key(mod));
    }

    @Nullable
    public String mapping(@Nullable InstalledMod mod) {
        return mod == null ? null : services.config().getMappedCurseforgeSlug(mod);
    }

    public GameCompatibilityPolicy.SelectionContext selection(
            @Nullable InstalledMod mod, @Nullable String projectId) {
        return GameCompatibilityPolicy.contextFor(services.config(), mod, projectId);
    }

    /** Cached entry for an installed mod, unless discovery found no project for it. */
    @Nullable
    public ModCacheEntry cachedEntry(InstalledMod mod) {
        if (mod == null || isAwaitingCheck(mod)) {
            return null;
        }
        // A discovery decision without a project suppresses the cache even when an entry exists.
        if (DiscoveryRegistry.get(mod).map(
                review -> review.project() == null).orElse(false)) {
            return null;
        }
        CacheService cache = services.cache();
        if (cache == null) {
            return null;
        }
        // Lookup order is numeric mod id, slug, artifact, then a name-or-file search; the first
        // hit wins. A non-numeric mod id is skipped through the caught NumberFormatException.
        if (mod.getModId() != null && !mod.getModId().isBlank()) {
            try {
                Optional<ModCacheEntry> entry = cache.getCachedModEntry(
                        Integer.parseInt(mod.getModId()));
                if (entry.isPresent()) {
                    return entry.get();
                }
            } catch (NumberFormatException ignored) {
            }
        }
        if (mod.getModSlug() != null && !mod.getModSlug().isBlank()) {
            Optional<ModCacheEntry> entry = cache.getProjectIdForSlug(mod.getModSlug())
                    .flatMap(cache::getCachedModEntry);
            if (entry.isPresent()) {
                return entry.get();
            }
        }
        if (mod.getFileName() != null && !mod.getFileName().isBlank()) {
            Optional<ModCacheEntry> entry = cache.getProjectIdForArtifact(mod)
                    .flatMap(cache::getCachedModEntry);
            if (entry.isPresent()) {
                return entry.get();
            }
        }
        return cache.findCachedEntryByNameOrFile(
                mod.getModName(), mod.getFileName()).orElse(null);
    }

    @Nullable
    public ModInfo cachedProject(InstalledMod mod) {
        ModCacheEntry entry = cachedEntry(mod);
        CacheService cache = services.cache();
        return entry == null || cache == null ? null : cache.toModInfo(entry);
    }

    public static boolean isSuggested(@Nullable ModCacheEntry entry) {
        // True when the entry's source contains "suggested" in any letter case.
        return entry != null && entry.source() != null
                && entry.source().toLowerCase(Locale.ROOT).contains("suggested");
    }

    /** Finds the one installed mod matching a project, or throws if several do. */
    @Nullable
    public InstalledMod findInstalledForProject(@Nullable ModInfo project) {
        if (project == null) {
            return null;
        }
        String id = String.valueOf(project.id());
        // A mod matches by its mod id string, by the project slug equal to its mod slug, its
        // slug() or its configured mapping, or by a cached entry with the same project id.
        List<InstalledMod> matches = inventory.mods().stream().filter(mod -> {
            if (id.equals(mod.getModId())) {
                return true;
            }
            if (project.slug() != null && (project.slug().equals(mod.getModSlug())
                    || project.slug().equals(mod.slug())
                    || project.slug().equals(
                            services.config().getMappedCurseforgeSlug(mod)))) {
                return true;
            }
            ModCacheEntry entry = cachedEntry(mod);
            return entry != null && entry.projectId() == project.id();
        }).filter(mod -> !mod.isBundleEarlyPlugin()).toList();
        // Ambiguity throws rather than picking one of the matches.
        if (matches.size() > 1) {
            throw new IllegalArgumentException(
                    "Several installed mods match this project");
        }
        return matches.isEmpty() ? null : matches.getFirst();
    }

    public void remember(Collection<ModInfo> results) {
        if (results == null) {
            return;
        }
        for (ModInfo project : results) {
            // Null projects and non-positive ids are skipped; a later result replaces an earlier
            // one for the same id.
            if (project != null && project.id() > 0) {
                projects.put(project.id(), project);
            }
        }
    }

    @Nullable
    public ModInfo findProject(int projectId) {
        ModInfo seen = projects.get(projectId);
        if (seen != null) {
            return seen;
        }
        CacheService cache = services.cache();
        if (cache == null) {
            return null;
        }
        Optional<ModInfo> cached = cache.getCachedMod(projectId);
        if (cached.isPresent()) {
            return cached.get();
        }
        // The cached entry is only used once the project's files are loaded.
        return hasFiles(projectId) ? cache.getCachedModEntry(projectId)
                .map(cache::toModInfo).orElse(null) : null;
    }

    public List<FileInfo> files(int projectId) {
        // Both not-loaded and loaded-but-empty give an empty list; hasFiles tells them apart.
        return files.getOrDefault(projectId, List.of());
    }

    public boolean hasFiles(int projectId) {
        return files.containsKey(projectId);
    }

    public boolean filesFailed(int projectId) {
        return failedFiles.contains(projectId);
    }

    public void storeFiles(int projectId, List<FileInfo> loaded) {
        List<FileInfo> sorted = new ArrayList<>(loaded == null ? List.of()
                : loaded.stream().filter(Objects::nonNull).toList());
        // Sorting by date then id and reversing puts the newest file first and, on equal dates,
        // the higher id first.
        sorted.sort(Comparator.comparing(GameCompatibilityPolicy::date)
                .thenComparingInt(FileInfo::id).reversed());
        // A successful store clears any failure mark; the stored list is immutable.
        failedFiles.remove(projectId);
        files.put(projectId, List.copyOf(sorted));
    }

    public void markFilesFailed(int projectId) {
        failedFiles.add(projectId);
    }

    public void clearFilesFailure(int projectId) {
        failedFiles.remove(projectId);
    }

    @Nullable
    public FileInfo findFile(int projectId, int fileId) {
        return files(projectId).stream()
                .filter(file -> file.id() == fileId).findFirst().orElse(null);
    }

    /** Picks a compatible file, with a visible fallback if necessary. */
    @Nullable
    public FileInfo recommendedFile(int projectId, @Nullable InstalledMod installed) {
        String id = String.valueOf(projectId);
        FileInfo fallback = null;
        // Files are scanned newest first. The first one validated strictly as COMPATIBLE is
        // returned at once; otherwise the first accepted with the last validateSelection argument
        // true is returned, or null.
        for (FileInfo file : files(projectId)) {
            GameCompatibilityPolicy.Result strict =
                    GameCompatibilityPolicy.validateSelection(
                            file, services.config(), installed, id, false);
            if (strict.accepted() && strict.status()
                    == GameCompatibilityPolicy.Status.COMPATIBLE) {
                return file;
            }
            if (fallback == null && GameCompatibilityPolicy
                    .validateSelection(file, services.config(), installed, id, true)
                    .accepted()) {
                fallback = file;
            }
        }
        return fallback;
    }

    @Nullable
    public String description(int projectId) {
        // Memory first, then the CacheService; storeDescription writes both.
        String local = descriptions.get(projectId);
        if (local != null) {
            return local;
        }
        CacheService cache = services.cache();
        return cache == null ? null : cache.getCachedDescription(projectId).orElse(null);
    }

    public void storeDescription(int projectId, String text) {
        // Null text is ignored.
        if (text == null) {
            return;
        }
        descriptions.put(projectId, text);
        CacheService cache = services.cache();
        if (cache != null) {
            cache.cacheDescription(projectId, text);
        }
    }

    public void clearCaches() {
        // Projects, the queue, awaiting marks and CacheService copies are kept; only in-memory
        // files, failure marks and descriptions are cleared.
        files.clear();
        failedFiles.clear();
        descriptions.clear();
    }

    public QueueSnapshot queue() {
        return queue;
    }

    public void storeQueue(QueueSnapshot snapshot) {
        // Null snapshots are ignored, so queue() never returns null.
        if (snapshot != null) {
            queue = snapshot;
        }
    }

    public List<QueueSnapshot.Pending> pendingFor(InstalledMod mod) {
        // Pending entries are looked up by the mod's file path.
        return mod == null ? List.of() : queue.pendingFor(mod.getFile().toPath());
    }
}
