package com.zallara.ui.view;

import com.zallara.api.model.FileInfo;
import com.zallara.api.model.ModInfo;
import com.zallara.model.InstalledMod;
import com.zallara.model.ModUpdate;
import com.zallara.service.DiscoveryRegistry;
import com.zallara.service.GameCompatibilityPolicy;
import com.zallara.service.ModCheckStatus;
import com.zallara.service.ProjectDiscovery;
import com.zallara.ui.action.Catalog;
import com.zallara.ui.action.QueueSnapshot;
import com.zallara.ui.kit.Phrase;
import com.zallara.ui.kit.Tone;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Translates raw mod facts into the phrase keys and style handles the panes render.
 *
 * <p>Holds no state of its own: every method derives its answer from the catalog or
 * the mod it is handed.
 */
final class ModStates {

    private ModStates() {}

    /**
     * What a row shows in its state pill column.
     *
     * <p>Each variant names its selector id and the key of its label.
     */
    enum Pill {
        UPDATE("#PillUpdate", null),
        CURRENT("#PillCurrent", "ui.pill.current"),
        UNIDENTIFIED("#PillUnknown", "ui.pill.unidentified"),
        /**
         * Shares its selector with UNIDENTIFIED; only the label tells the two apart.
         */
        UNDETERMINED("#PillUnknown", "ui.pill.undetermined"),
        FAILED("#PillFailed", "ui.pill.failed"),
        BLOCKED("#PillBlocked", "ui.pill.blocked"),
        DISABLED("#PillDisabled", "ui.pill.disabled"),
        IGNORED("#PillIgnored", "ui.pill.ignored"),
        GENERATED("#PillGenerated", "ui.pill.generated"),
        PREPARED("#PillPrepared", "ui.pill.prepared"),
        UNCHECKED("#PillUnchecked", "ui.pill.notChecked");

        private final String id;
        /** {@code null} for {@link #UPDATE}, which has no fixed label. */
        private final String labelKey;

        Pill(String id, String labelKey) {
            this.id = id;
            this.labelKey = labelKey;
        }

        String id() {
            return id;
        }

        /** The label key, or {@code null} when the pill has no fixed label. */
        @Nullable String labelKey() {
            return labelKey;
        }

        /** Whether the pill is the mod asking for attention rather than reporting on it. */
        boolean attention() {
            // These three are the pills raised by a failed or blocked check rather than by the
            // user's own choices.
            return this == FAILED || this == UNIDENTIFIED || this == BLOCKED;
        }
    }

    /**
     * The state of one mod as the views draw it.
     */
    record ModState(
            Pill pill,
            ModCheckStatus.State check,
            @Nullable ModUpdate update,
            boolean ignored,
            boolean readOnly,
            boolean generated,
            boolean disabled,
            List<QueueSnapshot.Pending> pending) {
        ModState {
            // Null becomes an empty list and the copy is unmodifiable, so the record cannot change
            // after construction.
            pending = pending == null ? List.of() : List.copyOf(pending);
        }

        /** Whether the row can be selected for an update at all. */
        boolean canUpdate() {
            // Any queued operation blocks a new update, not just a queued update.
            return update != null && !ignored && !disabled && !readOnly && !generated && pending.isEmpty();
        }

        /** The pending disable or enable, if one is waiting to be applied. */
        @Nullable QueueSnapshot.Pending toggle() {
            return pending.stream()
                    .filter(op -> op.action().equals("DISABLE")
                            || op.action().equals("ENABLE"))
                    .findFirst()
                    .orElse(null);
        }
    }

    /** A tone plus something to say. */
    record Banner(Tone tone, Phrase phrase) {}

    /**
     * The whole state of one mod, read from the catalog in a single place.
     *
     * <p>A mod with a queued operation shows that operation and offers no row action.
     */
    static ModState of(Catalog catalog, InstalledMod mod) {
        boolean ignored = catalog.isIgnored(mod);
        ModUpdate update = catalog.findUpdate(mod);
        ModCheckStatus.State check = catalog.checkState(mod);
        List<QueueSnapshot.Pending> pending = catalog.pendingFor(mod);
        // Precedence lives in pill(); readOnly is deliberately not an input, so a read-only mod
        // with an update still shows UPDATE while canUpdate() stays false.
        Pill pill = pill(mod.isGenerated(), !pending.isEmpty(), mod.isDisabled(), ignored, update != null, check);
        return new ModState(pill, check, update, ignored, mod.isReadOnly(), mod.isGenerated(), mod.isDisabled(), pending);
    }

    /** The state pill for a mod. */
    static Pill pill(boolean generated, boolean prepared, boolean disabled, boolean ignored, boolean update,
            ModCheckStatus.State check) {
        // Order is precedence: generated beats a queued operation, which beats disabled, then
        // ignored, then an available update. Only when none apply does the check state decide.
        if (generated) return Pill.GENERATED;
        if (prepared) return Pill.PREPARED;
        if (disabled) return Pill.DISABLED;
        if (ignored) return Pill.IGNORED;
        if (update) return Pill.UPDATE;
        return switch (check) {
            case CURRENT -> Pill.CURRENT;
            case ERROR -> Pill.FAILED;
            case UNRESOLVED -> Pill.UNIDENTIFIED;
            case UNKNOWN -> Pill.UNDETERMINED;
            case BLOCKED -> Pill.BLOCKED;
            // Also covers a mod whose file is not flagged generated but whose check reported it as
            // such.
            case GENERATED -> Pill.GENERATED;
            // UPDATE_AVAILABLE reaches here only when findUpdate returned nothing, so it is shown
            // as unchecked rather than as an update. The switch has no default, so a new State
            // constant fails to compile until mapped.
            case NOT_CHECKED, UPDATE_AVAILABLE -> Pill.UNCHECKED;
        };
    }

    /** What the banner says, given the state the pill encodes and the reason behind it. */
    static Banner banner(Catalog catalog, InstalledMod mod, ModState state, boolean browse) {
        if (state.generated()) {
            return new Banner(Tone.INFO, Phrase.of("ui.state.generated"));
        }
        // A queued enable or disable outranks any other queued operation, so a toggle plus a
        // prepared update shows the toggle.
        QueueSnapshot.Pending toggle = state.toggle();
        if (toggle != null) {
            return new Banner(Tone.INFO, Phrase.of(toggle.action().equals("DISABLE")
                    ? "ui.state.disablePending" : "ui.state.enablePending"));
        }
        if (!state.pending().isEmpty()) {
            // Non-empty is checked just above; the first queued operation supplies the version,
            // with "?" when it has none.
            return new Banner(Tone.INFO, Phrase.of("ui.state.prepared", versionOf(state.pending().getFirst())));
        }
        if (state.disabled()) {
            return new Banner(Tone.INFO, Phrase.of("ui.state.disabled"));
        }
        if (state.ignored()) {
            return new Banner(Tone.INFO, Phrase.of("ui.state.ignored"));
        }
        // Read-only is tested before the update, so such a mod says read-only here even though its
        // pill shows UPDATE.
        if (state.readOnly()) {
            return new Banner(Tone.INFO, Phrase.of("ui.state.readOnly"));
        }
        String installed = version(mod);
        if (state.update() != null) {
            String newer = state.update().getNewVersion() == null ? "?" : state.update().getNewVersion();
            return new Banner(Tone.ACCENT, browse
                    ? Phrase.of("ui.state.browse.updateAvailable", installed, newer)
                    : Phrase.of("ui.state.update", installed, newer));
        }
        return switch (state.check()) {
            case CURRENT -> new Banner(Tone.OK, browse
                    ? Phrase.of("ui.state.browse.installed", installed)
                    : Phrase.of("ui.state.current"));
            case ERROR -> new Banner(Tone.BAD, Phrase.of("ui.state.failed"));
            case UNRESOLVED -> new Banner(Tone.WARN, Phrase.of("ui.state.unidentified"));
            case UNKNOWN -> new Banner(Tone.INFO, Phrase.of("ui.state.unknown"));
            case BLOCKED -> blocked(catalog, mod);
            case GENERATED -> new Banner(Tone.INFO, Phrase.of("ui.state.generated"));
            case NOT_CHECKED, UPDATE_AVAILABLE -> browse
                    ? new Banner(Tone.OK, Phrase.of("ui.state.browse.installed", installed))
                    : new Banner(Tone.INFO, Phrase.of("ui.state.notChecked"));
        };
    }

    /**
     * Explains <em>why</em> nothing is offered for a blocked mod: a pin, a manual selection,
     * a channel filter, or otherwise an incompatible file.
     */
    private static Banner blocked(Catalog catalog, InstalledMod mod) {
        // The discovery decision wins over the cached project; with neither, the mod's own id is
        // used and the history below is empty.
        ModInfo project = discoveredProject(mod);
        if (project == null) {
            project = catalog.cachedProject(mod);
        }
        String projectId = project == null ? mod.getModId() : String.valueOf(project.id());
        GameCompatibilityPolicy.SelectionContext selection = catalog.selection(mod, projectId);
        // Policies compare case-insensitively; pinned and manual are reported before any file is
        // looked at.
        if ("pinned".equalsIgnoreCase(selection.projectPolicy())) {
            return new Banner(Tone.WARN, Phrase.of("ui.state.blockedPinned"));
        }
        if ("manual".equalsIgnoreCase(selection.projectPolicy())) {
            return new Banner(Tone.INFO, Phrase.of("ui.state.manual"));
        }
        List<FileInfo> history = history(project);
        FileInfo newest = history.stream()
                .filter(file -> GameCompatibilityPolicy.isNewer(mod, file, history))
                .max(Comparator.comparing(GameCompatibilityPolicy::date)
                        .thenComparingInt(FileInfo::id))
                .orElse(null);
        String channel = newest == null || newest.releaseType() == null
                ? "" : newest.releaseType().toLowerCase(Locale.ROOT);
        // The channel banner appears only for a newer file of a known channel that the selection
        // excludes. This relies on releaseTypes holding lowercase names. Everything else falls
        // through to incompatible.
        if (newest != null && !selection.releaseTypes().contains(channel) && Channel.of(channel) != null) {
            return new Banner(Tone.WARN, Phrase.of("ui.state.blockedChannel",
                    Phrase.of(Channel.of(channel).labelKey())));
        }
        return new Banner(Tone.WARN, Phrase.of("ui.state.blockedIncompatible"));
    }

    /** The project discovery settled on for the mod, if any. */
    private static @Nullable ModInfo discoveredProject(InstalledMod mod) {
        return DiscoveryRegistry.get(mod).map(ProjectDiscovery.Decision::project).orElse(null);
    }

    private static List<FileInfo> history(@Nullable ModInfo project) {
        List<FileInfo> files = new ArrayList<>();
        if (project == null) return files;
        // The main file goes first; recent files are appended only when their id is not already
        // present, so each id appears once.
        if (project.mainFile() != null) files.add(project.mainFile());
        for (FileInfo file : project.recentFiles()) {
            if (files.stream().noneMatch(known -> known.id() == file.id())) files.add(file);
        }
        return files;
    }

    /** The version a mod is, or {@code ?} when the file declares none. */
    static String version(InstalledMod mod) {
        String version = mod.getCurrentVersion();
        // Blank counts as missing, so the banner never shows an empty version.
        return version == null || version.isBlank() ? "?" : version;
    }

    private static String versionOf(QueueSnapshot.Pending operation) {
        return operation.version() == null || operation.version().isBlank() ? "?" : operation.version();
    }

    /** The release channel of a candidate, with its selector id and label key. */
    enum Channel {

        RELEASE("#ChanRelease", "ui.pill.channel.release"),
        BETA("#ChanBeta", "ui.pill.channel.beta"),
        ALPHA("#ChanAlpha", "ui.pill.channel.alpha");

        private final String id;
        private final String labelKey;

        Channel(String id, String labelKey) {
            this.id = id;
            this.labelKey = labelKey;
        }

        String id() {
            return id;
        }

        String labelKey() {
            return labelKey;
        }

        static @Nullable Channel of(@Nullable String releaseType) {
            if (releaseType == null) return null;
            // The ROOT locale keeps lowercasing independent of the user's locale. Unrecognised
            // types yield null rather than throwing.
            return switch (releaseType.toLowerCase(Locale.ROOT)) {
                case "release" -> RELEASE;
                case "beta" -> BETA;
                case "alpha" -> ALPHA;
                default -> null;
            };
        }
    }

    /** The compatibility signal, with its selector id and label key. */
    enum Compat {
        OK("#CompatOk", "ui.pill.compat.ok"),
        BAD("#CompatBad", "ui.pill.compat.bad"),
        UNKNOWN("#CompatUnknown", "ui.pill.compat.unknown");

        private final String id;
        private final String labelKey;

        Compat(String id, String labelKey) {
            this.id = id;
            this.labelKey = labelKey;
        }

        String id() {
            return id;
        }

        String labelKey() {
            return labelKey;
        }

        static Compat of(GameCompatibilityPolicy.Status status) {
            return switch (status) {
                case COMPATIBLE -> OK;
                case INCOMPATIBLE -> BAD;
                case UNKNOWN -> UNKNOWN;
            };
        }
    }
}
