package com.zallara.api.model;

import java.util.List;

/**
 * ModInfo - Represents a mod from the CurseForge API.
 *
 * Fields:
 * - id: The CurseForge mod ID
 * - name: Display name of the mod
 * - slug: URL-friendly identifier (e.g., "useful-nametags")
 * - summary: Short description of the mod
 * - downloadCount: Number of downloads
 * - isFeatured: Whether the mod is featured on CurseForge
 * - logoThumbnailUrl: URL of the mod's thumbnail
 * - primaryAuthor: Primary author name
 * - categories: List of category names
 * - mainFile: The main file information (latest version)
 * - recentFiles: List of recent files with download URLs
 */
public record ModInfo(
        // The compact constructor normalizes categories/recentFiles so they're
        // always iterable; strings and mainFile may be null.
        int id,
        String name,
        String slug,
        String summary,
        int downloadCount,
        boolean isFeatured,
        String logoThumbnailUrl,
        String primaryAuthor,
        List<String> categories,
        FileInfo mainFile,
        List<FileInfo> recentFiles
) {
    /**
     * Copying makes both lists immutable and detached from the caller's list. A null list becomes
     * empty, but List.copyOf throws on null elements.
     */
    public ModInfo {
        categories = categories == null ? List.of() : List.copyOf(categories);
        recentFiles = recentFiles == null ? List.of() : List.copyOf(recentFiles);
    }

    /**
     * Creates a ModInfo with minimal data.
     */
    public ModInfo(int id, String name, String slug, FileInfo mainFile) {
        // Leaves summary, thumbnail and author null, the download count at zero and both lists
        // empty.
        this(id, name, slug, null, 0, false, null, null, List.of(), mainFile, List.of());
    }

    /**
     * Get the CurseForge website URL for this mod.
     */
    public String getCurseForgeUrl() {
        // The slug is appended as is, with no encoding, so it must already be URL-safe.
        return "https://www.curseforge.com/hytale/mods/" + slug;
    }

    /**
     * Get the latest version from the main file.
     */
    public String getLatestVersion() {
        if (mainFile == null) return null;
        return mainFile.extractVersion();
    }

    /**
     * Get the latest file name.
     */
    public String getLatestFileName() {
        return mainFile == null ? null : mainFile.fileName();
    }

    /**
     * Get the latest download URL.
     */
    public String getLatestDownloadUrl() {
        return mainFile == null ? null : mainFile.downloadUrl();
    }

    /**
     * Check if a specific file name is in the mod's file history.
     */
    public boolean hasFileInHistory(String fileName) {
        if (fileName == null) return false;
        // Matching is exact and case-sensitive.
        if (mainFile != null && fileName.equals(mainFile.fileName())) return true;
        if (recentFiles != null) {
            for (FileInfo file : recentFiles) {
                if (fileName.equals(file.fileName())) return true;
            }
        }
        return false;
    }

    /**
     * Find a file by name in the file history.
     */
    public FileInfo findFile(String fileName) {
        if (fileName == null) return null;
        // The main file is checked first, so it wins over a recent file with the same name.
        if (mainFile != null && fileName.equals(mainFile.fileName())) return mainFile;
        if (recentFiles != null) {
            for (FileInfo file : recentFiles) {
                if (fileName.equals(file.fileName())) return file;
            }
        }
        return null;
    }

    /**
     * Get the download count formatted as a string.
     */
    public String getFormattedDownloads() {
        // Uses the default locale, so the decimal separator may be a comma. 15_300 gives "15.3K",
        // 2_500_000 gives "2.5M", and counts below 1_000 print as plain integers.
        if (downloadCount >= 1_000_000) {
            return String.format("%.1fM", downloadCount / 1_000_000.0);
        } else if (downloadCount >= 1_000) {
            return String.format("%.1fK", downloadCount / 1_000.0);
        }
        return String.valueOf(downloadCount);
    }
}
