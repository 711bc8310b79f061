/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Components per entity; the host puts them with putComponent. */
public final class Store<ECS> {
    private final ECS externalData;
    private final Map<Ref<ECS>, Map<ComponentType<ECS, ?>, Object>> components = new ConcurrentHashMap<>();

    public Store(ECS externalData) {
        this.externalData = externalData;
    }

    public ECS getExternalData() { return externalData; }

    public <T> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        components.computeIfAbsent(ref, r -> new ConcurrentHashMap<>()).put(type, component);
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Object> entity = components.get(ref);
        return entity == null ? null : (T) entity.get(type);
    }
}
