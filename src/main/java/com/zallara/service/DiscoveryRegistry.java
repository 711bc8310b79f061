/*
 * Keeps the latest project-discovery decision for each installed artifact in a static,
 * insertion-ordered map guarded by synchronized methods. Entries expire 15 minutes after being
 * recorded, and the oldest are evicted once there are more than 256.
 */
package com.zallara.service;

import com.zallara.model.InstalledMod;

import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Short-lived, size-bounded store of discovery decisions, keyed by installed
 * artifact path and content hash.
 */
public final class DiscoveryRegistry {

    // Bound the in-memory registry.
    private static final int LIMIT = 256;

    private DiscoveryRegistry() {}

    /**
     * Measured in nanoseconds and compared against differences of System.nanoTime.
     */
    private static final long TTL = TimeUnit.MINUTES.toNanos(15);
    private record Entry(ProjectDiscovery.Decision decision, long recorded) {}
    private static final LinkedHashMap<String, Entry> ENTRIES = new LinkedHashMap<>();

    /**
     * The key is the normalized absolute path, a newline, then a hash: the snapshot hash, else the
     * SHA256 artifact hash, else "checksum:size:version". A changed file at the same path
     * therefore gets a new key.
     */
    private static String key(InstalledMod mod) {
        String hash = mod.getSnapshotHash();
        if (hash == null || hash.isBlank()) hash = mod.getArtifactHashes().get("SHA256");
        if (hash == null || hash.isBlank()) {
            hash = Objects.toString(mod.getChecksum(), "")
                + ":" + mod.getFileSize()
                + ":" + Objects.toString(mod.getCurrentVersion(), "");
        }
        return mod.getFile().toPath().toAbsolutePath().normalize() + "\n" + hash;
    }

    /**
     * Only record and get trigger expiry; remove and clear do not.
     */
    private static void expire() {
        long now = System.nanoTime();
        ENTRIES.values().removeIf(entry -> now - entry.recorded() > TTL);
    }

    public static synchronized void record(InstalledMod mod, ProjectDiscovery.Decision decision) {
        if (mod == null || decision == null) return;
        expire();
        String key = key(mod);
        // Re-putting an existing key keeps its old position in a LinkedHashMap, so removing it
        // first moves it to the end, and eviction from the front then drops the oldest recording.
        ENTRIES.remove(key);
        ENTRIES.put(key, new Entry(decision, System.nanoTime()));
        while (ENTRIES.size() > LIMIT) ENTRIES.remove(ENTRIES.keySet().iterator().next());
    }

    public static synchronized Optional<ProjectDiscovery.Decision> get(InstalledMod mod) {
        expire();
        Entry entry = mod == null ? null : ENTRIES.get(key(mod));
        return entry == null ? Optional.empty() : Optional.of(entry.decision());
    }

    public static synchronized void remove(InstalledMod mod) {
        if (mod != null) ENTRIES.remove(key(mod));
    }

    public static synchronized void clear() { ENTRIES.clear(); }
}
