/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.ui;

public final class Value<T> {
    private final T value;

    private Value(T value) {
        this.value = value;
    }

    public static <T> Value<T> of(T value) {
        return new Value<>(value);
    }

    public T getValue() { return value; }

    @Override
    public String toString() { return String.valueOf(value); }
}
