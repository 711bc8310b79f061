package com.zallara.api;

import com.zallara.api.model.FileInfo;
import com.zallara.api.model.ModInfo;
import com.zallara.config.PluginConfig;
import com.zallara.logging.UpdateLogger;
import com.zallara.service.CurseForgeApiService;
import com.zallara.service.SecureDownloader;
import com.zallara.updater.ArtifactValidator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.catalogue.CatalogueServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plugin's own catalogue clients against the sample catalogue in stubs/catalogue, reached through the hosts file. */
class CatalogueTest {

    @TempDir
    static Path dir;
    static CatalogueServer server;
    static PluginConfig config;
    static ApiManager api;

    @BeforeAll
    static void start() {
        try {
            server = CatalogueServer.start(Path.of(System.getProperty("stubs.dir"), "catalogue"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        UpdateLogger logger = new UpdateLogger("test", dir.toFile());
        config = new PluginConfig(dir.toFile());
        api = new ApiManager(logger);
        api.setPrimary(new NyoCFClient(logger, config));
        api.setFallback(new CurseForgeFallback(new CurseForgeApiService(logger, config), logger));
        api.initialize();
    }

    @AfterAll
    static void stop() {
        if (api != null) api.close();
        if (server != null) server.close();
    }

    @Test
    void searchFindsTheProjectWithItsNewestRelease() throws ApiException {
        assertTrue(api.isPrimaryAvailable());
        ModInfo first = api.search("sample mod", 20, 0).data().getFirst();
        assertEquals("sample-mod", first.slug());
        assertEquals("SampleMod-1.1.0.jar", first.mainFile().fileName());
        assertEquals(List.of("wild-critters"),
                api.search("critters", 20, 0, "Mobs\\Characters").data().stream().map(ModInfo::slug).toList());
    }

    @Test
    void projectAndFilesAgreeOnTheCatalogueAndCfWidget() throws ApiException {
        ModInfo project = api.getProject("1001").orElseThrow();
        assertEquals("Sample Mod", project.name());
        assertTrue(api.getDescription("sample-mod").orElseThrow().startsWith("<p>Sample Mod sorts"));
        List<FileInfo> files = api.getFiles(project.slug());
        assertEquals(List.of("alpha", "beta", "release", "release"), files.stream().map(FileInfo::releaseType).toList());
        ModInfo widget = api.getFallback().getProject("sample-mod").orElseThrow();
        assertEquals(project.id(), widget.id());
        assertEquals(files.getFirst().hashes(), widget.recentFiles().getFirst().hashes());
    }

    @Test
    void downloadPassesThePolicyAndTheHashCheck() throws Exception {
        FileInfo file = api.getFiles("wild-critters").getFirst();
        Path saved = dir.resolve(file.fileName());
        SecureDownloader.download(file.downloadUrl(), saved, file.fileLength(), config.getMaxDownloadBytes(),
                5, 5, null);
        ArtifactValidator.expected(saved, file.fileLength(), file.hashes().asMap());
        try (ZipFile zip = new ZipFile(saved.toFile())) {
            assertTrue(new String(zip.getInputStream(zip.getEntry("manifest.json")).readAllBytes()).contains("\"2.0.0\""));
        }
    }

    @Test
    void unknownProjectIsEmptyOnBothBackends() throws ApiException {
        assertTrue(api.getProject("no-such-mod").isEmpty());
        assertTrue(api.getFiles("999999").isEmpty());
        assertTrue(api.isPrimaryAvailable());
    }
}
