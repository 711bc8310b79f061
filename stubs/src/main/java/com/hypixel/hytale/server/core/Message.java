/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core;

import java.util.ArrayList;
import java.util.List;

/** Chat text: a raw text and/or children; the stand-in keeps the text only, not colour, bold or link. */
public class Message {
    private final String rawText;
    private final List<Message> children = new ArrayList<>();

    private Message(String rawText) {
        this.rawText = rawText;
    }

    public static Message raw(String text) {
        return new Message(text);
    }

    public static Message join(Message... parts) {
        Message message = new Message(null);
        message.children.addAll(List.of(parts));
        return message;
    }

    public Message color(String hex) {
        return this;
    }

    public Message bold(boolean bold) {
        return this;
    }

    public Message link(String url) {
        return this;
    }

    public String getRawText() { return rawText; }

    public List<Message> getChildren() { return children; }

    /** The plain text: the raw text followed by the children's text. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(rawText == null ? "" : rawText);
        for (Message child : children) text.append(child);
        return text.toString();
    }
}
