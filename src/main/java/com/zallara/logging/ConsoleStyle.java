/*
 * Builds console text styled with ANSI escape sequences and measures or trims that text for column
 * layout. Each colour helper wraps the text in an opening code and a matching reset, so styled
 * pieces can be nested or joined without spilling colour. commands() highlights plugin command
 * syntax with accent(). strip() removes the styling that width() and pad() need to ignore when
 * they count visible characters.
 */
package com.zallara.logging;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ConsoleStyle {

    private ConsoleStyle() {
    }

    static final String ESC = "\u001B[";
    /**
     * Resets only the foreground colour, leaving bold and other attributes alone.
     */
    static final String DEFAULT_FOREGROUND = ESC + "39m";

    public static String brand(String text) {
        // The closing "22;39" ends bold intensity and restores the default foreground together.
        return ESC + "1;96m" + text + ESC + "22;39m";
    }

    public static String accent(String text) {
        return ESC + "96m" + text + DEFAULT_FOREGROUND;
    }

    public static String success(String text) {
        return ESC + "92m" + text + DEFAULT_FOREGROUND;
    }

    public static String warning(String text) {
        return ESC + "93m" + text + DEFAULT_FOREGROUND;
    }

    public static String error(String text) {
        return ESC + "91m" + text + DEFAULT_FOREGROUND;
    }

    public static String muted(String text) {
        return ESC + "90m" + text + DEFAULT_FOREGROUND;
    }

    public static String bold(String text) {
        return ESC + "1m" + text + ESC + "22m";
    }

    public static String value(String text) {
        return ESC + "1;97m" + text + ESC + "22;39m";
    }

    static String palette(int colour, String text) {
        // Uses the 256-colour form "38;5;n", where colour is the palette index.
        return ESC + "38;5;" + colour + "m" + text + DEFAULT_FOREGROUND;
    }

    private static final Pattern ANSI = Pattern.compile("\u001B\\[[;\\d]*m");
    // Matches plugin commands, including known sub-commands and <arg>/[arg] placeholders
    private static final Pattern COMMAND = Pattern.compile(
            "/(?:updates|upd|nyo)(?![A-Za-z])"
                    + "(?: (?:commands|ui|check|apply|pending|preflight|rollback|list|info|status|setup|enable|"
                    + "disable|done|ignore|unignore|generated|add|remove|mapping|cache|clear|stats|lang|reload|debug|mods|"
                    + "policy|pinned|pin|help|automatic|manual|<[^>]{1,40}>|\\[[^\\]]{1,40}])(?![A-Za-z]))*");

    public static String commands(String text) {
        // quoteReplacement keeps any '$' or '\' in the matched text, such as inside a
        // <placeholder>, from being read as a group reference.
        return COMMAND.matcher(text).replaceAll(match -> Matcher.quoteReplacement(accent(match.group())));
    }

    public static String strip(String text) {
        // Null becomes an empty string, so width(null) is 0.
        return text == null ? "" : ANSI.matcher(text).replaceAll("");
    }

    public static int width(String text) {
        return strip(text).length();
    }

    public static String pad(String text, int width) {
        // Pads by visible width, so value("abc") padded to 8 gets 5 spaces even though its escape
        // codes make it longer.
        return (text == null ? "" : text) + " ".repeat(Math.max(0, width - width(text)));
    }

    public static String fit(String text, int max) {
        String plain = text == null ? "" : text.replaceAll("[\\r\\n\\t]+", " ").strip();
        // Counts raw characters, so callers fit plain text before styling it; a 250-character text
        // with max 200 becomes its first 197 characters plus "...".
        return plain.length() <= max ? plain : plain.substring(0, Math.max(1, max - 3)) + "...";
    }
}
