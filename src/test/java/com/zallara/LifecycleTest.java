/*
 * Runs the built plugin inside TestServer against a local catalogue server, which is started once
 * for the class, and checks what the plugin prints, writes and leaves running. Each test builds a
 * fresh server folder with folder(), drives it with console commands through run(), and reads its
 * output through startup(), waitFor() and expect(). Colour codes are removed with plain() before
 * any text is matched. admin() makes Ann a player who can receive update badges and notifications.
 * RestartTest reuses the catalogue, folder(), plain(), STUBS and JAR.
 */
package com.zallara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallara.updater.UpdateApplier;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.catalogue.CatalogueServer;

/** The plugin's start, background jobs, live settings and shutdown, as the stand-in server runs them. */
class LifecycleTest {
    /**
     * Both paths come from system properties the build sets; if one is unset, Path.of receives
     * null and the class fails to initialize.
     */
    static final Path STUBS = Path.of(System.getProperty("stubs.dir"));
    /**
     * Only the file name is kept, so the same name can be found in mods/ and in earlyplugins/.
     */
    static final String JAR = Path.of(System.getProperty("plugin.jar")).getFileName().toString();
    /**
     * Shared by every test in this class and, through catalogue() and closeCatalogue(), by
     * RestartTest.
     */
    static CatalogueServer catalogue;

    @BeforeAll
    static void catalogue() throws IOException {
        // Serves the same stub tree that folder() takes SampleMod 1.0.0 from, so the check finds
        // newer files for it.
        catalogue = CatalogueServer.start(STUBS.resolve("catalogue"));
    }

    @AfterAll
    static void closeCatalogue() {
        // The null check covers a start() that threw, because JUnit still runs @AfterAll methods
        // when @BeforeAll fails.
        if (catalogue != null) catalogue.close();
    }

    /** A server folder whose mods/ holds SampleMod 1.0.0 and, when given, ZallaRa's config.json. */
    static Path folder(String config) throws IOException {
        // Every call makes a new temporary directory, so tests never share a config, a plan, logs
        // or a cache.
        Path folder = Files.createTempDirectory("server");
        Path data = Files.createDirectories(folder.resolve("mods/dotJunyo_zallaRa"));
        // Writing the config before start lets a test choose the settings the plugin first loads;
        // the text is written as given, so invalid values reach the plugin unchanged.
        if (config != null) Files.writeString(data.resolve("config.json"), config);
        // The installed file is the catalogue's own 1.0.0 jar, which the tests expect the check to
        // report as 1.0.0 -> 1.2.0-beta.1.
        TestServer.zip(folder.resolve("mods/SampleMod-1.0.0.jar"), STUBS.resolve("catalogue/projects/sample-mod/files/SampleMod-1.0.0.jar"));
        return folder;
    }


    /**
     * Reads the file the plugin wrote or saved; it throws if the plugin never wrote one.
     */
    static JsonObject config(Path folder) throws IOException {
        return JsonParser.parseString(Files.readString(folder.resolve("mods/dotJunyo_zallaRa/config.json"))).getAsJsonObject();
    }

    /** What the server printed without its console colours. */
    static String plain(String printed) {
        // Removes ANSI colour sequences: ESC, "[", any digits and semicolons, then "m". For
        // example, ESC[0;32mOK becomes OK.
        return printed.replaceAll("\u001B\\[[;\\d]*m", "");
    }

    /** The output, followed by what the server prints until the text if the output does not hold it yet. */
    static String expect(TestServer server, String printed, String text) {
        // Checking the text already at hand first avoids waiting for a line that has already been
        // printed.
        return printed.contains(text) ? printed : printed + server.waitFor(text);
    }

    static void admin(TestServer server) {
        server.run("join Ann");
        // With these permissions Ann receives the update badge and the periodic notification that
        // the tests wait for.
        server.run("grant Ann zallara.ui zallara.check");
    }

    @Test
    void startsWithDefaultsChecksFiveSecondsLaterAndSavesOnStop() throws Exception {
        try (TestServer server = TestServer.start(folder(null))) {
            admin(server);
            String startup = plain(server.startup());
            Path data = server.folder().resolve("mods/dotJunyo_zallaRa");
            JsonObject config = config(server.folder());
            assertTrue(config.get("autoUpdateOnStartup").getAsBoolean());
            // One assertion covers both defaults, so it fails if either autoDownloadUpdates or
            // enableEarlyPlugin is on.
            assertFalse(config.get("autoDownloadUpdates").getAsBoolean() || config.get("enableEarlyPlugin").getAsBoolean());
            assertEquals(12, config.get("checkIntervalHours").getAsInt());
            assertEquals("en-us", config.get("language").getAsString());
            assertTrue(Files.isRegularFile(data.resolve("lang/en-us.json")));
            assertTrue(startup.contains("Language English (en-us)  -  mods folder " + data.getParent()), startup);
            assertTrue(startup.contains("Manual installation: prepared updates are installed by a script"), startup);
            assertTrue(startup.contains("First check in 5 s, then every 12 h."), startup);
            String log = Files.readString(data.resolve("logs/ZallaRa-" + LocalDate.now() + ".log"));
            assertTrue(log.contains("---- ZallaRa 3.2.0 started ----") && log.contains("First check in 5 s"), log);

            // The clock starts only after startup output was read, so part of the 5 s delay has
            // already passed; the 3 s bound leaves that margin.
            long started = System.nanoTime();
            String found = plain(server.waitFor("mods checked in"));
            assertTrue(System.nanoTime() - started > 3_000_000_000L, "The check ran before its 5 s delay:\n" + found);
            assertTrue(found.contains("Startup update check  2 mods checked in"), found);
            // Waits for the badge to be built, then for its #Count element, so the printed count
            // text is present before it is matched.
            found = plain(server.waitFor("[Ann] hud zallara:update_badge built") + server.waitFor("#Count"));
            assertTrue(found.contains("SampleMod  1.0.0 -> 1.2.0-beta.1") && found.contains("1 mod update available"), found);
            assertFalse(found.contains("??") || found.contains("  ! "), found);
            // autoDownloadUpdates is off by default, so a check only reports the update and writes
            // no plan.
            assertFalse(Files.exists(server.folder().resolve("mods/.updates/updates.plan")), "Nothing is prepared without autoDownloadUpdates");
            // The cache does not exist before stop; the check after stop shows it is written on
            // shutdown and lists sample-mod.
            assertFalse(Files.exists(data.resolve("cache/mod_cache.json")));

            String end = server.stop();
            assertTrue(end.contains("ZallaRa stopped."), end);
            assertTrue(end.contains("Threads left running after shutdown: none"), end);
            assertTrue(Files.readString(data.resolve("cache/mod_cache.json")).contains("\"sample-mod\""));
            // Acquiring the lease succeeds only while no process holds it, so this shows the
            // plugin released its lease when it stopped.
            UpdateApplier.acquireLease(server.folder()).close();
        }
    }

    @Test
    void refusesAnUnsupportedServerAndCleansUpWhenSetupOrStartFails() throws Exception {
        // The test server reports this property as its version; it is cleared in finally so later
        // tests see the default version.
        System.setProperty("stubs.server.version", "0.9.0");
        try (TestServer server = TestServer.start(folder(null))) {
            assertTrue(server.startup().contains("failed in setup: java.lang.IllegalStateException: ZallaRa initialization failed"
                    + " <- java.lang.IllegalStateException: ZallaRa requires Hytale >=1.0.0; detected 0.9.0"), server.startup());
            // Setup failed before the plugin wrote its defaults, so no config exists and no
            // command was registered.
            assertFalse(Files.exists(server.folder().resolve("mods/dotJunyo_zallaRa/config.json")));
            assertTrue(server.run("updates status").contains("Unknown command: updates"));
        } finally {
            System.clearProperty("stubs.server.version");
        }

        // 9999 is outside 0 to 720, so setup fails; the file must then be left exactly as written.
        String broken = "{\"checkIntervalHours\": 9999}";
        try (TestServer server = TestServer.start(folder(broken))) {
            String startup = plain(server.startup());
            assertTrue(startup.contains("failed in setup") && startup.contains("checkIntervalHours must be between 0 and 720"), startup);
            assertTrue(startup.contains("ZallaRa stopped."), startup);
            assertEquals(broken, Files.readString(server.folder().resolve("mods/dotJunyo_zallaRa/config.json")));
            // Even after a failed setup, shutdown must leave no threads running.
            assertTrue(server.stop().contains("Threads left running after shutdown: none"));
        }

        // Another process holds the installation lease, so start cannot register the queue.
        Path folder = folder(null);
        // The lease is opened first, so it is closed only after the server has closed.
        try (UpdateApplier.Lease held = UpdateApplier.acquireLease(folder); TestServer server = TestServer.start(folder)) {
            String startup = plain(server.startup());
            assertTrue(startup.contains("failed in start") && startup.contains("another update script is running"), startup);
            // The missing "Started dotJunyo" line shows the plugin never reported itself as
            // started after start failed.
            assertTrue(startup.contains("ZallaRa stopped.") && !startup.contains("Started dotJunyo"), startup);
            assertTrue(server.run("updates status").contains("Unknown command: updates"));
            assertTrue(server.stop().contains("Threads left running after shutdown: none"));
        }
    }

    @Test
    void reloadAndSettingsSaveTakeEffectLive() throws Exception {
        // With the startup check off, only the explicit check below builds badges.
        Path folder = folder("{\"autoUpdateOnStartup\": false}");
        // Adds the plugin whose call command runs "call periodic" at the end.
        TestServer.callerJar(folder.resolve("mods/caller.jar"));
        Files.createDirectories(folder.resolve("mods/dotJunyo_zallaRa/lang"));
        // A language file that defines only the reload success text, so the reload output proves
        // that the language changed.
        Files.writeString(folder.resolve("mods/dotJunyo_zallaRa/lang/xx-test.json"), "{\"_meta\": {\"locale\": \"xx-test\","
                + " \"language\": \"Test\"}, \"commands\": {\"reload\": {\"success\": \"Reloaded in test language.\"}}}");
        try (TestServer server = TestServer.start(folder)) {
            assertTrue(plain(server.startup()).contains("Startup check is off; checks every 12 h."), server.startup());
            admin(server);
            server.run("join Bob");
            server.run("grant Bob zallara.ui zallara.check");
            server.run("grant Ann zallara.settings");
            // Bob also gets a badge; it is needed later to show that saving settings affects other
            // players.
            expect(server, server.run("updates check"), "[Bob] hud zallara:update_badge built");

            JsonObject config = config(folder);
            config.addProperty("debugMode", true);
            config.addProperty("language", "xx-test");
            Files.writeString(folder.resolve("mods/dotJunyo_zallaRa/config.json"), config.toString());
            String reload = plain(server.run("updates reload"));
            // The debugMode and language set above both take effect on reload, without a restart.
            assertTrue(reload.contains("debug  Log level: DEBUG") && reload.contains("Reloaded in test language."), reload);

            // Ann saves new settings on the manager page: periodic checks every 24 h, and no notifications.
            String page = expect(server, server.run("as Ann updates ui"), "[Ann] page ManagerPage built")
                    + server.run("click Ann #NavSettings #Button") + server.run("click Ann #SetChecksRows[2] #Input 24")
                    + server.run("click Ann #SetChecksRows[3] #Switch false") + server.run("click Ann #SetSave");
            // The confirm dialog completes the save, and waiting for Bob's badge to be removed
            // shows that disabling notifications reached other players.
            page = expect(server, page + server.run("click Ann #DialogConfirm"), "[Bob] hud zallara:update_badge removed");
            assertFalse(page.contains("??") || page.contains("  ! ") || page.contains("has no event bound"), page);
            assertEquals(24, config(folder).get("checkIntervalHours").getAsInt());
            // ApiCaller rounds the remaining delay to hours, for example 86390 s to 24 h, so the
            // periodic check was rescheduled to the new interval.
            assertTrue(server.run("call periodic").contains("Periodic check due in 24 h"));
        }
    }

    @Test
    void publicApiChecksAndPreparesAndThePeriodicCheckNotifiesAdmins() throws Exception {
        Path folder = folder("{\"autoUpdateOnStartup\": false}");
        TestServer.callerJar(folder.resolve("mods/caller.jar"));
        try (TestServer server = TestServer.start(folder)) {
            admin(server);
            // ApiCaller invokes the public no-argument method by reflection, as another plugin
            // would.
            expect(server, server.run("call triggerUpdateCheck"), "[Ann] hud zallara:update_badge built");

            // "call periodic" prints the delay until the next periodic check and then runs that
            // check at once, so its report and Ann's notification appear in this output.
            String periodic = plain(server.run("call periodic"));
            assertTrue(periodic.contains("Periodic check due in 12 h"), periodic);
            assertTrue(periodic.contains("Periodic update check  ") && periodic.contains("SampleMod  1.0.0 -> 1.2.0-beta.1"), periodic);
            assertTrue(periodic.contains("Next check in 12 h."), periodic);
            assertTrue(periodic.contains("[Ann] notification Warning: 1 mod update(s) available | Open /updates ui"), periodic);

            // The update runs in the background, so the loop polls every 100 ms, for up to 30 s,
            // until the plan file names SampleMod.
            server.run("call triggerUpdateAll");
            Path plan = folder.resolve("mods/.updates/updates.plan");
            for (long end = System.nanoTime() + 30_000_000_000L; System.nanoTime() < end
                    && !(Files.exists(plan) && Files.readString(plan).contains("SampleMod")); ) Thread.sleep(100);
            assertTrue(server.run("updates status").contains("Prepared operations: 1"));
        }
    }

}
