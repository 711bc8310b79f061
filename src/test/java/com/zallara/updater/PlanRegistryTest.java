package com.zallara.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlanRegistryTest {
    @TempDir Path dir;

    @Test
    void earlyPluginInstallsTheQueuesRegisteredForItsInstallation() throws Exception {
        PlanStore store = UpdateCliTest.queue(dir);
        String update = store.read().getFirst().artifacts().getFirst().newHash();
        store.setEarlyApplicationEnabled(true, Files.writeString(dir.resolve("config.json"), "{}"));
        PlanRegistry.register(dir, store.root());

        // The early plugin reads the registry of the server's working directory when its class loads.
        String cwd = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.toString());
        try {
            Class.forName("com.zallara.early.ZallaRaEarlyPlugin");
        } finally {
            System.setProperty("user.dir", cwd);
        }
        assertEquals(update, SafeFiles.digest(dir.resolve("mods/alpha.jar")));
        assertTrue(store.read().isEmpty());
        UpdateApplier.acquireServerLease(dir).close();
    }

    @Test
    void listsEachRegisteredQueueOnceWhileItExists() throws Exception {
        assertEquals(List.of(), PlanRegistry.read(dir));
        PlanStore kept = UpdateCliTest.queue(dir);
        PlanRegistry.register(dir, kept.root());
        PlanRegistry.register(dir, dir.resolve("gone/.updates"));
        PlanRegistry.register(dir, kept.root());
        assertEquals(List.of(kept.root()), PlanRegistry.read(dir));
    }
}
