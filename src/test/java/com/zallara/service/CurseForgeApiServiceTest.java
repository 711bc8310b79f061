/*
 * Runs CurseForgeApiService and the classes built on it (UpdateService, CurseForgeFallback,
 * NyoCFClient, ApiManager) against a CatalogueServer. The one-time setup fills that server with
 * three projects and fills a mods folder with two catalogued jars and one unknown jar. Every test
 * shares the static service, config, logger and server, so setup must finish first, and stop()
 * closes the service before the server. The bulk API is switched off in the shared config. Update
 * and install tests then walk the artifacts folder under mods/.updates to prove that a refused
 * step leaves no file there.
 */
package com.zallara.service;

import com.zallara.TestServer;
import com.zallara.api.ApiException;
import com.zallara.api.ApiManager;
import com.zallara.api.CurseForgeFallback;
import com.zallara.api.NyoCFClient;
import com.zallara.api.model.ModInfo;
import com.zallara.config.PluginConfig;
import com.zallara.logging.UpdateLogger;
import com.zallara.model.InstalledMod;
import com.zallara.model.ModUpdate;
import com.zallara.model.UpdateCheckResult;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.catalogue.CatalogueServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Per-mod checks, downloads and project lookups against the catalogue stand-in. */
class CurseForgeApiServiceTest {

    @TempDir
    static Path dir;
    static CatalogueServer server;
    /**
     * Kept so downloads can be compared byte for byte with the 1.1.0 file the catalogue serves.
     */
    static byte[] lanternUpdate;
    static UpdateLogger logger;
    static PluginConfig config;
    static CurseForgeApiService service;

    @BeforeAll
    static void catalogue() throws IOException {
        Path catalogue = dir.resolve("catalogue"), mods = dir.resolve("mods"), data = dir.resolve("data");
        Files.createDirectories(mods);
        Files.createDirectories(data);
        Files.createDirectories(catalogue);
        // CatalogueServer.start is given this folder, so server.p12 is copied in beside the
        // projects from the stubs.dir folder.
        Files.copy(Path.of(System.getProperty("stubs.dir"), "catalogue", "server.p12"), catalogue.resolve("server.p12"));
        // Both jars are written straight into mods, where the scanner finds them as installed.
        // Their bytes are also published as catalogue files, so each installed file equals a
        // catalogue file exactly.
        byte[] lantern = Files.readAllBytes(TestServer.jar(mods.resolve("SkyLanterns-1.0.0.jar"), "Aurel:SkyLanterns", "1.0.0", null)),
                paths = Files.readAllBytes(TestServer.jar(mods.resolve("StonePaths-1.2.0.jar"), "Aurel:StonePaths", "1.2.0", null));
        // Written outside mods, so it is offered as the newer SkyLanterns file without being
        // installed.
        lanternUpdate = Files.readAllBytes(TestServer.jar(dir.resolve("SkyLanterns-1.1.0.jar"), "Aurel:SkyLanterns", "1.1.0", null));
        // Sky Lanterns gets two release files: 7001 equals the installed jar and 7002 is 1.1.0,
        // the only update any test expects.
        project(catalogue, "sky-lanterns", 910001, "Sky Lanterns",
                file(7001, "SkyLanterns-1.0.0.jar", "2025-01-01", lantern), file(7002, "SkyLanterns-1.1.0.jar", "2025-02-01", lanternUpdate));
        project(catalogue, "stone-paths", 910002, "Stone Paths", file(7003, "StonePaths-1.2.0.jar", "2025-01-15", paths));
        // The kit holds a StonePaths jar whose identity equals the installed StonePaths; zipped
        // into CampKit-1.0.zip it is the bundle the bundle test expects to be refused.
        TestServer.jar(dir.resolve("kit/mods/StonePaths-1.3.0.jar"), "Aurel:StonePaths", "1.3.0", null);
        TestServer.zip(dir.resolve("CampKit-1.0.zip"), dir.resolve("kit"));
        project(catalogue, "camp-kit", 910003, "Camp Kit", file(7004, "CampKit-1.0.zip", "2025-03-01", Files.readAllBytes(dir.resolve("CampKit-1.0.zip"))));
        // Installed but published in no project, so discovery finds nothing for it.
        TestServer.jar(mods.resolve("Mystery-0.1.0.jar"), "Aurel:Mystery", "0.1.0", null);
        server = CatalogueServer.start(catalogue);
        logger = new UpdateLogger("test", data.toFile());
        config = new PluginConfig(data.toFile());
        // Switched off for every test, since each service here is built on this one config object.
        config.setEnableBulkApi(false);
        service = new CurseForgeApiService(logger, config);
    }

    @AfterAll
    static void stop() {
        // The null checks keep teardown from throwing when setup failed part way; the service is
        // closed before the server it calls.
        if (service != null) service.close();
        if (server != null) server.close();
    }

    @Test
    void checkWithBulkOffFindsUpdateCurrentAndUnknownMods() throws IOException {
        var scanner = new ModScannerService(dir.resolve("mods").toFile(), dir.resolve("data").toFile(), logger);
        var pool = Executors.newSingleThreadScheduledExecutor();
        var updates = new UpdateService(service, scanner, config, logger, pool);
        try {
            UpdateCheckResult result = updates.checkForUpdates(false);
            assertTrue(result.isSuccess(), result.getErrors().toString());
            // Three jars sit in mods: SkyLanterns, StonePaths and Mystery.
            assertEquals(3, result.getScannedMods().size());

            ModUpdate update = result.updates().getFirst();
            // Only SkyLanterns has a newer file; StonePaths has only its installed file and
            // Mystery has no project.
            assertEquals(1, result.updates().size());
            assertEquals("SkyLanterns-1.0.0.jar", update.getInstalledMod().getFileName());
            assertEquals("1.1.0", update.getNewVersion());
            assertEquals("7002", update.getNewFileId());
            assertEquals("910001", update.getProjectId());
            assertEquals("https://edge.forgecdn.net/files/7/2/SkyLanterns-1.1.0.jar", update.getDownloadUrl());
            // Refused after the download, the update leaves no file behind.
            assertFalse(updates.applyUpdate(update, () -> false));
            assertEquals(List.of(), leftovers());

            // Current: the project is identified, its only file is the installed one.
            assertEquals(910002, DiscoveryRegistry.get(scanned(result, "StonePaths-1.2.0.jar")).orElseThrow().project().id());
            // Unknown: every slug guess is a 404, so no project and no error.
            InstalledMod unknown = scanned(result, "Mystery-0.1.0.jar");
            // orElseThrow requires a registry entry even for a mod without a project, so a lookup
            // that found nothing is still recorded.
            assertNull(DiscoveryRegistry.get(unknown).orElseThrow().project());
            assertTrue(service.getLookupResult(unknown).candidateMetadata.isEmpty());
        } finally {
            // UpdateService is shut down before the pool it was given, and the pool is then
            // stopped at once so no scheduled task outlives the test.
            updates.shutdown();
            pool.shutdownNow();
        }
    }

    @Test
    void debugCheckReportsProjectLatestFileMappingAndChannel() {
        List<InstalledMod> mods = new ModScannerService(dir.resolve("mods").toFile(), dir.resolve("data").toFile(), logger)
                .scanInstalledMods();
        InstalledMod lantern = mods.stream().filter(m -> m.getFileName().startsWith("SkyLanterns")).findFirst().orElseThrow();
        InstalledMod unknown = mods.stream().filter(m -> m.getFileName().startsWith("Mystery")).findFirst().orElseThrow();

        // Release and beta are both allowed here, so the 1.1.0 release file is reported as the
        // latest.
        var found = service.checkForUpdateDebug(lantern, List.of("release", "beta"));
        assertTrue(found.projectFound);
        assertTrue(found.hasUpdate);
        assertFalse(found.hasManualMapping);
        assertEquals("Sky Lanterns", found.projectTitle);
        assertEquals("sky-lanterns", found.projectSlug);
        assertEquals("1.1.0", found.latestVersion);
        assertEquals("SkyLanterns-1.1.0.jar", found.latestFileName);
        assertEquals("release", found.releaseType);

        // The channels passed in decide, not the config's.
        var betaOnly = service.checkForUpdateDebug(lantern, List.of("beta"));
        assertTrue(betaOnly.projectFound);
        // Every catalogue file is written as release type by project(), so with only beta allowed
        // nothing qualifies and latestVersion stays null.
        assertFalse(betaOnly.hasUpdate);
        assertNull(betaOnly.latestVersion);

        // The mapping is written into the shared config and stays there for later tests; it points
        // Mystery at a slug the catalogue lacks, so projectFound is false while hasManualMapping
        // is true.
        config.addCurseforgeMapping(unknown.getFileName(), "no-such-project");
        var mapped = service.checkForUpdateDebug(unknown, List.of("release"));
        assertFalse(mapped.projectFound);
        assertTrue(mapped.hasManualMapping);
        assertTrue(mapped.reason.startsWith("Explicit project was not returned"), mapped.reason);
    }

    @Test
    void fallbackDownloadsThroughTheServiceOnlyFromTrustedHosts() throws IOException {
        // A second CurseForgeApiService on the same logger and config backs the fallback.
        var fallback = new CurseForgeFallback(new CurseForgeApiService(logger, config), logger);
        try {
            // The catalogue server answers this file path, and the bytes must equal the 1.1.0 jar
            // written in setup.
            assertArrayEquals(lanternUpdate, fallback.downloadFile("https://edge.forgecdn.net/files/7/2/SkyLanterns-1.1.0.jar"));
            // The stand-in answers on this host too, so only the policy keeps the file out.
            Path refused = dir.resolve("refused.json");
            assertFalse(service.downloadFile("https://api.cfwidget.com/hytale/mods/sky-lanterns", refused.toFile(), null));
            // A refused download must not even create the target file.
            assertFalse(Files.exists(refused));
            // Through the fallback, the same refusal surfaces as an ApiException instead of a
            // false result.
            assertThrows(ApiException.class, () -> fallback.downloadFile("https://api.cfwidget.com/hytale/mods/sky-lanterns"));
        } finally {
            fallback.close();
        }
    }

    @Test
    void refusedBundleInstallLeavesNoDownloadOrExtractionBehind() throws Exception {
        var scanner = new ModScannerService(dir.resolve("mods").toFile(), dir.resolve("data").toFile(), logger);
        var pool = Executors.newSingleThreadScheduledExecutor();
        var updates = new UpdateService(service, scanner, config, logger, pool);
        updates.configureRoots(List.of(dir.resolve("mods")), List.of(), dir);
        var client = new NyoCFClient(logger, config);
        try {
            // The kit holds a mod whose identity is installed already, so planning refuses it once it is unpacked.
            ModInfo kit = client.getProject("camp-kit").orElseThrow();
            IOException refused = assertThrows(IOException.class,
                    () -> updates.stageNewInstall(kit, client.getFiles("camp-kit").getFirst(), null, false, () -> true));
            assertTrue(refused.getMessage().startsWith("Part of this bundle is already installed"), refused.getMessage());
            // Both the downloaded zip and anything unpacked from it must be gone from the
            // artifacts folder.
            assertEquals(List.of(), leftovers());
        } finally {
            client.close();
            updates.shutdown();
            pool.shutdownNow();
        }
    }

    @Test
    void unknownProjectIsEmptyOnBothBackends() throws ApiException {
        // NyoCFClient is the primary and a CurseForgeFallback over a fresh service is the
        // fallback; initialize is called once both are set.
        ApiManager api = new ApiManager(logger);
        api.setPrimary(new NyoCFClient(logger, config));
        api.setFallback(new CurseForgeFallback(new CurseForgeApiService(logger, config), logger));
        api.initialize();
        try {
            // An unknown slug and an unknown file id each give an empty result instead of an
            // exception, and the primary is still reported available afterwards.
            assertTrue(api.getProject("no-such-mod").isEmpty());
            assertTrue(api.getFiles("999999").isEmpty());
            assertTrue(api.isPrimaryAvailable());
        } finally {
            api.close();
        }
    }

    /** The files left where downloads and unpacked bundles wait for the queue. */
    private static List<Path> leftovers() throws IOException {
        // Files.walk throws NoSuchFileException when the artifacts folder is absent, so every
        // caller also requires that the folder exists; try-with-resources closes the directory
        // stream after toList has read it.
        try (Stream<Path> files = Files.walk(dir.resolve("mods/.updates/artifacts"))) {
            return files.filter(Files::isRegularFile).toList();
        }
    }

    private static InstalledMod scanned(UpdateCheckResult result, String fileName) {
        return result.getScannedMods().stream().filter(m -> m.getFileName().equals(fileName)).findFirst().orElseThrow();
    }

    /**
     * One file of a catalogue project: its numeric id, file name, release day and content.
     */
    private record CatalogueFile(int id, String name, String date, byte[] bytes) {}

    private static CatalogueFile file(int id, String name, String date, byte[] bytes) {
        return new CatalogueFile(id, name, date, bytes);
    }

    /**
     * Writes each file's bytes under projects/<slug>/files and a project.json that lists them all
     * as release files dated at midnight UTC.
     */
    private static void project(Path catalogue, String slug, int id, String name, CatalogueFile... files) throws IOException {
        Path folder = Files.createDirectories(catalogue.resolve("projects").resolve(slug).resolve("files"));
        StringBuilder list = new StringBuilder();
        for (CatalogueFile f : files) {
            Files.write(folder.resolve(f.name()), f.bytes());
            // A comma goes before every entry but the first, so two files give {...},{...} with no
            // trailing comma.
            list.append(list.isEmpty() ? "" : ",").append(String.format(
                    "{\"id\":%d,\"file_name\":\"%s\",\"release_type\":\"release\",\"file_date\":\"%sT00:00:00Z\"}",
                    f.id(), f.name(), f.date()));
        }
        // folder.getParent() is the project's own folder, so project.json sits next to files.
        Files.writeString(folder.getParent().resolve("project.json"), String.format(
                "{\"id\":%d,\"name\":\"%s\",\"author\":\"Aurel\",\"files\":[%s]}", id, name, list));
    }
}
