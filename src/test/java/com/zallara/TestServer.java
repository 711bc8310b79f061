package com.zallara;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Drives the stand-in game server ({@code stubs.server.Host}) the way a person at its console does.
 *
 * <p>{@link #start} makes a fresh server folder, copies the built plugin jar (system property {@code plugin.jar})
 * into its {@code mods/} and starts the server there. The server runs in its own JVM because the plugin finds
 * {@code mods/}, {@code earlyplugins/} and its lock file in the working directory, which a running JVM cannot change.
 * {@link #run} types one console line and returns what the server printed for it; {@link #waitFor} collects what
 * arrives later (pages load in the background); {@link #stop} types {@code stop} and returns the rest.
 *
 * <pre>{@code
 * try (TestServer server = TestServer.start()) {
 *     server.run("join Ann");
 *     server.run("grant Ann zallara.ui");
 *     server.run("as Ann updates ui");
 *     String page = server.waitFor("[Ann] page ManagerPage update");
 * }
 * }</pre>
 */
public final class TestServer implements AutoCloseable {
    private static final String END = "\u0000end";
    private static final long TIMEOUT_SECONDS = 150;

    private final Path folder;
    private final Process process;
    private final Writer console;
    private final BlockingQueue<String> output = new LinkedBlockingQueue<>();
    private final String startup;
    private int marks;

    private TestServer(Path folder, List<String> options) throws IOException {
        this.folder = folder;
        Path jar = Path.of(System.getProperty("plugin.jar"));
        Files.createDirectories(folder.resolve("mods"));
        Files.copy(jar, folder.resolve("mods").resolve(jar.getFileName()));
        // The test class path without the plugin's own classes, which the server must load from the jar alone.
        Path pluginBuild = jar.toAbsolutePath().getParent();
        String classPath = String.join(File.pathSeparator, Arrays.stream(System.getProperty("java.class.path")
                .split(File.pathSeparator)).filter(e -> !Path.of(e).toAbsolutePath().startsWith(pluginBuild)).toList());
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        for (String property : List.of("jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
                "stubs.server.version", "stubs.server.patchline")) {
            if (System.getProperty(property) != null) command.add("-D" + property + "=" + System.getProperty(property));
        }
        command.addAll(List.of("-cp", classPath, "stubs.server.Host"));
        command.addAll(options);
        process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        console = process.outputWriter(StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                lines.lines().forEach(output::add);
            } catch (IOException | UncheckedIOException ignored) {
                // The server is gone; END below tells the reader.
            }
            output.add(END);
        }, "test-server-output");
        reader.setDaemon(true);
        reader.start();
        startup = run("# started");
    }

    /** Starts the server with these options (e.g. {@code --singleplayer}) in a fresh temporary server folder. */
    public static TestServer start(String... options) throws IOException {
        return start(Files.createTempDirectory("server"), options);
    }

    /** Starts the server in this folder, made if missing, after copying the plugin jar into its mods/. */
    public static TestServer start(Path folder, String... options) throws IOException {
        return new TestServer(folder, List.of(options));
    }

    public Path folder() {
        return folder;
    }

    /** What the server printed while it loaded, set up and started the plugin. */
    public String startup() {
        return startup;
    }

    /** Types one console line and returns what the server printed until it took the next one. */
    public String run(String line) {
        String mark = "# mark " + ++marks;
        type(line + "\n" + mark);
        return read(mark, text -> text.equals("> " + mark), false);
    }

    /** Returns what the server printed until a line holding the text, which it includes. */
    public String waitFor(String text) {
        return read(text, line -> line.contains(text), true);
    }

    /** Types stop and returns what the server printed until it exited. */
    public String stop() {
        type("stop");
        String rest = read("the end of the output", END::equals, false);
        try {
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) throw new AssertionError("The server did not exit:\n" + rest);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return rest;
    }

    /** The exit code once the server has stopped. */
    public int exitValue() {
        return process.exitValue();
    }

    /** Stops the server if it still runs, then deletes the server folder. */
    @Override
    public void close() throws IOException {
        if (process.isAlive()) {
            try {
                stop();
            } finally {
                process.destroyForcibly();
            }
        }
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(file);
        }
    }

    private void type(String lines) {
        try {
            console.write(lines + "\n");
            console.flush();
        } catch (IOException e) {
            throw new UncheckedIOException("The server no longer reads its console", e);
        }
    }

    private String read(String what, Predicate<String> last, boolean keepLast) {
        StringBuilder text = new StringBuilder();
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
        try {
            for (String line; (line = output.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
                if (last.test(line)) return (keepLast ? text.append(line).append('\n') : text).toString();
                if (line.equals(END)) break;
                text.append(line).append('\n');
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        throw new AssertionError("The server printed no " + what + ":\n" + text);
    }

    /**
     * Types a console line and returns what the server printed from it on, up to the lines holding each text in this
     * order (pages answer off the world thread); fails where the client met an unknown element or document, an
     * unbound event or untranslated text.
     */
    public String act(String line, String... expect) {
        String out = run(line);
        out = out.substring(Math.max(0, out.indexOf("> " + line)));
        int at = 0;
        for (String text : expect) {
            if (out.indexOf(text, at) < 0) out += waitFor(text);
            at = out.indexOf(text, at) + text.length();
        }
        if (out.contains("  ! ") || out.contains("??") || out.contains("has no event bound")) throw new AssertionError(out);
        return out;
    }

    /** Packs the files of a folder into a jar. */
    public static void zip(Path jar, Path folder) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(folder)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(file));
            }
        }
    }

    /** Writes a mod jar whose manifest names group:name, the version and, with a slug, its catalogue page. */
    public static Path jar(Path jar, String identity, String version, String slug) throws IOException {
        Files.createDirectories(jar.toAbsolutePath().getParent());
        String[] id = identity.split(":");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(("{\"Group\": \"" + id[0] + "\", \"Name\": \"" + id[1] + "\", \"Version\": \"" + version + "\""
                    + (slug == null ? "" : ", \"Website\": \"https://www.curseforge.com/hytale/mods/" + slug + "\"") + "}").getBytes());
        }
        return jar;
    }

    /** Writes the test plugin {@link ApiCaller}: its classes and a manifest naming it. */
    public static void callerJar(Path jar) throws Exception {
        Path classes = Path.of(ApiCaller.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("com/zallara");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.list(classes)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write("{\"Group\": \"Test\", \"Name\": \"ApiCaller\", \"Version\": \"1.0.0\", \"Main\": \"com.zallara.ApiCaller\"}".getBytes());
            for (Path file : files.filter(f -> f.getFileName().toString().startsWith("ApiCaller")).toList()) {
                zip.putNextEntry(new ZipEntry("com/zallara/" + file.getFileName()));
                zip.write(Files.readAllBytes(file));
            }
        }
    }
}
