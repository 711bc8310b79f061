/*
 * Tests that disabling or enabling an installed mod moves every file placed by the same queued
 * operation, and that a disabled file's recorded origin follows it through a later update while a
 * hand-placed file has none. The static helpers build an UpdateService and a ModScannerService
 * over installation/mods, with data kept under installation/data, and other test classes reuse
 * service(). Each test queues UpdatePlans in a PlanStore, carries them out with
 * UpdateApplier.applyAll, and then checks where the files ended up.
 */
package com.zallara.updater;

import static com.zallara.TestServer.jar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallara.config.PluginConfig;
import com.zallara.logging.UpdateLogger;
import com.zallara.model.InstalledMod;
import com.zallara.service.ModScannerService;
import com.zallara.service.UpdateService;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActivationOriginsTest {
    /**
     * JUnit gives each test a fresh empty folder, and it serves as the installation directory.
     */
    @TempDir Path dir;

    /** The plugin's UpdateService on installation/mods, data in installation/data, queue roots configured. */
    static UpdateService service(Path installation) throws Exception {
        Path data = installation.resolve("data");
        UpdateLogger logger = new UpdateLogger("ZallaRa", data.toFile());
        UpdateService service = new UpdateService(null, scanner(installation), new PluginConfig(data.toFile()), logger,
                Executors.newSingleThreadScheduledExecutor());
        service.configureRoots(List.of(installation.resolve("mods")), List.of(), installation);
        // The build must set the plugin.jar system property; without it Path.of receives null and
        // throws NullPointerException.
        service.setUpdaterJar(Path.of(System.getProperty("plugin.jar")));
        return service;
    }

    /**
     * Each call builds a new scanner over the same mods and data folders as service(), so every
     * scan reads the disk as it is now.
     */
    static ModScannerService scanner(Path installation) {
        Path data = installation.resolve("data");
        return new ModScannerService(installation.resolve("mods").toFile(), data.toFile(), new UpdateLogger("ZallaRa", data.toFile()));
    }

    private InstalledMod scanned(String file) {
        // orElseThrow fails the test when no scanned mod has this file name.
        return scanner(dir).scanInstalledMods().stream().filter(mod -> mod.getFileName().equals(file)).findFirst().orElseThrow();
    }

    @Test
    void disablesAndEnablesAnInstalledGroupTogether() throws Exception {
        Path mods = dir.resolve("mods"), disabled = dir.resolve("data/disabled");
        UpdateService service = service(dir);
        PlanStore store = service.getPlanStore();
        // Building the service registers its queue root under the installation, so the registry
        // lists exactly that one root.
        assertEquals(List.of(store.root()), PlanRegistry.read(dir));
        // alpha and beta were installed by one operation; gamma was not.
        Path a = jar(store.artifacts().resolve("x/alpha.jar"), "test:alpha", "1.0", null), b = jar(store.artifacts().resolve("x/beta.jar"), "test:beta", "1.0", null);
        // One INSTALL plan with two artifacts, each with a null source path, so both files are
        // new; the staged file's digest is the expected new hash.
        store.queue(UpdatePlan.create("project:7", "Bundle", "1.0", "INSTALL", List.of(
                UpdatePlan.Artifact.replacement(null, mods.resolve("alpha.jar"), a, null, SafeFiles.digest(a)),
                UpdatePlan.Artifact.replacement(null, mods.resolve("beta.jar"), b, null, SafeFiles.digest(b)))));
        new UpdateApplier(store).applyAll();
        // Gamma is written straight into mods rather than through a plan, so it belongs to no
        // operation.
        jar(mods.resolve("gamma.jar"), "test:gamma", "1.0", null);

        // Only alpha is named, yet the next assertions find beta disabled too, because both came
        // from the same operation.
        assertTrue(service.schedulePendingDisable(scanned("alpha.jar")));
        // getFirst is the result of the one queued disable operation.
        assertTrue(new UpdateApplier(store).applyAll().getFirst().success());
        assertTrue(Files.exists(disabled.resolve("alpha.jar")) && Files.exists(disabled.resolve("beta.jar")));
        assertTrue(Files.exists(mods.resolve("gamma.jar")) && !Files.exists(mods.resolve("beta.jar")));

        // Enabling through beta brings alpha back as well, from the other end of the same group.
        assertTrue(service.schedulePendingEnable(scanned("beta.jar")));
        assertTrue(new UpdateApplier(store).applyAll().getFirst().success());
        assertTrue(Files.exists(mods.resolve("alpha.jar")) && Files.exists(mods.resolve("beta.jar")));
        // Once the pair is enabled again, alpha resolves to no origins.
        assertEquals(List.of(), ActivationOrigins.resolve(store, mods.resolve("alpha.jar")));
        service.shutdown();
    }

    @Test
    void originFollowsUpdatesWhileDisabledAndHandDisabledModsHaveNone() throws Exception {
        Path mods = dir.resolve("mods"), disabled = dir.resolve("data/disabled");
        // This store is built directly rather than through the service, with both mods and
        // data/disabled passed to configure.
        PlanStore store = new PlanStore(mods.resolve(".updates"));
        store.configure(dir, List.of(mods, disabled));
        Path alpha = jar(mods.resolve("alpha.jar"), "test:alpha", "1.0", null), copy = store.artifacts().resolve("x/alpha.jar");
        // The DISABLE plan needs a staged copy in the artifacts folder to place at the disabled
        // path.
        SafeFiles.copy(alpha, copy);
        String oneHash = SafeFiles.digest(alpha);
        // The old and new hashes are the same because the copy has the same bytes as the mod being
        // moved.
        store.queue(UpdatePlan.create(alpha.toString(), "Alpha", "1.0", "DISABLE", List.of(
                UpdatePlan.Artifact.replacement(alpha, disabled.resolve("alpha.jar"), copy, oneHash, oneHash))));
        Path two = jar(store.artifacts().resolve("y/alpha-2.jar"), "test:alpha", "2.0", null);
        new UpdateApplier(store).applyAll();
        // This UPDATE replaces disabled/alpha.jar with alpha-2.jar and expects the 1.0 hash on the
        // file it replaces.
        store.queue(UpdatePlan.create("update", "Alpha", "2.0", "UPDATE", List.of(UpdatePlan.Artifact.replacement(
                disabled.resolve("alpha.jar"), disabled.resolve("alpha-2.jar"), two, oneHash, SafeFiles.digest(two)))));
        new UpdateApplier(store).applyAll();

        // The Member pairs the file's current path with alpha's original path in mods, so the
        // origin survived both the disable and the rename made by the update.
        assertEquals(List.of(new ActivationOrigins.Member(disabled.resolve("alpha-2.jar"), alpha)),
                ActivationOrigins.resolve(store, disabled.resolve("alpha-2.jar")));
        // Written by hand into the disabled folder with no plan, so nothing records where it came
        // from.
        Path manual = jar(disabled.resolve("manual.jar"), "test:manual", "1.0", null);
        assertEquals(List.of(), ActivationOrigins.resolve(store, manual));
        // A file with no origins forms an active group of just itself.
        assertEquals(List.of(manual), ActivationOrigins.activeGroup(store, manual, List.of(mods)));
    }
}
