/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Named logger writing through java.util.logging. */
public final class HytaleLogger {
    private static final Map<String, HytaleLogger> LOGGERS = new ConcurrentHashMap<>();
    private final Logger logger;

    private HytaleLogger(String name) {
        this.logger = Logger.getLogger(name);
    }

    public static HytaleLogger get(String name) {
        return LOGGERS.computeIfAbsent(name, HytaleLogger::new);
    }

    public Api at(Level level) {
        return new Api(level);
    }

    public final class Api {
        private final Level level;

        private Api(Level level) {
            this.level = level;
        }

        public void log(String format, Object... args) {
            if (logger.isLoggable(level)) logger.log(level, args.length == 0 ? format : String.format(format, args));
        }
    }
}
