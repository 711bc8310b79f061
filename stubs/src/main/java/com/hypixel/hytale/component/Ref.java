/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.component;

/** An entity in a Store; valid until the host invalidates it. */
public final class Ref<ECS> {
    private final Store<ECS> store;
    private volatile boolean valid = true;

    public Ref(Store<ECS> store) {
        this.store = store;
    }

    public boolean isValid() { return valid; }

    public void invalidate() { valid = false; }

    public Store<ECS> getStore() { return store; }
}
