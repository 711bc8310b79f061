/*
 * Runs each /updates command through a real server process against one shared folder and a
 * catalogue server loaded from the stubs directory. The @BeforeAll step builds that folder (a
 * sample mod jar, the plugin data folder and a config that turns the startup check off), starts
 * the server and joins three players with different permissions. The ordered tests build on one
 * another: the check fills the cache and badges that later tests read or clear, the config edits
 * are checked in config.json, and the last ordered test stops the server, installs the update with
 * UpdateCli and restarts on the same folder. The two unordered tests need no shared state: one
 * starts its own singleplayer server and one calls ModCommandSelection directly.
 */
package com.zallara.command;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallara.TestServer;
import com.zallara.model.InstalledMod;
import com.zallara.updater.UpdateCli;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import stubs.catalogue.CatalogueServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every /updates command as the server dispatches it, from the console and as players, on one server folder
 * holding sample-mod 1.0.0 (built from stubs/catalogue/projects) beside the plugin, with the catalogue stand-in.
 * The methods run in order on that one folder: the last one installs the update and restarts the server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandsTest {
    /**
     * The catalogue server is built from stubs/catalogue and serves every check and download in
     * this class.
     */
    static CatalogueServer catalogue;
    /**
     * data is the plugin's folder inside mods/, where config.json and lang/ live.
     */
    static Path folder, mods, data;
    /**
     * Replaced by the restarted server in the apply test, so stop() closes whichever process is
     * current.
     */
    static TestServer server;

    @BeforeAll
    static void start() throws IOException {
        // The stubs.dir system property must point at the stubs tree or Path.of fails.
        Path stubs = Path.of(System.getProperty("stubs.dir"));
        catalogue = CatalogueServer.start(stubs.resolve("catalogue"));
        folder = Files.createTempDirectory("commands");
        mods = folder.resolve("mods");
        data = mods.resolve("dotJunyo_zallaRa");
        Files.createDirectories(data);
        // zip walks the given path and packs the regular files under it as the entries of the
        // mods/ jar.
        TestServer.zip(mods.resolve("SampleMod-1.0.0.jar"), stubs.resolve("catalogue/projects/sample-mod/files/SampleMod-1.0.0.jar"));
        // No startup check, so that only the commands below check.
        Files.writeString(data.resolve("config.json"), "{\"autoUpdateOnStartup\": false}");
        // The config is written before the start so the plugin reads it while loading.
        server = TestServer.start(folder);
        run("join Ann");
        run("join Bob");
        run("join Cy");
        // The third player gets no permission and the second lacks zallara.ignore; the permission
        // tests rely on these differences.
        run("grant Ann zallara.ui zallara.check zallara.ignore");
        run("grant Bob zallara.ui zallara.check");
    }

    @AfterAll
    static void stop() throws IOException {
        // try/finally closes the catalogue even when closing the server throws.
        try {
            if (server != null) server.close();
        } finally {
            if (catalogue != null) catalogue.close();
        }
    }

    /** Types a console line; no reply may hold an untranslated key, nor the host report a missing document or element. */
    static String run(String line) {
        String out = server.run(line);
        // A "??" or a line starting with "  ! " fails the test with the full output as its
        // message.
        assertFalse(out.contains("??") || out.lines().anyMatch(l -> l.startsWith("  ! ")), out);
        return out;
    }

    static void contains(String out, String... parts) {
        // Each missing part fails with the part and the whole output, so the first absent text is
        // reported.
        for (String part : parts) assertTrue(out.contains(part), "no \"" + part + "\" in:\n" + out);
    }

    static String config() throws IOException {
        return Files.readString(data.resolve("config.json"));
    }

    @Test
    @Order(1)
    void helpSetupStatusListInfoPendingAndDebugDescribeTheServer() {
        // "upd" is accepted as a short form of "updates".
        String help = run("upd help");
        contains(help, "[ZallaRa] ZallaRa commands  ZallaRa 3.2.0", "A <mod> is a number from /updates list");
        // The help must list exactly 23 commands, each on a line starting with "  /updates ".
        assertEquals(23, help.lines().filter(l -> l.startsWith("  /updates ")).count(), help);
        contains(run("updates setup"), "Manual installation", "  4. Start the server or the game again.",
                "run /updates enable");
        // The two installed mods are the sample mod and the plugin jar itself.
        contains(run("updates status"), "Environment: Dedicated server", "Mods folder: " + mods,
                "Installation: manual, by the update script", "Last check: never", "Installed mods: 2");
        contains(run("updates list"), "#1  SampleMod  1.0.0", "#2  zallaRa  3.2.0");
        Path jar = mods.resolve("SampleMod-1.0.0.jar");
        contains(run("updates info samplemod"), "[ZallaRa] SampleMod  Zallara:SampleMod", "Version: 1.0.0",
                "CurseForge project: Not identified", "Status: Not checked", "Location: " + jar, "Size: ");
        // With two mods listed, "9" is an out-of-range number and matches nothing.
        contains(run("updates info 9"), "No installed mod matches \"9\"");
        contains(run("updates info nosuch"), "No installed mod matches \"nosuch\"");
        contains(run("updates pending"), "No operations are prepared.");
        // The early plugins folder does not exist yet; the enable test creates it.
        contains(run("updates debug info"), "Mods folder: " + mods + "  (writable)",
                "Early plugins folder: " + folder.resolve("earlyplugins") + "  (missing)", "Early copy: missing",
                "enableEarlyPlugin=false, autoUpdateOnStartup=false");
        // "d" is the short form of "debug".
        contains(run("updates d mods"), "#1  SampleMod  1.0.0  Zallara:SampleMod", "slug sample-mod",
                "#2  zallaRa  3.2.0  dotJunyo:zallaRa", "plugin | plugin-manager");
    }

    @Test
    @Order(2)
    void checkReportsTheUpdateAndTheUnresolvedModWithItsReason() {
        String check = run("updates check");
        contains(check, "2 mods checked", "1 of 2 identified on CurseForge", "1 update(s) available",
                "- SampleMod  1.0.0 -> 1.2.0-beta.1  beta", "1 mod(s) not identified on CurseForge",
                "- zallaRa  zallara-3.2.0.jar", "Possible matches were found, but the evidence is too weak to choose one.",
                "Run /updates apply", "[Bob] hud zallara:update_badge built", "1 mod update available");
        // Run from the console, the check prints no notification line; the player-run check in the
        // apply test does.
        assertFalse(check.contains("notification"), check);
        // The list now shows the status found by the preceding check.
        contains(run("updates list"), "#1  SampleMod  1.0.0  update available");
        contains(run("updates info SampleMod"), "CurseForge project: Sample Mod  https://www.curseforge.com/hytale/mods/sample-mod",
                "Status: Update available", "Update: 1.0.0 -> 1.2.0-beta.1");
        contains(run("updates debug check"), "Project: Sample Mod (sample-mod, 1001)",
                "Latest: 1.2.0-beta.1  SampleMod-1.2.0-beta.1.jar  beta", "Not found on CurseForge",
                "2 mods: 1 with updates, 0 up to date, 1 not found, 0 skipped.");
    }

    @Test
    @Order(3)
    void uiOpensForAPlayerAndDoneClearsEveryBadge() {
        // The console has no player to show the page to.
        contains(run("updates ui"), "The mod manager opens only for players in game.");
        // The third player holds no zallara.ui, so only a chat refusal comes back and no page
        // line.
        String denied = run("as Cy updates ui");
        contains(denied, "[Cy] chat: You do not have permission to use /updates ui.");
        assertFalse(denied.contains("page"), denied);
        // Opening the manager through the "menu" alias also removes that player's badge.
        contains(run("as Ann updates menu"), "[Ann] page ManagerPage built", "[Ann] hud zallara:update_badge removed");
        run("dismiss Ann");
        // The console's done clears the remaining badge and reports one notification dismissed.
        String done = run("updates done");
        contains(done, "Dismissed 1 update notification(s).", "[Bob] hud zallara:update_badge removed");
        contains(run("as Cy updates done"), "[Cy] chat: You do not have permission to use /updates done.");
    }

    @Test
    @Order(4)
    void policyPinIgnoreMappingAndGeneratedRulesAreSaved() throws IOException {
        // The policy is stored under the mod's group:name key, here addressed by list number.
        contains(run("updates policy 1 manual"), "Update policy of SampleMod: Manual");
        contains(config(), "\"Zallara:SampleMod\": \"manual\"");
        // An unknown policy word comes back as a failed command naming the mod.
        contains(run("updates policy SampleMod sometimes"), "The command failed: Invalid project policy: Zallara:SampleMod");
        contains(run("updates policy nosuch manual"), "No installed mod matches \"nosuch\"");
        // Addressed by jar file name; pinning stores the file id and sets the policy to pinned.
        contains(run("updates pin SampleMod-1.0.0.jar 1001002"), "SampleMod is pinned to CurseForge file 1001002.");
        contains(config(), "\"Zallara:SampleMod\": \"1001002\"", "\"Zallara:SampleMod\": \"pinned\"");
        contains(run("updates info 1"), "Update policy: Pinned (1001002)");
        contains(run("updates pin 1 abc"), "The command failed: Invalid pinned file ID");
        // "none" unpins, the policy falls back to manual and the file id leaves the config.
        contains(run("updates pin 1 none"), "SampleMod is no longer pinned; its update policy is now manual.");
        assertFalse(config().contains("1001002"));
        // Policy words are read without case.
        contains(run("updates policy 1 AUTOMATIC"), "Update policy of SampleMod: Automatic");

        // The first player holds zallara.ignore, so the reply arrives in chat.
        contains(run("as Ann updates ignore 1"), "[Ann] chat: [ZallaRa] SampleMod is no longer checked for updates.");
        contains(config(), "\"ignoredMods\": [\n    \"Zallara:SampleMod\"");
        contains(run("updates ignore samplemod"), "SampleMod is already ignored.");
        contains(run("updates list"), "#1  SampleMod  1.0.0  ignored");
        contains(run("updates unignore SampleMod-1.0.0.jar"), "SampleMod is checked for updates again.");
        contains(run("updates unignore 1"), "SampleMod is not ignored.");
        // A quoted name that matches no installed mod is saved as typed.
        contains(run("updates ignore \"Someone Else\""), "\"Someone Else\" was saved as typed.");
        contains(run("updates unignore \"Someone Else\""), "Someone Else is checked for updates again.");
        contains(config(), "\"ignoredMods\": []");

        // A full project URL is reduced to its slug.
        contains(run("updates mapping add 1 https://www.curseforge.com/hytale/mods/sample-mod"),
                "SampleMod is now linked to the CurseForge project sample-mod.");
        // "cf ls" is a short form of "mapping list".
        contains(run("updates cf ls"), "Zallara:SampleMod  -> sample-mod");
        contains(run("updates info 1"), "CurseForge link: sample-mod");
        // A value with slashes that is not a project URL is refused.
        contains(run("updates mapping add 1 not/a/slug"), "\"not/a/slug\" is not a CurseForge project URL or slug.");
        contains(run("updates mapping remove 1"), "The CurseForge link of SampleMod was removed.");
        contains(run("updates mapping list"), "No CurseForge links are saved.");

        contains(run("updates generated add SampleMod*"), "Generated pack rule added: SampleMod*", "Matching packs: 1",
                "- SampleMod  " + mods.resolve("SampleMod-1.0.0.jar"));
        // The rule count is also written to roots.properties in the .updates folder.
        contains(Files.readString(mods.resolve(".updates/roots.properties")), "generated.count=1");
        contains(run("updates list"), "#1  SampleMod  1.0.0  generated");
        contains(run("updates generated list"), "- SampleMod*  1 pack(s)", "- SampleMod  matched by SampleMod*");
        // Rules matching the plugin jar or the data folder are saved with a warning; the removal
        // loop below expects all three to exist.
        contains(run("updates generated add zallara-*"), "which is a plugin, not a generated pack");
        contains(run("updates generated add dotJunyo_*"), "The rule matches the folder dotJunyo_zallaRa");
        contains(run("updates generated add ../x"), "Invalid pattern:");
        for (String rule : List.of("SampleMod*", "zallara-*", "dotJunyo_*")) {
            contains(run("updates generated rm " + rule), "Generated pack rule removed: " + rule);
        }
        contains(run("updates generated remove nope"), "No generated pack rule nope.");
        contains(config(), "\"generatedPacks\": []");
    }

    @Test
    @Order(5)
    void cacheLanguageAndReload() throws IOException {
        // The check cached the sample mod's project.
        contains(run("updates cache stats"), "Projects: 1", "Slugs: ");
        contains(run("updates cache purge"), "Cached CurseForge data cleared.");
        contains(run("updates cache stats"), "Projects: 0", "Slugs: 0");

        // Only one message is translated; the reply below must use it with the language name and
        // locale filled in.
        Files.writeString(data.resolve("lang/de-de.json"), """
                {"_meta": {"locale": "de-de", "language": "Deutsch", "author": "Tester", "version": "1"},
                 "commands": {"lang": {"changed": "Sprache ist jetzt {0} ({1})."}}}""");
        contains(run("updates lang list"), "- de-de  Deutsch  by Tester", "- en-us  English  by zallaRa Team  (current)",
                data.resolve("lang").toString());
        // The locale is matched without case and stored in lower case.
        contains(run("updates lang de-DE"), "Sprache ist jetzt Deutsch (de-de).", "Translation by Tester");
        contains(config(), "\"language\": \"de-de\"");
        contains(run("updates lang xx-yy"), "Language xx-yy was not found.");
        contains(run("updates lang en-us"), "Language changed to English (en-us).");

        // The config file is edited behind the plugin's back; reload must pick up both values.
        JsonObject json = JsonParser.parseString(config()).getAsJsonObject();
        json.addProperty("checkIntervalHours", 0);
        json.addProperty("language", "de-de");
        Files.writeString(data.resolve("config.json"), json.toString());
        contains(run("updates reload"), "Configuration and language reloaded.", "Periodic check: off");
        contains(run("updates lang list"), "- de-de  Deutsch  by Tester  (current)");
        // Switched back so that later English assertions hold.
        run("updates lang en-us");
    }

    @Test
    @Order(6)
    void enableCopiesThePluginIntoEarlyPluginsAndDisableTurnsItOff() throws IOException {
        Path early = folder.resolve("earlyplugins/zallara-3.2.0.jar");
        contains(run("updates enable"), "Automatic installation enabled", "Early copy: " + early,
                "1. Add --accept-early-plugins to the server start command.");
        // Equal sizes serve as the check that the plugin jar was copied.
        assertEquals(Files.size(mods.resolve("zallara-3.2.0.jar")), Files.size(early));
        contains(config(), "\"enableEarlyPlugin\": true");
        contains(Files.readString(mods.resolve(".updates/roots.properties")), "earlyApplyEnabled=true");
        contains(run("updates status"), "Installation: automatic at restart", "Early copy: installed");
        contains(run("updates setup"), "Automatic installation is active.");
        // Turning it off leaves the early copy where it is.
        contains(run("updates off"), "Automatic installation is off.", "The early copy stays in the early plugins folder");
        assertTrue(Files.isRegularFile(early));
        contains(config(), "\"enableEarlyPlugin\": false");
        contains(Files.readString(mods.resolve(".updates/roots.properties")), "earlyApplyEnabled=false");
    }

    @Test
    @Order(7)
    void applyQueuesTheUpdateTheScriptInstallsItAndRollbackQueuesTheOldFile() throws IOException {
        contains(run("as Ann updates ignore zallaRa"), "zallaRa is no longer checked for updates.");
        contains(run("updates apply"), "1 update(s) downloaded, verified and prepared.",
                "Stop the server and run the update script");
        Path queue = mods.resolve(".updates");
        contains(Files.readString(queue.resolve("updates.plan")), "plan.0.action=UPDATE");
        try (var files = Files.walk(queue.resolve("artifacts"))) {
            assertTrue(files.anyMatch(f -> f.endsWith("SampleMod-1.2.0-beta.1.jar")));
        }
        String pending = run("updates pending");
        // The 36-character operation id is kept for the rollback after the restart.
        Matcher idMatch = Pattern.compile("Update  SampleMod 1\\.2\\.0-beta\\.1  ([0-9a-f-]{36})").matcher(pending);
        assertTrue(idMatch.find(), pending);
        contains(pending, "run " + queue.resolve("apply_updates.sh") + " to install them");
        contains(run("updates preflight"), "- Ready  SampleMod", "1 ready, 0 blocked.");
        contains(run("updates rollback list"), "There are no completed operations to roll back.");

        // The server must be stopped before the update script runs; UpdateCli runs in this JVM
        // against .updates and must return 0.
        server.stop();
        assertEquals(0, UpdateCli.run(new String[] {"--root", queue.toString(), "--apply-all"}));
        assertTrue(Files.isRegularFile(mods.resolve("SampleMod-1.2.0-beta.1.jar")));
        assertFalse(Files.exists(mods.resolve("SampleMod-1.0.0.jar")));
        // TestServer.start copies the plugin jar into mods/ again, and that copy fails if the file
        // already exists.
        Files.delete(mods.resolve("zallara-3.2.0.jar"));
        // The new process knows no players, so the player joins and is granted again.
        server = TestServer.start(folder);
        run("join Ann");
        run("grant Ann zallara.check");

        // Run by a player, the check answers both in chat and as a notification.
        contains(run("as Ann updates check"), "[Ann] chat: [ZallaRa] All mods are up to date.",
                "[Ann] notification Success: All mods are up to date");
        // The completed operation keeps the id shown while it was pending.
        contains(run("updates rollback list"), "Completed operations  1", "Update  SampleMod 1.2.0-beta.1  " + idMatch.group(1));
        contains(run("updates rollback " + idMatch.group(1)), "Rollback of " + idMatch.group(1) + " scheduled.");
        contains(run("updates pending"), "Roll back  SampleMod");
        // The plan now holds a rollback whose target is the old jar path.
        contains(Files.readString(queue.resolve("updates.plan")), "plan.0.action=ROLLBACK",
                "target=" + mods.resolve("SampleMod-1.0.0.jar"));
        // "0" is not an operation id and the rollback is refused.
        contains(run("updates rollback 0"), "The rollback could not be scheduled: Invalid operation ID");
    }

    @Test
    void enableIsRefusedInSingleplayer() throws IOException {
        // Its own temporary folder, deleted by close at the end of the try.
        try (TestServer single = TestServer.start("--singleplayer")) {
            String setup = single.run("updates setup");
            contains(setup, "Singleplayer: prepared updates are installed with the game closed", "  4. ");
            contains(single.run("updates enable"), "Automatic installation is only available on dedicated servers.");
            // The refused enable creates no early plugins folder.
            assertFalse(Files.exists(single.folder().resolve("earlyplugins")));
            contains(single.run("updates status"), "Environment: Singleplayer", "Installation: with the game closed");
        }
    }

    @Test
    void modArgumentsResolveByNumberThenPathThenName() {
        // The first mod is named "Two" and the second's file is 2.jar; two mods share the name
        // "Shared".
        InstalledMod first = mod("a/One.jar", "Two"), second = mod("b/2.jar", "Shared"), third = mod("c/Three.jar", "Shared");
        List<InstalledMod> shown = List.of(first, second, third);
        // A number is a list position, even where a mod is named by it, and one out of range matches nothing.
        assertSame(second, ModCommandSelection.resolve(" 2 ", shown).mod());
        assertNull(ModCommandSelection.resolve("4", shown).mod());
        // An absolute file path selects its mod.
        assertSame(third, ModCommandSelection.resolve(third.getFile().getAbsolutePath(), shown).mod());
        // Names match without case.
        assertSame(first, ModCommandSelection.resolve("two", shown).mod());
        // Two mods named "Shared" give no mod and an ambiguous result.
        ModCommandSelection.Result shared = ModCommandSelection.resolve("SHARED", shown);
        assertNull(shared.mod());
        assertTrue(shared.ambiguous());
    }

    private static InstalledMod mod(String file, String name) {
        InstalledMod mod = new InstalledMod(new File(file));
        mod.setModName(name);
        return mod;
    }
}
