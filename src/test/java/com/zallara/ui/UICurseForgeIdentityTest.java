/*
 * Lists the inputs UICurseForgeIdentity.parse accepts, reduced to a lowercase slug or the numeric
 * id: a CurseForge mod URL with or without a scheme, a quoted slug, or a numeric id. It also lists
 * inputs that must give null.
 */
package com.zallara.ui;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class UICurseForgeIdentityTest {

    @Test
    void readsProjectUrlsSlugsAndIds() {
        // Path parts after the slug are dropped and the slug is lowercased.
        assertEquals("foo-bar", UICurseForgeIdentity.parse("https://www.curseforge.com/hytale/mods/Foo-Bar/files/123"));
        assertEquals("foo-bar", UICurseForgeIdentity.parse("  curseforge.com/hytale/mods/foo-bar  "));
        assertEquals("my-mod", UICurseForgeIdentity.parse("\"My-Mod\""));
        assertEquals("12345", UICurseForgeIdentity.parse("12345"));
    }

    @Test
    void refusesAnythingElse() {
        // Null, empty, a space, a dot, another host, another game section and a URL ending before
        // the slug each give null.
        for (String input : new String[]{null, "", "my mod", "a.b", "https://example.com/hytale/mods/x",
                "https://www.curseforge.com/minecraft/mc-mods/x", "curseforge.com/hytale/mods/"}) {
            assertNull(UICurseForgeIdentity.parse(input), input);
        }
    }
}
