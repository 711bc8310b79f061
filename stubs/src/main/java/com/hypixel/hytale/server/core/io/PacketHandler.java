/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.ToClientPacket;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A player's connection. Everything sent to the player lands in {@link #sent}, in order: packets,
 * chat Messages, notifications and page/HUD updates, for the host to read.
 */
public class PacketHandler {
    public final BlockingQueue<Object> sent = new LinkedBlockingQueue<>();

    public void write(ToClientPacket... packets) {
        sent.addAll(List.of(packets));
    }
}
