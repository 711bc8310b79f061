/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.common.plugin;

import com.hypixel.hytale.common.semver.Semver;

import java.util.Map;

public class PluginManifest {
    private final String group;
    private final String name;
    private final Semver version;
    private final String serverVersion;
    private final Map<String, String> dependencies;

    public PluginManifest(String group, String name, Semver version, String serverVersion,
            Map<String, String> dependencies) {
        this.group = group;
        this.name = name;
        this.version = version;
        this.serverVersion = serverVersion;
        this.dependencies = Map.copyOf(dependencies);
    }

    public String getGroup() { return group; }

    public String getName() { return name; }

    public Semver getVersion() { return version; }

    public String getServerVersion() { return serverVersion; }

    public Map<String, String> getDependencies() { return dependencies; }
}
