/*
 * Holds what is known about one mod file on disk: file name, size and a disabled flag taken from
 * the file when constructed, plus project metadata, hashes, manifest coordinates and dependency
 * maps filled in later through setters. Several setters bound or copy their input (author names,
 * fingerprint, hash and dependency maps), so the matching getters hand back unmodifiable
 * collections. The disabled flag drives both the reported activation state and the display name.
 * The identity string rests on manifest coordinates when both are set, while equals and hashCode
 * rest on the normalized file path alone.
 */
package com.zallara.model;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class InstalledMod {
    private final File file;
    private final String fileName;
    private String modId;          // CurseForge project/mod ID
    private String modSlug;
    private String modName;
    private String modAuthor;
    private List<String> authorNames = List.of();
    private String websiteSlug;
    private long fingerprint;
    private String currentVersion;
    private String fileId;         // CurseForge file ID
    private long fileSize;
    private String checksum;
    public List<String> getAuthorNames() { return authorNames; }
    // Keeps at most 8 distinct trimmed names of up to 160 characters each
    public void setAuthorNames(List<String> names) {
        LinkedHashSet<String> bounded = new LinkedHashSet<>();
        if (names != null) for (String name : names) {
            // Names are trimmed before the length check and before deduplication, so " Ann" and
            // "Ann" collapse to one entry; a name over 160 characters is skipped, not shortened.
            if (name == null || name.isBlank() || name.trim().length() > 160) continue;
            bounded.add(name.trim());
            // Duplicates and skipped names do not count toward the limit, so the loop stops only
            // once the eighth distinct name is kept.
            if (bounded.size() == 8) break;
        }
        // List.copyOf gives an unmodifiable list that keeps first-seen order.
        this.authorNames = List.copyOf(bounded);
    }
    public String getWebsiteSlug() { return websiteSlug; }
    public void setWebsiteSlug(String value) { this.websiteSlug = value; }
    public long getFingerprint() { return fingerprint; }
    /**
     * Only values in the unsigned 32-bit range 0..0xFFFFFFFF are kept; -1 or 0x100000000 are
     * stored as 0.
     */
    public void setFingerprint(long value) { this.fingerprint = value >= 0L && value <= 0xFFFFFFFFL ? value : 0L; }
    private Map<String, String> artifactHashes = Map.of();
    private String inventoryDigest;
    private String snapshotHash;
    public String getSnapshotHash() { return snapshotHash; }
    public void setSnapshotHash(String value) { this.snapshotHash = value; }
    public Map<String, String> getArtifactHashes() { return artifactHashes; }
    /**
     * Map.copyOf throws NullPointerException if the given map holds a null key or value.
     */
    public void setArtifactHashes(Map<String, String> hashes) { this.artifactHashes = hashes == null ? Map.of() : Map.copyOf(hashes); }
    public String getInventoryDigest() { return inventoryDigest; }
    public void setInventoryDigest(String value) { this.inventoryDigest = value; }
    private String source = "filesystem", artifactType = "unknown", activationState = "unloaded";
    private boolean readOnly;
    private boolean generated;
    public boolean isReadOnly() { return readOnly; }
    public void setReadOnly(boolean value) { this.readOnly = value; }
    public boolean isGenerated() { return generated; }
    /**
     * Marking a mod generated also forces it read-only, but clearing generated leaves readOnly
     * unchanged.
     */
    public void setGenerated(boolean value) { this.generated = value; if (value) this.readOnly = true; }
    private Map<String, String> dependencies = Map.of(), optionalDependencies = Map.of();
    private boolean isBundleEarlyPlugin;    // True if this is a bundle early plugin
    private String parentBundleMod;         // If this is an early plugin, the name of its parent bundle mod
    private boolean disabled;               // True if mod is disabled; initially set from a .disabled extension
    public String getManifestGroup() { return manifestGroup; }
    public void setManifestGroup(String value) { this.manifestGroup = value; }
    public String getManifestName() { return manifestName; }
    public void setManifestName(String value) { this.manifestName = value; }
    public String getServerVersion() { return serverVersion; }
    public void setServerVersion(String value) { this.serverVersion = value; }
    public String getSource() { return source; }
    public void setSource(String value) { this.source = value; }
    public String getArtifactType() { return artifactType; }
    public void setArtifactType(String value) { this.artifactType = value; }
    /**
     * While disabled, "disabled" is reported in place of the stored state, which is kept so that
     * re-enabling reports it again.
     */
    public String getActivationState() { return disabled ? "disabled" : activationState; }
    public void setActivationState(String value) { this.activationState = value; }
    /**
     * Group "a" and name "b" give "a:b"; if either is null, the normalized absolute path is used
     * instead, so a mod with partial manifest data is identified by its location.
     */
    public String getIdentity() { return manifestGroup != null && manifestName != null ? manifestGroup + ":" + manifestName : file.toPath().toAbsolutePath().normalize().toString(); }
    public Map<String, String> getDependencies() { return dependencies; }
    public void setDependencies(Map<String, String> value) { this.dependencies = value == null ? Map.of() : Map.copyOf(value); }
    public Map<String, String> getOptionalDependencies() { return optionalDependencies; }
    public void setOptionalDependencies(Map<String, String> value) { this.optionalDependencies = value == null ? Map.of() : Map.copyOf(value); }
    /**
     * These fields are declared after the accessors that use them, but they still start as null
     * like the others.
     */
    private String manifestGroup, manifestName, serverVersion;
    public InstalledMod(File file) {
        this.file = file;
        this.fileName = file.getName();
        // The size is read once here and is not refreshed if the file changes; File.length reports
        // 0 for a file that does not exist.
        this.fileSize = file.length();
        this.isBundleEarlyPlugin = false;
        this.parentBundleMod = null;
        this.disabled = fileName.endsWith(".disabled");
    }

    public File getFile() { return file; }
    public String getFileName() { return fileName; }
    public String getModId() { return modId; }
    public void setModId(String modId) { this.modId = modId; }
    /**
     * For example, 1234 is stored as "1234", and null clears the id.
     */
    public void setModId(Integer modId) { this.modId = modId != null ? String.valueOf(modId) : null; }

    public String getModSlug() { return modSlug; }
    public void setModSlug(String modSlug) { this.modSlug = modSlug; }
    public String slug() { return modSlug; }

    public String getModName() { return modName; }
    public void setModName(String modName) { this.modName = modName; }

    public String getModAuthor() { return modAuthor; }
    public void setModAuthor(String modAuthor) { this.modAuthor = modAuthor; }

    public String getCurrentVersion() { return currentVersion; }
    public void setCurrentVersion(String currentVersion) { this.currentVersion = currentVersion; }

    public String getFileId() { return fileId; }
    public void setFileId(String fileId) { this.fileId = fileId; }

    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }

    public String getChecksum() { return checksum; }
    public void setChecksum(String checksum) { this.checksum = checksum; }

    public boolean isBundleEarlyPlugin() { return isBundleEarlyPlugin; }
    public void setBundleEarlyPlugin(boolean bundleEarlyPlugin) { this.isBundleEarlyPlugin = bundleEarlyPlugin; }

    public String getParentBundleMod() { return parentBundleMod; }
    public void setParentBundleMod(String parentBundleMod) { this.parentBundleMod = parentBundleMod; }

    public boolean isDisabled() { return disabled; }
    public void setDisabled(boolean disabled) { this.disabled = disabled; }
     /**
      * This has the same effect as setDisabled and is kept as a separate entry point.
      */
     public void setDisabledFromFolder(boolean disabledFromFolder) { this.disabled = disabledFromFolder; }

     public String getDisplayFileName() {
         // The suffix is stripped only when both conditions hold: "x.jar.disabled" shows as
         // "x.jar" while disabled, but in full after setDisabled(false).
         if (disabled && fileName.endsWith(".disabled")) {
             return fileName.substring(0, fileName.length() - ".disabled".length());
         }
         return fileName;
     }

    public boolean hasCurseForgeData() {
        // An empty id counts as absent, the same as null.
        return modId != null && !modId.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InstalledMod that = (InstalledMod) o;
        // Only the file location matters, so two instances for the same file with different
        // metadata are equal, and "mods/../mods/x.jar" equals "mods/x.jar".
        return Objects.equals(file.toPath().toAbsolutePath().normalize(),
                that.file.toPath().toAbsolutePath().normalize());
    }

    @Override
    public int hashCode() {
        // Hashes the same normalized path that equals compares, so the two stay consistent.
        return Objects.hash(file.toPath().toAbsolutePath().normalize());
    }

    @Override
    public String toString() {
        return "InstalledMod{" +
                "fileName='" + fileName + '\'' +
                ", modName='" + modName + '\'' +
                ", currentVersion='" + currentVersion + '\'' +
                ", modId='" + modId + '\'' +
                ", disabled=" + disabled +
                '}';
    }
}
