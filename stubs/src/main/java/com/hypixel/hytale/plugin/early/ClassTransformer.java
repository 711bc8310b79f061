/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.plugin.early;

/** An early plugin that may rewrite classes as the server loads them. */
public interface ClassTransformer {
    int priority();

    byte[] transform(String className, String transformedName, byte[] basicClass);
}
