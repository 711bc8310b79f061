/*
 * Tests UpdateCli against a queue built by queue(): applying an update by its ID, then rolling it
 * back through the generated launcher script, and refusing bad command lines without changing the
 * mod file or the queue. queue() also serves the other updater tests as a fixture. stderr() runs
 * the CLI expecting exit code 1 and returns what it printed to System.err.
 */
package com.zallara.updater;

import static com.zallara.TestServer.jar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallara.script.ScriptGenerator;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCliTest {
    @TempDir Path dir;

    /** Installation dir, mods/alpha.jar at 1.0 and a queue in mods/.updates that updates it to 2.0. */
    static PlanStore queue(Path installation) throws IOException {
        // The installed file is version 1.0, and the staged file below is 2.0 of the same mod.
        Path mods = installation.resolve("mods"), old = jar(mods.resolve("alpha.jar"), "test:alpha", "1.0", null);
        PlanStore store = new PlanStore(mods.resolve(".updates"));
        store.configure(installation, List.of(mods));
        Path staged = jar(store.artifacts().resolve("download/alpha.jar"), "test:alpha", "2.0", null);
        // The artifact replaces the old file at its own path, with the current and staged digests
        // as the old and new hashes.
        store.queue(UpdatePlan.create(old.toString(), "Alpha", "2.0", "UPDATE", List.of(UpdatePlan.Artifact.replacement(
                old, old, staged, SafeFiles.digest(old), SafeFiles.digest(staged)))));
        return store;
    }

    private static String stderr(String... arguments) {
        PrintStream saved = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is set so every write reaches the buffer before it is read.
        System.setErr(new PrintStream(captured, true));
        try {
            // The joined arguments become the failure message, so a failure names the command line
            // that did not exit with 1.
            assertEquals(1, UpdateCli.run(arguments), String.join(" ", arguments));
        } finally {
            // Restoring in finally keeps System.err pointing at the console even when the
            // assertion fails.
            System.setErr(saved);
        }
        return captured.toString();
    }

    @Test
    void installsQueuedUpdateAndRollsItBackThroughTheScript() throws Exception {
        PlanStore store = queue(dir);
        Path alpha = dir.resolve("mods/alpha.jar");
        String original = SafeFiles.digest(alpha), id = store.read().getFirst().id();
        // The new hash of the first artifact is the digest alpha should have once the update is
        // applied.
        String update = store.read().getFirst().artifacts().getFirst().newHash();

        // Exit code 0, and afterwards the file has the update's hash, the queue is empty and the
        // operation can be rolled back.
        assertEquals(0, UpdateCli.run(new String[] {"--root", store.root().toString(), "--apply", id}));
        assertEquals(update, SafeFiles.digest(alpha));
        assertTrue(store.read().isEmpty());
        assertEquals(List.of(id), new UpdateApplier(store).rollbackTransactions());

        assertEquals(0, UpdateCli.run(new String[] {"--root", store.root().toString(), "--rollback", id}));
        // The rollback is installed by the launcher script, running the built plugin jar alone.
        new ScriptGenerator(null).writeStandaloneScripts(store.root(), Path.of(System.getProperty("plugin.jar")));
        // The script runs under sh, so the test needs a POSIX shell; errors are merged into the
        // output so a failure shows everything the script printed.
        Process script = new ProcessBuilder("sh", store.root().resolve("apply_updates.sh").toString(), "--apply-all")
                .redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so the script cannot stall on a full pipe.
        String output = new String(script.getInputStream().readAllBytes());
        assertEquals(0, script.waitFor(), output);
        assertTrue(output.contains("OK    Alpha rollback"), output);
        // Alpha is back to its digest from before the update.
        assertEquals(original, SafeFiles.digest(alpha));
    }

    @Test
    void refusesBadCommandLinesWithoutTouchingTheQueue() throws Exception {
        PlanStore store = queue(dir);
        String root = store.root().toString(), id = store.read().getFirst().id();
        String before = SafeFiles.digest(dir.resolve("mods/alpha.jar"));

        assertTrue(stderr("--root", root, "--bogus").contains("Unknown option: --bogus"));
        assertTrue(stderr("--root", root, "--list", "--history").contains("Choose only one action"));
        assertTrue(stderr("--root", root, "--apply").contains("--apply requires an operation ID"));
        // The upper-cased form of a valid ID is rejected, so the ID check is case-sensitive.
        assertTrue(stderr("--root", root, "--apply", id.toUpperCase(Locale.ROOT)).contains("Invalid operation ID"));
        // A well-formed UUID that no queued operation has.
        assertTrue(stderr("--root", root, "--apply", UUID.randomUUID().toString()).contains("Unknown operation ID"));
        // The installation folder itself holds no queue.
        assertTrue(stderr("--root", dir.toString(), "--apply-all").contains("has no prepared operations"));
        // While this lease on the installation is held, the CLI refuses to act and reports that
        // the server is running; closing the lease releases it.
        try (UpdateApplier.Lease server = UpdateApplier.acquireLease(dir)) {
            assertTrue(stderr("--root", root, "--apply", id).contains("is running"));
        }

        // After all the rejected commands, the mod file still has its original digest and the
        // queue still holds only the one operation.
        assertEquals(before, SafeFiles.digest(dir.resolve("mods/alpha.jar")));
        assertEquals(List.of(id), store.read().stream().map(UpdatePlan::id).toList());
    }
}
