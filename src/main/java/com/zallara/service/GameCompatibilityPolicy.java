/*
 * Decides which provider files may be chosen as updates for a mod, and whether installed mods fit
 * the running server version. SelectionContext gathers the server version, patchline, allowed
 * release channels, per-project policy and pinned file from config. validate applies identity,
 * channel, pin and policy gates, then evaluate compares the file's declared game versions; select
 * keeps accepted files and picks the latest by date, then id. identifyLocal and isNewer match an
 * installed artifact against provider history by file id, hashes, or name and size. Server version
 * and patchline come from ManifestUtil and fall back to an empty string when unavailable.
 */
package com.zallara.service;

import com.hypixel.hytale.common.semver.Semver;
import com.hypixel.hytale.common.semver.SemverRange;
import com.hypixel.hytale.common.util.java.ManifestUtil;
import com.zallara.api.model.FileInfo;
import com.zallara.config.PluginConfig;
import com.zallara.model.InstalledMod;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class GameCompatibilityPolicy {

    private GameCompatibilityPolicy() {
    }

    public enum Status {
        COMPATIBLE,
        INCOMPATIBLE,
        UNKNOWN
    }

    /**
     * accepted is separate from status: validate returns accepted true for any file that passes
     * its gates, whatever version status evaluate reports.
     */
    public record Result(Status status, String reason, boolean accepted) {
    }

    public record SelectionContext(String serverVersion, String patchline, Set<String> releaseTypes,
                                   String projectPolicy, String pinnedFileId, boolean allowUnknown) {
        /**
         * Normalizes release types to lowercase and drops null entries; a null set becomes empty,
         * so validate then rejects every channel.
         */
        public SelectionContext {
            releaseTypes = releaseTypes == null
                    ? Set.of()
                    : releaseTypes.stream()
                      .filter(Objects::nonNull)
                      .map((value) -> {
                          return value.toLowerCase(Locale.ROOT);
                      })
                      .collect(Collectors.toUnmodifiableSet());
        }

        /**
         * A blank or null filter skips the conflict check. When the filter and running version
         * differ after normalization, the server version becomes the "!filter-conflict!" marker
         * that evaluate turns into INCOMPATIBLE; for example filter "Update 3" and server "0.3.0"
         * both normalize to "0.3.0", so no conflict. A null config allows release and beta with
         * policy "automatic" and no pin.
         */
        public static SelectionContext fromConfig(PluginConfig config, String projectId) {
            String current = currentServerVersion();
            String configured = config == null ? "" : config.getGameVersionFilter();
            if (configured != null && !configured.isBlank() && !normalizeVersion(configured)
                    .equals(normalizeVersion(current))) {
                // Unknown providers must not be routed by a user filter that does not describe
                // the running server.
                current = "!filter-conflict!";
            }
            return new SelectionContext(
                    current,
                    currentPatchline(),
                    config == null ? Set.of("release", "beta") : new HashSet<>(config.getReleaseTypesAllowed()),
                    config != null && projectId != null
                            ? config.getProjectPolicies().getOrDefault(projectId, "automatic") : "automatic",
                    config != null && projectId != null ? config.getPinnedFileIds().get(projectId) : null,
                    false);
        }
    }

    /**
     * Looks up policy and pin under the project id, then the mod slug, then its identity; a later
     * key overrides an earlier one, so a policy stored under the identity wins over one stored
     * under the project id.
     */
    public static SelectionContext contextFor(PluginConfig config, InstalledMod mod, String projectId) {
        SelectionContext defaults = SelectionContext.fromConfig(config, projectId);
        if (config == null || mod == null) {
            return defaults;
        }
        List<String> keys = new ArrayList<>();
        keys.add(projectId);
        keys.add(mod.getModSlug());
        keys.add(mod.getIdentity());
        String policy = defaults.projectPolicy();
        String pin = defaults.pinnedFileId();
        for (String key : keys) {
            if (key == null) {
                continue;
            }
            if (config.getProjectPolicies().containsKey(key)) {
                policy = config.getProjectPolicies().get(key);
            }
            if (config.getPinnedFileIds().containsKey(key)) {
                pin = config.getPinnedFileIds().get(key);
            }
        }
        return new SelectionContext(defaults.serverVersion(), defaults.patchline(), defaults.releaseTypes(),
                policy, pin, false);
    }

    /**
     * A missing manifest or linkage failure yields an empty string, which evaluate reports as
     * UNKNOWN.
     */
    public static String currentServerVersion() {
        try {
            return Objects.toString(ManifestUtil.getVersion(), "");
        } catch (LinkageError | RuntimeException unavailable) {
            return "";
        }
    }

    public static String currentPatchline() {
        try {
            return Objects.toString(ManifestUtil.getPatchline(), "");
        } catch (LinkageError | RuntimeException unavailable) {
            return "";
        }
    }

    /**
     * Strips a "hytale" prefix and a leading "v", maps "update N"/"uN" to "0.N.0" and pads
     * two-part versions; for example "Hytale: v1.2" becomes "1.2" and then "1.2.0", and "Update 5"
     * becomes "0.5.0".
     */
    public static String normalizeVersion(String value) {
        if (value == null) {
            return "";
        }
        String result = value.trim().toLowerCase(Locale.ROOT);
        result = result.replaceFirst("^hytale[ :_-]*", "").replaceFirst("^v(?=\\d)", "");
        Matcher update = Pattern.compile("^(?:update|u)\\s*(\\d+)$").matcher(result);
        if (update.matches()) {
            return "0." + update.group(1) + ".0";
        }
        if (result.matches("\\d+\\.\\d+")) {
            return result + ".0";
        }
        return result;
    }

    /**
     * An exact normalized match is COMPATIBLE; otherwise any declaration shaped like x.y.z makes
     * the result INCOMPATIBLE, and only labels with no version shape give UNKNOWN. For example
     * server "0.5.0" with ["Update 4", "Early Access"] gives INCOMPATIBLE because "Update 4"
     * normalizes to "0.4.0".
     */
    public static Result evaluate(FileInfo file, String serverVersion) {
        if (file == null) {
            return new Result(Status.UNKNOWN, "Missing candidate", false);
        }
        String expected = normalizeVersion(serverVersion);
        // The marker has no prefix or uppercase, so normalizeVersion leaves it unchanged and this
        // comparison still finds it.
        if ("!filter-conflict!".equals(expected)) {
            return new Result(Status.INCOMPATIBLE,
                    "Configured game filter differs from running server version", false);
        }
        if (expected.isBlank()) {
            return new Result(Status.UNKNOWN, "Server version unavailable", false);
        }
        List<String> declarations = file.gameVersions();
        if (declarations == null || declarations.isEmpty()) {
            return new Result(Status.UNKNOWN, "Provider has no game compatibility metadata", false);
        }
        boolean exact = false;
        boolean sawSemver = false;
        for (String declaration : declarations) {
            String normalized = normalizeVersion(declaration);
            if (normalized.equals(expected)) {
                exact = true;
                break;
            }
            sawSemver |= normalized.matches("\\d+\\.\\d+\\.\\d+(?:[-+].*)?");
        }
        if (exact) {
            return new Result(Status.COMPATIBLE, "Exact game version declaration", true);
        }
        if (sawSemver) {
            return new Result(Status.INCOMPATIBLE, "Candidate does not declare this game version", false);
        }
        return new Result(Status.UNKNOWN, "Provider labels do not identify a game version", false);
    }

    /**
     * Evaluates a mod's Hytale Semver server-version range against the running
     * server version.
     */
    public static Result evaluateInstalled(InstalledMod installed) {
        // A null mod passes a null range, which evaluateServerRange reports as UNKNOWN.
        return evaluateServerRange(installed == null ? null : installed.getServerVersion(),
                currentServerVersion());
    }

    /**
     * Uses the Hytale Semver range parser; only IllegalArgumentException from parsing is mapped to
     * UNKNOWN, other exceptions propagate.
     */
    public static Result evaluateServerRange(String declaredRange, String serverVersion) {
        if (declaredRange == null || declaredRange.isBlank()
                || serverVersion == null || serverVersion.isBlank()) {
            return new Result(Status.UNKNOWN, "ServerVersion declaration unavailable", false);
        }
        try {
            boolean compatible = SemverRange.fromString(declaredRange)
                    .satisfies(Semver.fromString(serverVersion));
            return new Result(compatible ? Status.COMPATIBLE : Status.INCOMPATIBLE,
                    compatible ? "Manifest ServerVersion allows server" : "Manifest ServerVersion rejects server",
                    compatible);
        } catch (IllegalArgumentException malformed) {
            return new Result(Status.UNKNOWN, "Invalid ServerVersion declaration", false);
        }
    }

    /**
     * Rebuilds the context because fromConfig always sets allowUnknown false; passing
     * explicitSelection true skips the manual/pinned policy gate.
     */
    public static Result validateSelection(FileInfo file, PluginConfig config, String projectId,
                                          boolean allowUnknown) {
        SelectionContext context = SelectionContext.fromConfig(config, projectId);
        context = new SelectionContext(context.serverVersion(), context.patchline(), context.releaseTypes(),
                context.projectPolicy(), context.pinnedFileId(), allowUnknown);
        return validate(file, context, true);
    }

    public static Result validateSelection(FileInfo file, PluginConfig config, InstalledMod mod,
            String projectId, boolean allowUnknown) {
        SelectionContext context = contextFor(config, mod, projectId);
        context = new SelectionContext(context.serverVersion(), context.patchline(), context.releaseTypes(),
                context.projectPolicy(), context.pinnedFileId(), allowUnknown);
        return validate(file, context, true);
    }

    /**
     * Gates run in order: artifact identity and size, release channel, pin, policy, then game
     * version. The pin is compared with the decimal string of the file id.
     */
    public static Result validate(FileInfo file, SelectionContext context, boolean explicitSelection) {
        if (file == null || context == null) {
            return new Result(Status.UNKNOWN, "Missing candidate/context", false);
        }
        if (file.id() <= 0 || file.fileName() == null || file.fileName().isBlank() || file.fileLength() < 0L) {
            return new Result(Status.INCOMPATIBLE, "Invalid artifact identity or size", false);
        }
        if (file.releaseType() == null
                || !context.releaseTypes().contains(file.releaseType().toLowerCase(Locale.ROOT))) {
            return new Result(Status.INCOMPATIBLE, "Release channel is not allowed", false);
        }
        if (context.pinnedFileId() != null && !context.pinnedFileId().isBlank()
                && !context.pinnedFileId().equals(String.valueOf(file.id()))) {
            return new Result(Status.INCOMPATIBLE, "Project is pinned to another file", false);
        }
        // Manual and pinned projects block only automatic choices; an explicit selection of the
        // pinned file still passes.
        if (!explicitSelection && ("manual".equalsIgnoreCase(context.projectPolicy())
                || "pinned".equalsIgnoreCase(context.projectPolicy()))) {
            return new Result(Status.INCOMPATIBLE, "Automatic updates disabled by project policy", false);
        }

        // Once every gate passes, accepted is forced true and the version status and reason are
        // passed through unchanged.
        Result version = evaluate(file, context.serverVersion());
        return new Result(version.status(), version.reason(), true);
    }

    /**
     * Null elements are dropped; among accepted files the latest parsed date wins and equal dates
     * go to the higher id. A null context rejects every file, giving empty.
     */
    public static Optional<FileInfo> select(Collection<FileInfo> files, SelectionContext context) {
        if (files == null) {
            return Optional.empty();
        }
        return files.stream()
                .filter(Objects::nonNull)
                .filter(file -> validate(file, context, false).accepted())
                .max(Comparator.comparing(GameCompatibilityPolicy::date)
                        .thenComparingInt(FileInfo::id));
    }

    /**
     * A null or unparsable date becomes the epoch, so such files sort as oldest in select and
     * isNewer.
     */
    public static Instant date(FileInfo file) {
        try {
            return Instant.parse(file.fileDate());
        } catch (RuntimeException invalid) {
            return Instant.EPOCH;
        }
    }

    /**
     * Identifies an installed artifact by file id/hash, then filename+size, and refuses tied evidence.
     */
    public static Optional<FileInfo> identifyLocal(InstalledMod local,
            Collection<FileInfo> candidates) {
        if (local == null || candidates == null) {
            return Optional.empty();
        }
        // Deduplicates by file id: LinkedHashMap keeps each id's first position but the last
        // candidate's value.
        List<FileInfo> uniqueCandidates = new ArrayList<>(new LinkedHashMap<Integer, FileInfo>() {{
                    candidates.stream()
                            .filter(Objects::nonNull)
                            .forEach(file -> put(file.id(), file));
                }}
                .values());
        List<FileInfo> matches;
        // A stored file id is decisive evidence; a candidate with that id is still dropped if a
        // shared hash algorithm disagrees.
        if (local.getFileId() != null && !local.getFileId().isBlank()) {
            matches = uniqueCandidates.stream()
                    .filter(file -> local.getFileId().equals(String.valueOf(file.id())))
                    .filter(file -> !hashConflict(local, file))
                    .toList();
        } else if (uniqueCandidates.stream().anyMatch(file -> hasComparableHash(local, file))) {
            matches = uniqueCandidates.stream()
                    .filter(file -> hasComparableHash(local, file))
                    .filter(file -> !hashConflict(local, file))
                    .toList();
        } else {
            // Fallback: case-insensitive display file name plus an equal, positive size.
            matches = uniqueCandidates.stream()
                    .filter(file -> file.fileName() != null
                            && local.getDisplayFileName().equalsIgnoreCase(file.fileName())
                            && local.getFileSize() > 0L
                            && local.getFileSize() == file.fileLength())
                    .toList();
        }
        // Zero or several matches both return empty, so ambiguous evidence never identifies a
        // file.
        return matches.size() == 1 ? Optional.of(matches.getFirst()) : Optional.empty();
    }

    /**
     * The legacy checksum is treated as MD5 only when artifact hashes lack an MD5 entry.
     */
    private static Map<String, String> localHashes(InstalledMod local) {
        Map<String, String> hashes = new HashMap<>(local.getArtifactHashes());
        if (local.getChecksum() != null) {
            hashes.putIfAbsent("MD5", local.getChecksum());
        }
        return hashes;
    }

    /**
     * Algorithm names are compared as map keys, so they must match exactly, case included.
     */
    private static boolean hasComparableHash(InstalledMod local, FileInfo candidate) {
        return candidate.hashes() != null
                && candidate.hashes().asMap().keySet().stream()
                        .anyMatch(localHashes(local)::containsKey);
    }

    /**
     * Any shared algorithm whose values differ, ignoring hex case, counts as a conflict.
     */
    private static boolean hashConflict(InstalledMod local, FileInfo candidate) {
        if (candidate.hashes() == null) {
            return false;
        }
        Map<String, String> hashes = localHashes(local);
        return candidate.hashes().asMap().entrySet().stream()
                .anyMatch(entry -> hashes.containsKey(entry.getKey())
                        && !hashes.get(entry.getKey()).equalsIgnoreCase(entry.getValue()));
    }

    /**
     * A candidate whose Semver is lower than the local version is rejected first. If the local
     * file is identified in history, the same id is not newer and otherwise a strictly later date
     * decides; without identification a strictly greater Semver decides. For example unidentified
     * local "1.2.0" and candidate "1.3.0" gives true, and unparsable versions give false.
     */
    public static boolean isNewer(InstalledMod local, FileInfo candidate,
            Collection<FileInfo> history) {
        if (local == null || candidate == null) {
            return false;
        }
        try {
            // Equal versions fall through, so a republished file with the same label can still
            // count as newer by date.
            if (Semver.fromString(candidate.extractVersion())
                    .compareTo(Semver.fromString(local.getCurrentVersion())) < 0) {
                return false;
            }
        } catch (RuntimeException unknownSemver) {
            // Version labels are not guaranteed Semver; identity and date decide below.
        }
        Optional<FileInfo> current = identifyLocal(local, history);
        if (current.isPresent()) {
            if (current.get().id() == candidate.id()) {
                return false;
            }
            return date(candidate).isAfter(date(current.get()));
        }
        try {
            return Semver.fromString(candidate.extractVersion())
                    .compareTo(Semver.fromString(local.getCurrentVersion())) > 0;
        } catch (RuntimeException uncertain) {
            return false;
        }
    }
}
