/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.ui.builder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The key/value pairs an event binding sends back, in the order given. */
public class EventData {
    private final Map<String, String> entries = new LinkedHashMap<>();

    public EventData append(String key, String value) {
        entries.put(key, value);
        return this;
    }

    public Map<String, String> getEntries() { return Collections.unmodifiableMap(entries); }

    @Override
    public String toString() { return entries.toString(); }
}
