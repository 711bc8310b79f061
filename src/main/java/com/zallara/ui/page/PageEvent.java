/*
 * Carries one page interaction between client and server: CODEC reads and writes each field under
 * its own key, of builds an outgoing event from an Action's wire name, and the accessors return
 * the raw values. command turns the action string into an Action, and targetId and argId turn
 * target and arg into positive ints. Fields that of does not set stay null.
 */
package com.zallara.ui.page;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public final class PageEvent {
    public static final String ACTION = "Action";
    public static final String TARGET = "Target";
    public static final String ARG = "Arg";
    public static final String TOKEN = "Token";
    public static final String QUERY = "@Query";
    public static final String VALUE = "@Value";
    public static final String CHECKED = "@Checked";
    public static final String NUMBER = "@Number";

    /**
     * checked and number are boxed so they can be null like the string fields, as they are in any
     * event made by of.
     */
    public static final BuilderCodec<PageEvent> CODEC = BuilderCodec.builder(PageEvent.class, PageEvent::new)
            .addField(new KeyedCodec<>(ACTION, Codec.STRING), (e, v) -> e.action = v, e -> e.action)
            .addField(new KeyedCodec<>(TARGET, Codec.STRING), (e, v) -> e.target = v, e -> e.target)
            .addField(new KeyedCodec<>(ARG, Codec.STRING), (e, v) -> e.arg = v, e -> e.arg)
            .addField(new KeyedCodec<>(TOKEN, Codec.STRING), (e, v) -> e.token = v, e -> e.token)
            .addField(new KeyedCodec<>(QUERY, Codec.STRING), (e, v) -> e.query = v, e -> e.query)
            .addField(new KeyedCodec<>(VALUE, Codec.STRING), (e, v) -> e.value = v, e -> e.value)
            .addField(new KeyedCodec<>(CHECKED, Codec.BOOLEAN), (e, v) -> e.checked = v, e -> e.checked)
            .addField(new KeyedCodec<>(NUMBER, Codec.DOUBLE), (e, v) -> e.number = v, e -> e.number)
            .build();

    private String action;
    private String target;
    private String arg;
    private String token;
    private String query;
    private String value;
    private Boolean checked;
    private Double number;

    private PageEvent() {
    }

    public static PageEvent of(Action action, String target, String arg) {
        PageEvent event = new PageEvent();
        // A null action leaves the action string null.
        event.action = action == null ? null : action.wire();
        event.target = target;
        event.arg = arg;
        return event;
    }

    public String action() {
        return action;
    }

    /**
     * Parses the stored string again on each call; no Action is cached.
     */
    public Action command() {
        return Action.parse(action);
    }

    public String target() {
        return target;
    }

    public String arg() {
        return arg;
    }

    public String token() {
        return token;
    }

    public String query() {
        return query;
    }

    public String value() {
        return value;
    }

    public Boolean checked() {
        return checked;
    }

    public Double number() {
        return number;
    }

    /**
     * Both id accessors go through positive, so a missing, malformed or zero value reads as -1.
     */
    public int targetId() {
        return positive(target);
    }

    public int argId() {
        return positive(arg);
    }

    /**
     * Accepts only ASCII digits, at most ten of them, so signs, spaces and empty input give -1
     * before any parsing. Ten digits can exceed the int range, so the text is parsed as a long:
     * "2147483648" gives -1, "0" gives -1, and "007" gives 7.
     */
    private static int positive(String value) {
        if (value == null || value.isEmpty() || value.length() > 10) return -1;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < '0' || value.charAt(i) > '9') return -1;
        }
        long parsed = Long.parseLong(value);
        return parsed <= 0 || parsed > Integer.MAX_VALUE ? -1 : (int) parsed;
    }

    @Override
    public String toString() {
        // Leaves out token and the input fields.
        return "PageEvent[" + action + ", target=" + target + ", arg=" + arg + "]";
    }
}
