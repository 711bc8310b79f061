/*
 * Builds chat Messages for plugin replies. Most lines start with a bold brand tag and colour their
 * text by a Tone. Text passes through rich, which accents URLs, plugin commands and the
 * early-plugins flag, and makes only https links to the listed CurseForge hosts clickable. plain
 * walks a composed message back into a flat string.
 */
package com.zallara.command;

import com.hypixel.hytale.server.core.Message;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shared presentation for plugin replies: tagged header and tone-coded
    lines and rows. */
public final class Reply {

    /** Colours used for the text of a reply. */
    public enum Tone {
        TEXT("#d9e2ec"),
        MUTED("#8b98a8"),
        VALUE("#ffffff"),
        ACCENT("#5ac8fa"),
        SUCCESS("#5fd99a"),
        WARNING("#ffc45c"),
        ERROR("#ff6b6b");

        /**
         * Hex colour string handed to Message.color.
         */
        final String colour;

        Tone(String colour) {
            this.colour = colour;
        }
    }

    /**
     * Used only for the tag, kept apart from the Tone palette.
     */
    private static final String BRAND = "#3fb4ff";

    private Reply() {
    }

    public static Message header(String title) {
        return header(title, null);
    }

    /**
     * A null or blank detail is dropped. Otherwise it follows the bold title after two spaces, in
     * muted colour.
     */
    public static Message header(String title, String detail) {
        List<Message> parts = new ArrayList<>(List.of(
                tag(),
                Message.raw(title).color(Tone.VALUE.colour).bold(true)));
        if (detail != null && !detail.isBlank()) {
            parts.add(Message.raw("  " + detail).color(Tone.MUTED.colour));
        }
        return Message.join(parts.toArray(Message[]::new));
    }

    /**
     * Each tone helper below goes through here, so every such line gets the tag and token
     * highlighting.
     */
    public static Message line(Tone tone, String text) {
        return Message.join(tag(), rich(text, tone));
    }

    public static Message info(String text) {
        return line(Tone.TEXT, text);
    }

    public static Message success(String text) {
        return line(Tone.SUCCESS, text);
    }

    public static Message warning(String text) {
        return line(Tone.WARNING, text);
    }

    public static Message error(String text) {
        return line(Tone.ERROR, text);
    }

    public static Message field(String label, Object value) {
        return field(label, value, Tone.VALUE);
    }

    /**
     * String.valueOf turns a null value into "null". The value goes through rich, so a URL inside
     * it can become a link.
     */
    public static Message field(String label, Object value, Tone tone) {
        return Message.join(
                Message.raw("  " + label + ": ").color(Tone.MUTED.colour),
                rich(String.valueOf(value), tone));
    }

    public static Message item(String text) {
        return item(text, Tone.TEXT);
    }

    public static Message item(String text, Tone tone) {
        return Message.join(Message.raw("  - ").color(Tone.MUTED.colour), rich(text, tone));
    }

    /** Item row from pre-composed segments. */
    public static Message item(Message... segments) {
        // The segments are added as given and are not scanned for tokens.
        List<Message> parts = new ArrayList<>();
        parts.add(Message.raw("  - ").color(Tone.MUTED.colour));
        parts.addAll(List.of(segments));
        return Message.join(parts.toArray(Message[]::new));
    }

    /**
     * Has no tag, only an indented accented number such as "  3. ".
     */
    public static Message step(int number, String text) {
        return Message.join(
                Message.raw("  " + number + ". ").color(Tone.ACCENT.colour),
                rich(text, Tone.TEXT));
    }

    /**
     * Has no tag, and the text is muted while tokens stay accented.
     */
    public static Message hint(String text) {
        return Message.join(Message.raw("  "), rich(text, Tone.MUTED));
    }

    /**
     * Neither part goes through rich, so the syntax is accented whole and nothing is linked.
     */
    public static Message command(String syntax, String description) {
        return Message.join(
                Message.raw("  " + syntax).color(Tone.ACCENT.colour),
                Message.raw("  " + description).color(Tone.MUTED.colour));
    }

    /** Colour-coded segment without a trailing break. */
    public static Message segment(String text, Tone tone) {
        return Message.raw(text).color(tone.colour);
    }

    public static Message join(Message... parts) {
        return Message.join(parts);
    }

    /** Plain text with highlighted parts: URLs, `/updates`-style commands and
        the early-plugins flag are accented, and URLs to trusted hosts are
        made clickable links. */
    private static final Pattern TOKENS = Pattern.compile(
            "(https?://[^\\s<>\"]+[^\\s<>\".,;:)])|(/(?:updates|upd|nyo)(?![A-Za-z])(?: (?:commands|ui|check|apply|pending|preflight|rollback|list|info|status|setup|enable|disable|done|ignore|unignore|generated|add|remove|mapping|cache|clear|stats|lang|reload|debug|mods|policy|pinned|pin|help|automatic|manual|<[^>]{1,40}>|\\[[^\\]]{1,40}])(?![A-Za-z]))*)|(--accept-early-plugins)");

    public static Message rich(String text, Tone tone) {
        // Null text is treated as empty, so the caller always gets a Message back.
        String value = text == null ? "" : text;
        List<Message> parts = new ArrayList<>();
        Matcher matcher = TOKENS.matcher(value);
        int last = 0;
        while (matcher.find()) {
            if (matcher.start() > last) {
                parts.add(Message.raw(value.substring(last, matcher.start())).color(tone.colour));
            }
            Message token = Message.raw(matcher.group()).color(Tone.ACCENT.colour);
            if (matcher.group(1) != null && isTrustedLink(matcher.group(1))) {
                token = token.link(matcher.group(1));
            }
            parts.add(token);
            last = matcher.end();
        }
        // The isEmpty test makes empty text, or text with no tokens, still produce one segment in
        // the given tone.
        if (last < value.length() || parts.isEmpty()) {
            parts.add(Message.raw(value.substring(last)).color(tone.colour));
        }
        // A single part is returned directly without a join wrapper.
        return parts.size() == 1 ? parts.getFirst() : Message.join(parts.toArray(Message[]::new));
    }

    /** Plain-text flattening of a composed message. */
    public static String plain(Message message) {
        StringBuilder text = new StringBuilder();
        append(message, text);
        return text.toString();
    }

    /**
     * Depth-first: a message's own raw text comes before its children's text, which keeps the
     * order in which they were joined.
     */
    private static void append(Message message, StringBuilder text) {
        if (message.getRawText() != null) {
            text.append(message.getRawText());
        }
        for (Message child : message.getChildren()) {
            append(child, text);
        }
    }

    /**
     * Hosts are matched exactly, so a subdomain outside this set is accented but not linked.
     */
    private static final java.util.Set<String> LINK_HOSTS = java.util.Set.of(
            "curseforge.com", "www.curseforge.com", "legacy.curseforge.com");

    static boolean isTrustedLink(String url) {
        try {
            java.net.URI uri = java.net.URI.create(url);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getRawUserInfo() == null
                    && uri.getHost() != null
                    && LINK_HOSTS.contains(uri.getHost().toLowerCase(Locale.ROOT))
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    /**
     * A fresh tag Message is built on every call.
     */
    private static Message tag() {
        return Message.raw("[ZallaRa] ").color(BRAND).bold(true);
    }
}
