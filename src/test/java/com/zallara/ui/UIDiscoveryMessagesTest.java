/*
 * Loads a four-entry English language file into I18nService, then checks how
 * UIDiscoveryMessages.explainDecision turns a ProjectDiscovery decision into text. The cases are
 * resolved, ambiguous, and unresolved with unavailable routes, plus null for no decision.
 */
package com.zallara.ui;

import com.zallara.api.model.ModInfo;
import com.zallara.i18n.I18nService;
import com.zallara.logging.UpdateLogger;
import com.zallara.model.InstalledMod;
import com.zallara.service.ProjectDiscovery;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class UIDiscoveryMessagesTest {

    @BeforeAll
    static void texts() throws Exception {
        Path dir = Files.createTempDirectory("discovery");
        Files.createDirectories(dir.resolve("lang"));
        Files.writeString(dir.resolve("lang/en-us.json"), """
                {"ui.discovery.resolved": "Found {0}.", "ui.discovery.ambiguous": "Several.",
                 "ui.discovery.noCandidates": "None.", "ui.discovery.routesUnavailable": "Offline."}""");
        // I18nService holds static state, so it is shut down before initialising in case another
        // test left it running, and again after the class.
        I18nService.shutdown();
        I18nService.initialize(dir.toFile(), new UpdateLogger("test", dir.toFile()));
    }

    @AfterAll
    static void reset() {
        I18nService.shutdown();
    }

    @Test
    void explainsResolvedAmbiguousAndUnresolvedMods() {
        InstalledMod mod = new InstalledMod(new File("alpha.jar"));
        ModInfo alpha = new ModInfo(42, "Alpha", "alpha", null);
        assertEquals("Found Alpha.", UIDiscoveryMessages.explainDecision(
                ProjectDiscovery.select(mod, List.of(alpha), "42"), "en-us"));
        // Two candidates whose slugs differ only in case, queried as "dup", give an ambiguous
        // decision.
        assertEquals("Several.", UIDiscoveryMessages.explainDecision(ProjectDiscovery.select(mod,
                List.of(new ModInfo(1, "A", "dup", null), new ModInfo(2, "B", "DUP", null)), "dup"), "en-us"));

        ProjectDiscovery.Decision none = ProjectDiscovery.select(mod, List.of(), null);
        // The decision is rebuilt with the same ranking and a reason that carries an
        // unavailable-routes note; the message then joins two texts with a space, giving "None.
        // Offline.".
        none = new ProjectDiscovery.Decision(null, none.ranking(), none.reason() + "; Unavailable routes: x", false);
        assertEquals("None. Offline.", UIDiscoveryMessages.explainDecision(none, "en-us"));
        assertNull(UIDiscoveryMessages.explainDecision(null, "en-us"));
    }
}
