/*
 * Checks that PlanRegistry.read lists a queue root only once even after it is registered twice,
 * and leaves out a registered root that does not exist; an installation with no registrations
 * lists nothing.
 */
package com.zallara.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlanRegistryTest {
    @TempDir Path dir;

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
