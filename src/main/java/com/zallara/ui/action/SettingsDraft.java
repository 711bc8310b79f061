package com.zallara.ui.action;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zallara.config.PluginConfig;
import com.zallara.ui.kit.Phrase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An editable copy of the plugin's settings that tracks what has been changed
 * but not yet saved.
 *
 * <p>The panel edits a private copy ({@link PluginConfig#createDraft()}) rather
 * than the live configuration. Invalid input is kept visible <em>as typed</em>
 * so it can be seen and corrected, and it leaves the draft value untouched
 * until it becomes valid.
 */
public final class SettingsDraft {

    /** Input that could not be applied, kept so it can be shown and corrected. */
    public record Invalid(String raw, Phrase problem) {}

    /**
     * Shared result for every accepted edit, and for a toggle that already had the requested
     * value.
     */
    private static final Result ACCEPTED = Result.success("ui.settings.edited");

    private final PluginConfig draft;
    /** Settings as they were when the draft was opened. */
    private final JsonObject base;
    private final Set<String> locales;
    private final Map<SettingField, Invalid> invalid = new EnumMap<>(SettingField.class);

    /**
     * The baseline snapshot is taken once, here. Every later comparison in changed() and
     * outdated() is against the settings as they were when the draft opened.
     */
    private SettingsDraft(PluginConfig draft, Collection<String> locales) {
        this.draft = draft;
        this.base = draft.snapshot();
        Set<String> known = new HashSet<>();
        // A null collection means no known locales. choice() then accepts any well-formed language
        // code.
        for (String locale : (locales == null ? List.<String>of() : locales)) {
            // Locale.ROOT keeps lowercasing independent of the server's default locale, so
            // matching against typed input stays stable.
            known.add(locale.toLowerCase(Locale.ROOT));
        }
        this.locales = Set.copyOf(known);
    }

    /** Opens a draft of the current settings. */
    public static SettingsDraft of(PluginConfig live, Collection<String> locales) {
        return new SettingsDraft(live.createDraft(), locales);
    }

    /** The draft itself, for the service when it is time to save. */
    PluginConfig config() {
        return draft;
    }

    /**
     * PERIODIC_CHECK has no flag of its own: it is on exactly when the interval is above zero.
     * Fields that are not toggles throw.
     */
    public boolean on(SettingField field) {
        return switch (field) {
            case AUTO_CHECK -> draft.isAutoUpdateOnStartup();
            case PERIODIC_CHECK -> draft.getCheckIntervalHours() > 0;
            case NOTIFY -> draft.isNotifyOnAvailableUpdates();
            case AUTO_DOWNLOAD -> draft.isAutoDownloadUpdates();
            case EARLY_PLUGIN -> draft.isEnableEarlyPlugin();
            case RELEASE, BETA, ALPHA -> draft.getReleaseTypesAllowed().contains(field.channel());
            case BULK_API -> draft.isEnableBulkApi();
            case FALLBACK -> draft.isEnableFallback();
            case DEBUG -> draft.isDebugMode();
            default -> throw new IllegalArgumentException(field + " is not a toggle");
        };
    }

    /** The editor's current content: what was typed if it was invalid, else the value. */
    public String text(SettingField field) {
        // Pending invalid input wins over the stored value, so the editor keeps showing what was
        // typed instead of snapping back.
        Invalid pending = invalid.get(field);
        if (pending != null && pending.raw() != null) {
            return pending.raw();
        }
        return switch (field) {
            case CHECK_INTERVAL -> String.valueOf(draft.getCheckIntervalHours());
            case CONNECTION_TIMEOUT -> String.valueOf(draft.getConnectionTimeoutSeconds());
            case READ_TIMEOUT -> String.valueOf(draft.getReadTimeoutSeconds());
            case MAX_RETRIES -> String.valueOf(draft.getMaxRetries());
            case MAX_DOWNLOADS -> String.valueOf(draft.getMaxConcurrentDownloads());
            case MODS_FOLDER -> draft.getModsFolderPath();
            case GAME_VERSION -> draft.getGameVersionFilter();
            case LANGUAGE -> draft.getLanguage();
            default -> throw new IllegalArgumentException(field + " has no text");
        };
    }

    /** Why the current input is invalid, or {@code null} when it is fine. */
    public Phrase problem(SettingField field) {
        Invalid pending = invalid.get(field);
        return pending == null ? null : pending.problem();
    }

    public Map<SettingField, Invalid> invalid() {
        // This is a read-only view, not a copy. It reflects later edits.
        return Collections.unmodifiableMap(invalid);
    }

    public boolean valid() {
        return invalid.isEmpty();
    }

    /** What differs from the opened configuration, computed from two snapshots. */
    public Set<SettingField> changed() {
        JsonObject now = draft.snapshot();
        Set<SettingField> changed = EnumSet.noneOf(SettingField.class);
        long baseInterval = base.get("checkIntervalHours").getAsLong();
        long interval = now.get("checkIntervalHours").getAsLong();
        for (SettingField field : SettingField.values()) {
            // PERIODIC_CHECK and CHECK_INTERVAL share one key. The interval only counts as changed
            // while it is enabled on both sides. For example, 6 to 12 marks CHECK_INTERVAL, while
            // 6 to 0 marks only PERIODIC_CHECK.
            boolean differs = switch (field) {
                // Derived toggles compare their effective state rather than the raw config key.
                case PERIODIC_CHECK -> (baseInterval > 0) != (interval > 0);
                // Channels are compared as sets, so reordering the list alone is not a change.
                case RELEASE, BETA, ALPHA -> channels(base).contains(field.channel())
                        != channels(now).contains(field.channel());
                case CHECK_INTERVAL -> baseInterval > 0
                        && interval > 0
                        && baseInterval != interval;
                // JsonElement equality is structural, so equal values in separate snapshots
                // compare equal.
                default -> !java.util.Objects.equals(base.get(field.configKey()), now.get(field.configKey()));
            };
            if (differs) {
                changed.add(field);
            }
        }
        return changed;
    }

    /** How many fields differ from the opened configuration, including invalid input. */
    public int changes() {
        // changed() returns a fresh set, so adding to it is harmless. A field that is both changed
        // and invalid counts once.
        Set<SettingField> all = changed();
        all.addAll(invalid.keySet());
        return all.size();
    }

    /** Whether there is anything to save. */
    public boolean dirty() {
        // Invalid input counts as unsaved even when the stored value still equals the baseline.
        return !invalid.isEmpty() || !changed().isEmpty();
    }

    /**
     * Whether the live configuration moved underneath this draft. Merging anyway
     * would silently overwrite whatever was saved in the meantime.
     */
    public boolean outdated(PluginConfig live) {
        JsonObject now = live.snapshot();
        for (SettingField field : SettingField.values()) {
            // Stops at the first key that differs between the baseline and the live settings.
            if (!java.util.Objects.equals(base.get(field.configKey()), now.get(field.configKey()))) {
                return true;
            }
        }
        return false;
    }

    /** Whether any pending change only takes effect after a restart. */
    public boolean needsRestart() {
        // Only applied changes are considered. Invalid input never asks for a restart.
        return changed().stream().anyMatch(SettingField::restart);
    }

    public boolean earlyPluginChanged() {
        return changed().contains(SettingField.EARLY_PLUGIN);
    }

    private static Set<String> channels(JsonObject config) {
        // Collected into a set so that order and duplicates in the array do not matter.
        Set<String> values = new HashSet<>();
        for (JsonElement element : config.getAsJsonArray("releaseTypesAllowed")) {
            values.add(element.getAsString());
        }
        return values;
    }

    // -------------------------------------------------------------------- edits

    /**
     * Sets a toggle, but only if the given access holds the permission the change
     * requires. A denied change leaves the draft untouched.
     */
    public Result toggle(SettingField field, boolean on, Access access) {
        if (field.kind() != SettingField.Kind.TOGGLE && field.kind() != SettingField.Kind.CHANNEL) {
            throw new IllegalArgumentException(field + " is not a toggle");
        }
        // This runs before the permission check, so asking for the current state succeeds even
        // without permission.
        if (on(field) == on) {
            return ACCEPTED; // Already exactly what was asked: a double click changes nothing.
        }
        // Enabling and disabling may require different permissions. Null means none is required,
        // and a null access is denied whenever one is.
        String permission = field.permissionFor(on);
        if (permission != null && (access == null || !access.can(permission))) {
            return Result.error("ui.status.denied");
        }

        switch (field) {
            case AUTO_CHECK -> draft.setAutoUpdateOnStartup(on);
            case PERIODIC_CHECK -> {
                draft.setPeriodicUpdateCheck(on);
                // With periodic checks off, the interval no longer applies, so pending bad
                // interval input is dropped too.
                if (!on) {
                    invalid.remove(SettingField.CHECK_INTERVAL);
                }
            }
            case NOTIFY -> draft.setNotifyOnAvailableUpdates(on);
            case AUTO_DOWNLOAD -> draft.setAutoDownloadUpdates(on);
            case EARLY_PLUGIN -> draft.setEnableEarlyPlugin(on);
            case BULK_API -> draft.setEnableBulkApi(on);
            case FALLBACK -> draft.setEnableFallback(on);
            case DEBUG -> draft.setDebugMode(on);
            case RELEASE, BETA, ALPHA -> {
                // Edits a copy and writes it back only on success. The early return above
                // guarantees that an enabled channel is absent here, so add never duplicates it.
                List<String> channels = new ArrayList<>(draft.getReleaseTypesAllowed());
                if (on) {
                    channels.add(field.channel());
                } else {
                    channels.remove(field.channel());
                    // At least one channel must remain. Refusing here leaves the draft's list as
                    // it was.
                    if (channels.isEmpty()) {
                        return Result.error("ui.settings.invalid.channels");
                    }
                }
                draft.setReleaseTypesAllowed(channels);
            }
            default -> throw new IllegalArgumentException(field + " is not a toggle");
        }
        return ACCEPTED;
    }

    /**
     * Records raw input for a {@link SettingField.Kind#TEXT}, {@link SettingField.Kind#NUMBER}
     * or {@link SettingField.Kind#CHOICE} field.
     *
     * <p>Numbers are validated against {@link PluginConfig.Bounds} here. Invalid
     * input is kept (up to 300 characters) so it can be corrected rather than lost.
     */
    public Result edit(SettingField field, String raw) {
        // Validation sees the stripped value, but the raw text is what gets kept for display.
        String value = raw == null ? "" : raw.strip();
        Phrase problem = switch (field.kind()) {
            case NUMBER -> number(field, value);
            case TEXT -> text(field, value);
            case CHOICE -> choice(value);
            default -> throw new IllegalArgumentException(field + " is not edited as text");
        };
        if (problem != null) {
            // Stored input is capped at 300 characters, so pasting a huge value cannot grow the
            // draft without limit.
            invalid.put(field, new Invalid(raw == null ? "" : (raw.length() > 300 ? raw.substring(0, 300) : raw),
                    problem));
            return new Result(Result.Kind.ERROR, problem);
        }
        // Valid input clears any earlier problem for this field.
        invalid.remove(field);
        return ACCEPTED;
    }

    private Phrase number(SettingField field, String value) {
        PluginConfig.Bounds bounds = field.bounds();
        // This rejects signs, blanks and decimals. At most 10 digits (9,999,999,999) always fits a
        // long, so parseLong cannot throw.
        if (!value.matches("[0-9]{1,10}")) {
            return Phrase.of("ui.settings.invalid.number");
        }
        long parsed = Long.parseLong(value);
        if (!bounds.contains(parsed)) {
            return Phrase.of("ui.settings.invalid.range", String.valueOf(bounds.min()),
                    String.valueOf(bounds.max()));
        }
        // The narrowing is lossless only while bounds.max() fits in an int.
        int number = (int) parsed;
        switch (field) {
            case CHECK_INTERVAL -> draft.setCheckIntervalHours(number);
            case CONNECTION_TIMEOUT -> draft.setConnectionTimeoutSeconds(number);
            case READ_TIMEOUT -> draft.setReadTimeoutSeconds(number);
            case MAX_RETRIES -> draft.setMaxRetries(number);
            case MAX_DOWNLOADS -> draft.setMaxConcurrentDownloads(number);
            default -> throw new IllegalArgumentException(field + " is not a number");
        }
        return null;
    }

    private Phrase text(SettingField field, String value) {
        // Applies to every text field. Empty text is allowed, since both patterns below accept
        // length zero.
        if (value.chars().anyMatch(Character::isISOControl)) {
            return Phrase.of("ui.settings.invalid.text");
        }
        switch (field) {
            case MODS_FOLDER -> {
                if (value.length() > 1024) {
                    return Phrase.of("ui.settings.invalid.text");
                }
                draft.setModsFolderPath(value);
            }
            case GAME_VERSION -> {
                // Letters, digits, space and . _ : + -, up to 64 characters. The hyphen is last so
                // it is taken literally.
                if (!value.matches("[A-Za-z0-9 ._:+-]{0,64}")) {
                    return Phrase.of("ui.settings.invalid.gameVersion");
                }
                draft.setGameVersionFilter(value);
            }
            default -> throw new IllegalArgumentException(field + " is not text");
        }
        return null;
    }

    private Phrase choice(String value) {
        String locale = value.toLowerCase(Locale.ROOT);
        // && binds tighter than ||: input is rejected when malformed, or when a known-locale list
        // exists and lacks it. For example, "EN-US" is stored as "en-us".
        if (!locale.matches("[a-z0-9_-]{2,32}") || !locales.isEmpty() && !locales.contains(locale)) {
            return Phrase.of("ui.settings.invalid.language");
        }
        draft.setLanguage(locale);
        return null;
    }
}
