/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.plugin;

import java.net.URL;
import java.net.URLClassLoader;

/** Loads one plugin's jar; inServerClassPath marks a plugin that came with the server itself. */
public class PluginClassLoader extends URLClassLoader {
    private final boolean inServerClassPath;

    public PluginClassLoader(URL[] urls, ClassLoader parent, boolean inServerClassPath) {
        super(urls, parent);
        this.inServerClassPath = inServerClassPath;
    }

    public boolean isInServerClassPath() { return inServerClassPath; }
}
