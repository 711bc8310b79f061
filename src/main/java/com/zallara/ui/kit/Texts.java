package com.zallara.ui.kit;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.zallara.i18n.I18nService;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

/**
 * Turns domain values into locale-aware text: numbers, sizes, dates and relative
 * times.
 *
 * <p>Formatting is applied here, at render time, using the locale of the viewer.
 * Lookups go through {@link I18nService#getForLocale} with the resolved locale.
 */
public final class Texts {

    /**
     * All durations are in milliseconds.
     */
    private static final long MINUTE = 60_000;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * Resolves a message for a locale. A functional seam: a lookup can be
     * supplied without the whole i18n service.
     */
    @FunctionalInterface
    public interface Lookup {
        String get(String locale, String key, Object[] arguments);
    }

    private final String locale;
    private final Locale format;
    private final Lookup lookup;
    private final ZoneId zone;

    /** @param lookup resolves a key in a given locale; never {@code null} */
    public Texts(String locale, Locale format, Lookup lookup, ZoneId zone) {
        // Each missing value gets a default, except the lookup, which is stored as given.
        this.locale = locale == null ? "en-us" : locale;
        this.format = format == null ? Locale.ROOT : format;
        this.lookup = lookup;
        this.zone = zone == null ? ZoneId.systemDefault() : zone;
    }

    /** Formatters for the viewer's locale, in the server's time zone. */
    public static Texts forPlayer(PlayerRef player) {
        return forLocale(player == null ? null : player.getLanguage());
    }

    /**
     * When the {@link I18nService} is not up the lookup returns the key itself:
     * a string that shows which message was missing is more useful than an empty
     * one, and it cannot fail. The formatters then use US English.
     */
    public static Texts forLocale(String requested) {
        if (!I18nService.isInitialized()) {
            // The zone passed as null falls back to the system default.
            return new Texts("en-us", Locale.US, (l, k, a) -> k, null);
        }
        I18nService i18n = I18nService.getInstance();
        String resolved = i18n.resolveLocale(requested);
        return new Texts(resolved, i18n.numberLocale(resolved), i18n::getForLocale, null);
    }

    /** The resolved UI locale. */
    public String locale() {
        return locale;
    }

    /** Locale used for number, size and date formatting. */
    public Locale format() {
        return format;
    }

    // -------------------------------------------------------------------- text

    public String t(String key, Object... args) {
        // Nested phrases are rendered first; other arguments pass through untouched.
        Object[] resolved = args == null ? new Object[0] : new Object[args.length];
        for (int i = 0; i < resolved.length; i++) {
            resolved[i] = args[i] instanceof Phrase p ? t(p) : args[i];
        }
        return lookup.get(locale, key, resolved);
    }

    /**
     * Renders a stored {@link Phrase} for this viewer, resolving nested phrase
     * arguments recursively.
     */
    public String t(Phrase phrase) {
        return phrase == null ? "" : t(phrase.key(), phrase.args().toArray());
    }

    /**
     * Renders a value that may be a {@link Phrase}, a number or anything else.
     */
    public String text(Object value) {
        if (value instanceof Phrase p) {
            return t(p);
        }
        if (value instanceof Number n) {
            // longValue() truncates, so 2.7 renders as "2".
            return number(n.longValue());
        }
        return value == null ? "" : value.toString();
    }

    // ----------------------------------------------------------------- numbers

    /** Thousands grouped for the locale, e.g. {@code 1,234,567} in en. */
    public String number(long value) {
        return NumberFormat.getIntegerInstance(format).format(value);
    }

    /** Abbreviated count for large values: {@code 1.2M}, {@code 43K}, {@code 7}. */
    public String compact(long value) {
        NumberFormat fmt = NumberFormat.getCompactNumberInstance(format, NumberFormat.Style.SHORT);
        // One decimal only from a thousand upward. For example, 1,234 gives 1.2K, while 999 stays
        // 999.
        fmt.setMaximumFractionDigits(value >= 1_000 ? 1 : 0);
        return fmt.format(value);
    }

    /** A byte count in the largest unit that keeps it under 1024: {@code 4.2 MB}. */
    public String size(long bytes) {
        if (bytes < 1024) {
            // Negative counts show as "0 B".
            return number(Math.max(0, bytes)) + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024.0;
        int unit = 0;
        // Stops at TB, so larger values stay in TB even when the number exceeds 1024.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        NumberFormat two = NumberFormat.getNumberInstance(format);
        // For example, 4,404,019 bytes is 4,300.8 KB, which becomes 4.2 MB. One decimal applies
        // only under 10, so 15.6 MB shows as "16".
        two.setMaximumFractionDigits(value < 10 ? 1 : 0);
        return two.format(value) + " " + units[unit];
    }

    // ------------------------------------------------------------------ dates

    /** An absolute date in the locale's own format, e.g. {@code Jul 14, 2026}. */
    public String date(long epochMillis) {
        return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(format)
                .format(Instant.ofEpochMilli(epochMillis).atZone(zone));
    }

    /** Date and time. */
    public String dateTime(long epochMillis) {
        return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                .withLocale(format)
                .format(Instant.ofEpochMilli(epochMillis).atZone(zone));
    }

    /** An ISO-8601 instant rendered locally, or blank. */
    public String date(String iso) {
        if (iso == null || iso.isBlank()) {
            return "";
        }
        try {
            return date(Instant.parse(iso).toEpochMilli());
        } catch (RuntimeException unreadable) {
            // An unparseable timestamp shows as blank rather than breaking the row.
            return "";
        }
    }

    /** "2 hours ago" / "in 3 minutes" / "just now", relative to {@code now}. */
    public String relative(long epochMillis, long now) {
        // A positive delta means the instant is in the past.
        long delta = now - epochMillis;
        long magnitude = Math.abs(delta);
        if (magnitude < MINUTE) {
            return t("ui.time.justNow");
        }
        boolean past = delta >= 0;
        if (magnitude < HOUR) {
            // Division truncates. For example, 119 minutes (7,140,000 ms) renders as 1 hour, not
            // 2.
            return t(past ? "ui.time.minutesAgo" : "ui.time.inMinutes", magnitude / MINUTE);
        }
        if (magnitude < DAY) {
            return t(past ? "ui.time.hoursAgo" : "ui.time.inHours", magnitude / HOUR);
        }
        return t(past ? "ui.time.daysAgo" : "ui.time.inDays", magnitude / DAY);
    }

    /** A short duration in seconds, minutes, or hours and minutes. */
    public String duration(long millis) {
        // Negative durations clamp to zero seconds.
        long ms = Math.max(0, millis);
        if (ms < MINUTE) {
            return t("ui.time.seconds", ms / 1000);
        }
        if (ms < HOUR) {
            return t("ui.time.minutes", ms / MINUTE);
        }
        // For example, 5,400,000 ms renders as 1 hour and 30 minutes.
        return t("ui.time.hoursMinutes", ms / HOUR, (ms % HOUR) / MINUTE);
    }
}
