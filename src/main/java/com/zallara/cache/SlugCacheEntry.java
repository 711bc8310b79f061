/*
 * Maps a mod slug to a project id and name, with a default expiry of seven days. The slug is
 * lower-cased when the entry is created. Hit counting and refresh return new copies, as in the mod
 * entry, and validity depends on expiry alone.
 */
package com.zallara.cache;

import java.util.Locale;

public record SlugCacheEntry(
        String slug,
        int projectId,
        String projectName,
        String source,
        long createdAt,
        long expiresAt,
        int hitCount
) {
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which is one week.
     */
    public static final long DEFAULT_TTL_MS = 7L * 24 * 60 * 60 * 1000;

    /**
     * Lower-casing with Locale.ROOT keeps keys the same under every default locale. A null slug
     * throws NullPointerException.
     */
    public static SlugCacheEntry create(String slug, int projectId, String projectName, String source) {
        long now = System.currentTimeMillis();
        return new SlugCacheEntry(
                slug.toLowerCase(java.util.Locale.ROOT),
                projectId,
                projectName,
                source,
                now,
                now + DEFAULT_TTL_MS,
                0
        );
    }

    public static SlugCacheEntry create(String slug, int projectId, String projectName, String source, long ttlMs) {
        long now = System.currentTimeMillis();
        return new SlugCacheEntry(
                slug.toLowerCase(java.util.Locale.ROOT),
                projectId,
                projectName,
                source,
                now,
                now + ttlMs,
                0
        );
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > expiresAt;
    }

    /**
     * No field checks are made here; only the clock matters.
     */
    public boolean isValid() {
        return !isExpired();
    }

    public SlugCacheEntry withHit() {
        return new SlugCacheEntry(
                slug,
                projectId,
                projectName,
                source,
                createdAt,
                expiresAt,
                hitCount + 1
        );
    }

    /**
     * Always extends by DEFAULT_TTL_MS from now, even if the entry was created with a custom
     * ttlMs.
     */
    public SlugCacheEntry refresh() {
        return new SlugCacheEntry(
                slug,
                projectId,
                projectName,
                source,
                createdAt,
                System.currentTimeMillis() + DEFAULT_TTL_MS,
                hitCount
        );
    }

    public long getAgeMs() {
        return System.currentTimeMillis() - createdAt;
    }

    public long getTimeToLiveMs() {
        return Math.max(0, expiresAt - System.currentTimeMillis());
    }
}
