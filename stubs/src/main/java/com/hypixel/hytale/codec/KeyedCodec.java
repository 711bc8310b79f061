/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.codec;

import com.google.gson.JsonObject;

public class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec) {
        this.key = key;
        this.codec = codec;
    }

    public String getKey() { return key; }

    public T decode(JsonObject object) {
        return codec.decode(object.get(key));
    }
}
