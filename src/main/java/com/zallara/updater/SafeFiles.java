/*
 * Guards and helpers for the updater's work with artifacts on disk. They check file names, refuse
 * symbolic links and special objects anywhere along a path, hash files and directory trees, list a
 * folder's artifacts as name-to-digest catalogues, copy and delete artifacts, and store Properties
 * files. Every path-taking operation except catalogueArtifact first calls rejectLinks, and
 * directory walks repeat that check for each entry. catalogueEntries hashes each artifact's full
 * content, inventoryEntries hashes only its manifest where one exists, and catalogueDigest folds
 * either map into one SHA-256 in key order.
 */
package com.zallara.updater;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public final class SafeFiles {
    private SafeFiles() {
    }

    /**
     * Returns the value unchanged when it passes every check below, otherwise throws.
     */
    public static String basename(String value) throws IOException {
        // Rejects null or blank values, "." and "..", any slash, backslash or colon, a trailing
        // dot or space, characters below 32, the characters <>"|?*, and reserved device names in
        // any case with or without an extension, such as "nul.txt" or "Com1".
        if (value == null || value.isBlank() || value.equals(".") || value.equals("..") || value.contains("/") || value.contains("\\") || value.contains(":") || value.endsWith(".") || value.endsWith(" ") || value.chars().anyMatch(character -> character < 32 || "<>\"|?*".indexOf(character) >= 0) || value.matches("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(?:\\..*)?")) throw new IOException("Invalid artifact filename");
        return value;
    }

    /**
     * normalize collapses "." and ".." segments before the link check, so the path that is checked
     * is the one returned.
     */
    public static Path absolute(Path path) throws IOException {
        Path result = path.toAbsolutePath().normalize();
        rejectLinks(result);
        return result;
    }

    /**
     * Checks the path and every ancestor up to the filesystem root; components that do not exist
     * pass, because both tests report false for them.
     */
    public static void rejectLinks(Path path) throws IOException {
        Path current = path.toAbsolutePath().normalize();
        while (current != null) {
            if (Files.isSymbolicLink(current))
                throw new IOException("Symbolic link not permitted: " + current);
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS))
                if (Files.readAttributes(current, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isOther())
                    throw new IOException("Special filesystem object not permitted: " + current);
            current = current.getParent();
        }
    }

    public static Path confined(Path path, Collection<Path> roots) throws IOException {
        Path candidate = absolute(path);
        for (Path root : roots) {
            Path safeRoot = absolute(root);
            // Path.startsWith compares whole name elements, so /mods-old is not inside /mods; a
            // candidate equal to a root is skipped, so only paths strictly inside a root are
            // returned, and the first matching root wins.
            if (candidate.equals(safeRoot) || !candidate.startsWith(safeRoot)) continue;
            return candidate;
        }
        throw new IOException("Artifact outside registered roots: " + candidate);
    }

    public static String digest(Path path) throws IOException {
        return digest(path, "SHA-256");
    }

    public static boolean catalogueArtifact(Path path) {
        // Hidden entries are skipped; directories count only when they carry a manifest.
        String name = path.getFileName().toString();
        // Because && binds tighter than ||, a .jar or .zip name is accepted with no type check,
        // while any other non-hidden entry must be a directory holding manifest.json as a regular
        // file.
        return !name.startsWith(".")
                && (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)
                        && Files.isRegularFile(path.resolve("manifest.json"), LinkOption.NOFOLLOW_LINKS)
                        || name.endsWith(".jar") || name.endsWith(".zip"));
    }

    public static SortedMap<String, String> catalogueEntries(Path root) throws IOException {
        return catalogueEntries(root, GeneratedPacks.NONE);
    }

    public static SortedMap<String, String> catalogueEntries(Path root, GeneratedPacks generated) throws IOException {
        rejectLinks(root);
        SortedMap<String, String> entries = new TreeMap<>();
        // A missing root yields an empty map rather than an error; keys are file names, kept
        // sorted by the TreeMap.
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return entries;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
            for (Path artifact : stream) {
                if (!catalogueArtifact(artifact) || generated.excludes(root, artifact)) continue;
                entries.put(artifact.getFileName().toString(), digest(artifact));
            }
        }
        return entries;
    }

    public static String catalogue(Path root) throws IOException {
        return catalogueDigest(catalogueEntries(root));
    }

    /**
     * Copying into a TreeMap hashes keys in sorted order whatever map is passed; each key and
     * value is followed by a zero byte, so {"a.jar"→"ab"} feeds "a.jar", 0, "ab", 0.
     */
    public static String catalogueDigest(Map<String, String> entries) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Map.Entry<String, String> entry : new TreeMap<>(entries).entrySet()) {
                digest.update(entry.getKey().getBytes(StandardCharsets.UTF_8)); digest.update((byte) 0);
                digest.update(entry.getValue().getBytes(StandardCharsets.US_ASCII)); digest.update((byte) 0);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IOException(impossible);
        }
    }

    /**
     * Used by inventoryEntries: a directory hashes its manifest.json, an archive hashes its
     * embedded manifest.json bytes, and anything else hashes the whole file.
     */
    public static String manifestDigest(Path artifact) throws IOException {
        rejectLinks(artifact);
        if (Files.isDirectory(artifact, LinkOption.NOFOLLOW_LINKS)) {
            // A prepared directory is identified by its manifest alone.
            return digest(artifact.resolve("manifest.json"));
        }
        try (ZipFile archive = new ZipFile(artifact.toFile())) {
            ZipEntry entry = archive.getEntry("manifest.json");
            if (entry == null) return digest(artifact); // Loose artifact: whole file.
            // getSize returns -1 when the archive records no size, so the read below caps the
            // length again.
            if (entry.getSize() > 1048576) throw new IOException("Manifest too large: " + artifact);
            try (InputStream input = archive.getInputStream(entry)) {
                // Reading one byte past the 1048576-byte limit detects a manifest whose real
                // length exceeds it.
                byte[] bytes = input.readNBytes(1048577);
                if (bytes.length > 1048576) throw new IOException("Manifest too large: " + artifact);
                return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            } catch (NoSuchAlgorithmException impossible) {
                throw new IOException(impossible);
            }
        } catch (ZipException invalidArchive) {
            return digest(artifact);
        }
    }

    public static SortedMap<String, String> inventoryEntries(Path root) throws IOException {
        return inventoryEntries(root, GeneratedPacks.NONE);
    }

    public static SortedMap<String, String> inventoryEntries(Path root, GeneratedPacks generated) throws IOException {
        rejectLinks(root);
        SortedMap<String, String> entries = new TreeMap<>();
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return entries;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
            for (Path artifact : stream) {
                if (!catalogueArtifact(artifact) || generated.excludes(root, artifact)) continue;
                entries.put(artifact.getFileName().toString(), manifestDigest(artifact));
            }
        }
        return entries;
    }

    /** Short readable message for a failure. */
    public static String describe(Throwable failure) {
        if (failure == null) return "Unknown error";
        // Known FileSystemException subtypes get a fixed label, others their reason; a
        // NoSuchFileException for "a.jar" gives "File not found: a.jar", and the other file is
        // appended only when a file is set.
        if (failure instanceof FileSystemException fs) {
            String path = fs.getFile() == null ? "" : fs.getFile();
            String base = switch (fs) {
                case NoSuchFileException ignored -> "File not found";
                case AccessDeniedException ignored -> "Access denied";
                case FileAlreadyExistsException ignored -> "File already exists";
                case DirectoryNotEmptyException ignored -> "Directory not empty";
                case NotDirectoryException ignored -> "Not a directory";
                case AtomicMoveNotSupportedException ignored -> "Atomic move not supported";
                default -> fs.getReason() == null ? "Filesystem error" : fs.getReason();
            };
            String other = fs.getOtherFile() == null ? "" : " -> " + fs.getOtherFile();
            return path.isEmpty() ? base : base + ": " + path + other;
        }
        String message = failure.getMessage();
        // Falls back to the class's simple name when the message is missing or blank.
        return message == null || message.isBlank() ? failure.getClass().getSimpleName() : message;
    }

    public static String digest(Path path, String algorithm) throws IOException {
        rejectLinks(path);
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                List<Path> entries;
                try (Stream<Path> stream = Files.walk(path)) {
                    // Sorting by relative path string makes the result independent of walk order;
                    // the directory itself sorts first with the empty relative path.
                    entries = stream.sorted(Comparator.comparing(child -> path.relativize(child).toString())).toList();
                }
                for (Path entry : entries) {
                    rejectLinks(entry);
                    // Backslashes become slashes so the same tree hashes identically on Windows
                    // and elsewhere.
                    String relative = path.relativize(entry).toString().replace('\\', '/');
                    // Each entry adds "D:" or "F:", its relative path, a zero byte, a regular
                    // file's contents and a closing zero byte, so names and contents cannot run
                    // together.
                    digest.update((Files.isDirectory(entry) ? "D:" : "F:").getBytes(StandardCharsets.UTF_8));
                    digest.update(relative.getBytes(StandardCharsets.UTF_8));
                    digest.update((byte) 0);
                    if (Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)) readDigest(entry, digest);
                    else if (!Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS))
                        throw new IOException("Unsupported artifact entry");
                    digest.update((byte) 0);
                }
            } else if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) readDigest(path, digest);
            else throw new IOException("Artifact is not a file: " + path);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("Unsupported digest", exception);
        }
    }

    /**
     * Reads in 64 KiB chunks and checks the interrupt flag after each read, so a cancelled thread
     * stops with InterruptedIOException.
     */
    private static void readDigest(Path path, MessageDigest digest) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            byte[] bytes = new byte[65536]; int read;
            while ((read = in.read(bytes)) != -1) {
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException("Artifact operation cancelled");
                digest.update(bytes, 0, read);
            }
        }
    }

    public static void copy(Path source, Path target) throws IOException {
        rejectLinks(source); rejectLinks(target);
        // The target must not exist yet; every copied file is forced to storage with force(true)
        // before the next step.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) throw new FileAlreadyExistsException(target.toString());
        if (Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(target);
            try (Stream<Path> stream = Files.walk(source)) {
                // Natural Path order puts each directory before its contents, so parents exist
                // before their children are copied.
                for (Path entry : stream.sorted().toList()) {
                    rejectLinks(entry);
                    if (entry.equals(source)) continue;
                    Path destination = target.resolve(source.relativize(entry));
                    if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) Files.createDirectories(destination);
                    else if (Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)) {
                        Files.copy(entry, destination);
                        try (FileChannel channel = FileChannel.open(destination, StandardOpenOption.WRITE)) { channel.force(true); }
                    }
                    else throw new IOException("Unsupported artifact entry");
                }
            }
        } else {
            Files.createDirectories(target.getParent());
            Files.copy(source, target);
            try (FileChannel channel = FileChannel.open(target, StandardOpenOption.WRITE)) { channel.force(true); }
        }
    }

    public static void delete(Path path) throws IOException {
        rejectLinks(path);
        // A missing path is a no-op.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return;
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            try (Stream<Path> stream = Files.walk(path)) {
                // Reverse order puts children before their parent, so each directory is empty when
                // deleted.
                for (Path entry : stream.sorted(Comparator.reverseOrder()).toList()) {
                    rejectLinks(entry); Files.delete(entry);
                }
            }
        } else Files.delete(path);
    }

    public static void atomicProperties(Path file, Properties values) throws IOException {
        rejectLinks(file); Files.createDirectories(file.getParent());
        // The temporary file sits in the target's own directory so the move stays on one
        // filesystem and can be atomic.
        Path temp = Files.createTempFile(file.getParent(), ".zallara-", ".tmp");
        // The finally block deletes the temporary file; after a successful move it no longer
        // exists, so this only cleans up after a failure.
        try {
            try (Writer out = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) { values.store(out, "zallaRa schema 1"); }
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) { channel.force(true); }
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            // Without atomic moves the write is refused rather than done non-atomically.
            throw new IOException("Filesystem does not support atomic plan persistence", exception);
        } finally { Files.deleteIfExists(temp); }
    }

    public static Properties properties(Path file) throws IOException {
        // Files over 16 MiB (16777216 bytes) are refused before loading; a missing file makes
        // Files.size throw.
        rejectLinks(file); if (Files.size(file) > 16777216) throw new IOException("Plan file too large");
        Properties values = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { values.load(in); }
        return values;
    }
}
