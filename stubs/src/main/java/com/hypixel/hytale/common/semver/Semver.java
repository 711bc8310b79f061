/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.common.semver;

import com.github.zafarkhaja.semver.Version;

/** A semantic version, parsed and compared by java-semver. */
public final class Semver implements Comparable<Semver> {
    final Version version;

    private Semver(Version version) {
        this.version = version;
    }

    public static Semver fromString(String text) {
        try {
            return new Semver(Version.parse(text.trim()));
        } catch (RuntimeException malformed) {
            throw new IllegalArgumentException("Invalid version: " + text, malformed);
        }
    }

    @Override
    public int compareTo(Semver other) {
        return version.compareTo(other.version);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Semver s && version.equals(s.version);
    }

    @Override
    public int hashCode() { return version.hashCode(); }

    @Override
    public String toString() { return version.toString(); }
}
