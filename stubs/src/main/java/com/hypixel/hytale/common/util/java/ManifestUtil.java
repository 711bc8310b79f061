/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.common.util.java;

/** The running server's version and patchline; a host sets them with the system properties below. */
public final class ManifestUtil {
    public static final String VERSION_PROPERTY = "stubs.server.version";
    public static final String PATCHLINE_PROPERTY = "stubs.server.patchline";

    private ManifestUtil() {
    }

    public static String getVersion() {
        return System.getProperty(VERSION_PROPERTY, "1.0.0");
    }

    public static String getPatchline() {
        return System.getProperty(PATCHLINE_PROPERTY, "release");
    }
}
