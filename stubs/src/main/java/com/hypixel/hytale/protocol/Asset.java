/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.protocol;

/** Identifies an asset on the wire: its content hash and path. */
public record Asset(String hash, String name) {
}
