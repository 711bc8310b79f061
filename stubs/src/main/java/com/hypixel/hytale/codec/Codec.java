/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.codec;

import com.google.gson.JsonElement;

/** Decodes one JSON value; a missing or JSON null value decodes to null. */
public interface Codec<T> {
    Codec<String> STRING = JsonElement::getAsString;
    Codec<Boolean> BOOLEAN = JsonElement::getAsBoolean;
    Codec<Double> DOUBLE = JsonElement::getAsDouble;

    T decodeValue(JsonElement json);

    default T decode(JsonElement json) {
        return json == null || json.isJsonNull() ? null : decodeValue(json);
    }
}
