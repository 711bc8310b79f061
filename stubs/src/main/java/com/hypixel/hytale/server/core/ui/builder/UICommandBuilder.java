/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;

import java.util.ArrayList;
import java.util.List;

/** Records UI commands in the order given. */
public class UICommandBuilder {
    /** One command: type is append, clear, set or setObject; selector is null for a top-level append. */
    public record Command(String type, String selector, Object value) {
    }

    private final List<Command> commands = new ArrayList<>();

    public Command[] getCommands() { return commands.toArray(Command[]::new); }

    public UICommandBuilder append(String document) { return add("append", null, document); }

    public UICommandBuilder append(String selector, String document) { return add("append", selector, document); }

    public UICommandBuilder clear(String selector) { return add("clear", selector, null); }

    public UICommandBuilder set(String selector, String value) { return add("set", selector, value); }

    public UICommandBuilder set(String selector, Message value) { return add("set", selector, value); }

    public UICommandBuilder set(String selector, boolean value) { return add("set", selector, value); }

    public UICommandBuilder set(String selector, double value) { return add("set", selector, value); }

    public UICommandBuilder set(String selector, int value) { return add("set", selector, value); }

    public UICommandBuilder set(String selector, List<DropdownEntryInfo> value) {
        return add("set", selector, List.copyOf(value));
    }

    public UICommandBuilder setObject(String selector, Anchor value) { return add("setObject", selector, value); }

    private UICommandBuilder add(String type, String selector, Object value) {
        commands.add(new Command(type, selector, value));
        return this;
    }
}
