/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.command.system.arguments.types;

/** Turns one argument's text into its value. */
public interface ArgumentType<T> {
    T parse(String text);
}
