package com.zallara.ui.action;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/** A point-in-time read of the staged operations queue. */
public record QueueSnapshot(List<Pending> pending, List<Completed> history, Mode mode,
                            boolean earlyJar, boolean failed, long readAt) {

    /** how staged operations are processed, also decides the wording of some actions */
    public enum Mode {
        /** The early plugin is enabled and installed */
        AUTOMATIC,
        /** No early plugin is in use */
        MANUAL,
        /** Singleplayer */
        SINGLEPLAYER
    }

    /**
     * @param key     the operation's key; {@code project:<id>} for an install,
     *                {@code early-sync:}-prefixed for the early plugin's synchronisation operations
     * @param ready   whether the preflight check found the operation ready to apply
     * @param reason  why the operation is not ready, or null
     * @param sources old files this operation acts on, absolute and normalized
     */
    public record Pending(String id, String key, String action, String name, String version, long createdAt,
                          boolean ready, String reason, List<Path> sources, boolean cancellable) {

        public Pending {
            // pendingFor compares by equality, so sources must already be absolute and normalized.
            // This copy does not normalize them.
            sources = sources == null ? List.of() : List.copyOf(sources);
        }

        /** whether one of the early plugin's own synchronisation operations. */
        public boolean synchronization() {
            return key.startsWith("early-sync:");
        }
    }

    public record Completed(String id, String key, String action, String name, String version, long createdAt) {

        public Completed {
            // A null key becomes "", so synchronization() never dereferences null.
            key = key == null ? "" : key;
        }

        /** a history entry without a key. */
        public Completed(String id, String action, String name, String version, long createdAt) {
            // History entries without a key get "" as their key.
            this(id, "", action, name, version, createdAt);
        }

        /** whether one of the early plugin's own synchronisation operations. */
        public boolean synchronization() {
            return key.startsWith("early-sync:");
        }
    }

    public QueueSnapshot {
        // Immutable copies. List.copyOf rejects null elements, and null lists become empty.
        pending = pending == null ? List.of() : List.copyOf(pending);
        history = history == null ? List.of() : List.copyOf(history);
        Objects.requireNonNull(mode, "mode");
    }

    /** An empty snapshot that has not been read yet */
    public static QueueSnapshot empty(Mode mode) {
        // A readAt of 0 marks the snapshot as never read, and loaded() relies on that.
        return new QueueSnapshot(List.of(), List.of(), mode, false, false, 0L);
    }

    public boolean loaded() {
        // Any real read stores the current wall-clock time, which is above zero.
        return readAt > 0L;
    }

    public Pending findPending(String id) {
        // Returns the first match, or null when the id is absent or null.
        return pending.stream().filter(o -> o.id().equals(id)).findFirst().orElse(null);
    }

    public Completed findCompleted(String id) {
        return history.stream().filter(o -> o.id().equals(id)).findFirst().orElse(null);
    }

    /** the staged operations acting on the given file. */
    public List<Pending> pendingFor(Path file) {
        if (file == null) {
            return List.of();
        }
        // The argument is normalized the same way QueueActions normalizes sources, so relative or
        // unnormalized paths still match.
        Path key = file.toAbsolutePath().normalize();
        return pending.stream().filter(o -> o.sources().contains(key)).toList();
    }

    /** the staged installation of a remote project, if any. The {@code project:<id>} key is
     *  the identity, so nothing has to be parsed here. */
    public Pending pendingInstall(int projectId) {
        // Action and key must match exactly and case-sensitively. Example: projectId 42 needs the
        // key "project:42".
        return pending.stream()
                .filter(o -> o.action().equals("INSTALL") && o.key().equals("project:" + projectId))
                .findFirst().orElse(null);
    }

}
