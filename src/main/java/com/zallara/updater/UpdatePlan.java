/*
 * Describes a file-update transaction as immutable, validated records: a plan holds artifacts,
 * each of which replaces, adds or removes one file, and prerequisites, each of which pins the hash
 * a path must still have. `create` stamps a new plan with a random UUID and the current time. The
 * compact constructor copies both lists and rejects any malformed artifact or prerequisite. A
 * `Prerequisite` keeps a recorded hash, and for catalogue or inventory kinds also a per-entry
 * snapshot. A caller can compare `currentHash`, which is recomputed from disk, against
 * `expectedHash`. `withPrerequisites` and `withEntries` return new validated copies instead of
 * mutating.
 */
package com.zallara.updater;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

public record UpdatePlan(String id, String key, String name, String version, String action,
        long createdAt, List<Artifact> artifacts, List<Prerequisite> prerequisites) {
    /**
     * Snapshot of a path's expected state; `entries` is non-null only for CATALOGUE or INVENTORY
     * kinds, and then `hash` must be the digest of those entries.
     */
    public record Prerequisite(String path, String hash, String kind, Map<String, String> entries) {
        public Prerequisite(String path, String hash) {
            this(path, hash, "FILE");
        }

        public Prerequisite(String path, String hash, String kind) {
            this(path, hash, kind, null);
        }

        public Prerequisite {
            // `path == null` is tested before `Path.of`, so a null path fails here with
            // `IllegalArgumentException`.
            if (!Set.of("FILE", "MANIFEST", "CATALOGUE", "INVENTORY").contains(kind)
                    || path == null || !Path.of(path).isAbsolute()) {
                throw new IllegalArgumentException("Invalid prerequisite kind/path; update both the main and early ZallaRa JARs");
            }
            // Normalising makes equivalent spellings equal, for example "/srv/a/../b" is stored as
            // "/srv/b".
            path = Path.of(path).normalize().toString();
            if (entries != null) {
                if (!kind.equals("CATALOGUE") && !kind.equals("INVENTORY")) throw new IllegalArgumentException("Only catalogues have entry snapshots");
                // The sorted, read-only copy means later changes to the caller's map cannot alter
                // the snapshot.
                entries = Collections.unmodifiableMap(new TreeMap<>(entries));
                try {
                    for (var entry : entries.entrySet()) {
                        // Called only for its check on the entry name; its result is discarded,
                        // and any `IOException` from it or from the digest becomes
                        // `IllegalArgumentException` below.
                        SafeFiles.basename(entry.getKey());
                        // Each entry hash must be exactly 64 lowercase hex characters.
                        if (!entry.getValue().matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid catalogue entry hash");
                    }
                    // Makes a snapshot whose entries disagree with its recorded hash impossible to
                    // construct.
                    if (!SafeFiles.catalogueDigest(entries).equals(hash)) throw new IllegalArgumentException("Catalogue snapshot hash mismatch");
                } catch (IOException invalid) {
                    throw new IllegalArgumentException("Invalid catalogue snapshot", invalid);
                }
            }
        }

        /**
         * Reads the entries from disk now and hashes them, so the snapshot reflects the directory
         * at plan time.
         */
        public static Prerequisite catalogue(java.nio.file.Path root) throws IOException {
            return catalogue(root, SafeFiles.catalogueEntries(root));
        }

        public static Prerequisite catalogue(java.nio.file.Path root, Map<String, String> entries) throws IOException {
            return new Prerequisite(root.toString(), SafeFiles.catalogueDigest(entries), "CATALOGUE", entries);
        }

        public static Prerequisite inventory(java.nio.file.Path root) throws IOException {
            // Without an explicit filter, inventories are taken with `GeneratedPacks.BUILT_IN`.
            return inventory(root, GeneratedPacks.BUILT_IN);
        }

        public static Prerequisite inventory(java.nio.file.Path root, GeneratedPacks generated) throws IOException {
            return inventory(root, SafeFiles.inventoryEntries(root, generated));
        }

        public static Prerequisite inventory(java.nio.file.Path root, Map<String, String> entries) throws IOException {
            return new Prerequisite(root.toString(), SafeFiles.catalogueDigest(entries), "INVENTORY", entries);
        }

        public boolean isCatalogue() {
            return kind.equals("CATALOGUE") || kind.equals("INVENTORY");
        }

        public SortedMap<String, String> currentEntries() throws IOException {
            return currentEntries(GeneratedPacks.NONE);
        }

        public SortedMap<String, String> currentEntries(GeneratedPacks generated) throws IOException {
            // Without a recorded snapshot the caller's filter is ignored and `GeneratedPacks.NONE`
            // is used.
            var filter = entries == null ? GeneratedPacks.NONE : generated;
            return kind.equals("INVENTORY")
                    ? SafeFiles.inventoryEntries(java.nio.file.Path.of(path), filter)
                    : SafeFiles.catalogueEntries(java.nio.file.Path.of(path), filter);
        }

        public SortedMap<String, String> retainedEntries(GeneratedPacks generated) {
            // Returns null when no snapshot exists; otherwise the recorded entries are passed
            // through `generated.retainRecorded` for this root.
            return entries == null ? null : generated.retainRecorded(java.nio.file.Path.of(path), entries);
        }

        public String expectedHash(GeneratedPacks generated) throws IOException {
            // A plain hash is compared as recorded; a snapshot is re-digested after filtering, so
            // it matches a `currentHash` taken with the same filter.
            return entries == null ? hash : SafeFiles.catalogueDigest(retainedEntries(generated));
        }

        public String currentHash() throws IOException {
            return currentHash(GeneratedPacks.NONE);
        }

        public String currentHash(GeneratedPacks generated) throws IOException {
            // CATALOGUE and INVENTORY hash the current entry map, MANIFEST uses `manifestDigest`,
            // and any other kind (FILE) hashes the file's contents.
            return isCatalogue() ? SafeFiles.catalogueDigest(currentEntries(generated))
                    : kind.equals("MANIFEST")
                            ? SafeFiles.manifestDigest(java.nio.file.Path.of(path))
                            : SafeFiles.digest(java.nio.file.Path.of(path));
        }

        public Prerequisite withEntries(Map<String, String> entries) throws IOException {
            // Recomputes the hash from the new entries so the constructor's digest check passes.
            return new Prerequisite(path, SafeFiles.catalogueDigest(entries), kind, entries);
        }
    }

    public UpdatePlan(String id, String key, String name, String version, String action,
            long createdAt, List<Artifact> artifacts) {
        // Plans built this way carry no prerequisites.
        this(id, key, name, version, action, createdAt, artifacts, List.of());
    }

    /**
     * `List.copyOf` makes both lists unmodifiable and detached from the caller's lists.
     */
    public UpdatePlan { artifacts = List.copyOf(artifacts); prerequisites = List.copyOf(prerequisites);
        // The id must be a UUID in canonical form; an uppercase UUID parses, but its lowercase
        // `toString` differs, so it is rejected.
        if (!java.util.UUID.fromString(id).toString().equals(id) || key == null || key.isBlank()
                || !java.util.Set.of("UPDATE", "VERSION", "INSTALL", "DISABLE", "ENABLE", "ROLLBACK").contains(action)
                || createdAt < 0 || artifacts.isEmpty()) throw new IllegalArgumentException("Invalid transaction");
        // A replacement needs an absolute staged path and a 64-hex new hash; a non-empty old path
        // also needs a 64-hex old hash, while an empty old path means a new file. A removal must
        // name the same old and target path and leave the staged path and new hash empty.
        for (var a : artifacts) if (a.oldPath() == null || a.targetPath() == null
                || a.stagedPath() == null || a.oldHash() == null || a.newHash() == null
                || !java.nio.file.Path.of(a.targetPath()).isAbsolute()
                || !a.oldPath().isEmpty() && (!java.nio.file.Path.of(a.oldPath()).isAbsolute()
                        || !a.oldHash().matches("[a-f0-9]{64}"))
                || !a.removeOnly() && (a.stagedPath().isEmpty() || !java.nio.file.Path.of(a.stagedPath()).isAbsolute()
                        || !a.newHash().matches("[a-f0-9]{64}"))
                || a.removeOnly() && (a.oldPath().isEmpty() || !a.oldPath().equals(a.targetPath())
                        || !a.stagedPath().isEmpty() || !a.newHash().isEmpty())) {
            throw new IllegalArgumentException("Invalid transaction artifact");
        }
        // Prerequisite hashes are checked here for format, which `Prerequisite` itself does not do
        // for FILE or MANIFEST kinds.
        for (var check : prerequisites) if (check.path() == null
                || !java.nio.file.Path.of(check.path()).isAbsolute()
                || check.hash() == null || !check.hash().matches("[a-f0-9]{64}"))
            throw new IllegalArgumentException("Invalid prerequisite");
    }

    public UpdatePlan withPrerequisites(List<Prerequisite> checks) {
        // Keeps the id and `createdAt`, so the plan stays the same transaction with new checks.
        return new UpdatePlan(id, key, name, version, action, createdAt, artifacts, checks);
    }

    public record Artifact(String oldPath, String targetPath, String stagedPath,
            String oldHash, String newHash, boolean removeOnly) {
        public Artifact {
            oldPath = canonical(oldPath, true);
            targetPath = canonical(targetPath, false);
            stagedPath = canonical(stagedPath, true);
        }

        /**
         * Empty strings pass unchanged only for the old and staged paths; anything else must be
         * absolute and is normalised.
         */
        private static String canonical(String value, boolean emptyAllowed) {
            if (value == null || value.isEmpty() && !emptyAllowed) {
                throw new IllegalArgumentException("Missing artifact path");
            }
            if (value.isEmpty()) return value;
            var path = java.nio.file.Path.of(value);
            if (!path.isAbsolute()) throw new IllegalArgumentException("Relative artifact path");
            return path.normalize().toString();
        }

        public static Artifact replacement(java.nio.file.Path oldPath,
                java.nio.file.Path targetPath, java.nio.file.Path stagedPath,
                String oldHash, String newHash) {
            // A null old path or hash becomes "", marking the artifact as a new file with nothing
            // to replace.
            return new Artifact(oldPath == null ? "" : oldPath.toString(),
                    targetPath.toString(), stagedPath.toString(),
                    oldHash == null ? "" : oldHash, newHash, false);
        }

        public java.nio.file.Path oldFile() {
            // Maps the empty-string marker back to null for callers.
            return oldPath.isEmpty() ? null : java.nio.file.Path.of(oldPath);
        }

        public java.nio.file.Path targetFile() { return java.nio.file.Path.of(targetPath); }

        public java.nio.file.Path stagedFile() {
            return stagedPath.isEmpty() ? null : java.nio.file.Path.of(stagedPath);
        }
    }

    public static UpdatePlan create(String key, String name, String version, String action,
            List<Artifact> artifacts) {
        // Uses the seven-argument constructor, so a new plan starts without prerequisites; attach
        // them with `withPrerequisites`.
        return new UpdatePlan(UUID.randomUUID().toString(), key, name, version, action,
                System.currentTimeMillis(), artifacts);
    }
}
