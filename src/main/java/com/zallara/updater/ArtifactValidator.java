package com.zallara.updater;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/** Checks a downloaded or staged artifact before it is queued. */
public final class ArtifactValidator {
    private ArtifactValidator() {
    }

    /**
     * Refuses a file whose length differs from a positive expected length, or whose digest differs
     * from any given hash. Keys are SHA1, MD5 and SHA256; hex case is ignored.
     */
    public static void expected(Path artifact, long expectedLength, Map<String, String> hashes) throws IOException {
        SafeFiles.rejectLinks(artifact);
        if (!Files.isRegularFile(artifact, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Artifact is not a file: " + artifact);
        if (expectedLength > 0 && Files.size(artifact) != expectedLength)
            throw new IOException("Download size mismatch: expected " + expectedLength + " bytes, got " + Files.size(artifact));
        for (Map.Entry<String, String> hash : hashes.entrySet()) {
            String algorithm = switch (hash.getKey().toUpperCase(Locale.ROOT)) {
                case "SHA1" -> "SHA-1";
                case "MD5" -> "MD5";
                case "SHA256" -> "SHA-256";
                default -> throw new IOException("Unsupported hash algorithm: " + hash.getKey());
            };
            if (!SafeFiles.digest(artifact, algorithm).equalsIgnoreCase(hash.getValue().trim()))
                throw new IOException("Download " + hash.getKey() + " mismatch");
        }
    }

    /**
     * Refuses anything that is not a readable zip or jar, has more than maxEntries entries, or
     * expands to more than maxExpandedBytes. Sizes are counted while reading, not taken from the
     * archive's own claims.
     */
    public static void archive(Path artifact, int maxEntries, long maxExpandedBytes) throws IOException {
        SafeFiles.rejectLinks(artifact);
        if (!Files.isRegularFile(artifact, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Artifact is not a file: " + artifact);
        try (ZipFile zip = new ZipFile(artifact.toFile())) {
            if (zip.size() > maxEntries) throw new IOException("Archive has too many entries: " + zip.size() + " > " + maxEntries);
            long expanded = 0;
            byte[] buffer = new byte[65536];
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                try (InputStream input = zip.getInputStream(entry)) {
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        expanded += read;
                        if (expanded > maxExpandedBytes) throw new IOException("Archive expands beyond " + maxExpandedBytes + " bytes");
                    }
                }
            }
        } catch (ZipException invalid) {
            throw new IOException("Not a readable zip or jar archive: " + artifact.getFileName(), invalid);
        }
    }
}
