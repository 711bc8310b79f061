/*
 * Tests three checks on incoming files: DistributionPlanner refusing archives past the entry or
 * expanded-size limits in PluginConfig, UpdateService.downloadFile discarding a download whose
 * hash does not match, and ArtifactValidator.expected comparing length and hashes. The setup
 * reuses UpdateCliTest.queue and ActivationOriginsTest.service, and the download test runs against
 * a CatalogueServer stub read from the stubs.dir folder.
 */
package com.zallara.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallara.TestServer;
import com.zallara.api.model.FileInfo;
import com.zallara.config.PluginConfig;
import com.zallara.service.DistributionPlanner;
import com.zallara.service.UpdateService;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.catalogue.CatalogueServer;

class ArtifactValidatorTest {
    @TempDir Path dir;

    @Test
    void plannerRefusesArchivesPastEitherLimitOrUnreadable() throws Exception {
        PlanStore store = UpdateCliTest.queue(dir);
        PluginConfig config = new PluginConfig(dir.resolve("data").toFile());
        DistributionPlanner planner = new DistributionPlanner(store, List.of(dir.resolve("mods")), List.of(),
                dir.resolve("data/distributions"), config);
        Path beta = dir.resolve("beta.jar");
        // The archive holds two entries, manifest.json and a 4096-byte data.bin, which gives the
        // limits below something to cross.
        Path content = Files.createDirectories(dir.resolve("beta"));
        Files.writeString(content.resolve("manifest.json"), "{\"Group\":\"test\",\"Name\":\"beta\",\"Version\":\"1.0\"}");
        Files.write(content.resolve("data.bin"), new byte[4096]);
        TestServer.zip(beta, content);
        Path broken = Files.writeString(dir.resolve("broken.jar"), "not an archive");

        // With the default limits the archive plans to a single artifact.
        assertEquals(1, planner.plan(beta, "beta.jar", null, "7", "Beta", "1.0", "INSTALL", true).artifacts().size());
        // Two entries exceed a limit of one.
        config.setMaxArchiveEntries(1);
        assertTrue(assertThrows(IOException.class, () -> planner.plan(beta, "beta.jar", null, "7", "Beta", "1.0", "INSTALL", true))
                .getMessage().contains("too many entries"));
        // Two entries are now allowed, but data.bin alone expands to 4096 bytes, which is more
        // than 1024.
        config.setMaxArchiveEntries(2);
        config.setMaxExpandedArchiveBytes(1024);
        assertTrue(assertThrows(IOException.class, () -> planner.plan(beta, "beta.jar", null, "7", "Beta", "1.0", "INSTALL", true))
                .getMessage().contains("expands beyond 1024"));
        // The file holds plain text, so it cannot be opened as a zip at all.
        assertTrue(assertThrows(IOException.class, () -> planner.plan(broken, "broken.jar", null, "8", "Broken", "1.0", "INSTALL", true))
                .getMessage().contains("Not a readable zip"));
    }

    @Test
    void downloadWithAWrongHashIsDiscarded() throws Exception {
        UpdateService service = ActivationOriginsTest.service(dir);
        Path artifacts = service.getPlanStore().artifacts();
        String url = "https://edge.forgecdn.net/files/1001/1/SampleMod-1.0.0.jar";
        // try-with-resources stops the stub server before the service is shut down.
        try (CatalogueServer catalogue = CatalogueServer.start(Path.of(System.getProperty("stubs.dir"), "catalogue"))) {
            // The FileHashes carry a hash that the served file does not have, so downloadFile
            // reports failure.
            FileInfo wrong = new FileInfo(1001001, "Sample Mod", "SampleMod-1.0.0.jar", "release", null, 0, 0, url, List.of(),
                    new FileInfo.FileHashes("0".repeat(40), null, 0));
            assertFalse(service.downloadFile(wrong, artifacts.resolve("wrong.jar")));
            // The same file described without the FileHashes argument downloads successfully.
            assertTrue(service.downloadFile(new FileInfo(1001001, "Sample Mod", "SampleMod-1.0.0.jar", "release", 0, url),
                    artifacts.resolve("right.jar")));
        }
        service.shutdown();
    }

    @Test
    void expectedChecksTheLengthAndEveryGivenHash() throws Exception {
        // "content" is seven ASCII characters, so the file is 7 bytes long.
        Path file = Files.writeString(dir.resolve("file.jar"), "content");
        String sha1 = SafeFiles.digest(file, "SHA-1"), md5 = SafeFiles.digest(file, "MD5");
        // SHA1 is given in upper case and still matches, so hex case is ignored; the one-argument
        // digest fills the SHA256 entry.
        ArtifactValidator.expected(file, 7, Map.of("SHA1", sha1.toUpperCase(Locale.ROOT), "MD5", md5, "SHA256", SafeFiles.digest(file)));
        // A length of 0 with no hashes passes even though the file is 7 bytes long.
        ArtifactValidator.expected(file, 0, Map.of());
        // The length 8 differs from the actual 7, so the check throws.
        assertThrows(IOException.class, () -> ArtifactValidator.expected(file, 8, Map.of()));
        // SHA1 matches but MD5 does not, and one mismatch is enough to throw: every given hash
        // must match.
        assertThrows(IOException.class, () -> ArtifactValidator.expected(file, 7, Map.of("SHA1", sha1, "MD5", "0".repeat(32))));
    }
}
