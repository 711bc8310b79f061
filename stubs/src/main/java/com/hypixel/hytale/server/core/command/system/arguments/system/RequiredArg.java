/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

public class RequiredArg<T> {
    private final String name;
    private final String description;
    private final ArgumentType<T> type;

    public RequiredArg(String name, String description, ArgumentType<T> type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public ArgumentType<T> getType() { return type; }
}
