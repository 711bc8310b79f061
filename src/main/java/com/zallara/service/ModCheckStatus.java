/*
 * Classifies scanned mods into check states for status display without changing any mod. evaluate
 * reads the current check result, the discovery registry entry for the mod and the project's
 * provider file history, using GameCompatibilityPolicy for channel rules, identification and
 * version ordering. counts tallies only managed mods and reports every state, including those with
 * zero.
 */
package com.zallara.service;

import com.hypixel.hytale.common.semver.Semver;
import com.zallara.api.model.FileInfo;
import com.zallara.api.model.ModInfo;
import com.zallara.config.PluginConfig;
import com.zallara.model.InstalledMod;
import com.zallara.model.UpdateCheckResult;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Derives check outcomes from registry-backed findings, current update results
 * and the latest scan. It never changes mod state.
 */
public final class ModCheckStatus {

    private ModCheckStatus() {
    }

    public enum State {
        NOT_CHECKED,
        ERROR,
        UNRESOLVED,
        UNKNOWN,
        CURRENT,
        UPDATE_AVAILABLE,
        BLOCKED,
        GENERATED
    }

    /**
     * Unmanaged mods are bundle early plugins, generated or read-only mods, and mods whose file
     * name, name, identity, id or slug matches an ignored entry, ignoring case; a null config
     * applies only the flag checks.
     */
    public static boolean isManaged(InstalledMod mod, PluginConfig config) {
        return !mod.isBundleEarlyPlugin() && !mod.isGenerated() && !mod.isReadOnly()
                && (config == null || config.getIgnoredMods().stream().noneMatch(name ->
                Stream.of(mod.getFileName(), mod.getModName(), mod.getIdentity(),
                                mod.getModId(), mod.getModSlug())
                        .filter(Objects::nonNull).anyMatch(name::equalsIgnoreCase)));
    }

    /**
     * Besides the same normalized path, snapshot hash and checksum must match (two nulls count as
     * equal), so a file replaced since the scan is not treated as the scanned one.
     */
    private static boolean sameArtifact(InstalledMod left, InstalledMod right) {
        return left.getFile().toPath().toAbsolutePath().normalize()
                .equals(right.getFile().toPath().toAbsolutePath().normalize())
                && Objects.equals(left.getSnapshotHash(), right.getSnapshotHash())
                && Objects.equals(left.getChecksum(), right.getChecksum());
    }

    /**
     * Checks run in a fixed order and the first hit wins: generated, not in the scan, an update
     * for the current project identity, then registry and history checks. A registry entry without
     * a project gives ERROR if an error line starts with "<fileName>:" and otherwise UNRESOLVED; a
     * missing entry gives ERROR or NOT_CHECKED the same way.
     */
    public static State evaluate(InstalledMod mod, UpdateCheckResult result, PluginConfig config) {
        if (mod != null && mod.isGenerated()) {
            return State.GENERATED;
        }
        if (mod == null || result == null || result.getScannedMods().stream().noneMatch(scanned -> sameArtifact(mod, scanned))) {
            return State.NOT_CHECKED;
        }
        if (result.updates().stream()
                .anyMatch(update -> update.isProjectIdentityCurrent()
                        && sameArtifact(mod, update.getInstalledMod()))) {
            return State.UPDATE_AVAILABLE;
        }
        var review = DiscoveryRegistry.get(mod).orElse(null);
        if (review == null || review.project() == null) {
            boolean failed = result.getErrors().stream()
                    .anyMatch(error -> error.startsWith(mod.getFileName() + ":"));
            return failed ? State.ERROR : review == null ? State.NOT_CHECKED : State.UNRESOLVED;
        }
        ModInfo project = review.project();
        // The main file goes in first, so its entry wins over a recent file with the same id.
        Map<Integer, FileInfo> history = new LinkedHashMap<>();
        if (project.mainFile() != null) {
            history.put(project.mainFile().id(), project.mainFile());
        }
        for (FileInfo recent : project.recentFiles()) {
            history.putIfAbsent(recent.id(), recent);
        }
        if (history.isEmpty()) {
            return State.UNKNOWN;
        }
        var selection = GameCompatibilityPolicy.contextFor(config, mod, String.valueOf(project.id()));
        // Context release types are lowercase and are matched against the provider label as given,
        // without lowercasing it.
        List<FileInfo> allowed = history.values().stream()
                .filter(file -> selection.releaseTypes().contains(file.releaseType()))
                .toList();
        if (allowed.isEmpty()) {
            return State.BLOCKED;
        }
        // A newer allowed file that was not reported as an update for this mod marks it BLOCKED
        // rather than CURRENT.
        boolean newer = allowed.stream()
                .anyMatch(file -> GameCompatibilityPolicy.isNewer(mod, file, history.values()));
        if (newer) {
            return State.BLOCKED;
        }
        // Identification uses the whole history, not just allowed channels.
        if (GameCompatibilityPolicy.identifyLocal(mod, history.values()).isPresent()) {
            return State.CURRENT;
        }
        // The comparison results are not used; this reaches CURRENT only if the local version and
        // every allowed file's version parse as Semver, otherwise UNKNOWN.
        try {
            Semver current = Semver.fromString(mod.getCurrentVersion());
            for (FileInfo file : allowed) {
                Semver.fromString(file.extractVersion()).compareTo(current);
            }
            return State.CURRENT;
        } catch (RuntimeException unknown) {
            return State.UNKNOWN;
        }
    }

    /**
     * Every state starts at zero in an EnumMap, so the map iterates in enum order and a null
     * result gives all zeros.
     */
    public static Map<State, Long> counts(UpdateCheckResult result, PluginConfig config) {
        Map<State, Long> counts = new EnumMap<>(State.class);
        for (State state : State.values()) {
            counts.put(state, 0L);
        }
        if (result != null) {
            for (InstalledMod mod : result.getScannedMods()) {
                if (isManaged(mod, config)) {
                    counts.merge(evaluate(mod, result, config), 1L, Long::sum);
                }
            }
        }
        return Collections.unmodifiableMap(counts);
    }
}
