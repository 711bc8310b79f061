package com.zallara.api.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents file information for a mod release.
 */
public record FileInfo(
    /**
     * Unique file ID.
     */
    int id,
    
    /**
     * Display name of the file.
     */
    String displayName,
    
    /**
     * Actual file name on server.
     */
    String fileName,
    
    /**
     * Release type: "release", "beta", "alpha"
     */
    String releaseType,
    
    /**
     * File upload date.
     */
    String fileDate,
    
    /**
     * File size in bytes.
     */
    long fileLength,
    
    /**
     * Number of downloads for this file.
     */
    int downloadCount,
    
    /**
     * URL to download this file.
     */
    String downloadUrl,
    
    /**
     * List of supported game versions.
     */
    List<String> gameVersions,
    
    /**
     * File hashes for verification.
     */
    FileHashes hashes

) {
    /**
     * Compact constructor for null safety.
     */
    public FileInfo {
        // Copies the versions into an immutable list; List.copyOf throws on a null element.
        gameVersions = gameVersions == null ? List.of() : List.copyOf(gameVersions);
    }

    /**
     * Simplified constructor without date, download count, game versions or hashes.
     */
    public FileInfo(int id, String displayName, String fileName, String releaseType, long fileLength, String downloadUrl) {
        // Date and hashes are null, the download count is 0 and versions are empty.
        this(id, displayName, fileName, releaseType, null, fileLength, 0, downloadUrl, List.of(), null);
    }
    
    /**
     * Checks if this is a release version.
     */
    public boolean isRelease() {
        return "release".equalsIgnoreCase(releaseType);
    }
    
    /**
     * Checks if this is a beta version.
     */
    public boolean isBeta() {
        return "beta".equalsIgnoreCase(releaseType);
    }
    
    /**
     * Checks if this is an alpha version.
     */
    public boolean isAlpha() {
        return "alpha".equalsIgnoreCase(releaseType);
    }
    
    /**
     * Extracts version from filename.
     * Example: "InventorySort-1.3.8.jar" → "1.3.8"
     * Example: "MyMod_v2.0.zip" → "2.0"
     * Example: "ChatEffects-1.0.0-beta+build5.jar" → "1.0.0-beta+build5"
     */
    public String extractVersion() {
        // A case-insensitive .jar or .zip suffix, optionally followed by .disabled, is stripped
        // first, so "Mod-1.2.jar.disabled" becomes "Mod-1.2".
        String name = fileName == null ? "" : fileName.replaceFirst("(?i)\\.(?:jar|zip)(?:\\.disabled)?$", "");
        String version = "\\d+\\.\\d+(?:\\.\\d+)?"
            + "(?:-[A-Za-z0-9]+(?:[.-][A-Za-z0-9]+)*)?"
            + "(?:\\+[A-Za-z0-9]+(?:[.-][A-Za-z0-9]+)*)?";
        // The version must end the name and follow either the start, '-' or '_', with an optional
        // v that is not returned.
        Matcher separated = Pattern.compile("(?:^|[-_])[vV]?(" + version + ")$").matcher(name);
        if (separated.find()) return separated.group(1);
        // Without a separator the trailing version is taken, e.g. "Mod1.2" gives "1.2".
        Matcher embedded = Pattern.compile("(" + version + ")$").matcher(name);
        if (embedded.find()) return embedded.group(1);
        // The display name is used only when it is exactly a version, e.g. "v2.0" gives "2.0".
        if (displayName != null && displayName.matches("[vV]?" + version)) {
            return displayName.replaceFirst("^[vV]", "");
        }
        // The last resort is the stripped file name itself, and null only when that is blank.
        return name.isBlank() ? null : name;
    }
    
    /**
     * Gets a formatted file size string.
     */
    public String getFormattedSize() {
        if (fileLength < 1024) return fileLength + " B";
        // 1536 bytes gives "1.5 KB". The decimal separator follows the default locale.
        if (fileLength < 1024 * 1024) return String.format("%.1f KB", fileLength / 1024.0);
        return String.format("%.1f MB", fileLength / (1024.0 * 1024.0));
    }
    
    /**
     * File hashes for integrity verification.
     */
    public record FileHashes(
        String sha1,
        String md5,
        long fingerprint,
        String sha256
    ) {
        public FileHashes(String sha1, String md5, long fingerprint) {
            this(sha1, md5, fingerprint, null);
        }
        /**
         * Gets all available hashes as a map.
         */
        public Map<String, String> asMap() {
            // Blank hashes are left out and fingerprint is never included. The returned map is
            // unmodifiable.
            Map<String, String> result = new HashMap<>();
            if (sha1 != null && !sha1.isBlank()) result.put("SHA1", sha1);
            if (md5 != null && !md5.isBlank()) result.put("MD5", md5);
            if (sha256 != null && !sha256.isBlank()) result.put("SHA256", sha256);
            return Map.copyOf(result);
        }
    }
}
