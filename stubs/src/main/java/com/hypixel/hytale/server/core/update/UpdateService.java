/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.update;

/** The server's own updater: the server version it has staged for the next restart, or null. */
public final class UpdateService {
    public static volatile String stagedVersion;

    private UpdateService() {
    }

    public static String getStagedVersion() { return stagedVersion; }
}
