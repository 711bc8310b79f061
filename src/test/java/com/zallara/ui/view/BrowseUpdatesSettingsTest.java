/*
 * Drives the mod manager UI through one joined player and checks the UI commands and files that
 * each click produces. start builds a catalogue folder and a server folder under the shared temp
 * directory, starts both servers, grants the player every permission in ALL and opens the manager
 * page. Every test then goes through click or act, which send a console line to whichever server
 * the static field holds and return the text the assertions search. State carries over between
 * tests: the prepared-operations plan built in the second test is applied in the third, and later
 * tests read config.json as earlier saves left it.
 */
package com.zallara.ui.view;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallara.TestServer;
import com.zallara.updater.UpdateCli;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import stubs.catalogue.CatalogueServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mod manager's Browse, Updates and Settings sections, used by a joined player on the stand-in server: each
 * click sends the event the page bound to that element, and the UI commands the page sends back are read.
 * The tests share one server folder and run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BrowseUpdatesSettingsTest {
    /**
     * Read when the class loads; if the stubs.dir property is unset, Path.of gets null and class
     * initialisation fails with a NullPointerException.
     */
    static final Path STUBS = Path.of(System.getProperty("stubs.dir"));
    /**
     * Space-separated permission list given to the grant command, once in start and again after
     * the server restart in the third test.
     */
    static final String ALL = "zallara.ui zallara.check zallara.apply zallara.settings zallara.cache zallara.ignore"
            + " zallara.mapping zallara.mapping.add zallara.rollback zallara.enable zallara.disable";
    /**
     * A static TempDir is created once for the whole class, so every test sees the same folders.
     */
    @TempDir
    static Path dir;
    /**
     * Kept so the catalogue can be started again on the same files after the first test closes it.
     */
    static Path catalogueFolder;
    static Path folder;
    static CatalogueServer catalogue;
    static TestServer server;

    /** The sample catalogue plus 21 small projects, so popular mods fill two pages; SampleMod 1.1.0 installed. */
    @BeforeAll
    static void start() throws IOException {
        catalogueFolder = dir.resolve("catalogue");
        copy(STUBS.resolve("catalogue"), catalogueFolder);
        // With 20 rows per page, the assertions expect 24 popular entries: 20 on page 1 and rows 0
        // to 3 on page 2.
        for (int i = 1; i <= 21; i++) {
            Path project = Files.createDirectories(catalogueFolder.resolve("projects/filler-%02d".formatted(i)));
            // For i = 1 the project gets id 2001, name Filler 01 and 101 downloads; Filler 01 has
            // the lowest count of the fillers, and the second page expects it in its last row.
            Files.writeString(project.resolve("project.json"), ("{\"id\": %d, \"name\": \"Filler %02d\", \"author\": \"Test\","
                    + " \"categories\": [\"Utility\"], \"download_count\": %d, \"files\": []}").formatted(2000 + i, i, 100 + i));
        }
        catalogue = CatalogueServer.start(catalogueFolder);
        folder = dir.resolve("server");
        // The folder must exist before writeString, which does not create parent directories.
        Files.createDirectories(folder.resolve("mods/dotJunyo_zallaRa"));
        Files.writeString(folder.resolve("mods/dotJunyo_zallaRa/config.json"), "{\"autoUpdateOnStartup\": false, \"maxRetries\": 0}");
        // This jar is rewritten and restored byte for byte in the third test.
        TestServer.jar(folder.resolve("mods/SampleMod-1.1.0.jar"), "Zallara:SampleMod", "1.1.0", "sample-mod");
        server = TestServer.start(folder);
        server.run("join Ann");
        server.run("grant Ann " + ALL);
        // The ignore entry and the mapping below become row 0 of the two lists that the sixth test
        // removes.
        server.run("as Ann updates ignore SomeMod");
        server.run("as Ann updates mapping add SampleMod sample-mod");
        // All later clicks address elements of the page this command builds.
        act("as Ann updates ui", "[Ann] page ManagerPage built");
    }

    @AfterAll
    static void stop() throws IOException {
        // Null checks cover a start that threw before a server was assigned.
        if (server != null) server.close();
        if (catalogue != null) catalogue.close();
    }

    @Test
    @Order(1)
    void browseListsPagesSearchesFiltersAndRetriesAfterAFailure() throws IOException {
        String popular = click("#NavBrowse #Button", "#Browse #BrPage.Text = \"Page 1\"", "#Browse #BrNext.Disabled");
        // Row 19 being present shows a full first page of 20 rows.
        assertTrue(popular.contains("#BrCount.Text = \"Popular mods\"") && popular.contains("#BrRows[19] #Name.Text"), popular);
        assertTrue(popular.contains("#BrRows[0] #Name.Text = \"Wild Critters\"") && popular.contains("#BrNext.Disabled = false"), popular);
        String next = click("#Browse #BrNext", "#Browse #BrPage.Text = \"Page 2\"", "#Browse #BrNext.Disabled = true");
        // Row 3 with no row 4 means page 2 holds the last 4 of the 24 entries.
        assertTrue(next.contains("#BrRows[3] #Name.Text = \"Filler 01\"") && !next.contains("#BrRows[4] #Name"), next);
        assertTrue(next.contains("#BrPrev.Disabled = false") && next.contains("#BrNext.Disabled = true"), next);
        click("#Browse #BrPrev", "#Browse #BrPage.Text = \"Page 1\"", "#Browse #BrPrev.Disabled = true");

        // Typing into the field only sends a Query event; the search itself runs on the button
        // click below.
        click("#Browse #BrSearch sample", "Ann sends {\"Action\":\"Query\"");
        String found = click("#Browse #BrSearchButton", "#Browse #BrCount.Text = \"2 results\"", "#Browse #BrRows.Visible = true");
        assertTrue(found.contains("Ann sends {\"Action\":\"Search\",\"Target\":\"browse\",\"@Query\":\"sample\"}"), found);
        assertTrue(found.contains("#BrRows[0] #Name.Text = \"Sample Mod\"") && found.contains("#BrRows[1] #Name.Text = \"Sample Library\""), found);
        // Enter in the emptied search field sends the query the field now holds.
        act("event Ann {\"Action\":\"Search\",\"Target\":\"browse\",\"@Query\":\"\"}", "#Browse #BrCount.Text = \"Popular mods\"");
        // The mobs filter leaves only Wild Critters, whose Select binding carries 1003 as its
        // argument.
        String mobs = click("#Browse #BrSort mobs", "Searching...", "#BrRows[0] #Select {Action=Select, Target=browse, Arg=1003}");
        assertTrue(mobs.contains("#BrRows[0] #Name.Text = \"Wild Critters\"") && !mobs.contains("#BrRows[1] #Name"), mobs);

        // With the catalogue closed, the next search fails and shows the error box.
        catalogue.close();
        String failed = click("#Browse #BrSort all", "#Browse #BrErrorBox.Visible = true");
        assertTrue(failed.contains("#Browse #BrCount.Text = \"Search failed\""), failed);
        // The new server replaces the field's value, so stop closes the one still running.
        catalogue = CatalogueServer.start(catalogueFolder);
        String again = click("#Browse #BrRetry", "#Browse #BrPage.Text = \"Page 1\"");
        assertTrue(again.contains("#BrErrorBox.Visible = false") && again.contains("#BrRows[0] #Name.Text = \"Wild Critters\""), again);
    }

    @Test
    @Order(2)
    void projectDetailInstallsACatalogueModAndChangesAVersionAfterItsQuestions() throws IOException {
        // Row 1 of the first page is Sample Mod, so its overview opens before Wild Critters is
        // chosen.
        String sample = click("#Browse #BrRows[1] #Select", "#BodyOverview #Description.Text = \"Sample Mod sorts chests");
        assertTrue(sample.contains("#BrDetail #Hero #Name.Text = \"Sample Mod\""), sample);
        String detail = click("#Browse #BrRows[0] #Select", "#BrDetail #BodyOverview #Description.Text = \"Adds foxes");
        assertTrue(detail.contains("#BrDetail #Hero #Name.Text = \"Wild Critters\"") && detail.contains("\"Not installed\""), detail);
        String dialog = click("#Browse #BrDetail #Primary", "#DialogActions[0] #DialogConfirm {Action=ConfirmAction");
        assertTrue(dialog.contains("#DialogTitle.Text = \"Install Wild Critters?\""), dialog);
        // Confirming only records the install in updates.plan; no file is placed in mods until the
        // update script runs.
        click("#DialogActions[0] #DialogConfirm", "Wild Critters is prepared and installed with the next prepared updates.");
        assertTrue(Files.readString(folder.resolve("mods/.updates/updates.plan")).contains("Wild Critters"));

        click("#Browse #BrRows[1] #Select", "#BrDetail #Hero #Name.Text = \"Sample Mod\"");
        String versions = click("#Browse #BrDetail #TabVersions #Button", "#VersionRows[3] #CompatBad.Visible = true");
        // Row 0 is an alpha file, so its Install button is disabled.
        assertTrue(versions.contains("#VersionRows[0] #Install.Disabled = true"), "The alpha channel is off:\n" + versions);
        // A file for another game version is asked about, and the question can be declined.
        String warning = click("#Browse #BrDetail #BodyVersions #VersionRows[3] #Install", "#DialogActions[0] #DialogConfirm {");
        assertTrue(warning.contains("#DialogBody.Text = \"Sample Mod 1.0.0 of Sample Mod may not work on this server:"
                + " The file does not list this server's game version.\"") && warning.contains("#DialogToneWarn.Visible = true"), warning);
        // Cancelling closes the modal and adds nothing to the plan.
        click("#DialogCancel", "#Modal.Visible = false");
        String change = click("#Browse #BrDetail #BodyVersions #VersionRows[1] #Install", "#DialogActions[0] #DialogConfirm {");
        assertTrue(change.contains("\"Switch Sample Mod to Sample Mod 1.2.0 beta 1?\"")
                && change.contains("\"Replaces the installed version 1.1.0 when prepared updates are installed.\""), change);
        click("#DialogActions[0] #DialogConfirm", "Sample Mod switches to Sample Mod 1.2.0 beta 1 when prepared updates are installed.");
        String plan = Files.readString(folder.resolve("mods/.updates/updates.plan"));
        // The plan now holds both the INSTALL for Wild Critters and the VERSION change for Sample
        // Mod.
        assertTrue(plan.contains("VERSION") && plan.contains("INSTALL"), plan);
    }

    @Test
    @Order(3)
    void updatesShowReadinessCancelRegenerateScriptsRefreshAndRollBack() throws Exception {
        // An installed file changes after the operations were prepared: both are blocked until it is back.
        Path jar = folder.resolve("mods/SampleMod-1.1.0.jar");
        // The original bytes are kept so the jar can be restored exactly.
        byte[] original = Files.readAllBytes(jar);
        // Same file name but a different version string, so the file no longer matches what was
        // recorded when the operation was prepared.
        TestServer.jar(jar, "Zallara:SampleMod", "1.1.0-edited", "sample-mod");
        String blocked = click("#NavUpdates #Button", "#PendingRows[1] #StateBlocked #Label.Text = \"Blocked\"", "#PendingRows[1] #Cancel {");
        // Row 0 is the Wild Critters install and row 1 is the SampleMod version change; only row 1
        // is checked as blocked here.
        assertTrue(blocked.contains("#PendingRows[0] #Name.Text = \"Wild Critters\"") && blocked.contains("#PendingRows[1] #Name.Text = \"SampleMod\"")
                && blocked.contains("changed since the operation was prepared: changed SampleMod-1.1.0.jar; prepare the operation again."), blocked);
        click("#Updates #PendingRows[1] #Cancel", "#DialogTitle.Text = \"Cancel the prepared operation?\"");
        click("#DialogActions[0] #DialogConfirm", "The prepared operation for SampleMod was cancelled.");
        // Cancelling removes the VERSION entry from the plan.
        assertFalse(Files.readString(folder.resolve("mods/.updates/updates.plan")).contains("VERSION"));
        Files.write(jar, original);
        // Leaving and reopening Updates makes the page check again, and with the jar restored the
        // remaining install shows as Ready.
        click("#NavOverview #Button", "#Overview.Visible = true");
        click("#NavUpdates #Button", "#PendingRows[0] #StateReady #Label.Text = \"Ready\"");

        Path script = folder.resolve("mods/.updates/apply_updates.sh");
        // Deleting the script lets the page's script action create it again.
        Files.delete(script);
        click("#Updates #UpScripts", "#DialogTitle.Text = \"Create the update script?\"");
        click("#DialogActions[0] #DialogConfirm", "Update script ready: ");
        assertTrue(Files.isExecutable(script));

        // The script installs the prepared install while the server is stopped; the server then starts again.
        assertTrue(server.stop().contains("Threads left running after shutdown: none"));
        // Runs the update tool on the .updates folder with --apply-all; exit code 0 is expected.
        assertEquals(0, UpdateCli.run(new String[] {"--root", folder.resolve("mods/.updates").toString(), "--apply-all"}));
        // The applied install lands in mods as a zip named after the project and version.
        assertTrue(Files.exists(folder.resolve("mods/Wild Critters-2.0.0.zip")));
        // Removes the file in mods whose name matches the plugin.jar property before the server
        // starts again.
        Files.delete(folder.resolve("mods").resolve(Path.of(System.getProperty("plugin.jar")).getFileName()));
        server = TestServer.start(folder);
        server.run("join Ann");
        server.run("grant Ann " + ALL);
        // The restarted server needs a fresh join, grant and page build; history row 0 records the
        // install just applied.
        String history = act("as Ann updates ui", "[Ann] page ManagerPage built", "#HistoryRows[0] #Rollback {");
        assertTrue(history.contains("#HistoryRows[0] #Action #Label.Text = \"Installed\"")
                && history.contains("#HistoryRows[0] #Name.Text = \"Wild Critters\""), history);

        // An unreadable queue shows its failure and keeps the history; Try again reads it once it is readable again.
        Path plan = folder.resolve("mods/.updates/updates.plan");
        // A plan file that cannot be parsed makes the pending section fail while history still
        // loads.
        Files.writeString(plan, "not a plan");
        String failed = click("#NavUpdates #Button", "#Updates #UpPendingFailed.Visible = true", "#Updates #UpHistoryHead #Count.Text");
        // History keeps its single entry even though the queue could not be read.
        assertTrue(failed.contains("#UpHistoryHead #Count.Text = \"1\"") && !failed.contains("#UpHistoryEmpty.Visible = true"), failed);
        // With the file gone, Try again finds an empty queue instead of a failure.
        Files.delete(plan);
        String reloaded = click("#Updates #UpPendingRetry", "Queue reloaded.", "#Updates #UpHistoryHead #Count.Text");
        assertTrue(reloaded.contains("#UpPendingFailed.Visible = false") && reloaded.contains("#UpPendingEmpty.Visible = true"), reloaded);

        // The rollback confirmation uses the bad tone.
        assertTrue(click("#Updates #HistoryRows[0] #Rollback", "#DialogActions[0] #DialogConfirm {").contains("#DialogToneBad.Visible = true"));
        String rollback = click("#DialogActions[0] #DialogConfirm", "Rollback of Wild Critters scheduled; run the update script to apply it.",
                "#PendingRows[0] #ActSync.Visible = true");
        // Confirming writes a ROLLBACK entry into a new plan file.
        assertTrue(Files.readString(plan).contains("ROLLBACK"), rollback);
    }

    @Test
    @Order(4)
    void settingsGroupsRefuseAnOutOfBoundsValueDiscardAndSave() throws IOException {
        click("#NavSettings #Button", "#Settings.Visible = true");
        // The loop ends on Network, whose rows the steps below edit.
        for (String group : new String[] {"Install", "Channels", "Lists", "Advanced", "About", "Checks", "Network"}) {
            assertTrue(click("#SetGroup" + group + " #Button", "#Set" + group + ".Visible = true").contains("SettingsGroup"));
        }
        // 500 is outside the allowed range of 1 to 300, so Save is disabled.
        String refused = click("#SetNetworkRows[0] #Input 500", "#SetSave.Disabled = true");
        assertTrue(refused.contains("#SetNetworkRows[0] #Error.Text = \"Enter a number from 1 to 300.\""), refused);
        // Clicking Save anyway reports invalid values and saves nothing.
        assertTrue(click("#SetSave", "Some values are invalid.").contains("#StatusText.Text"));

        click("#SetNetworkRows[0] #Input 45", "#SetSave.Disabled = false");
        // The valid timeout and the switch change give 2 unsaved changes.
        click("#SetNetworkRows[5] #Switch false", "2 unsaved changes");
        String discarded = click("#SetDiscard", "#SetDirty.Visible = false");
        // Discarding returns the timeout to its saved value, 30.
        assertTrue(discarded.contains("Changes discarded.") && discarded.contains("#SetNetworkRows[0] #Input.Value = 30.0"), discarded);

        click("#SetNetworkRows[0] #Input 45", "1 unsaved change");
        // The save confirmation lists each changed setting by its display name.
        assertTrue(click("#SetSave", "#DialogActions[0] #DialogConfirm {").contains("#DialogList[0] #Name.Text = \"Connection timeout\""));
        click("#DialogActions[0] #DialogConfirm", "Settings saved.");
        JsonObject config = config();
        assertEquals(45, config.get("connectionTimeoutSeconds").getAsInt());
        // The switch change was discarded, so only the timeout reached the file.
        assertTrue(config.get("enableFallback").getAsBoolean());
    }

    @Test
    @Order(5)
    void settingsTestTheModsFolderClearTheCacheAndSwitchAutomaticInstallation() throws IOException {
        click("#SetGroupInstall #Button", "#SetInstall.Visible = true");
        // A folder that does not exist, placed under the temp directory.
        click("#SetInstallRows[1] #Input " + dir.resolve("nowhere"), "Ann sends");
        click("#SetInstallRows[1] #Action", "#PathText.Text = \"The folder does not exist.\"", "#PathBad.Visible = true");
        click("#SetInstallRows[1] #Input " + folder.resolve("mods"), "#PathResult.Visible = false");
        // The real mods folder is reported with the count of mod files it holds.
        click("#SetInstallRows[1] #Action", "#PathText.Text = \"Folder found: 3 mod files.\"");
        // Discarding keeps the folder test from changing the saved path.
        click("#SetDiscard", "Changes discarded.");

        click("#ModeEnable", "#DialogTitle.Text = \"Turn on automatic installation?\"");
        // Turning it on sets enableEarlyPlugin and places exactly one jar in earlyplugins.
        click("#DialogActions[0] #DialogConfirm", "Automatic installation is on. Early copy installed in ");
        assertTrue(config().get("enableEarlyPlugin").getAsBoolean());
        try (Stream<Path> early = Files.list(folder.resolve("earlyplugins"))) {
            assertEquals(1, early.filter(f -> f.toString().endsWith(".jar")).count());
        }
        click("#ModeDisable", "#DialogTitle.Text = \"Turn off automatic installation?\"");
        // Turning it off clears the flag in config.json.
        click("#DialogActions[0] #DialogConfirm", "Automatic installation is off;");
        assertFalse(config().get("enableEarlyPlugin").getAsBoolean());

        click("#SetGroupAdvanced #Button", "#SetAdvanced.Visible = true");
        click("#SetAdvancedRows[1] #Action", "#DialogTitle.Text = \"Clear cached data?\"");
        click("#DialogActions[0] #DialogConfirm", "Cached data cleared.");
    }

    @Test
    @Order(6)
    void settingsListsRemoveAndAddEntriesAndTheAboutLinkGoesToChat() throws IOException {
        click("#SetGroupLists #Button", "#SetLists.Visible = true");
        // These rows are the ignore entry and mapping that start added.
        click("#SetIgnoredRows[0] #Remove", "SomeMod is checked for updates again.");
        click("#SetMappingRows[0] #Remove", "CurseForge link removed: Zallara:SampleMod");
        click("#ListAddInput *_Overrides", "Rule added: *_Overrides");
        // After a successful add, clicking Add again shows the input error.
        assertTrue(click("#ListAdd", "#ListAddError.Visible = true").contains("Enter a pack name or a glob pattern"));
        JsonObject config = config();
        assertEquals(0, config.getAsJsonArray("ignoredMods").size());
        assertEquals(0, config.getAsJsonObject("curseforgeMapping").size());
        // The three lists in config.json now match the edits: both entries removed and one pack
        // rule added.
        assertEquals("[\"*_Overrides\"]", config.getAsJsonArray("generatedPacks").toString());

        click("#SetGroupAbout #Button", "#SetAbout.Visible = true");
        // The About link posts the project page to the player's chat instead of opening it.
        assertTrue(click("#AboutLink", "Link sent to the chat.").contains("[Ann] chat: [ZallaRa] ZallaRa project page: https://mods.example/updater"));
    }

    /**
     * Reads the static server on every call, so lines go to the restarted server after the third
     * test.
     */
    static String act(String line, String... expect) {
        return server.act(line, expect);
    }

    static String click(String element, String... expect) {
        // Each click is sent as the joined player, followed by the element selector and, for
        // inputs, the value to enter.
        return act("click Ann " + element, expect);
    }

    static JsonObject config() throws IOException {
        // Parsed fresh on every call, so it shows what the last save wrote.
        return JsonParser.parseString(Files.readString(folder.resolve("mods/dotJunyo_zallaRa/config.json"))).getAsJsonObject();
    }

    static void copy(Path from, Path to) throws IOException {
        // Files.walk lists a folder before its contents, so each directory is created before files
        // are copied into it; the first entry is from itself, which copies to the target folder.
        try (Stream<Path> files = Files.walk(from)) {
            // Files.copy fails if a target already exists, so to must not exist beforehand.
            for (Path file : files.toList()) Files.copy(file, to.resolve(from.relativize(file).toString()));
        }
    }
}
