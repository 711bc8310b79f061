/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

/** Who runs a command: a player or the host's console. */
public interface CommandSender {
    boolean hasPermission(String permission);

    void sendMessage(Message message);
}
