/*
 * Turns user input into one displayed installed mod, trying three things in order. First, an
 * integer is treated as a 1-based list position. Next comes an exact match on the absolute,
 * normalised file path. Last comes a case-insensitive match on identity, mod name, file name or
 * slug. A failed match yields a null mod, and the ambiguous flag is set only when several mods
 * match by name.
 */
package com.zallara.command;

import com.zallara.model.InstalledMod;

import java.util.List;

/** Resolves a mod reference by list number, absolute file path or name. */
final class ModCommandSelection {
    /**
     * mod is null when nothing matches or when the match is ambiguous, and callers tell these two
     * cases apart by the flag.
     */
    record Result(InstalledMod mod, boolean ambiguous) { }

    static Result resolve(String input, List<InstalledMod> displayed) {
        if (input == null || input.isBlank()) return new Result(null, false);
        String query = input.trim();
        try {
            // Any parseable integer stops the search here. With 5 mods listed, "0", "6" or "-2"
            // give a null mod and never reach name matching. A number too large for int fails to
            // parse and falls through.
            int id = Integer.parseInt(query);
            return new Result(id > 0 && id <= displayed.size() ? displayed.get(id - 1) : null, false);
        } catch (NumberFormatException ignored) { }
        // A single exact path match wins over name-based matching
        List<InstalledMod> paths = displayed.stream()
                .filter(mod -> query.equals(mod.getFile().toPath().toAbsolutePath().normalize().toString()))
                .toList();
        // If two listed mods share the same path, path matching gives up and name matching
        // decides.
        if (paths.size() == 1) return new Result(paths.getFirst(), false);
        List<InstalledMod> matches = displayed.stream().filter(mod ->
                query.equalsIgnoreCase(mod.getIdentity())
                        || query.equalsIgnoreCase(mod.getModName())
                        || query.equalsIgnoreCase(mod.getFileName())
                        || query.equalsIgnoreCase(mod.getModSlug())
        ).toList();
        // If two mods are both named "Maps", the result is (null, true). With no match at all it
        // is (null, false).
        return new Result(matches.size() == 1 ? matches.getFirst() : null, matches.size() > 1);
    }
}
