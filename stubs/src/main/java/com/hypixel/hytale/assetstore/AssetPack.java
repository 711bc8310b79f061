/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.assetstore;

import java.nio.file.Path;

public class AssetPack {
    /** CLASSPATH: a pack that came with the server; MODS: a pack from a jar in a mods folder. */
    public enum PackSource { CLASSPATH, MODS }

    private final Path packLocation;
    private final PackSource source;
    private final boolean coreMod;

    public AssetPack(Path packLocation, PackSource source, boolean coreMod) {
        this.packLocation = packLocation;
        this.source = source;
        this.coreMod = coreMod;
    }

    public boolean isCoreMod() { return coreMod; }

    public Path getPackLocation() { return packLocation; }

    public PackSource getSource() { return source; }
}
