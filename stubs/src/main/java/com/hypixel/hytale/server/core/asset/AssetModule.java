/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.asset;

import com.hypixel.hytale.assetstore.AssetPack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AssetModule {
    private static volatile AssetModule instance;
    public final List<AssetPack> packs = new CopyOnWriteArrayList<>();

    public static AssetModule get() { return instance; }

    public static void set(AssetModule module) { instance = module; }

    public Iterable<AssetPack> getAssetPacks() { return packs; }
}
