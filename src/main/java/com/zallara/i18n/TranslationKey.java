package com.zallara.i18n;

/**
 * Enum of translation keys.
 *
 * <p>Each key maps to a string in the language JSON files.
 * Using enum keys instead of raw strings gives compile-time safety
 * and autocomplete support.
 *
 * <p>Key format: module.keyName (e.g., common.enabled)
 */
public enum TranslationKey {

    // Common
    COMMON_ENABLED("common.enabled"),

    // Notifications
    NOTIF_UPDATES_AVAILABLE("notif.updatesAvailable"),
    NOTIF_UPDATES_DETAIL("notif.updatesDetail"),
    NOTIF_ALL_UP_TO_DATE("notif.allUpToDate"),
    NOTIF_ALL_UP_TO_DATE_DETAIL("notif.allUpToDateDetail"),
    NOTIF_CHECK_FAILED("notif.checkFailed"),
    /**
     * Each string must equal a flattened dot path in the language files. validateCompleteness
     * reports every key the current locale lacks.
     */
    NOTIF_CHECK_FAILED_DETAIL("notif.checkFailedDetail");


    private final String key;

    TranslationKey(String key) {
        this.key = key;
    }

    /** Returns the dot-separated key string (e.g., "notif.allUpToDate"). */
    public String getKey() {
        return key;
    }

    /** Returns the key string – convenient for logging. */
    @Override
    public String toString() {
        // Returns the key rather than the constant name, so concatenation yields
        // "notif.checkFailed".
        return key;
    }
}
