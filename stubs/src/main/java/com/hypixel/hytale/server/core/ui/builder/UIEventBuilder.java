/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.List;

/** Records event bindings in the order given. */
public class UIEventBuilder {
    public record Binding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {
    }

    private final List<Binding> events = new ArrayList<>();

    public Binding[] getEvents() { return events.toArray(Binding[]::new); }

    public UIEventBuilder addEventBinding(CustomUIEventBindingType type, String selector, EventData data,
            boolean locksInterface) {
        events.add(new Binding(type, selector, data, locksInterface));
        return this;
    }
}
