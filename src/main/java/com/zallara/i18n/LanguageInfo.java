package com.zallara.i18n;

/**
 * Metadata about an available language.
 */
public record LanguageInfo(String locale, String displayName, String author, String version) {

    /**
     * Without a version, "2.0.0" is recorded.
     */
    public LanguageInfo(String locale, String displayName, String author) {
        this(locale, displayName, author, "2.0.0");
    }

    /** Returns "English (en-us)" style display. */
    public String getDisplayString() {
        return String.format("%s (%s)", displayName, locale);
    }

    /** Whether this is the default (built-in) language. */
    public boolean isDefault() {
        // Compared ignoring case, so "EN-US" also counts as the default.
        return "en-us".equalsIgnoreCase(locale);
    }
}
