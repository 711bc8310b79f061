package com.zallara;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plugin's start and stop as the server drives them, loaded from its jar in a fresh server folder. */
class HostStartTest {
    private static final String JAR = Path.of(System.getProperty("plugin.jar")).getFileName().toString();

    @Test
    void startsFromItsJarRegistersUpdatesAndStopsItsWorkers() throws Exception {
        try (TestServer server = TestServer.start()) {
            String startup = server.startup();
            assertTrue(startup.contains("Loaded dotJunyo:zallaRa 3.2.0 from mods/" + JAR), startup);
            assertTrue(startup.contains("Started dotJunyo:zallaRa 3.2.0"), startup);
            assertTrue(Files.isRegularFile(server.folder().resolve("mods/dotJunyo_zallaRa/config.json")), startup);

            String help = server.run("upd help");
            assertTrue(help.contains("ZallaRa commands"), help);
            String ui = server.run("updates ui");
            assertTrue(ui.contains("The mod manager opens only for players in game."), ui);

            String end = server.stop();
            assertTrue(end.contains("ZallaRa stopped."), end);
            assertTrue(end.contains("Threads left running after shutdown: none"), end);
            assertEquals(0, server.exitValue());
        }
    }

    @Test
    void aPlayerGetsACommandOnlyWithItsPermission() throws Exception {
        try (TestServer server = TestServer.start()) {
            server.run("join Ann");
            String denied = server.run("as Ann updates status");
            assertTrue(denied.contains("[Ann] chat: You do not have permission to use /updates status."), denied);
            assertFalse(denied.contains("ZallaRa status"), denied);

            server.run("grant Ann zallara.status");
            String status = server.run("as Ann updates status");
            assertTrue(status.contains("[Ann] chat: [ZallaRa] ZallaRa status"), status);
        }
    }
}
