/*
 * Copies this plugin's own jar into a destination folder, having first confirmed from its embedded
 * manifest.json that it is this plugin. At most one such copy may exist there: an identical one is
 * returned as is, while a differing copy or duplicates raise an error. New copies are written to a
 * temporary file, checked by digest, flushed to disk and moved into place atomically. The
 * three-argument form then records the copy in every plan queue registered for the installation.
 */
package com.zallara.service;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallara.updater.PlanRegistry;
import com.zallara.updater.PlanStore;
import com.zallara.updater.SafeFiles;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** Verifies and safely copies this exact ZallaRa plugin archive. */
public final class OwnPluginFiles {
    private OwnPluginFiles() {}

    /** Copies the plugin and records the resulting catalogue entry in every queue registered for the installation. */
    public static Path installEarlyCopy(Path source, Path destinationDirectory, Path installationDirectory) throws IOException {
        // The copy happens before any queue is checked, so a queue belonging to another
        // installation fails the call after the jar is already in place.
        Path installed = installEarlyCopy(source, destinationDirectory);
        for (Path queueRoot : PlanRegistry.read(installationDirectory)) {
            PlanStore queue = new PlanStore(queueRoot);
            if (!SafeFiles.absolute(installationDirectory).equals(SafeFiles.absolute(queue.installation())))
                throw new IOException("Queue belongs to another installation");
            queue.recordCatalogueAddition(installed);
        }
        return installed;
    }

    public static Path installEarlyCopy(Path source, Path destinationDirectory) throws IOException {
        if (!isOwnJar(source)) throw new IOException("Source is not the ZallaRa plugin");
        Path dir = SafeFiles.absolute(destinationDirectory); Files.createDirectories(dir);
        Path mediationLock = dir.resolve(".zallara-copy.lock");
        SafeFiles.rejectLinks(mediationLock);
        // The class monitor serialises threads in this JVM, and the file lock on the shared lock
        // file excludes other processes using the same folder.
        synchronized (OwnPluginFiles.class) { try (FileChannel lockChannel = FileChannel.open(mediationLock, StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock ignored = lockChannel.lock()) {
            // Identity is decided by content, not by file name: an existing copy counts only if it
            // is a jar that passes isOwnJar.
            try (var files = Files.list(dir)) { var own = files.filter(p -> p.getFileName().toString().endsWith(".jar") && isOwnJar(p)).toList(); if (own.size() > 1) throw new IOException("Multiple ZallaRa early copies; resolve duplicates before enabling"); if (!own.isEmpty()) { if (!SafeFiles.digest(source).equals(SafeFiles.digest(own.getFirst()))) throw new IOException("A different ZallaRa early copy is already installed; replace it while the server is stopped"); return own.getFirst(); } }
            Path target = dir.resolve(SafeFiles.basename(source.getFileName().toString())); SafeFiles.rejectLinks(target);
            if (Files.exists(target, java.nio.file.LinkOption.NOFOLLOW_LINKS)) throw new IOException("The early plugins folder already has another file with this name");
            // The stage file is created in the destination folder itself so the later ATOMIC_MOVE
            // stays within one filesystem.
            Path stage = Files.createTempFile(dir, ".zallara-install-", ".tmp");
            try { Files.copy(source, stage, StandardCopyOption.REPLACE_EXISTING);
                if (!SafeFiles.digest(source).equals(SafeFiles.digest(stage))) throw new IOException("Early copy failed verification");
                // Forcing the verified bytes to disk before the rename keeps the target from
                // appearing with content that has not been written out.
                try (FileChannel verified = FileChannel.open(stage, StandardOpenOption.WRITE)) { verified.force(true); }
                Files.move(stage, target, StandardCopyOption.ATOMIC_MOVE); return target;
            } finally { Files.deleteIfExists(stage); }
        } }
    }

    public static boolean isOwnJar(Path jar) {
        // Symbolic links are refused even when they point to a real jar.
        if (!Files.isRegularFile(jar, java.nio.file.LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(jar)) return false;
        // The manifest is read with a 64 KiB cap so oversized entries are rejected
        try (JarFile archive = new JarFile(jar.toFile())) { JarEntry entry = archive.getJarEntry("manifest.json"); if (entry == null || entry.getSize() > 65536L) return false;
            // Reading one byte past the cap catches entries whose declared size was unknown but
            // whose stream is too long. A missing Group or Name field throws, and the catch below
            // turns that into false.
            try (var in = archive.getInputStream(entry)) { byte[] bytes = in.readNBytes(65537); if (bytes.length > 65536) return false; JsonObject manifest = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject(); return "dotJunyo".equals(manifest.get("Group").getAsString()) && "zallaRa".equals(manifest.get("Name").getAsString()); }
        } catch (IOException | RuntimeException invalid) { return false; }
    }
}
