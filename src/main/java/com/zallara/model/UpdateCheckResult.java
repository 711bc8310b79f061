/*
 * Summarizes one update check as an immutable result assembled through the nested Builder. The
 * builder collects scanned mods, found updates, error messages, the duration and a success flag,
 * and build() wraps its lists in read-only views. The defaults are empty lists, 0 ms and success
 * true, and success is never derived from the errors, so a caller must set it explicitly.
 */
package com.zallara.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpdateCheckResult {

    private final List<InstalledMod> scannedMods;
    private final List<ModUpdate> availableUpdates;
    private final List<String> errors;
    private final long checkDurationMs;
    private final boolean success;

    private UpdateCheckResult(Builder builder) {
        // unmodifiableList wraps the builder's list without copying it, so additions through the
        // same builder after build() also show up in this result.
        this.scannedMods = Collections.unmodifiableList(builder.scannedMods);
        this.availableUpdates = Collections.unmodifiableList(builder.availableUpdates);
        this.errors = Collections.unmodifiableList(builder.errors);
        this.checkDurationMs = builder.checkDurationMs;
        this.success = builder.success;
    }

    public List<InstalledMod> getScannedMods() { return scannedMods; }
    public List<ModUpdate> getAvailableUpdates() { return availableUpdates; }
    public List<String> getErrors() { return errors; }
    public long getCheckDurationMs() { return checkDurationMs; }
    public boolean isSuccess() { return success; }

    public int getTotalModsScanned() { return scannedMods.size(); }
    public int getUpdatesAvailableCount() { return availableUpdates.size(); }
    /**
     * Alias of getAvailableUpdates; updatesAvailable below likewise repeats
     * getUpdatesAvailableCount.
     */
    public List<ModUpdate> updates() { return availableUpdates; }
    public int updatesAvailable() { return availableUpdates.size(); }
    public boolean hasUpdates() { return !availableUpdates.isEmpty(); }

    public boolean hasErrors() { return !errors.isEmpty(); }

    public List<String> getFormattedUpdateStrings() {
        // Builds a new mutable list in the same order as availableUpdates on each call.
        List<String> formatted = new ArrayList<>();
        for (ModUpdate update : availableUpdates) {
            formatted.add(update.getFormattedString());
        }
        return formatted;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private List<InstalledMod> scannedMods = new ArrayList<>();
        private List<ModUpdate> availableUpdates = new ArrayList<>();
        private List<String> errors = new ArrayList<>();
        private long checkDurationMs = 0;
        /**
         * This stays true even when errors are added unless success(false) is called.
         */
        private boolean success = true;

        public Builder scannedMods(List<InstalledMod> mods) {
            // Copies the given list, so later changes to the caller's list are not seen here; a
            // null argument makes the ArrayList constructor throw NullPointerException.
            this.scannedMods = new ArrayList<>(mods);
            return this;
        }

        public Builder addScannedMod(InstalledMod mod) {
            // Appends to whichever list is currently held, so calling scannedMods(list) first and
            // then this method adds to the copy, while calling scannedMods afterwards discards
            // earlier additions.
            this.scannedMods.add(mod);
            return this;
        }

        public Builder availableUpdates(List<ModUpdate> updates) {
            this.availableUpdates = new ArrayList<>(updates);
            return this;
        }

        public Builder addAvailableUpdate(ModUpdate update) {
            this.availableUpdates.add(update);
            return this;
        }

        public Builder addError(String error) {
            this.errors.add(error);
            return this;
        }

        public Builder checkDurationMs(long duration) {
            this.checkDurationMs = duration;
            return this;
        }

        public Builder success(boolean success) {
            this.success = success;
            return this;
        }

        public UpdateCheckResult build() {
            return new UpdateCheckResult(this);
        }
    }

    @Override
    public String toString() {
        // Reports only the sizes of the lists, not their contents.
        return "UpdateCheckResult{" +
                "scannedMods=" + scannedMods.size() +
                ", availableUpdates=" + availableUpdates.size() +
                ", errors=" + errors.size() +
                ", checkDurationMs=" + checkDurationMs +
                ", success=" + success +
                '}';
    }
}
