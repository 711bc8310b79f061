/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.logger.backend;

public final class HytaleLoggerBackend {
    private HytaleLoggerBackend() {
    }

    /** Writes the line as it is to the server console. */
    public static void rawLog(String line) {
        System.out.println(line);
    }
}
