/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.asset.common;

import com.hypixel.hytale.protocol.Asset;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

/** An asset the server can send to clients: a path, the hash of its bytes and the bytes. */
public abstract class CommonAsset {
    private final String name;
    private final String hash;

    protected CommonAsset(String name, String hash, byte[] bytes) {
        this.name = name;
        this.hash = hash;
    }

    public static String hash(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getName() { return name; }

    protected abstract CompletableFuture<byte[]> getBlob0();

    public Asset toPacket() { return new Asset(hash, name); }
}
