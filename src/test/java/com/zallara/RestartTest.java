/*
 * Checks that operations prepared during one server run are installed, or kept with a reason, when
 * the server starts again in the same folder. Each test starts a first server and stops it
 * explicitly, then calls restart(), which removes the plugin jar from mods/ and starts again with
 * extra options such as --accept-early-plugins. The catalogue, the server folder, plain() and JAR
 * are taken from LifecycleTest.
 */
package com.zallara;

import static com.zallara.LifecycleTest.JAR;
import static com.zallara.LifecycleTest.folder;
import static com.zallara.LifecycleTest.plain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Prepared operations installed when the server starts again. */
class RestartTest {
    /**
     * The built jar, compared byte for byte with the early copy in earlyplugins/.
     */
    static final Path PLUGIN = Path.of(System.getProperty("plugin.jar"));

    @BeforeAll
    static void catalogue() throws IOException {
        // Delegates to LifecycleTest, so both classes use the single static catalogue field.
        LifecycleTest.catalogue();
    }

    @AfterAll
    static void closeCatalogue() {
        LifecycleTest.closeCatalogue();
    }

    /** Starts the server again in the same folder; the harness copies the plugin jar into mods/ anew. */
    static TestServer restart(Path folder, String... options) throws IOException {
        // Files.delete throws if the jar is absent, so restart() expects the previous start to
        // have placed it.
        Files.delete(folder.resolve("mods").resolve(JAR));
        return TestServer.start(folder, options);
    }

    @Test
    void preparesAtStartupAndInstallsAtRestartWithTheEarlyPlugin() throws Exception {
        Path folder = folder("{\"autoDownloadUpdates\": true, \"enableEarlyPlugin\": true}");
        Path early = Files.createDirectories(folder.resolve("earlyplugins")).resolve(JAR);
        Files.copy(PLUGIN, early);
        // Adding a file inside the copied jar makes it differ from PLUGIN, so the plugin treats
        // the early copy as outdated; the zip file system writes the change when it closes.
        try (FileSystem jar = FileSystems.newFileSystem(early)) {
            Files.writeString(jar.getPath("older-build.txt"), "an older build of the early copy");
        }
        TestServer first = TestServer.start(folder);
        String startup = plain(first.startup());
        assertTrue(startup.contains("The early copy is outdated; its update to 3.2.0 was prepared for the next restart."), startup);
        assertTrue(startup.contains("Automatic installation is on: prepared updates are installed at restart."), startup);
        String check = plain(first.waitFor("mods checked in") + first.waitFor("1.2.0-beta.1"));
        assertTrue(check.contains("SampleMod  1.0.0 -> 1.2.0-beta.1"), check);
        // The two operations are the SampleMod update and the early copy's update.
        assertTrue(plain(first.run("updates status")).contains("Prepared operations: 2"));
        first.stop();
        // After stop the new jar is still absent, so prepared updates are not installed while the
        // server runs.
        assertFalse(Files.exists(folder.resolve("mods/SampleMod-1.2.0-beta.1.jar")));

        try (TestServer second = restart(folder, "--accept-early-plugins")) {
            startup = plain(second.startup());
            assertTrue(startup.contains("[ZallaRa-Early] ZallaRa 3.2.0: installing 2 prepared operation(s) before mods load"), startup);
            assertTrue(startup.contains("OK    SampleMod 1.2.0-beta.1") && startup.contains("OK    ZallaRa early synchronization 3.2.0"), startup);
            assertTrue(startup.contains("2 installed, 0 kept for the next restart."), startup);
            // The early plugin hands its installation lease to the plugin, which could not start without it.
            assertTrue(startup.contains("Started dotJunyo:zallaRa 3.2.0"), startup);
            assertTrue(Files.isRegularFile(folder.resolve("mods/SampleMod-1.2.0-beta.1.jar")));
            assertFalse(Files.exists(folder.resolve("mods/SampleMod-1.0.0.jar")));
            // A mismatch of -1 means the files are identical: the early copy was replaced by the
            // current build.
            assertEquals(-1, Files.mismatch(PLUGIN, early));
        }
    }

    @Test
    void keepsPreparedOperationsThatCannotBeInstalledWithTheirReason() throws Exception {
        // The startup check is off, so the update is prepared only by "updates apply" below.
        Path folder = folder("{\"autoUpdateOnStartup\": false, \"enableEarlyPlugin\": true}");
        TestServer first = TestServer.start(folder);
        // No early copy existed, so the plugin installed one and reports the start option it
        // needs.
        assertTrue(plain(first.startup()).contains("Early copy installed in " + folder.resolve("earlyplugins")
                + ". Add --accept-early-plugins to the start command"), first.startup());
        assertEquals(-1, Files.mismatch(PLUGIN, folder.resolve("earlyplugins").resolve(JAR)));
        assertTrue(first.run("updates apply").contains("1 update(s) downloaded, verified and prepared."));
        first.stop();
        // The installed mod changes while the server is stopped.
        TestServer.zip(folder.resolve("mods/SampleMod-1.0.0.jar"), LifecycleTest.STUBS.resolve("catalogue/projects/sample-library/files/SampleLib-1.0.0.jar"));

        TestServer second = restart(folder, "--accept-early-plugins");
        String startup = plain(second.startup());
        assertTrue(startup.contains("KEPT  SampleMod 1.2.0-beta.1") && startup.contains("0 installed, 1 kept for the next restart."), startup);
        // Waits on the startup output until the review message that lists kept operations appears.
        String review = plain(LifecycleTest.expect(second, second.startup(), "Resolve the reason shown"));
        assertTrue(review.contains("1 prepared operation(s) cannot be installed yet:\n") && review.contains("  SampleMod"), review);
        // Disables automatic installation, which the third start reports as the reason it kept the
        // operation.
        second.run("updates disable");
        second.stop();

        try (TestServer third = restart(folder, "--accept-early-plugins")) {
            startup = plain(third.startup());
            assertTrue(startup.contains("[ZallaRa-Early] 1 prepared operation(s) kept: automatic installation is off"), startup);
            assertFalse(Files.exists(folder.resolve("mods/SampleMod-1.2.0-beta.1.jar")));
        }
    }
}
