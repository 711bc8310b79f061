/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.ui;

public final class LocalizableString {
    private final String text;

    private LocalizableString(String text) {
        this.text = text;
    }

    public static LocalizableString fromString(String text) {
        return new LocalizableString(text);
    }

    @Override
    public String toString() { return text; }
}
