/*
 * Describes one available update for an InstalledMod: the new version, file, download address,
 * release type, changelog and hashes. The project id and slug are copied from the mod at
 * construction, so isProjectIdentityCurrent can tell whether the mod's metadata changed
 * afterwards, while the mod name and current version are read live from it. Hashes start as a
 * single MD5 entry and are replaced as a whole by setHashes or setLatestFile, which normalize
 * algorithm names and values.
 */
package com.zallara.model;

import com.zallara.api.model.FileInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class ModUpdate {
    private final InstalledMod installedMod;
    private final String projectId, projectSlug;

    private final String newVersion;
    private final String newFileId;
    private final String downloadUrl;
    private final String fileName;
    private final long fileSize;
    private final String releaseType;
    private final String changelog;
    private final String md5Hash;
    private FileInfo latestFile;
    private List<FileInfo> availableVersions;
    private Map<String, String> hashes = Map.of();

    public ModUpdate(InstalledMod installedMod, String newVersion, String newFileId,
                     String downloadUrl, String fileName, long fileSize,
                     String releaseType, String changelog, String md5Hash) {
        this.installedMod = installedMod;
        this.projectId = installedMod.getModId();
        this.projectSlug = installedMod.getModSlug();
        this.newVersion = newVersion;
        this.newFileId = newFileId;
        this.downloadUrl = downloadUrl;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.releaseType = releaseType;
        this.changelog = changelog;
        this.md5Hash = md5Hash;
        // Only a non-blank MD5 seeds the hash map; otherwise it stays empty.
        if (md5Hash != null && !md5Hash.isBlank()) this.hashes = Map.of("MD5", md5Hash);
    }

    /**
     * Takes fileName before downloadUrl, unlike the longer constructor; it leaves no file id and
     * no changelog, and fixes the release type to "release".
     */
    public ModUpdate(InstalledMod installedMod, String newVersion, String fileName,
                     String downloadUrl, long fileSize, String md5Hash) {
        this.installedMod = installedMod;
        this.projectId = installedMod.getModId();
        this.projectSlug = installedMod.getModSlug();
        this.newVersion = newVersion;
        this.newFileId = null;
        this.downloadUrl = downloadUrl;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.releaseType = "release";
        this.changelog = null;
        this.md5Hash = md5Hash;
        if (md5Hash != null && !md5Hash.isBlank()) this.hashes = Map.of("MD5", md5Hash);
    }

    public InstalledMod getInstalledMod() { return installedMod; }
    public String getProjectId() { return projectId; }
    public String getProjectSlug() { return projectSlug; }
    public boolean isProjectIdentityCurrent() {
        // Two nulls compare equal, so this returns false only when setModId or setModSlug changed
        // a value after this update was built.
        return Objects.equals(projectId, installedMod.getModId())
                && Objects.equals(projectSlug, installedMod.getModSlug());
    }
    public String getModName() { return installedMod.getModName(); }
    public String getCurrentVersion() { return installedMod.getCurrentVersion(); }

    public String getNewVersion() { return newVersion; }
    public String getNewFileId() { return newFileId; }
    public String getDownloadUrl() { return downloadUrl; }
    public String getFileName() { return fileName; }
    public long getFileSize() { return fileSize; }
    public String getReleaseType() { return releaseType; }

    public String getChangelog() { return changelog; }

    /**
     * After setHashes the MD5 entry is lowercased; if the new map has no MD5 key, the value passed
     * to the constructor is returned as given.
     */
    public String getMd5Hash() { return hashes.getOrDefault("MD5", md5Hash); }
    public Map<String, String> getHashes() { return hashes; }
    public void setHashes(Map<String, String> values) {
        Map<String, String> normalized = new HashMap<>();
        if (values != null) values.forEach((k, v) -> {
            // "sha-1" becomes key "SHA1" with a lowercased value; null keys and blank values are
            // dropped, and when two keys normalize alike, whichever comes later in iteration wins.
            if (k != null && v != null && !v.isBlank()) normalized.put(k.toUpperCase(Locale.ROOT).replace("-", ""), v.toLowerCase(Locale.ROOT));
        });
        // This replaces every earlier entry, including the MD5 seeded by the constructor.
        this.hashes = Map.copyOf(normalized);
    }
    public InstalledMod installedMod() { return installedMod; }
    public String latestVersion() { return newVersion; }
    public FileInfo latestFile() { return latestFile; }
    public void setLatestFile(FileInfo file) {
        this.latestFile = file;
        // Hashes change only when the file and its hashes are non-null, so setting a null file
        // keeps the previous hashes.
        if (file != null && file.hashes() != null) setHashes(file.hashes().asMap());
    }
    /**
     * Returns an empty list in place of null; a list that was set is returned as stored, without
     * copying.
     */
    public List<FileInfo> availableVersions() { return availableVersions != null ? availableVersions : List.of(); }
    public void setAvailableVersions(List<FileInfo> versions) { this.availableVersions = versions; }

    public String getFormattedString() {
        // Gives, for example, "Foo [1.0 -> 1.1] (release)", with "unknown" shown when the
        // installed version is null.
        return String.format("%s [%s -> %s] (%s)",
                getModName(),
                getCurrentVersion() != null ? getCurrentVersion() : "unknown",
                newVersion,
                releaseType);
    }

    @Override
    public String toString() {
        return "ModUpdate{" +
                "modName='" + getModName() + '\'' +
                ", currentVersion='" + getCurrentVersion() + '\'' +
                ", newVersion='" + newVersion + '\'' +
                ", releaseType='" + releaseType + '\'' +
                ", fileSize=" + fileSize +
                '}';
    }
}
