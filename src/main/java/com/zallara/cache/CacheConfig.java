package com.zallara.cache;

/**
 * This is a plain holder with no validation, so zero or negative TTLs and sizes pass through
 * unchanged.
 */
public record CacheConfig(
        boolean enabled,
        long slugCacheTtlMs,
        long modCacheTtlMs,
        int maxSlugEntries,
        int maxModEntries,
        boolean persistToDisk,
        String cacheFilePath
) {
    // Default configuration values
    public static final CacheConfig DEFAULT = new CacheConfig(
            true,
            SlugCacheEntry.DEFAULT_TTL_MS,  // Slug cache: 7 days
            ModCacheEntry.DEFAULT_TTL_MS,   // Mod data cache: 1 hour
            1000, 500, true, "cache/mod_cache.json");

    /**
     * Leaves the file path null because persistence is off.
     */
    public static final CacheConfig TEST = new CacheConfig(
            true,
            60L * 1000,   // Slug cache: 1 minute (for testing)
            30L * 1000,     // Mod data cache: 30 seconds (for testing)
            100, 50, false,  // No disk persistence in tests
            null
    );

    /** Cache configuration that disables caching entirely */
    public static final CacheConfig DISABLED = new CacheConfig(
            false,
            0, 0,
            0, 0,
            false, null
    );

    /** Create a new builder for fluent configuration */
    public static Builder builder() {
        return new Builder();
    }

    /** Create a configuration with custom TTL values */
    public static CacheConfig withTtls(long slugCacheTtlMs, long modCacheTtlMs) {
        // Always enables caching and copies the remaining fields from DEFAULT, not from any
        // existing instance.
        return new CacheConfig(
                true,
                slugCacheTtlMs,
                modCacheTtlMs,
                DEFAULT.maxSlugEntries,
                DEFAULT.maxModEntries,
                DEFAULT.persistToDisk,
                DEFAULT.cacheFilePath
        );
    }

    /** Create a configuration that disables disk persistence */
    public CacheConfig withoutPersistence() {
        // Also clears the path, so a later withCacheFile alone still leaves persistence off.
        return new CacheConfig(
                this.enabled,
                this.slugCacheTtlMs,
                this.modCacheTtlMs,
                this.maxSlugEntries,
                this.maxModEntries,
                false,
                null
        );
    }

    /** Create a configuration with a custom cache file path */
    public CacheConfig withCacheFile(String cacheFilePath) {
        // Keeps persistToDisk as it was; setting a path does not switch persistence on.
        return new CacheConfig(
                this.enabled,
                this.slugCacheTtlMs,
                this.modCacheTtlMs,
                this.maxSlugEntries,
                this.maxModEntries,
                this.persistToDisk,
                cacheFilePath
        );
    }

    /** Builder class for creating CacheConfig instances */
    public static class Builder {
        /**
         * These defaults repeat DEFAULT's values and must be changed alongside it.
         */
        private boolean enabled = true;
        /**
         * 7 days = 604_800_000 ms.
         */
        private long slugCacheTtlMs = SlugCacheEntry.DEFAULT_TTL_MS;
        /**
         * 1 hour = 3_600_000 ms.
         */
        private long modCacheTtlMs = ModCacheEntry.DEFAULT_TTL_MS;
        private int maxSlugEntries = 1000;
        private int maxModEntries = 500;
        private boolean persistToDisk = true;
        private String cacheFilePath = "cache/mod_cache.json";

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /** Set slug cache TTL in milliseconds */
        public Builder slugCacheTtl(long ttlMs) {
            this.slugCacheTtlMs = ttlMs;
            return this;
        }

        /** Set mod data cache TTL in milliseconds */
        public Builder modCacheTtl(long ttlMs) {
            this.modCacheTtlMs = ttlMs;
            return this;
        }

        /** Set maximum number of slug cache entries */
        public Builder maxSlugEntries(int max) {
            this.maxSlugEntries = max;
            return this;
        }

        /** Set maximum number of mod data cache entries */
        public Builder maxModEntries(int max) {
            this.maxModEntries = max;
            return this;
        }

        public Builder persistToDisk(boolean persist) {
            this.persistToDisk = persist;
            return this;
        }

        public Builder cacheFilePath(String path) {
            this.cacheFilePath = path;
            return this;
        }

        /**
         * Nothing is checked here, so enabled=false with persistToDisk=true is accepted as given.
         */
        public CacheConfig build() {
            return new CacheConfig(
                    enabled,
                    slugCacheTtlMs,
                    modCacheTtlMs,
                    maxSlugEntries,
                    maxModEntries,
                    persistToDisk,
                    cacheFilePath
            );
        }
    }
}
