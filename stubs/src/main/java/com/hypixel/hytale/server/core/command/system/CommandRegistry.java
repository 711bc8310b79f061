/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.command.system;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The commands a plugin registered, in order. */
public class CommandRegistry {
    public final List<AbstractCommand> commands = new CopyOnWriteArrayList<>();

    public void registerCommand(AbstractCommand command) {
        commands.add(command);
    }
}
