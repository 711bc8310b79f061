package com.zallara.ui.page;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.zallara.ui.kit.Tone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The paths and events a page touches, and nothing else.
 *
 * <p>Builds the commands and event bindings for a page, and records every element selector and
 * document it names so they can be checked against the element ids the markup declares.
 */
public final class Paint {

    /** A run of text in one colour, optionally bold. */
    public record Span(String text, Tone tone, boolean bold) {

        /**
         * Null text becomes "", and a tone that is not opaque throws IllegalArgumentException.
         */
        public Span {
            text = text == null ? "" : text;
            Objects.requireNonNull(tone, "tone");
            if (!tone.opaque()) {
                throw new IllegalArgumentException("Text colours must be opaque: " + tone);
            }
        }

        public static Span of(String text, Tone tone) {
            return new Span(text, tone, false);
        }

        public static Span bold(String text, Tone tone) {
            return new Span(text, tone, true);
        }
    }

    /** A dropdown entry: the value that comes back, and the text the admin reads. */
    public record Choice(String value, String label) {

        public Choice {
            Objects.requireNonNull(value, "value");
            // A missing label shows the value itself.
            label = label == null ? value : label;
        }
    }

    /** The event data key a field's value is sent under. */
    public enum Read {
        QUERY("@Query"),
        VALUE("@Value"),
        CHECKED("@Checked"),
        NUMBER("@Number");

        private final String key;

        Read(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }
    }

    /**
     * Collects each id that follows a '#', so "#Rows[0] #Label" yields Rows and Label.
     */
    private static final Pattern ID = Pattern.compile("#([A-Za-z0-9_]+)");

    private final UICommandBuilder commands;
    private final UIEventBuilder events;
    /**
     * Insertion ordered, so each selector is kept once, in the order of first use.
     */
    private final Set<String> touched = new LinkedHashSet<>();
    /**
     * A list, not a set: appending the same document twice records it twice.
     */
    private final List<String> documents = new ArrayList<>();

    public Paint() {
        this(new UICommandBuilder(), new UIEventBuilder());
    }

    Paint(UICommandBuilder commands, UIEventBuilder events) {
        this.commands = Objects.requireNonNull(commands, "commands");
        this.events = Objects.requireNonNull(events, "events");
    }

    UICommandBuilder commands() {
        return commands;
    }

    UIEventBuilder events() {
        return events;
    }

    /** Every element selector a command or an event named. */
    public Set<String> touched() {
        return Collections.unmodifiableSet(touched);
    }

    /** Every element id that appears in a touched selector, sorted. */
    public Set<String> ids() {
        Set<String> ids = new TreeSet<>();
        for (String selector : touched) {
            Matcher matcher = ID.matcher(selector);
            while (matcher.find()) {
                ids.add(matcher.group(1));
            }
        }
        return ids;
    }

    /** Every document appended, in order. */
    public List<String> documents() {
        return Collections.unmodifiableList(documents);
    }

    public boolean isEmpty() {
        // Looks only at the builders; recorded selectors and documents do not count.
        return commands.getCommands().length == 0 && events.getEvents().length == 0;
    }

    // Commands. Every selector is checked and recorded before it reaches the builder.

    /** Appends a document to the root: the one command whose path is a file, not an element id. */
    public Paint append(String document) {
        // The path is checked and recorded before the command is built, so a bad path appends
        // nothing.
        commands.append(document(document));
        return this;
    }

    public Paint append(String list, String document) {
        String path = document(document);
        commands.append(element(list), path);
        return this;
    }

    public Paint clear(String list) {
        commands.clear(element(list));
        return this;
    }

    public Paint text(String selector, String text) {
        commands.set(element(selector) + ".Text", text == null ? "" : text);
        return this;
    }

    /** Sets a label's text to styled spans. */
    public Paint spans(String selector, Span... spans) {
        List<Message> parts = new ArrayList<>();
        for (Span span : spans) {
            parts.add(Message.raw(span.text()).color(span.tone().hex()).bold(span.bold()));
        }
        // No spans send an empty raw message, one span is sent as it is, and more are joined in
        // order.
        commands.set(element(selector) + ".TextSpans",
                parts.isEmpty() ? Message.raw("")
                        : parts.size() == 1 ? parts.getFirst() : Message.join(parts.toArray(Message[]::new)));
        return this;
    }

    public Paint visible(String selector, boolean visible) {
        commands.set(element(selector) + ".Visible", visible);
        return this;
    }

    public Paint value(String selector, String value) {
        commands.set(element(selector) + ".Value", value == null ? "" : value);
        return this;
    }

    public Paint value(String selector, boolean checked) {
        commands.set(element(selector) + ".Value", checked);
        return this;
    }

    public Paint value(String selector, double number) {
        commands.set(element(selector) + ".Value", number);
        return this;
    }

    public Paint disabled(String selector, boolean disabled) {
        commands.set(element(selector) + ".Disabled", disabled);
        return this;
    }

    public Paint tooltip(String selector, String text) {
        commands.set(element(selector) + ".TooltipText", text == null ? "" : text);
        return this;
    }

    public Paint placeholder(String selector, String text) {
        commands.set(element(selector) + ".PlaceholderText", text == null ? "" : text);
        return this;
    }

    public Paint entries(String selector, List<Choice> choices) {
        List<DropdownEntryInfo> entries = new ArrayList<>();
        for (Choice choice : choices) {
            entries.add(new DropdownEntryInfo(LocalizableString.fromString(choice.label()), choice.value()));
        }
        commands.set(element(selector) + ".Entries", entries);
        return this;
    }

    /** Swaps the texture an element draws. */
    public Paint assetPath(String selector, String path) {
        Objects.requireNonNull(path, "path");
        commands.set(element(selector) + ".AssetPath", path);
        return this;
    }

    public Paint textColor(String selector, Tone tone) {
        // Throws before any command is built, so a translucent tone leaves no partial change.
        String colour = opaque(tone).hex();
        commands.set(element(selector) + ".Style.TextColor", colour);
        return this;
    }

    public Paint background(String selector, Tone tone) {
        String colour = opaque(tone).hex();
        commands.set(element(selector) + ".Background.Color", colour);
        return this;
    }

    /** Replaces the element's anchor; a null argument leaves that edge unset. */
    public Paint anchor(String selector, Integer left, Integer top, Integer right, Integer bottom,
                        Integer width, Integer height) {
        // A fresh anchor replaces the whole property; edges that are passed as null do not keep
        // their earlier values.
        Anchor anchor = new Anchor();
        if (left != null) {
            anchor.setLeft(Value.of(left));
        }
        if (top != null) {
            anchor.setTop(Value.of(top));
        }
        if (right != null) {
            anchor.setRight(Value.of(right));
        }
        if (bottom != null) {
            anchor.setBottom(Value.of(bottom));
        }
        if (width != null) {
            anchor.setWidth(Value.of(width));
        }
        if (height != null) {
            anchor.setHeight(Value.of(height));
        }
        commands.setObject(element(selector) + ".Anchor", anchor);
        return this;
    }

    /** Scrolls a list so the child at the index is visible; a negative index means the first child. */
    public Paint scrollTo(String list, int index) {
        // Negative indexes clamp to 0, the first child.
        commands.set(element(list) + ".ScrollChildIndexIntoView", Math.max(0, index));
        return this;
    }

    // Events.

    /** A bare action: the handlers that need nothing beyond where the admin already is. */
    public Paint click(String selector, Action action) {
        return click(selector, action, null, null);
    }

    /** An action aimed at a row, a tab, a version ordinal or any selectable id. */
    public Paint click(String selector, Action action, String target) {
        return click(selector, action, target, null);
    }

    public Paint click(String selector, Action action, String target, String arg) {
        // Target and Arg are added only when non-null, so the event data carries no empty keys.
        bind(CustomUIEventBindingType.Activating, selector, data(action, target, arg));
        return this;
    }

    /** An action that also sends the value of the source element under the read key. */
    public Paint click(String selector, Action action, String target, Read read, String source) {
        bind(CustomUIEventBindingType.Activating, selector,
                data(action, target, null).append(read.key(), element(source) + ".Value"));
        return this;
    }

    /** Answers a confirmation: the event carries only the token. */
    public Paint confirm(String selector, String token) {
        bind(CustomUIEventBindingType.Activating, selector,
                data(Action.CONFIRM, null, null).append("Token", Objects.requireNonNull(token, "token")));
        return this;
    }

    /** Any field whose value commits when it changes: a slider, a number, a text entry. */
    public Paint valueChanged(String field, Action action, String target, Read read) {
        bind(CustomUIEventBindingType.ValueChanged, field,
                data(action, target, null).append(read.key(), element(field) + ".Value"));
        return this;
    }

    /** Binds a field's validating event, sending its value under the read key. */
    public Paint validating(String field, Action action, String target, Read read) {
        bind(CustomUIEventBindingType.Validating, field,
                data(action, target, null).append(read.key(), element(field) + ".Value"));
        return this;
    }

    public Paint checkbox(String checkbox, Action action, String target) {
        return valueChanged(checkbox, action, target, Read.CHECKED);
    }

    private void bind(CustomUIEventBindingType type, String selector, EventData data) {
        // Every bound selector goes through element(), so each one appears in touched and ids.
        events.addEventBinding(type, element(selector), data, false);
    }

    private static EventData data(Action action, String target, String arg) {
        // A null action throws NullPointerException; every event carries an Action key.
        EventData data = new EventData().append("Action", Objects.requireNonNull(action, "action").wire());
        if (target != null) {
            data.append("Target", target);
        }
        if (arg != null) {
            data.append("Arg", arg);
        }
        return data;
    }

    // Guards.

    private String element(String selector) {
        // "#Status" is accepted; "#Status.Text" is rejected because the setter appends the
        // property itself.
        if (selector == null || selector.isBlank() || selector.charAt(0) != '#') {
            throw new IllegalArgumentException("Selectors start with an element id: " + selector);
        }
        if (selector.indexOf('.') >= 0) {
            throw new IllegalArgumentException("Properties are added by the setter: " + selector);
        }
        if (selector.indexOf('_') >= 0) {
            throw new IllegalArgumentException("Element ids never contain '_': " + selector);
        }
        // Recorded only after every check passes, so touched holds valid selectors only.
        touched.add(selector);
        return selector;
    }

    private String document(String path) {
        // Accepts relative paths ending in .ui, such as "Pages/Main.ui"; "/Main.ui" and
        // "../Main.ui" are rejected.
        if (path == null || !path.endsWith(".ui") || path.startsWith("/") || path.contains("..")) {
            throw new IllegalArgumentException("Not a document path: " + path);
        }
        documents.add(path);
        return path;
    }

    /** Only opaque colours can be pushed. */
    private static Tone opaque(Tone tone) {
        if (tone == null || !tone.opaque()) {
            throw new IllegalArgumentException(
                    "Only opaque colours are pushed; translucent fills are markup variants: " + tone);
        }
        return tone;
    }
}
