/*
 * Builds an offline launcher kit in a folder: a digest-checked copy of the updater JAR named
 * updater.jar, plus a batch script and a shell script that each run com.zallara.updater.UpdateCli
 * with their own folder as root. Every file is written under a random temporary name and then
 * moved over its target. Each script embeds the running JVM's java binary, or falls back to java
 * on the PATH.
 */
package com.zallara.script;

import com.zallara.logging.UpdateLogger;
import com.zallara.updater.SafeFiles;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ScriptGenerator {

    private final UpdateLogger logger;

    public record PendingUpdate(String modName, String oldFileName, String newFileName, String newVersion,
            String type, String targetFolder) {

        /**
         * Shorthand for a plain mod update, so type is "MOD" and targetFolder is null.
         */
        public PendingUpdate(String modName, String oldFileName, String newFileName, String newVersion) {
            this(modName, oldFileName, newFileName, newVersion, "MOD", null);
        }
    }

    public ScriptGenerator(UpdateLogger logger) {
        this.logger = logger;
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    public static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    /**
     * Any os.name that contains neither win nor mac counts here, so FreeBSD also yields true.
     */
    public static boolean isLinux() {
        return !isWindows() && !isMac();
    }

    public String getScriptFileName() {
        return isWindows() ? "apply_updates.bat" : "apply_updates.sh";
    }

    /**
     * Both scripts are written whatever the running OS, and updater.jar is replaced only after the
     * copy's digest matches the source's.
     */
    public void writeStandaloneScripts(Path root, Path updaterJar) throws IOException {
        var safeRoot = SafeFiles.absolute(root);
        Files.createDirectories(safeRoot);
        var source = SafeFiles.absolute(updaterJar);
        if (!Files.isRegularFile(source)) {
            throw new IOException("Updater JAR unavailable; cannot create offline launcher");
        }
        var jar = safeRoot.resolve("updater.jar");
        var temporary = safeRoot.resolve(".updater-" + UUID.randomUUID() + ".jar");
        // Checked before copying, so a failing check leaves no temporary file behind.
        SafeFiles.rejectLinks(jar);
        SafeFiles.copy(source, temporary);
        try {
            if (!SafeFiles.digest(source).equals(SafeFiles.digest(temporary))) {
                throw new IOException("Updater snapshot integrity failed");
            }
            // After a successful move the temporary name no longer exists, so the finally delete
            // does nothing; on any failure it removes the leftover copy.
            Files.move(temporary, jar, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary);
        }
        write(safeRoot.resolve("apply_updates.bat"), windows());
        write(safeRoot.resolve("apply_updates.sh"), unix());
        // Filesystems without POSIX attributes throw UnsupportedOperationException, which is
        // swallowed so the batch script alone still counts as success.
        try {
            Files.setPosixFilePermissions(safeRoot.resolve("apply_updates.sh"),
                    PosixFilePermissions.fromString("rwxr-xr-x"));
        } catch (UnsupportedOperationException ignored) {
        }
    }

    private static void write(Path target, String body) throws IOException {
        SafeFiles.rejectLinks(target);
        // The temporary file is a sibling in the same directory, which ATOMIC_MOVE needs.
        var temporary = target.resolveSibling("." + target.getFileName() + "-" + UUID.randomUUID());
        try {
            Files.writeString(temporary, body);
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    private static String javaExecutable() {
        try {
            var path = Path.of(System.getProperty("java.home"), "bin",
                    isWindows() ? "java.exe" : "java").toAbsolutePath().normalize();
            // A missing binary falls back to java from the PATH; a null java.home makes Path.of
            // throw, which the catch handles with the same fallback.
            return Files.isRegularFile(path) ? path.toString() : "java";
        } catch (RuntimeException unavailable) {
            return "java";
        }
    }

    private static String windows() {
        var java = javaExecutable().replace("%", "%%");
        // The script saves the code page, switches to UTF-8, runs from its own folder, then keeps
        // Java's errorlevel in nyo_result before popd and chcp can overwrite it; a baked path like
        // C:\a%b appears as C:\a%%b so cmd keeps it literal.
        return "@echo off\r\n"
                + "setlocal DisableDelayedExpansion\r\n"
                + "for /f \"tokens=2 delims=:\" %%C in ('chcp') do set \"nyo_codepage=%%C\"\r\n"
                + "chcp 65001 >nul\r\n"
                + "set \"nyo_java=" + java + "\"\r\n"
                + "if not exist \"%nyo_java%\" set \"nyo_java=java\"\r\n"
                + "pushd \"%~dp0\" || exit /b 1\r\n"
                + "\"%nyo_java%\" -cp \"updater.jar\" com.zallara.updater.UpdateCli --root \".\" %*\r\n"
                + "set \"nyo_result=%errorlevel%\"\r\n"
                + "popd\r\n"
                + "if defined nyo_codepage chcp %nyo_codepage% >nul\r\n"
                + "exit /b %nyo_result%\r\n";
    }

    /**
     * CDPATH is cleared so cd prints only the script folder, the baked path is used only if
     * executable, and exec makes Java's exit status the script's.
     */
    private static String unix() {
        // Each single quote becomes '"'"', so /opt/o'j is written as '/opt/o'"'"'j'.
        var java = javaExecutable().replace("'", "'\"'\"'");
        return "#!/bin/sh\n"
                + "set -eu\n"
                + "cd -- \"$(CDPATH= cd -- \"$(dirname -- \"$0\")\" && pwd)\"\n"
                + "nyo_java='" + java + "'\n"
                + "if [ ! -x \"$nyo_java\" ]; then nyo_java=java; fi\n"
                + "exec \"$nyo_java\" -cp updater.jar com.zallara.updater.UpdateCli --root . \"$@\"\n";
    }

    /**
     * Returns the launcher path inside the {@code .updates} folder when a prepared plan exists,
     * otherwise {@code null}. The given updates are not used.
     */
    public File writeScript(File modsFolder, List<PendingUpdate> ignoredUpdates) {
        var root = modsFolder.toPath().resolve(".updates");
        // Only the plan file decides; the launcher's own existence is not checked and nothing is
        // written.
        if (!Files.exists(root.resolve("updates.plan"))) {
            return null;
        }
        return root.resolve(getScriptFileName()).toFile();
    }

    /**
     * Returns the standalone Unix launcher; the given updates are not used.
     */
    public String generateUnixScript(List<PendingUpdate> ignoredUpdates) {
        return unix();
    }

    public void deleteExistingScripts(File modsFolder) {
    }
}
