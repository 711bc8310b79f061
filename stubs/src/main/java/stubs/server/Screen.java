// Part of the stand-in host (see Host): what a player's client holds of one page or HUD. It parses the
// .ui documents appended (Type #Id { Prop: value; children }), applies each batch of UI commands to that
// element tree as the client would, and names what the client could not apply.
package stubs.server;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class Screen {
    /** One element: its type and id, the properties set in the document or by the server, its bound events. */
    static final class Element {
        final String type;
        final String id;
        final Map<String, Object> props = new HashMap<>();
        final List<Element> children = new ArrayList<>();
        final Map<CustomUIEventBindingType, EventData> events = new EnumMap<>(CustomUIEventBindingType.class);

        Element(String type, String id) {
            this.type = type;
            this.id = id;
        }
    }

    private static final Pattern PART = Pattern.compile("#(\\w+)(?:\\[(\\d+)])?");
    private final Element root = new Element("Page", null);

    /** Applies one batch and returns the lines to print: each command, followed by what is wrong with it. */
    List<String> apply(UICommandBuilder commands, UIEventBuilder events, Function<String, String> documents) {
        List<String> lines = new ArrayList<>();
        for (UICommandBuilder.Command c : commands.getCommands()) {
            String selector = c.selector();
            switch (c.type()) {
                case "append" -> {
                    lines.add("  append " + (selector == null ? "" : selector + " ") + c.value());
                    String text = documents.apply((String) c.value());
                    Element into = selector == null ? root : find(selector);
                    if (text == null) lines.add("  ! refused: no document " + c.value() + " in the asset packs");
                    else if (into == null) lines.add("  ! no element " + selector);
                    else {
                        try {
                            into.children.addAll(parse(text));
                        } catch (IllegalArgumentException e) {
                            lines.add("  ! refused: " + c.value() + ": " + e.getMessage());
                        }
                    }
                }
                case "clear" -> {
                    lines.add("  clear " + selector);
                    Element list = find(selector);
                    if (list == null) lines.add("  ! no element " + selector);
                    else list.children.clear();
                }
                default -> {
                    lines.add("  " + c.type() + " " + selector + " = " + show(c.value()));
                    Element element = find(selector);
                    int dot = selector.indexOf('.');
                    if (element == null) lines.add("  ! no element " + selector);
                    else if (dot > 0) element.props.put(selector.substring(dot + 1), c.value());
                }
            }
        }
        for (UIEventBuilder.Binding b : events.getEvents()) {
            lines.add("  bind " + b.type() + " " + b.selector() + " " + b.data());
            Element element = find(b.selector());
            if (element == null) lines.add("  ! no element " + b.selector());
            else element.events.put(b.type(), b.data());
        }
        return lines;
    }

    /**
     * The element a selector names, or null: "#A #B" is the first #B inside the first #A, "#List[2]" the
     * third child of #List; a property after the first '.' is ignored.
     */
    Element find(String selector) {
        int dot = selector.indexOf('.');
        Element at = root;
        for (String part : (dot < 0 ? selector : selector.substring(0, dot)).trim().split("\\s+")) {
            Matcher m = PART.matcher(part);
            if (!m.matches() || (at = descendant(at, m.group(1))) == null) return null;
            if (m.group(2) != null) {
                int index = Integer.parseInt(m.group(2));
                if (index >= at.children.size()) return null;
                at = at.children.get(index);
            }
        }
        return at;
    }

    /** The current value of a property named like "#Field.Value", as text ("" when unset). */
    String value(String selector) {
        Element element = find(selector);
        Object value = element == null ? null : element.props.get(selector.substring(selector.indexOf('.') + 1));
        return value == null ? "" : value instanceof String s ? s.replaceAll("^\"|\"$", "") : value.toString();
    }

    private static Element descendant(Element parent, String id) {
        for (Element child : parent.children) {
            if (id.equals(child.id)) return child;
            Element found = descendant(child, id);
            if (found != null) return found;
        }
        return null;
    }

    static String show(Object value) {
        if (value instanceof String || value instanceof Message) return '"' + value.toString().replace("\n", "\\n") + '"';
        if (value instanceof List<?> list) {
            return list.stream().map(e -> e instanceof DropdownEntryInfo d ? d.value() + "=\"" + d.label() + '"' : String.valueOf(e))
                    .collect(Collectors.joining(", ", "[", "]"));
        }
        return String.valueOf(value);
    }

    /** The top-level elements of a document; throws IllegalArgumentException naming the line of a syntax error. */
    static List<Element> parse(String text) {
        return new Parser(text).document();
    }

    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        List<Element> document() {
            List<Element> elements = new ArrayList<>();
            while (skip()) elements.add(element());
            return elements;
        }

        private Element element() {
            String type = word();
            skip();
            String id = null;
            if (peek() == '#') {
                pos++;
                id = word();
                skip();
            }
            expect('{');
            Element element = new Element(type, id);
            while (skip() && peek() != '}') {
                int start = pos;
                String name = word();
                skip();
                if (peek() == ':') {
                    pos++;
                    element.props.put(name, value().strip());
                } else {
                    pos = start;
                    element.children.add(element());
                }
            }
            expect('}');
            return element;
        }

        /** Text up to the ';' that ends a property, skipping strings and parentheses. */
        private String value() {
            int start = pos;
            int depth = 0;
            for (; pos < text.length(); pos++) {
                char c = text.charAt(pos);
                if (c == '"') {
                    int end = text.indexOf('"', pos + 1);
                    if (end < 0) return fail("unclosed string");
                    pos = end;
                } else if (c == '(') depth++;
                else if (c == ')') depth--;
                else if (c == ';' && depth == 0) return text.substring(start, pos++);
                else if (c == '}' && depth == 0) break;
            }
            return fail("expected ';'");
        }

        private String word() {
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) pos++;
            return start < pos ? text.substring(start, pos) : fail("expected a name");
        }

        /** Skips blanks and // comments; false at the end of the text. */
        private boolean skip() {
            while (pos < text.length()) {
                if (Character.isWhitespace(text.charAt(pos))) pos++;
                else if (text.startsWith("//", pos)) pos = text.indexOf('\n', pos) < 0 ? text.length() : text.indexOf('\n', pos);
                else return true;
            }
            return false;
        }

        private char peek() {
            return pos < text.length() ? text.charAt(pos) : 0;
        }

        private void expect(char c) {
            skip();
            if (peek() != c) fail("expected '" + c + "'");
            pos++;
        }

        private <T> T fail(String problem) {
            long line = text.substring(0, Math.min(pos, text.length())).chars().filter(c -> c == '\n').count() + 1;
            throw new IllegalArgumentException("line " + line + ": " + problem);
        }
    }
}
