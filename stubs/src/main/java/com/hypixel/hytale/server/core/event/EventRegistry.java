/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The event listeners a plugin registered, in order. */
public class EventRegistry {
    public record Registration<E>(Class<E> type, Consumer<? super E> listener, boolean global) {
    }

    public final List<Registration<?>> registrations = new CopyOnWriteArrayList<>();

    public <E> Registration<E> register(Class<E> type, Consumer<? super E> listener) {
        return add(new Registration<>(type, listener, false));
    }

    public <E> Registration<E> registerGlobal(Class<E> type, Consumer<? super E> listener) {
        return add(new Registration<>(type, listener, true));
    }

    private <E> Registration<E> add(Registration<E> registration) {
        registrations.add(registration);
        return registration;
    }
}
