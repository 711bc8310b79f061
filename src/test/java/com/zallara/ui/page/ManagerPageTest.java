/*
 * Walks the manager page through a TestServer. act types a console line and waits for the printed
 * output, click sends a click as the admin player, and the helpers read back row addresses,
 * confirmation tokens, the plugin config and the update plan. Setup publishes five catalogue
 * projects, installs four of them at 1.0.0, and grants the admin every permission the page uses.
 * The tests carry @Order because each leaves state for the next. The prepared count on the
 * Overview goes 0, 1, 2, 3, 5, and open() waits for that exact number.
 */
package com.zallara.ui.page;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallara.TestServer;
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
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mod manager's shell, Overview and Installed sections with the detail panel, used by a joined player on the
 * stand-in server: each click sends the event the page bound to that element, and the UI commands the page sends
 * back are read. Four catalogue mods are installed at their first version (Lantern Lights has 27 versions); beside
 * them a mod the catalogue only suggests a project for, two unknown mods and a disabled one. The tests share one
 * server folder and run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ManagerPageTest {
    static final Path STUBS = Path.of(System.getProperty("stubs.dir"));
    /**
     * The start of the first dialog button's binding as printed; waiting for it means a
     * confirmation dialog is open, and the token follows it.
     */
    static final String DIALOG = "#DialogActions[0] #DialogConfirm {Action=ConfirmAction, Token=";
    @TempDir
    static Path dir;
    static Path folder;
    static CatalogueServer catalogue;
    static TestServer server;

    @BeforeAll
    static void start() throws IOException {
        Path catalogueFolder = Files.createDirectories(dir.resolve("catalogue"));
        Files.copy(STUBS.resolve("catalogue/server.p12"), catalogueFolder.resolve("server.p12"));
        folder = dir.resolve("server");
        // Creating the disabled folder creates every parent too; two getParent calls step back
        // from disabled to mods.
        Path mods = Files.createDirectories(folder.resolve("mods/dotJunyo_zallaRa/disabled")).getParent().getParent();
        Files.writeString(mods.resolve("dotJunyo_zallaRa/config.json"), "{\"autoUpdateOnStartup\": false, \"maxRetries\": 0}");
        // Each of these four projects has its first version copied into mods; Lantern Lights has
        // 27 versions, so its latest is 1.26.0.
        project(catalogueFolder, mods, "lantern-lights", 3001, "Lantern Lights", 27);
        project(catalogueFolder, mods, "stone-paths", 3002, "Stone Paths", 2);
        project(catalogueFolder, mods, "river-boats", 3003, "River Boats", 2);
        project(catalogueFolder, mods, "fern-tools", 3004, "Fern Tools", 2);
        // A null mods folder publishes Wild Critters without installing it. CritterPack.jar
        // carries the same Test:WildCritters identity under another file name, which leaves the
        // page only a suggestion.
        project(catalogueFolder, null, "wild-critters", 3005, "Wild Critters", 1);
        TestServer.jar(mods.resolve("CritterPack.jar"), "Test:WildCritters", "0.5.0", null);
        TestServer.jar(mods.resolve("Mystery-0.1.0.jar"), "Test:Mystery", "0.1.0", null);
        TestServer.jar(mods.resolve("Dusty-1.0.0.jar"), "Test:Dusty", "1.0.0", null);
        // Placed in the plugin's disabled folder, so it is the one disabled mod.
        TestServer.jar(mods.resolve("dotJunyo_zallaRa/disabled/Compass-1.0.0.jar"), "Test:Compass", "1.0.0", null);
        catalogue = CatalogueServer.start(catalogueFolder);
        server = TestServer.start(folder);
        server.run("join Ann");
        server.run("grant Ann zallara.ui zallara.check zallara.apply zallara.ignore zallara.mapping");
    }

    @AfterAll
    static void stop() throws IOException {
        if (server != null) server.close();
        if (catalogue != null) catalogue.close();
    }

    @Test
    @Order(1)
    void checkFromThePageFillsTheOverviewWithItsRowsAndIcons() {
        String opened = act("as Ann updates ui", "[Ann] page ManagerPage built", "#OvKpiInstalled #Value.Text = \"9\"");
        assertTrue(opened.contains("#OvHeroTitlePlain.Text = \"Not checked yet\""), opened);
        // The hero's secondary button runs a check; the test waits for the result line and for the
        // fourth update row's icon.
        String checked = click("#Overview #OvHeroSecondary", "Check finished: 4 update(s) available.",
                "#OvUpdatesRows[3] #Icon #Img.AssetPath = \"UI/Custom/Pages/Elements/DynamicImage");
        // Only the four catalogue-installed mods are identified; the other five count toward the 9
        // without a confirmed project.
        assertTrue(checked.contains("#OvHeroCount.Text = \"4\"") && checked.contains("#OvKpiIdentified #Value.Text = \"4 / 9\""), checked);
        assertTrue(checked.contains("#OvUpdatesRows[0] #Name.Text = \"FernTools\"") && checked.contains("#OvUpdatesRows[0] #To.Text = \"1.1.0\""), checked);
        assertTrue(checked.contains("#OvAttentionRows[0] #Reason.Text") && checked.contains("#OvRestartTitle.Text = \"Nothing waiting to install\""), checked);
        // Icons reach the client as numbered DynamicImage assets.
        assertTrue(checked.contains("[Ann] asset UI/Custom/Pages/Elements/DynamicImage4.png"), checked);
    }

    @Test
    @Order(2)
    void theShellReachesEverySectionExplainsTheInstallModeAndCloses() {
        String[][] sections = {{"Installed", "Installed mods"}, {"Updates", "Updates"}, {"Browse", "Browse CurseForge"},
                {"Settings", "Settings"}, {"Overview", "Overview"}};
        for (String[] section : sections) {
            // Each nav button must set the section title and show its own section; the loop ends
            // on Overview so the next clicks start there.
            String shown = click("#Nav" + section[0] + " #Button", "#SectionTitle.Text = \"" + section[1] + "\"");
            assertTrue(shown.contains("#" + section[0] + ".Visible = true"), shown);
        }
        // The prepared-count tile links to the Updates section.
        click("#Overview #OvKpiPrepared #Button", "#SectionTitle.Text = \"Updates\"");
        click("#NavOverview #Button", "#SectionTitle.Text = \"Overview\"");
        // Row 1 is Lantern Lights because FernTools takes row 0; clicking it jumps to Installed
        // with that mod's detail open.
        String row = click("#Overview #OvUpdatesRows[1] #Hit", "#InstDetail #Hero #Name.Text = \"Lantern Lights\"");
        assertTrue(row.contains("#SectionTitle.Text = \"Installed mods\""), row);

        String help = click("#ModeHelp", "#Modal.Visible = true");
        // The mode help names apply_updates.sh, the script that installs prepared updates.
        assertTrue(help.contains("#DialogTitle.Text = \"How updates are installed\"") && help.contains("run apply_updates.sh"), help);
        click("#DialogCancel", "#Modal.Visible = false");
        click("#CloseButton", "[Ann] page ManagerPage closed");
        // After the page closes, a raw Close event finds no page for the player.
        assertTrue(server.run("event Ann {\"Action\":\"Close\"}").contains("Ann has no page open"));
    }

    @Test
    @Order(3)
    void installedModsFilterByTextAndChipAndSort() {
        String all = installed();
        // Four of the nine mods have updates, and Compass is the one disabled.
        assertTrue(all.contains("#InstCount.Text = \"9 mods  ·  4 updates\"") && all.contains("#ChipDisabled #Count.Text = \"1\""), all);
        // Typing into the search field is a click with the text appended; only River Boats matches
        // "boats".
        assertTrue(click("#Installed #InstSearch boats", "#InstCount.Text = \"1 of 9 mods  ·  4 updates\"")
                .contains("#InstRows[0] #Name.Text = \"River Boats\""));
        assertTrue(click("#Installed #InstSearch nothing", "#InstNoMatch.Visible = true").contains("No mods match \"nothing\""));
        // Clearing resets the search value to empty before the chip checks.
        click("#Installed #InstClearFilter", "#InstSearch.Value = \"\"");
        String updates = click("#Installed #ChipUpdates #Button", "#InstCount.Text = \"4 of 9 mods  ·  4 updates\"");
        // With the updates chip on, the four updatable mods fill rows 0 to 3, with Stone Paths
        // last.
        assertTrue(updates.contains("#InstRows[3] #Name.Text = \"Stone Paths\"") && updates.contains("#ChipUpdates #On.Visible = true"), updates);
        assertTrue(click("#Installed #ChipDisabled #Button", "#InstCount.Text = \"1 of 9").contains("#InstRows[0] #Name.Text = \"Compass\""));
        click("#Installed #ChipAll #Button", "#InstCount.Text = \"9 mods");
        // updates_first puts the four updatable mods in rows 0 to 3, so Compass, first of the
        // rest, lands at row 4; waiting for row 8 means all nine rows were painted.
        String sorted = click("#Installed #InstSort updates_first", "#InstRows[8] #Name.Text");
        assertTrue(sorted.contains("#InstRows[3] #Name.Text = \"Stone Paths\"") && sorted.contains("#InstRows[4] #Name.Text = \"Compass\""), sorted);
    }

    @Test
    @Order(4)
    void detailShowsItsTabsAndAllVersionsAndSendsTheLinkToChat() {
        String hero = click(row(installed(), "Lantern Lights") + " #Hit", "#InstDetail #Hero #HeroIcon #Img.AssetPath = \"UI/Custom");
        assertTrue(hero.contains("#Hero #Author.Text = \"by Ann Smith\"") && hero.contains("#Primary.Text = \"Update to 1.26.0\""), hero);
        // The versions tab shows 25 of the 27 versions, rows 0 to 24, and offers the remaining 2.
        String versions = click("#Installed #InstDetail #TabVersions #Button", "#VersionsMore.Text = \"Show 2 more\"");
        assertTrue(versions.contains("#VersionRows[24] #Name.Text = \"Lantern Lights 1.2.0\"") && !versions.contains("#VersionRows[25]"), versions);
        // Rows run newest first, so row 26 is 1.0.0, the installed version, marked current and
        // installed, and no further rows are left.
        String more = click("#Installed #InstDetail #BodyVersions #VersionsMore", "#VersionRows[26] #Current.Visible = true");
        assertTrue(more.contains("#VersionRows[26] #PillInstalled.Visible = true") && more.contains("#VersionsMore.Visible = false"), more);
        assertTrue(click("#Installed #InstDetail #TabProject #Button", "#BodyProject.Visible = true")
                .contains("#LinkOk #Text.Text = \"Linked to Lantern Lights (project 3001).\""));
        assertTrue(click("#Installed #InstDetail #TabFile #Button", "#BodyFile.Visible = true")
                .contains("#RowFile #Value.Text = \"LanternLights-1.0.0.jar\""));
        // The link goes to the player's chat as the project's CurseForge page.
        String link = click("#Installed #InstDetail #Link", "Link sent to the chat.");
        assertTrue(link.contains("[Ann] chat: [ZallaRa] Lantern Lights on CurseForge: https://www.curseforge.com/hytale/mods/lantern-lights"), link);
    }

    @Test
    @Order(5)
    void aVersionIsPinnedThenTheProjectUpdatedManuallyThenAutomaticallyEachAfterItsQuestion() throws IOException {
        click(row(installed(), "Lantern Lights") + " #Hit", "#InstDetail #Hero #Name.Text = \"Lantern Lights\"");
        click("#Installed #InstDetail #TabVersions #Button", "#VersionsMore.Visible = true");
        // Row 1 is 1.25.0, one below the latest; pinning asks for confirmation first.
        assertTrue(click("#Installed #InstDetail #BodyVersions #VersionRows[1] #Pin", DIALOG)
                .contains("#DialogTitle.Text = \"Pin Lantern Lights to Lantern Lights 1.25.0?\""));
        click("#DialogActions[0] #DialogConfirm", "Lantern Lights is pinned to Lantern Lights 1.25.0.");
        JsonObject config = config();
        // The pinned file id follows project(): index 25 gives 3001 * 1000 + 25 + 1 = 3001026; the
        // policy becomes pinned, keyed by the mod identity.
        assertEquals("3001026", config.getAsJsonObject("pinnedFileIds").get("Test:LanternLights").getAsString());
        assertEquals("pinned", config.getAsJsonObject("projectPolicies").get("Test:LanternLights").getAsString());

        click("#Installed #InstDetail #TabFile #Button", "#BodyFile.Visible = true");
        click("#Installed #InstDetail #BodyFile #PolicyManual #Button", "#DialogTitle.Text = \"Update Lantern Lights manually?\"");
        click("#DialogActions[0] #DialogConfirm", "Lantern Lights is now updated manually.");
        // Choosing the policy already in force gives a status line and no dialog.
        assertFalse(click("#Installed #InstDetail #BodyFile #PolicyManual #Button", "That policy is already set.").contains("#Modal.Visible = true"));
        // Going back to automatic is asked as an unpin, and it empties pinnedFileIds.
        click("#Installed #InstDetail #BodyFile #PolicyAuto #Button", "#DialogTitle.Text = \"Unpin Lantern Lights?\"");
        click("#DialogActions[0] #DialogConfirm", "Lantern Lights gets updates automatically again.");
        config = config();
        assertEquals("automatic", config.getAsJsonObject("projectPolicies").get("Test:LanternLights").getAsString());
        assertEquals(0, config.getAsJsonObject("pinnedFileIds").size());
    }

    @Test
    @Order(6)
    void aModIsIgnoredAndCheckedAgain() throws IOException {
        click(row(installed(), "Dusty") + " #Hit", "#InstDetail #Hero #Name.Text = \"Dusty\"");
        // Ignoring counts Dusty in the ignored chip and writes its identity to ignoredMods.
        click("#Installed #InstDetail #Ignore", "Dusty is no longer checked for updates.", "#ChipIgnored #Count.Text = \"1\"");
        assertEquals("[\"Test:Dusty\"]", config().getAsJsonArray("ignoredMods").toString());
        click("#Installed #InstDetail #Unignore", "Dusty is checked for updates again.");
        assertEquals(0, config().getAsJsonArray("ignoredMods").size());
    }

    @Test
    @Order(7)
    void disablingAndEnablingArePreparedAndAPreparedChangeDroppedAfterTheirQuestions() throws IOException {
        // One painted list serves both row lookups in this test.
        String list = installed();
        click(row(list, "Dusty") + " #Hit", "#InstDetail #Toggle.Text = \"Disable\"");
        click("#Installed #InstDetail #Toggle", "#DialogTitle.Text = \"Disable Dusty?\"");
        click("#DialogActions[0] #DialogConfirm", "Dusty is disabled when prepared updates are installed.",
                "#InstDetail #Toggle.Text = \"Cancel disabling\"");
        assertTrue(plan().contains("DISABLE"));
        click("#Installed #InstDetail #Toggle", "#DialogTitle.Text = \"Keep Dusty as it is?\"");
        // Dropping removes the DISABLE entry again; the ENABLE for Compass that follows stays in
        // the plan, so later tests open the page expecting one prepared operation.
        click("#DialogActions[0] #DialogConfirm", "The prepared change to Dusty was dropped.");
        assertFalse(plan().contains("DISABLE"));

        click(row(list, "Compass") + " #Hit", "#InstDetail #Toggle.Text = \"Enable\"");
        click("#Installed #InstDetail #Toggle", "#DialogTitle.Text = \"Enable Compass?\"");
        click("#DialogActions[0] #DialogConfirm", "Compass is enabled when prepared updates are installed.");
        assertTrue(plan().contains("ENABLE"));
    }

    @Test
    @Order(8)
    void aModIsLinkedByHandAndAnotherToTheProjectSuggestedForIt() throws IOException {
        // One operation is prepared now: the ENABLE left by the previous test.
        String list = installed(1);
        click(row(list, "Mystery") + " #Hit", "#InstDetail #Hero #Name.Text = \"Mystery\"");
        click("#Installed #InstDetail #TabProject #Button", "#LinkWarn #Text.Text = \"Not linked to a CurseForge project.\"");
        // Input that is not a URL, slug or id is refused with a hint, and nothing is saved.
        click("#Installed #InstDetail #BodyProject #MappingSave not a slug!", "Enter a CurseForge URL, slug or project ID.");
        click("#Installed #InstDetail #BodyProject #MappingSave https://www.curseforge.com/hytale/mods/hidden-glade",
                "Mystery linked to hidden-glade; the next check verifies it.");
        // Mappings are keyed by the jar's full path, and a URL is saved as its slug.
        assertEquals("hidden-glade", config().getAsJsonObject("curseforgeMapping").get(folder.resolve("mods/Mystery-0.1.0.jar").toString()).getAsString());

        // CritterPack's identity matches the Wild Critters project, so the page offers it as
        // candidate 0 with a confirm button.
        String card = click(row(list, "WildCritters") + " #Hit", "#Candidates[0] #Confirm {Action=ConfirmProject");
        assertTrue(card.contains("#Candidates[0] #Name.Text = \"Wild Critters\"") && card.contains("#MappingHint.Text = \"Suggested: Wild Critters by Ann Smith\""), card);
        click("#Installed #InstDetail #BodyProject #Candidates[0] #Confirm", "#DialogTitle.Text = \"Link WildCritters?\"");
        click("#DialogActions[0] #DialogConfirm", "Linked to Wild Critters; the next check verifies it.");
        // The confirmed candidate is saved as its project id, 3005, not as its slug.
        assertEquals("3005", config().getAsJsonObject("curseforgeMapping").get(folder.resolve("mods/CritterPack.jar").toString()).getAsString());
    }

    @Test
    @Order(9)
    void oneUpdateIsPreparedFromItsRowOnlyOnceConfirmed() throws IOException {
        String row = row(installed(1), "Lantern Lights");
        // The dialog lists the step from 1.0.0 to 1.26.0; cancelling leaves the plan untouched.
        click(row + " #QuickUpdate", "#DialogList[0] #Detail.Text = \"1.0.0 → 1.26.0\"");
        click("#DialogCancel", "#Modal.Visible = false");
        // The newline keeps the name from matching a longer name that starts the same way.
        assertFalse(plan().contains("name=LanternLights\n"), plan());
        click(row + " #QuickUpdate", "#DialogTitle.Text = \"Prepare this update?\"");
        click("#DialogActions[0] #DialogConfirm", "Update for LanternLights prepared; install it with the update script.");
        assertTrue(plan().contains("name=LanternLights\n"));
    }

    @Test
    @Order(10)
    void selectedUpdatesArePreparedOnlyWithTheOpenConfirmation() throws IOException {
        // The lookahead leaves the row address with a trailing space, so "#Check true" can be
        // appended directly; two operations are prepared at this point.
        String stone = last(open(2), "#Updates #UpRows\\[\\d+] (?=#Name.Text = \"StonePaths\")");
        click(stone + "#Check true", "#UpPrepareSelected.Text = \"Prepare selected (1)\"");
        String token = token(click("#Updates #UpPrepareSelected", DIALOG));
        // Closing the dialog through the scrim makes its token stale, so sending it later is
        // answered as expired and prepares nothing.
        click("#ModalScrim", "#Modal.Visible = false");
        act("event Ann {\"Action\":\"ConfirmAction\",\"Token\":\"" + token + "\"}", "That confirmation expired; try again.");
        assertFalse(plan().contains("name=StonePaths\n"));
        String secondToken = token(click("#Updates #UpPrepareSelected", DIALOG));
        click("#DialogActions[0] #DialogConfirm", "Update for StonePaths prepared; install it with the update script.");
        assertTrue(plan().contains("name=StonePaths\n"));
        // A token that was already used is refused the same way.
        act("event Ann {\"Action\":\"ConfirmAction\",\"Token\":\"" + secondToken + "\"}", "That confirmation expired; try again.");
    }

    @Test
    @Order(11)
    void allOfferedUpdatesArePreparedOnceConfirmed() throws IOException {
        open(3);
        String dialog = click("#Overview #OvHeroPrimary", DIALOG);
        // Lantern Lights and Stone Paths are prepared already, so the primary button offers only
        // the remaining two updates.
        assertTrue(dialog.contains("#DialogTitle.Text = \"Prepare 2 updates?\"") && dialog.contains("#DialogList[1] #Name.Text = \"RiverBoats\""), dialog);
        click("#DialogActions[0] #DialogConfirm", "2 updates prepared; install them with the update script.");
        String plan = plan();
        // count=5 is the ENABLE, the two single updates and these two.
        assertTrue(plan.contains("name=FernTools\n") && plan.contains("name=RiverBoats\n") && plan.contains("count=5"), plan);
    }

    @Test
    @Order(12)
    void aPlayerIsRefusedWhatHisRightsDoNotCoverAndLosesThePageWithItsRight() {
        server.run("join Bob");
        server.run("grant Bob zallara.ui");
        // Without zallara.check the check action is hidden, and a forced click gets a refusal in
        // the status line.
        String page = act("as Bob updates ui", "[Bob] page ManagerPage built");
        assertTrue(page.contains("#ActCheckWrap.Visible = false"), page);
        act("click Bob #ActCheck", "#StatusText.Text = \"You do not have permission to do that.\"");
        // This player's click on the primary button opens no confirmation dialog.
        assertFalse(act("click Bob #Overview #OvHeroPrimary", "Bob sends").contains("#Modal.Visible = true"));
        // Losing zallara.ui closes the open page.
        act("revoke Bob zallara.ui", "[Bob] page ManagerPage closed");
    }

    @Test
    @Order(13)
    void aCheckThatCannotReachTheCatalogueSaysSo() {
        // With the catalogue closed, the check still finishes but its status reports a problem.
        catalogue.close();
        open(5);
        click("#ActCheck", "#StatusText.Text = \"Check finished, but");
    }

    /**
     * Types a console line and returns what the server printed, up to the lines holding each text in turn (the page
     * answers off the world thread); the client met no unknown element or document and no untranslated text.
     */
    static String act(String line, String... expect) {
        String out = server.run(line);
        // server.waitFor is asked only for the texts not already in the output, in the order
        // given, and what it returns is appended.
        for (String text : expect) if (!out.contains(text)) out += server.waitFor(text);
        // The markers are searched across everything printed, including the waited-for lines.
        assertFalse(out.contains("  ! ") || out.contains("??") || out.contains("has no event bound"), out);
        return out;
    }

    static String click(String element, String... expect) {
        return act("click Ann " + element, expect);
    }

    /** Opens the page afresh and returns what it painted once it read the queue, which holds this many operations. */
    static String open(int prepared) {
        // Waiting for the prepared count makes sure the page has read the plan, not just been
        // built.
        return act("as Ann updates ui", "[Ann] page ManagerPage built", "#OvKpiPrepared #Value.Text = \"" + prepared + "\"");
    }

    /** Opens the page afresh on the Installed section and returns its list. */
    static String installed(int prepared) {
        open(prepared);
        // Waiting for #InstCount means the list has been painted.
        return click("#NavInstalled #Button", "#InstCount.Text");
    }

    static String installed() {
        return installed(0);
    }

    /** The row showing this name in the list just painted. */
    static String row(String list, String name) {
        // Matches the #InstRows[n] address followed by this name; when there are several matches,
        // last() keeps the one from the latest paint.
        return last(list, "#Installed #InstRows\\[\\d+](?= #Name.Text = \"" + name + "\")");
    }

    /** The last text the pattern finds in what was printed. */
    static String last(String printed, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(printed);
        String found = null;
        while (m.find()) found = m.group();
        // A missing match fails with the pattern and the whole output.
        assertTrue(found != null, pattern + " in:\n" + printed);
        return found;
    }

    static String token(String dialog) {
        // The lookbehind keeps only the hex digits after Token=.
        return last(dialog, "(?<=Token=)[0-9a-f]+");
    }

    static JsonObject config() throws IOException {
        return JsonParser.parseString(Files.readString(folder.resolve("mods/dotJunyo_zallaRa/config.json"))).getAsJsonObject();
    }

    static String plan() throws IOException {
        // The plan under mods/.updates lists prepared operations; the tests search it for name=
        // entries, ENABLE, DISABLE and count=.
        return Files.readString(folder.resolve("mods/.updates/updates.plan"));
    }

    /** A catalogue project by Ann Smith with versions 1.0.0 to 1.{count-1}.0, the first one installed in mods. */
    static void project(Path catalogue, Path mods, String slug, int id, String name, int count) throws IOException {
        Path files = Files.createDirectories(catalogue.resolve("projects").resolve(slug).resolve("files"));
        String mod = name.replace(" ", "");
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Version i is 1.i.0, so a count of 27 gives 1.0.0 to 1.26.0.
            String file = mod + "-1." + i + ".0.jar";
            TestServer.jar(files.resolve(file), "Test:" + mod, "1." + i + ".0", slug);
            if (i == 0 && mods != null) Files.copy(files.resolve(file), mods.resolve(file));
            // File ids are id * 1000 + i + 1, such as 3001001 for the first Lantern Lights file;
            // the day of the month is i + 1, so count must stay at or below 31 for a valid day.
            listed.add(("{\"id\": %d, \"file_name\": \"%s\", \"display_name\": \"%s 1.%d.0\", \"release_type\": \"release\","
                    + " \"file_date\": \"2025-01-%02dT12:00:00Z\", \"game_versions\": [\"1.0.0\"]}").formatted(id * 1000 + i + 1, file, name, i, i + 1));
        }
        // download_count reuses the project id, and the summary and author follow the same pattern
        // for every project.
        Files.writeString(files.getParent().resolve("project.json"), ("{\"id\": %d, \"name\": \"%s\", \"summary\": \"%s for tests.\","
                + " \"author\": \"Ann Smith\", \"categories\": [\"Utility\"], \"download_count\": %d, \"files\": [%s]}")
                .formatted(id, name, name, id, String.join(", ", listed)));
    }
}
