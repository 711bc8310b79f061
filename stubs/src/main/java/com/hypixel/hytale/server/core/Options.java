/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;
import joptsimple.util.PathConverter;

import java.nio.file.Path;

/** The server's launch options; the host parses its arguments with parse(..). */
public final class Options {
    private static final OptionParser PARSER = new OptionParser();
    public static final OptionSpec<Path> MODS_DIRECTORIES =
            PARSER.accepts("mods").withRequiredArg().withValuesConvertedBy(new PathConverter());
    public static final OptionSpec<Path> EARLY_PLUGIN_DIRECTORIES =
            PARSER.accepts("early-plugins").withRequiredArg().withValuesConvertedBy(new PathConverter());
    public static final OptionSpec<Void> ACCEPT_EARLY_PLUGINS = PARSER.accepts("accept-early-plugins");
    public static final OptionSpec<Void> SINGLEPLAYER = PARSER.accepts("singleplayer");

    private static volatile OptionSet optionSet;

    private Options() {
    }

    public static OptionSet parse(String... args) {
        optionSet = PARSER.parse(args);
        return optionSet;
    }

    public static OptionSet getOptionSet() { return optionSet; }
}
