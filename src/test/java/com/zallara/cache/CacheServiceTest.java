/*
 * Exercises CacheService's in-memory maps of projects, slugs, artifacts and descriptions: expiry
 * by TTL, size caps that evict the least recently used entry, saving to and loading from a cache
 * folder, and a disabled config. Each test builds its service through service(), so every instance
 * reads and writes under the same temporary directory and a later instance sees what an earlier
 * one saved. project(id) gives the same values for the same id, which lets the reload test compare
 * a loaded project with a freshly built one.
 */
package com.zallara.cache;

import com.zallara.api.model.FileInfo;
import com.zallara.api.model.ModInfo;
import com.zallara.logging.UpdateLogger;
import com.zallara.model.InstalledMod;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CacheServiceTest {

    @TempDir
    Path dir;

    /**
     * The main file's id is id times ten and its file name is mod<id>-1.2.jar; the file-name
     * lookup test depends on that name.
     */
    private static ModInfo project(int id) {
        FileInfo main = new FileInfo(id * 10, "Mod " + id + " 1.2", "mod" + id + "-1.2.jar", "release",
                "2025-01-01T00:00:00Z", 1234, 5, "https://example.invalid/" + id, List.of("1.0"),
                new FileInfo.FileHashes("a1", "m5", 42L, "s256"));
        return new ModInfo(id, "Mod " + id, "mod-" + id, "summary", 9, false, null, "author",
                List.of("tools"), main, List.of(main));
    }

    /**
     * The logger and the cache share the temporary directory, so saved cache files land under
     * dir/cache.
     */
    private CacheService service(CacheConfig config) {
        return new CacheService(dir.toFile(), new UpdateLogger("test", dir.toFile()), config);
    }

    @Test
    void entriesExpireAfterTheConfiguredTtls() throws Exception {
        // Persistence is off so nothing on disk can refill the maps; with TTLs of 1 the 50 ms
        // sleep below is enough for plain entries to lapse.
        CacheService cache = service(CacheConfig.builder().modCacheTtl(1).slugCacheTtl(1)
                .persistToDisk(false).build());
        InstalledMod jar = new InstalledMod(new File("Mod1-1.2.jar"));
        cache.cacheMod(project(1));
        // The true flag gives project 2 the extended lifetime that keeps it present after the
        // sleep.
        cache.cacheMod(project(2), "nyocf-discovered", true);
        // Stored as "Mod-1" and read back as "mod-1"; lookups ignore case, so the empty result
        // comes from expiry alone.
        cache.cacheSlugToProjectId("Mod-1", 1, "Mod 1");
        cache.cacheArtifactToProjectId(jar, 1, "mod-1");
        cache.cacheDescription(1, "text");

        Thread.sleep(50);
        assertTrue(cache.getCachedModEntry(1).isEmpty());
        assertTrue(cache.getProjectIdForSlug("mod-1").isEmpty());
        assertTrue(cache.getProjectIdForArtifact(jar).isEmpty());
        assertTrue(cache.getCachedDescription(1).isEmpty());
        // The extended entry lives EXTENDED_TTL_MS whatever the configured mod TTL.
        assertTrue(cache.getCachedMod(2).isPresent());
        // Only project 2 is still counted, so lapsed entries drop out of the counts as well as out
        // of the lookups.
        assertEquals(1, cache.getStats().modEntries());
        assertEquals(0, cache.getStats().slugEntries());
    }

    @Test
    void entryCountsStayWithinTheMaximaDroppingTheLeastRecentlyUsed() {
        CacheService cache = service(CacheConfig.builder().maxModEntries(2).maxSlugEntries(2)
                .persistToDisk(false).build());
        cache.cacheMods(List.of(project(1), project(2)));
        // This read makes project 1 the most recently used, so caching project 3 evicts project 2
        // instead.
        cache.getCachedMod(1);
        cache.cacheMod(project(3));
        assertTrue(cache.getCachedMod(1).isPresent());
        assertTrue(cache.getCachedMod(2).isEmpty());
        assertTrue(cache.getCachedMod(3).isPresent());

        // Slugs are never read in between, so the third one pushes out slug-1, the oldest.
        for (int id = 1; id <= 3; id++) {
            cache.cacheSlugToProjectId("slug-" + id, id, null);
        }
        assertEquals(2, cache.getStats().slugEntries());
        assertTrue(cache.getProjectIdForSlug("slug-1").isEmpty());
        assertEquals(2, cache.getStats().modEntries());
        // Lookups so far: mods 1, 1 and 3 hit, mod 2 and slug-1 miss, so 3 of 5 gives 0.6; slug
        // and mod lookups both count.
        assertEquals(0.6, cache.getStats().getHitRate(), 1e-9);
        // The name "x" matches nothing, so the entry is found by its main file name mod3-1.2.jar,
        // compared without case.
        assertEquals("Mod 3", cache.findCachedEntryByNameOrFile("x", "MOD3-1.2.JAR").orElseThrow().name());
    }

    @Test
    void savedCacheIsLoadedByTheNextInstanceAndABrokenFileStartsEmpty() throws Exception {
        CacheService first = service(CacheConfig.DEFAULT);
        InstalledMod jar = new InstalledMod(new File("mod1.jar"));
        // The checksum is part of the artifact key, as the changed jar below shows.
        jar.setChecksum("abc");
        first.cacheMod(project(1));
        first.cacheSlugToProjectId("mod-1", 1, "Mod 1");
        first.cacheArtifactToProjectId(jar, 1, "mod-1");
        first.cacheDescription(1, "long text");
        first.save();

        CacheService second = service(CacheConfig.DEFAULT);
        assertEquals(Optional.of(project(1)), second.getCachedMod(1));
        // The slug was saved as "mod-1" and is found as "MOD-1".
        assertEquals(Optional.of(1), second.getProjectIdForSlug("MOD-1"));
        assertEquals(Optional.of(1), second.getProjectIdForArtifact(jar));
        assertEquals(Optional.of("long text"), second.getCachedDescription(1));
        assertTrue(second.getStats().lastSaveTime() > 0);
        // Another jar under the same name is another artifact.
        InstalledMod changed = new InstalledMod(new File("mod1.jar"));
        changed.setChecksum("def");
        assertTrue(second.getProjectIdForArtifact(changed).isEmpty());

        // A file that is not valid JSON makes the next instance start with nothing loaded and no
        // save time.
        Files.writeString(dir.resolve("cache/mod_cache.json"), "{ not json");
        CacheService third = service(CacheConfig.DEFAULT);
        assertTrue(third.getCachedMod(1).isEmpty());
        assertEquals(0, third.getStats().lastSaveTime());
    }

    @Test
    void disabledConfigCachesAndSavesNothing() throws Exception {
        // Sizes and persistence as in DEFAULT, so only the enabled flag keeps the cache empty.
        CacheService cache = service(CacheConfig.builder().enabled(false).build());
        cache.cacheMods(List.of(project(1)));
        cache.cacheSlugToProjectId("mod-1", 1, "Mod 1");
        cache.cacheDescription(1, "text");
        cache.save();

        assertTrue(cache.getCachedModEntry(1).isEmpty());
        assertTrue(cache.getProjectIdForSlug("mod-1").isEmpty());
        assertTrue(cache.getCachedDescription(1).isEmpty());
        assertEquals(0, cache.getStats().modEntries() + cache.getStats().slugEntries());
        // Even save() creates no cache folder while the cache is disabled.
        assertFalse(Files.exists(dir.resolve("cache")));
    }
}
