/*
 * Caches one mod's metadata as an immutable record built from a ModInfo. The main file's fields
 * and the ids of its recent files are copied out flat, and the full ModInfo is kept alongside
 * them. The record also carries bookkeeping for creation time, expiry time, hit count and schema
 * version. Every change, such as a hit or a refresh, returns a new copy that the caller must store
 * in place of the old one. isValid accepts an entry only if it has schema version 2, complete data
 * whose id matches projectId, and an unexpired clock.
 */
package com.zallara.cache;

import com.zallara.api.model.FileInfo;
import com.zallara.api.model.ModInfo;

import java.util.List;

public record ModCacheEntry(int projectId,
                            String slug,
                            String name,
                            String summary,
                            int downloadCount,
                            String primaryAuthor,
                            List<String> categories,
                            String logoThumbnailUrl,
                            int mainFileId,
                            String mainFileName,
                            String mainFileVersion,
                            String mainFileReleaseType,
                            String mainFileDownloadUrl,
                            long mainFileSize,
                            List<Integer> recentFileIds,
                            String source,
                            long createdAt,
                            long expiresAt,
                            int hitCount,
                            int schemaVersion,
                            ModInfo completeData) {

    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms, the expiry applied by the two-argument fromModInfo
     * and by refresh().
     */
    public static final long DEFAULT_TTL_MS = 60 * 60 * 1000L;
    /**
     * Six hours: 6 × 3,600,000 = 21,600,000 ms, a longer window that can be passed as ttlMs.
     */
    public static final long EXTENDED_TTL_MS = 6 * 60 * 60 * 1000L;

    /**
     * mod must be non-null because it is dereferenced at once. The entry starts with hitCount 0,
     * schemaVersion 2 so that isValid accepts it, and expiry at now + DEFAULT_TTL_MS.
     */
    public static ModCacheEntry fromModInfo(ModInfo mod, String source) {
        long now = System.currentTimeMillis();

        int mainFileId = 0;
        String mainFileName = null;
        String mainFileVersion = null;
        String mainFileReleaseType = null;
        String mainFileDownloadUrl = null;
        long mainFileSize = 0;

        // Without a main file, the id stays 0, the strings stay null and the size stays 0, so
        // hasMainFile reports false.
        if (mod.mainFile() != null) {
            mainFileId = mod.mainFile().id();
            mainFileName = mod.mainFile().fileName();
            mainFileVersion = mod.mainFile().displayName();
            mainFileReleaseType = mod.mainFile().releaseType();
            mainFileDownloadUrl = mod.mainFile().downloadUrl();
            mainFileSize = mod.mainFile().fileLength();
        }

        // A null recentFiles list becomes an empty id list, so the field is never null.
        // Stream.toList returns an unmodifiable list.
        List<Integer> recentFileIds = (mod.recentFiles() != null ? mod.recentFiles() : List.<FileInfo>of()).stream()
                .map(FileInfo::id)
                .toList();

        return new ModCacheEntry(
                mod.id(),
                mod.slug(),
                mod.name(),
                mod.summary(),
                mod.downloadCount(),
                mod.primaryAuthor(),
                mod.categories(),
                mod.logoThumbnailUrl(),
                mainFileId,
                mainFileName,
                mainFileVersion,
                mainFileReleaseType,
                mainFileDownloadUrl,
                mainFileSize,
                recentFileIds,
                source,
                now,
                now + DEFAULT_TTL_MS,
                0,
                2,
                mod
        );
    }

    /**
     * Builds the default entry and then copies it with expiry createdAt + ttlMs. For example,
     * EXTENDED_TTL_MS gives createdAt + 21,600,000. A ttlMs of 0 counts as expired as soon as the
     * clock passes createdAt.
     */
    public static ModCacheEntry fromModInfo(ModInfo mod, String source, long ttlMs) {
        ModCacheEntry entry = fromModInfo(mod, source);
        return new ModCacheEntry(
                entry.projectId(),
                entry.slug(),
                entry.name(),
                entry.summary(),
                entry.downloadCount(),
                entry.primaryAuthor(),
                entry.categories(),
                entry.logoThumbnailUrl(),
                entry.mainFileId(),
                entry.mainFileName(),
                entry.mainFileVersion(),
                entry.mainFileReleaseType(),
                entry.mainFileDownloadUrl(),
                entry.mainFileSize(),
                entry.recentFileIds(),
                entry.source(),
                entry.createdAt(),
                entry.createdAt() + ttlMs,
                entry.hitCount(),
                entry.schemaVersion(),
                entry.completeData()
        );
    }

    /**
     * The comparison is strict, so at exactly expiresAt the entry still counts as live.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() > expiresAt;
    }

    /**
     * The id cross-check rejects an entry whose stored ModInfo belongs to another project. Any
     * schemaVersion other than 2 fails regardless of age.
     */
    public boolean isValid() {
        return schemaVersion == 2
                && completeData != null
                && projectId > 0
                && completeData.id() == projectId
                && !isExpired();
    }

    /**
     * Only the hit count changes, and the expiry is not extended by a hit.
     */
    public ModCacheEntry withHit() {
        return new ModCacheEntry(
                projectId,
                slug,
                name,
                summary,
                downloadCount,
                primaryAuthor,
                categories,
                logoThumbnailUrl,
                mainFileId,
                mainFileName,
                mainFileVersion,
                mainFileReleaseType,
                mainFileDownloadUrl,
                mainFileSize,
                recentFileIds,
                source,
                createdAt,
                expiresAt,
                hitCount + 1,
                schemaVersion,
                completeData
        );
    }

    public ModCacheEntry refresh() {
        return refresh(DEFAULT_TTL_MS);
    }

    /**
     * The new expiry counts from the current time, not from createdAt. createdAt is kept, so
     * getAgeMs keeps growing across refreshes.
     */
    public ModCacheEntry refresh(long ttlMs) {
        return new ModCacheEntry(
                projectId,
                slug,
                name,
                summary,
                downloadCount,
                primaryAuthor,
                categories,
                logoThumbnailUrl,
                mainFileId,
                mainFileName,
                mainFileVersion,
                mainFileReleaseType,
                mainFileDownloadUrl,
                mainFileSize,
                recentFileIds,
                source,
                createdAt,
                System.currentTimeMillis() + ttlMs,
                hitCount,
                schemaVersion,
                completeData
        );
    }

    public long getAgeMs() {
        return System.currentTimeMillis() - createdAt;
    }

    /**
     * Clamped so that an expired entry reports 0 rather than a negative value.
     */
    public long getTimeToLiveMs() {
        return Math.max(0, expiresAt - System.currentTimeMillis());
    }

    /**
     * Both checks are needed, since fromModInfo leaves the id 0 and the name null when there is no
     * main file.
     */
    public boolean hasMainFile() {
        return mainFileId > 0 && mainFileName != null;
    }

    /**
     * The comparison ignores case, so "Mod.JAR" matches "mod.jar". A null on either side never
     * matches.
     */
    public boolean matchesFile(String fileName) {
        if (mainFileName == null || fileName == null) {
            return false;
        }
        return mainFileName.equalsIgnoreCase(fileName);
    }
}
