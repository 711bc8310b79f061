package com.zallara.ui;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the CurseForge project a person typed, as a URL, a slug or an id. */
public final class UICurseForgeIdentity {

    private static final Pattern URL = Pattern.compile(
            "(?:https?://)?(?:www\\.)?curseforge\\.com/hytale/mods/([a-z0-9-]+)/?.*",
            Pattern.CASE_INSENSITIVE);

    private UICurseForgeIdentity() {
    }

    /**
     * The lower-cased slug (or numeric id), or null. Surrounding quotes and spaces are dropped.
     */
    public static String parse(String input) {
        if (input == null || input.isEmpty()) return null;
        String value = input.trim().replaceAll("^\"|\"$", "").replaceAll("^'|'$", "");
        Matcher matcher = URL.matcher(value);
        if (matcher.matches()) return matcher.group(1).toLowerCase(Locale.ROOT);
        // If the input is not a URL, a bare slug of letters, digits and hyphens is accepted. Thus
        // "Foo-Bar" becomes foo-bar, while anything with other characters (spaces, dots, slashes)
        // returns null.
        return value.matches("^[a-zA-Z0-9-]+$") ? value.toLowerCase(Locale.ROOT) : null;
    }
}
