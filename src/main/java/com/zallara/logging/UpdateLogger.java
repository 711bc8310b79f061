/*
 * Writes plugin messages to the game's logger and to a dated plugin log file, and turns
 * update-check results into summary lines. Each level-filtered call goes through log(), which
 * writes a plain copy through writeToFile() and sends a coloured copy to the game logger.
 * Summaries run from CheckReport.of() through summaryLines(), and the resulting lines are logged,
 * written to the file only, or returned as strings. Text comes from I18nService when it has the
 * key, and otherwise from an English fallback with {n} placeholders. The constructor creates the
 * log folder, writes a start marker and prunes log files older than seven days.
 */
package com.zallara.logging;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.logger.backend.HytaleLoggerBackend;
import com.zallara.Version;
import com.zallara.config.PluginConfig;
import com.zallara.i18n.I18nService;
import com.zallara.model.InstalledMod;
import com.zallara.model.ModUpdate;
import com.zallara.model.UpdateCheckResult;
import com.zallara.service.GameCompatibilityPolicy;
import com.zallara.service.ModCheckStatus;
import com.zallara.updater.SafeFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.regex.Pattern;

public class UpdateLogger {

    /**
     * Priority orders the levels; log() drops any message whose priority is below the current
     * level's.
     */
    public enum LogLevel {
        DEBUG(0, "DEBUG"),
        INFO(1, "INFO"),
        WARN(2, "WARN"),
        ERROR(3, "ERROR");

        private final int priority;
        private final String name;

        LogLevel(int priority, String name) {
            this.priority = priority;
            this.name = name;
        }

        public int getPriority() {
            return priority;
        }

        public String getName() {
            return name;
        }
    }

    private static final DateTimeFormatter FILE_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter LINE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Captures any numeric parameters before the final 39, so "ESC[22;39m" gives the prefix "22;"
     * and plain "ESC[39m" gives an empty prefix.
     */
    private static final Pattern DEFAULT_FOREGROUND_CODE =
            Pattern.compile("\u001B\\[(?<prefix>(?:\\d+;)*)39m");

    /**
     * Caps how many updates and mod names a summary lists before adding an "... and N more" line.
     */
    private static final int MAX_LISTED = 15;

    private final String pluginName;
    private final File logFolder;
    private final HytaleLogger hytaleLogger;
    /**
     * Makes a failure to write the log file be reported to the game logger only once per logger
     * instance.
     */
    private final AtomicBoolean fileFailureReported = new AtomicBoolean();

    /**
     * Volatile so that a level change made on one thread is seen by threads logging on others.
     */
    private volatile LogLevel currentLevel = LogLevel.INFO;

    public UpdateLogger(String pluginName, File dataFolder) {
        this.pluginName = pluginName;
        this.hytaleLogger = HytaleLogger.get("ZallaRa");

        this.logFolder = new File(dataFolder, "logs");
        if (!logFolder.exists()) {
            logFolder.mkdirs();
        }

        writeToFile("---- " + pluginName + " " + Version.VERSION + " started ----");
        cleanOldLogs(7);
    }

    public void setLogLevel(LogLevel level) {
        LogLevel previous = currentLevel;
        currentLevel = level;
        // The debug line passes the DEBUG guard only when the new level is DEBUG, so it is printed
        // only when debugging is switched on.
        if (previous != level) {
            debug("Log level: %s", level.getName());
        }
    }

    public LogLevel getLogLevel() {
        return currentLevel;
    }

    public void debug(String message) {
        log(LogLevel.DEBUG, message);
    }

    public void debug(String message, Object... args) {
        // Skips formatting entirely unless DEBUG is active, since log() would drop the message
        // anyway.
        if (currentLevel == LogLevel.DEBUG) {
            log(LogLevel.DEBUG, format(message, args));
        }
    }

    public void info(String message) {
        log(LogLevel.INFO, message);
    }

    public void info(String message, Object... args) {
        log(LogLevel.INFO, format(message, args));
    }

    public void warn(String message) {
        log(LogLevel.WARN, message);
    }

    public void warn(String message, Object... args) {
        log(LogLevel.WARN, format(message, args));
    }

    public void error(String message) {
        log(LogLevel.ERROR, message);
    }

    public void error(String message, Object... args) {
        log(LogLevel.ERROR, format(message, args));
    }

    public void error(String message, Throwable throwable) {
        // The console gets a one-line description; the full stack trace goes only to the file, and
        // it is written whatever the current level is.
        log(LogLevel.ERROR, message + ": " + SafeFiles.describe(throwable));
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        writeToFile(trace.toString().stripTrailing());
    }

    private static String format(String message, Object... args) {
        if (args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (IllegalFormatException malformed) {
            return message + " " + Arrays.toString(args);
        }
    }

    public void logStartupBanner() {
        String[] logo = {
                "   _  __          __  __        __     __        ",
                "  / |/ /_ _____  / / / /__  ___/ /__ _/ /____ ___",
                " /    / // / _ \\/ /_/ / _ \\/ _  / _ `/ __/ -_|_-<",
                "/_/|_/\\_, /\\___/\\____/ .__/\\_,_/\\_,_/\\__/\\__/___/",
                "     /___/          /_/                          "
        };
        // One 256-colour index per logo row; logo, gradient and side must stay the same length
        // because the loop indexes all three by logo.length.
        int[] gradient = {51, 45, 39, 33, 27};

        String server = GameCompatibilityPolicy.currentServerVersion();
        String[] side = {
                "",
                ConsoleStyle.value("ZallaRa") + " "
                        + ConsoleStyle.accent(Version.VERSION),
                ConsoleStyle.muted(text("plugin.tagline",
                        "CurseForge mod updates for Hytale servers")),
                ConsoleStyle.muted(text("plugin.runningOn", "Running on Hytale {0}",
                        server != null && !server.isBlank() ? server : "?")),
                ""
        };

        raw("");
        for (int i = 0; i < logo.length; i++) {
            raw("  " + ConsoleStyle.palette(gradient[i], logo[i]) + "    " + side[i]);
        }
        raw("");
        // The file gets a plain one-line record, because raw() output bypasses writeToFile.
        writeToFile("ZallaRa " + Version.VERSION + " on Hytale " + server);
    }

    public void logBanner(String title) {
        info(ConsoleStyle.brand(title) + ConsoleStyle.muted(" ..."));
    }

    public void logCheckSummary(UpdateCheckResult result, PluginConfig config, String label) {
        // Goes through log(), so lines are level-filtered and reach both the console and the file.
        for (Line line : summaryLines(CheckReport.of(result, config), label)) {
            log(line.level, line.text);
        }
    }

    public void recordCheckSummary(UpdateCheckResult result, PluginConfig config, String label) {
        for (Line line : summaryLines(CheckReport.of(result, config), label)) {
            // Writes to the file only and skips the level filter, so the record is kept even when
            // INFO is hidden.
            writeLevel(line.level, line.text);
        }
    }

    public List<String> formatCheckSummary(UpdateCheckResult result, PluginConfig config, String label) {
        return summaryLines(CheckReport.of(result, config), label).stream().map(line -> line.text).toList();
    }

    private record Line(LogLevel level, String text) {
    }

    /**
     * A failed report returns early with only the heading and its errors. Otherwise the lines are,
     * in order: the heading with counts, then the update list, an all-current line or a no-managed
     * line, then per-state counts, unresolved and blocked names, up to 8 errors, and an apply hint
     * when updates exist.
     */
    private List<Line> summaryLines(CheckReport report, String label) {
        List<Line> lines = new ArrayList<>();
        String heading = label != null && !label.isBlank()
                ? label : text("summary.header", "Update check");

        if (report.failed()) {
            lines.add(new Line(LogLevel.ERROR, ConsoleStyle.brand(heading) + "  "
                    + text("commands.check.error", "The update check failed.")));
            for (String error : report.errors()) {
                lines.add(new Line(LogLevel.ERROR, "  " + ConsoleStyle.fit(error, 200)));
            }
            return lines;
        }

        lines.add(new Line(LogLevel.INFO, ConsoleStyle.brand(heading) + "  "
                + ConsoleStyle.muted(text("summary.details",
                "{0} mods checked in {1}  -  {2} of {3} identified on CurseForge",
                report.scanned(), duration(report.durationMs()), report.identified(), report.managed()))));

        if (!report.updates().isEmpty()) {
            lines.add(new Line(LogLevel.INFO, "  "
                    + ConsoleStyle.warning(ConsoleStyle.bold(
                    text("summary.updates", "{0} update(s) available", report.updates().size())))));

            // The name column is as wide as the longest fitted name, capped at 32; with names of
            // 12 and 20 characters it is 20, and padding to 22 lines up the version column. The
            // orElse value is never used here because the list is non-empty.
            int width = Math.min(32, report.updates().stream()
                    .mapToInt(u -> ConsoleStyle.fit(name(u.getInstalledMod()), 32).length())
                    .max().orElse(10));
            report.updates().stream().limit(MAX_LISTED).forEach(update -> lines.add(new Line(LogLevel.INFO,
                    "    "
                            + ConsoleStyle.pad(ConsoleStyle.value(
                            ConsoleStyle.fit(name(update.getInstalledMod()), 32)), width + 2)
                            + ConsoleStyle.muted(ConsoleStyle.fit(
                            Objects.toString(update.getCurrentVersion(), "?"), 20))
                            + ConsoleStyle.muted(" -> ")
                            + ConsoleStyle.success(ConsoleStyle.fit(
                            Objects.toString(update.getNewVersion(), "?"), 20))
                            + (update.getReleaseType() != null && !update.getReleaseType().isBlank()
                            && !update.getReleaseType().equalsIgnoreCase("release")
                            ? "  " + ConsoleStyle.warning(update.getReleaseType()) : ""))));
            // With 20 updates, 15 are listed and this adds "... and 5 more".
            if (report.updates().size() > MAX_LISTED) {
                lines.add(new Line(LogLevel.INFO, "    "
                        + ConsoleStyle.muted(text("logs.moreResults", "... and {0} more",
                        report.updates().size() - MAX_LISTED))));
            }
        } else if (report.allCurrent()) {
            lines.add(new Line(LogLevel.INFO, "  "
                    + ConsoleStyle.success(text("logs.allUpToDate", "All mods are up to date."))));
        } else if (report.managed() == 0) {
            lines.add(new Line(LogLevel.INFO, "  "
                    + ConsoleStyle.muted(text("logs.noManagedMods",
                    "No mods are eligible for update checks."))));
        }

        List<String> counts = new ArrayList<>();
        // A fixed display order; UPDATE_AVAILABLE is left out because the updates are already
        // listed above.
        for (ModCheckStatus.State state : List.of(ModCheckStatus.State.CURRENT, ModCheckStatus.State.BLOCKED,
                ModCheckStatus.State.UNKNOWN, ModCheckStatus.State.UNRESOLVED,
                ModCheckStatus.State.ERROR, ModCheckStatus.State.NOT_CHECKED)) {
            long count = report.count(state);
            if (count > 0) {
                counts.add(stateColour(state, stateLabel(state) + ": " + count));
            }
        }
        // Generated mods are counted over every scanned mod, not just managed ones, so they are
        // shown apart from the state counts.
        if (report.generated() > 0) {
            counts.add(ConsoleStyle.muted(stateLabel(ModCheckStatus.State.GENERATED) + ": " + report.generated()));
        }
        if (!counts.isEmpty()) {
            lines.add(new Line(LogLevel.INFO, "  "
                    + String.join(ConsoleStyle.muted("   "), counts)));
        }

        if (!report.unresolved().isEmpty()) {
            lines.add(new Line(LogLevel.WARN, "  "
                    + text("summary.unresolved", "Not identified: {0}", names(report.unresolved()))
                    + "  "
                    + ConsoleStyle.commands(text("summary.unresolvedHint",
                    "(review in /updates ui or link with /updates mapping add)"))));
        }
        if (!report.blocked().isEmpty()) {
            lines.add(new Line(LogLevel.INFO, "  "
                    + ConsoleStyle.muted(text("summary.blocked",
                    "Newer files exist but are not allowed by the release channel or update policy: {0}",
                    names(report.blocked())))));
        }
        // At most 8 errors are shown; with 11, this prints 8 and then "... and 3 more".
        for (String error : report.errors().stream().limit(8).toList()) {
            lines.add(new Line(LogLevel.WARN, "  "
                    + text("summary.error", "Not checked: {0}", ConsoleStyle.fit(error, 200))));
        }
        if (report.errors().size() > 8) {
            lines.add(new Line(LogLevel.WARN, "  "
                    + text("logs.moreResults", "... and {0} more", report.errors().size() - 8)));
        }

        if (!report.updates().isEmpty()) {
            lines.add(new Line(LogLevel.INFO, "  "
                    + ConsoleStyle.commands(text("summary.applyHint",
                    "Run /updates apply to download and prepare the updates."))));
        }
        return lines;
    }

    private String names(List<InstalledMod> mods) {
        // Each name is fitted to 40 characters, and at most MAX_LISTED names are joined.
        String listed = String.join(", ", mods.stream().limit(MAX_LISTED)
                .map(mod -> ConsoleStyle.fit(name(mod), 40)).toList());
        return mods.size() > MAX_LISTED
                ? listed + " " + text("logs.moreResults", "... and {0} more", mods.size() - MAX_LISTED)
                : listed;
    }

    private static String name(InstalledMod mod) {
        // Falls back to the file name when the mod has no name.
        return Objects.toString(mod.getModName(), mod.getFileName());
    }

    private static String duration(long ms) {
        // 850 gives "850 ms" and 1234 gives "1.2 s"; Locale.ROOT keeps the decimal separator a dot
        // whatever the server locale.
        return ms < 1000
                ? ms + " ms"
                : String.format(Locale.ROOT, "%.1f s", ms / 1000d);
    }

    private static String stateColour(ModCheckStatus.State state, String text) {
        return switch (state) {
            case UPDATE_AVAILABLE, UNRESOLVED, BLOCKED -> ConsoleStyle.warning(text);
            case ERROR -> ConsoleStyle.error(text);
            case CURRENT -> ConsoleStyle.success(text);
            default -> ConsoleStyle.muted(text);
        };
    }

    public String stateLabel(ModCheckStatus.State state) {
        // The key is derived from the enum name, for example UPDATE_AVAILABLE maps to
        // "ui.checkState.update_available".
        String key = "ui.checkState." + state.name().toLowerCase(Locale.ROOT);
        String fallback = switch (state) {
            case CURRENT -> "Up to date";
            case UPDATE_AVAILABLE -> "Update available";
            case BLOCKED -> "Blocked by policy";
            case UNRESOLVED -> "Project not identified";
            case ERROR -> "Check failed";
            case UNKNOWN -> "Installed release unknown";
            case NOT_CHECKED -> "Not checked";
            case GENERATED -> "Generated by another mod";
        };
        return text(key, fallback);
    }

    /**
     * A translation is used only when the service is initialized and has the key, and the
     * arguments then go to it. Otherwise each {i} in the fallback is replaced with args[i], with
     * null as empty, so ("logs.moreResults", "... and {0} more", 5) gives "... and 5 more";
     * placeholders with no matching argument stay as they are.
     */
    public String text(String key, String fallback, Object... args) {
        if (I18nService.isInitialized() && I18nService.getInstance().hasKey(key)) {
            return I18nService.getInstance().get(key, args);
        }
        String result = fallback;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", Objects.toString(args[i], ""));
        }
        return result;
    }

    private void log(LogLevel level, String message) {
        if (level.getPriority() < currentLevel.getPriority()) {
            return;
        }
        // The file copy is written before the console copy; writeToFile strips colour, so the file
        // always holds plain text.
        writeLevel(level, message);

        // The game logger gets no level below INFO, so DEBUG messages go out at INFO and are
        // instead marked with the muted "debug" prefix.
        Level javaLevel = switch (level) {
            case DEBUG, INFO -> Level.INFO;
            case WARN -> Level.WARNING;
            case ERROR -> Level.SEVERE;
        };
        String text = level == LogLevel.DEBUG ? ConsoleStyle.muted("debug  " + ConsoleStyle.strip(message)) : message;
        hytaleLogger.at(javaLevel).log("%s", rebind(text, level));
    }

    // Turns default-foreground resets into the level's colour so warnings and errors stay coloured
    private static String rebind(String message, LogLevel level) {
        // WARN and ERROR get their standard foreground colour codes; DEBUG and INFO keep the
        // default, so their messages pass through unchanged.
        String code = switch (level) {
            case WARN -> "33";
            case ERROR -> "31";
            case DEBUG, INFO -> "39";
        };
        return code.equals("39") ? message
                : DEFAULT_FOREGROUND_CODE.matcher(message).replaceAll("\u001B[${prefix}" + code + "m");
    }

    /**
     * Prints a line without level or prefix decoration; when the backend call is missing or fails,
     * the line goes to the game logger at INFO instead.
     */
    private void raw(String line) {
        try {
            HytaleLoggerBackend.rawLog(line);
        } catch (LinkageError | RuntimeException unavailable) {
            hytaleLogger.at(Level.INFO).log("%s", line);
        }
    }

    private void writeLevel(LogLevel level, String message) {
        // Left-aligns the level name in five columns, giving "INFO  message" and "ERROR message".
        writeToFile(String.format("%-5s %s", level.getName(), message));
    }

    private File currentLogFile() {
        // The date is read on every call, so writing moves to a new pluginName-yyyy-MM-dd.log file
        // when the day changes.
        return new File(logFolder, pluginName + "-" + FILE_DATE.format(LocalDate.now()) + ".log");
    }

    /**
     * Synchronized so that the lines of one multi-line message, such as a stack trace, are not
     * interleaved with another thread's output. The file is opened in append mode and closed on
     * each call.
     */
    private synchronized void writeToFile(String message) {
        String stamp = LINE_TIME.format(LocalDateTime.now());
        try (Writer writer = new OutputStreamWriter(
                new FileOutputStream(currentLogFile(), true), StandardCharsets.UTF_8)) {
            // Splits on any line break, with limit -1 so trailing empty lines are kept, and gives
            // every line the same timestamp.
            for (String line : ConsoleStyle.strip(message).split("\\R", -1)) {
                writer.write(stamp + " " + line + System.lineSeparator());
            }
        } catch (IOException e) {
            if (fileFailureReported.compareAndSet(false, true)) {
                hytaleLogger.at(Level.WARNING).log("Plugin log file unavailable: %s", e.getMessage());
            }
        }
    }

    private void cleanOldLogs(int retentionDays) {
        File[] files = logFolder.listFiles((dir, name) ->
                name.startsWith(pluginName) && name.endsWith(".log"));
        // listFiles returns null when the folder cannot be listed, and pruning is then skipped.
        if (files == null) {
            return;
        }
        // The long literals keep the millisecond arithmetic in long.
        long cutoff = System.currentTimeMillis() - retentionDays * 24L * 60L * 60L * 1000L;
        File today = currentLogFile();
        for (File file : files) {
            // Age is judged by last-modified time, and today's file is kept even when it is old.
            if (file.lastModified() < cutoff && !file.equals(today)) {
                file.delete();
            }
        }
    }

    public File getLogFile() {
        return currentLogFile();
    }

    /**
     * A flattened view of one check that summaryLines reads without touching UpdateCheckResult or
     * the config again.
     */
    public record CheckReport(
            boolean failed,
            int scanned,
            long managed,
            long identified,
            long durationMs,
            Map<ModCheckStatus.State, Long> counts,
            List<ModUpdate> updates,
            List<InstalledMod> unresolved,
            List<InstalledMod> blocked,
            List<String> errors,
            long generated) {

        public long count(ModCheckStatus.State state) {
            // States missing from the map count as 0.
            return counts.getOrDefault(state, 0L);
        }

        public boolean allCurrent() {
            // Requires at least one managed mod, so an empty or unmanaged set is never reported as
            // all up to date, and any error also rules it out.
            return managed > 0 && count(ModCheckStatus.State.CURRENT) == managed && errors.isEmpty();
        }

        public static CheckReport of(UpdateCheckResult result, PluginConfig config) {
            if (result == null) {
                // A null result becomes a failed report with zero counts and empty lists.
                return new CheckReport(true, 0, 0L, 0L, 0L, Map.of(), List.of(),
                        List.of(), List.of(), List.of(), 0L);
            }
            Map<ModCheckStatus.State, Long> counts = ModCheckStatus.counts(result, config);
            // Managed is the total of every state count.
            long managed = counts.values().stream().mapToLong(Long::longValue).sum();
            // Identified covers the states in which a project was found; the map must hold all
            // four keys, because a missing one would unbox null.
            long identified = counts.get(ModCheckStatus.State.CURRENT)
                    + counts.get(ModCheckStatus.State.UPDATE_AVAILABLE)
                    + counts.get(ModCheckStatus.State.BLOCKED)
                    + counts.get(ModCheckStatus.State.UNKNOWN);

            List<InstalledMod> unresolved = new ArrayList<>();
            List<InstalledMod> blocked = new ArrayList<>();
            for (InstalledMod mod : result.getScannedMods()) {
                // Only managed mods are evaluated, so unresolved and blocked lists never include
                // unmanaged ones.
                if (!ModCheckStatus.isManaged(mod, config)) {
                    continue;
                }
                ModCheckStatus.State state = ModCheckStatus.evaluate(mod, result, config);
                if (state == ModCheckStatus.State.UNRESOLVED) {
                    unresolved.add(mod);
                } else if (state == ModCheckStatus.State.BLOCKED) {
                    blocked.add(mod);
                }
            }
            long generated = result.getScannedMods().stream().filter(InstalledMod::isGenerated).count();
            // Counts as failed only when the check was unsuccessful and scanned nothing; a partial
            // failure still gets a normal summary with its errors listed.
            boolean failed = !result.isSuccess() && result.getScannedMods().isEmpty();
            return new CheckReport(failed, result.getTotalModsScanned(), managed, identified,
                    result.getCheckDurationMs(), counts,
                    List.copyOf(result.getAvailableUpdates()), List.copyOf(unresolved),
                    List.copyOf(blocked),
                    result.getErrors().stream().filter(Objects::nonNull).toList(), generated);
        }
    }
}
