/*
 * Starts a CatalogueServer and a TestServer whose mods folder holds SampleMod, the plugin's config
 * and the caller plugin, then joins two players with different grants. The tests carry @Order
 * because the second one closes the catalogue that the first one needs. Each step types a console
 * line through act and waits for the printed lines that show the badge was built or removed, or
 * that a notification was sent.
 */
package com.zallara.ui;

import com.zallara.ApiCaller;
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

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The update badge and the admin toasts on the stand-in server: Ann holds zallara.ui and zallara.check, Bob only
 * zallara.ui. SampleMod 1.1.0 is installed and the catalogue offers 1.2.0-beta.1. The test plugin {@link ApiCaller}
 * runs the periodic check on demand ({@code call periodic}), as its interval is counted in hours.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HudTest {
    /**
     * Path.of throws NullPointerException when the class loads if the stubs.dir property is unset.
     */
    static final Path STUBS = Path.of(System.getProperty("stubs.dir"));
    @TempDir
    static Path dir;
    static CatalogueServer catalogue;
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        catalogue = CatalogueServer.start(STUBS.resolve("catalogue"));
        Path folder = dir.resolve("server");
        Files.createDirectories(folder.resolve("mods/dotJunyo_zallaRa"));
        Files.writeString(folder.resolve("mods/dotJunyo_zallaRa/config.json"), "{\"autoUpdateOnStartup\": false, \"maxRetries\": 0}");
        TestServer.zip(folder.resolve("mods/SampleMod-1.1.0.jar"), STUBS.resolve("catalogue/projects/sample-mod/files/SampleMod-1.1.0.jar"));
        TestServer.callerJar(folder.resolve("mods/caller.jar"));
        server = TestServer.start(folder);
        server.run("join Ann");
        server.run("join Bob");
        // One player holds both permissions and the other holds only zallara.ui; the badge tests
        // compare the two.
        server.run("grant Ann zallara.ui zallara.check");
        server.run("grant Bob zallara.ui");
    }

    @AfterAll
    static void stop() throws IOException {
        if (server != null) server.close();
        if (catalogue != null) catalogue.close();
    }

    @Test
    @Order(1)
    void badgeShowsAfterACheckOnlyWithBothPermissionsAndGoesOnDoneOnOpeningThePageAndOnRevoke() {
        // act returns only once every expected line has been printed, so the returned text covers
        // both the badge build and the chat hint.
        String check = act("updates check", "[Ann] hud zallara:update_badge built", "Type /updates ui to review them");
        assertTrue(check.contains("set #Count.Text = \"1 mod update available\""), check);
        String done = act("updates done", "[Ann] hud zallara:update_badge removed");
        assertTrue(done.contains("Dismissed 1 update notification(s)."), done);
        // A second check run as that player rebuilds the badge, which lists the mod with its
        // installed and offered versions.
        assertTrue(act("as Ann updates check", "[Ann] hud zallara:update_badge built").contains("SampleMod  1.1.0 -> 1.2.0-beta.1"));
        // Opening the manager page is enough to remove the badge.
        String opened = act("as Ann updates ui", "[Ann] page ManagerPage built", "[Ann] hud zallara:update_badge removed");
        // Only the page-opening output is searched; the failure message prints all three outputs
        // to help tell which step went wrong.
        assertFalse(opened.contains("[Bob] hud"), "Bob lacks zallara.check:\n" + check + done + opened);

        // Eligibility is looked at again every two seconds: a grant shows the badge, a revoke takes it away.
        act("grant Bob zallara.check", "[Bob] hud zallara:update_badge built");
        act("revoke Bob zallara.check", "[Bob] hud zallara:update_badge removed");
    }

    @Test
    @Order(2)
    void periodicCheckThatFailsTellsOnlyPlayersHoldingCheckAndUi() {
        // Closing the catalogue makes the next check fail; the field is nulled so stop() does not
        // close it again.
        catalogue.close();
        catalogue = null;
        // The next-check line prints at the end of the periodic run, after its notifications.
        String failed = act("call periodic", "Next check in 12 h.");
        assertTrue(failed.contains("[Ann] notification Danger: Update check failed | See the server log or run /updates check"),
                failed);
        assertFalse(failed.contains("[Bob] notification"), failed);
    }

    static String act(String line, String... expect) {
        return server.act(line, expect);
    }

}
