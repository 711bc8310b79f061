/*
 * Holds the plugin's settings as one validated JSON object read from config.json, with typed
 * getters and setters over it. Each setter and applyDraft copies the current object, runs it
 * through validate, then hands it to publish. validate fills defaults and checks types, integer
 * ranges and allowed values. publish writes the result atomically with a backup of the previous
 * state, then swaps the volatile reference and runs the change listener. Drafts from createDraft
 * are detached copies that never touch the disk; applyDraft merges back only the keys a draft
 * changed. Mutators synchronize on the instance, while getters read the current object without
 * locking.
 */
package com.zallara.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallara.model.InstalledMod;
import com.zallara.updater.GeneratedPacks;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

public class PluginConfig {
    /**
     * Pretty-printed with HTML escaping off, so characters such as < and & in strings are written
     * as they are; set also uses it to turn Java values into JSON trees.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * 1 MiB (1048576 bytes) cap, checked both on the file load reads and on the bytes persist is
     * about to write.
     */
    private static final long MAX_CONFIG_BYTES = 1024 * 1024;
    private final Path configFile;
    /**
     * Null for the primary instance tied to the file. For a draft it is the copy of the live
     * object the draft started from, which applyDraft uses as the merge base. load, save and
     * publish test it to keep drafts off the disk.
     */
    private final JsonObject draftBase;
    /**
     * Replaced whole and never edited in place once published, so unlocked getters always read one
     * consistent object.
     */
    private volatile JsonObject config;
    /**
     * Defaults to a no-op; it runs only for the primary instance, after a change has been written.
     */
    private volatile Runnable changeListener = () -> {};

    public Path getConfigFile() { return configFile; }
    public void setChangeListener(Runnable listener) { changeListener = Objects.requireNonNull(listener); }

    /**
     * load runs inside the constructor: a missing file is created with defaults, and an unreadable
     * or invalid one makes construction fail with IllegalStateException.
     */
    public PluginConfig(File folder) { configFile = folder.toPath().resolve("config.json"); draftBase = null; load(); }
    /**
     * Two separate deep copies, so edits to the draft's config leave both its merge base and the
     * live object untouched.
     */
    private PluginConfig(Path file, JsonObject snapshot) { configFile = file; draftBase = snapshot.deepCopy(); config = snapshot.deepCopy(); }
    /**
     * Synchronized so the snapshot is taken between other synchronized updates rather than during
     * one.
     */
    public synchronized PluginConfig createDraft() { return new PluginConfig(configFile, config); }

    /** Returns a snapshot isolated from concurrent configuration updates. */
    public JsonObject snapshot() { return config.deepCopy(); }

    /**
     * Applies only keys changed by this optimistic draft. Keys changed concurrently
     * to different values conflict instead of being overwritten by the older form.
     */
    public synchronized void applyDraft(PluginConfig draft) {
        // Only a draft of the same file is accepted; passing the primary instance or a draft of
        // another file throws.
        if (draft.draftBase == null || !configFile.equals(draft.configFile)) throw new IllegalArgumentException("Invalid configuration draft");
        JsonObject candidate = config.deepCopy();
        // The union covers keys the draft deleted (present only in base) and keys it added
        // (present only in edited).
        Set<String> keys = new HashSet<>(draft.draftBase.keySet());
        keys.addAll(draft.config.keySet());
        for (String key : keys) {
            JsonElement base = draft.draftBase.get(key);
            JsonElement edited = draft.config.get(key);
            JsonElement live = config.get(key);
            // Keys the draft left unchanged are skipped, so concurrent live changes to them
            // survive the merge.
            if (Objects.equals(base, edited)) continue;
            // Three-way check. With base 1 and edited 2: live 1 takes 2, live 2 already agrees and
            // passes, and live 3 throws. Nothing is published then, because the candidate is
            // discarded.
            if (!Objects.equals(base, live) && !Objects.equals(edited, live)) throw new IllegalStateException("Configuration changed concurrently: " + key);
            // A key absent from the draft is deleted from the candidate.
            if (edited == null) candidate.remove(key); else candidate.add(key, edited.deepCopy());
        }
        publish(validate(candidate));
    }

    public synchronized void load() {
        // Drafts have no file of their own, so load and reload do nothing for them.
        if (draftBase != null) return;
        try {
            JsonObject candidate;
            if (!Files.exists(configFile)) candidate = defaults();
            else {
                // NOFOLLOW_LINKS makes a symbolic link fail the regular-file test. The size is
                // checked before parsing, so an oversized file is never read.
                if (!Files.isRegularFile(configFile, LinkOption.NOFOLLOW_LINKS) || Files.size(configFile) > MAX_CONFIG_BYTES) throw new IOException("Configuration is not a regular file or exceeds 1 MiB");
                try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
                    JsonElement parsed = JsonParser.parseReader(reader);
                    if (!parsed.isJsonObject()) throw new IOException("Configuration must be a JSON object");
                    candidate = parsed.getAsJsonObject();
                }
            }
            // Missing keys are filled from defaults here; unknown extra keys are kept.
            candidate = validate(candidate);
            // Writes only when no file existed. An existing file that lacked keys stays as it is
            // on disk until the next save or change.
            if (!Files.exists(configFile)) persist(candidate);
            // Assigned last, so any failure above leaves the previous configuration in memory and
            // the file on disk unchanged.
            config = candidate;
        } catch (IOException | RuntimeException ex) { throw new IllegalStateException("Cannot load " + configFile + "; original file preserved", ex); }
    }

    public synchronized void reload() { load(); }
    /**
     * Writes the in-memory object even if nothing changed; drafts do nothing.
     */
    public synchronized void save() { if (draftBase == null) persist(config); }

    private void publish(JsonObject candidate) {
        // JsonObject equality is structural, so a setter that stores the current value writes
        // nothing and fires no listener.
        if (candidate.equals(config)) return;
        // Persisting before the assignment matters twice. persist backs up the still-current
        // config, and a failed write throws before the new object becomes visible or the listener
        // runs.
        if (draftBase == null) persist(candidate);
        config = candidate;
        if (draftBase == null) changeListener.run();
    }

    private void persist(JsonObject candidate) {
        Path temp = null;
        try {
            // The parent is taken from the absolute path because a bare relative file name has no
            // parent; creating it lets the first save work in a fresh folder.
            Files.createDirectories(configFile.toAbsolutePath().getParent());
            if (Files.isSymbolicLink(configFile)) throw new IOException("Refusing symbolic-link configuration");
            // A trailing platform line separator is appended, and the size limit applies to these
            // encoded UTF-8 bytes rather than to the character count.
            byte[] bytes = (GSON.toJson(candidate) + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_CONFIG_BYTES) throw new IOException("Configuration exceeds 1 MiB");
            // The temp file sits in the target's own directory, so the later atomic move stays on
            // one file system.
            temp = Files.createTempFile(configFile.toAbsolutePath().getParent(), "config-", ".tmp");
            Files.write(temp, bytes);
            // Forces the contents to storage before the move makes them visible under the real
            // name.
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) { channel.force(true); }
            // config is null only during the very first load, so that first write leaves no
            // backup.
            if (config != null) {
                Path backup = configFile.resolveSibling("config.json.bak");
                Path backupTemp = Files.createTempFile(configFile.toAbsolutePath().getParent(),"config-backup-",".tmp");
                // The backup holds the previous in-memory object serialized by GSON, not the old
                // file's bytes. It goes through its own temp file and atomic move, and the finally
                // removes that temp if the move did not happen.
                try { Files.writeString(backupTemp, GSON.toJson(config), StandardCharsets.UTF_8); moveAtomic(backupTemp, backup); } finally { Files.deleteIfExists(backupTemp); }
            }
            // After a successful move the finally's delete finds nothing; after a failure it
            // removes the orphaned temp. Any IOException surfaces as IllegalStateException.
            moveAtomic(temp, configFile);
        } catch (IOException ex) { throw new IllegalStateException("Cannot atomically save " + configFile, ex); }
        finally { if (temp != null) try { Files.deleteIfExists(temp); } catch (IOException ignored) {} }
    }

    /** Atomic movement is mandatory; a non-atomic replacement is refused. */
    private static void moveAtomic(Path from, Path to) throws IOException {
        // REPLACE_EXISTING lets config.json or the backup be overwritten in one step.
        try { Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
        catch (AtomicMoveNotSupportedException ex) { throw new IOException("Atomic configuration replacement is unavailable", ex); }
    }

    /**
     * Whole-object copy, validate and publish. An invalid value such as maxConcurrentDownloads 0
     * throws IllegalArgumentException and leaves config unchanged. It is reentrant with
     * synchronized callers such as setMapEntry.
     */
    private synchronized void set(String key, Object value) { JsonObject candidate = config.deepCopy(); candidate.add(key, GSON.toJsonTree(value)); publish(validate(candidate)); }

    /**
     * These defaults define the schema: every key validate knows, and its kind, comes from here,
     * with numbers stored as longs. For example, maxDownloadBytes defaults to 536870912 (512 MiB).
     */
    private static JsonObject defaults() {
        JsonObject d = new JsonObject(); d.addProperty("autoUpdateOnStartup",true); d.addProperty("autoDownloadUpdates",false); d.addProperty("enableEarlyPlugin",false);
        d.addProperty("createBackups",true); d.addProperty("debugMode",false); d.addProperty("notifyOnAvailableUpdates",true); d.addProperty("autoRestartAfterUpdate",false);
        d.addProperty("verifyChecksums",true); d.addProperty("enableFallback",true); d.addProperty("enableBulkApi",true); d.addProperty("betaMessageShown",false);
        d.addProperty("checkIntervalHours",12L); d.addProperty("maxConcurrentDownloads",2L); d.addProperty("backupRetentionDays",7L); d.addProperty("connectionTimeoutSeconds",30L); d.addProperty("readTimeoutSeconds",60L); d.addProperty("maxRetries",3L); d.addProperty("uiColumns",0L); d.addProperty("iconInitialDelayMs",400L); d.addProperty("iconStaggerDelayMs",100L); d.addProperty("iconMaxRetries",3L); d.addProperty("maxVisibleIcons",24L); d.addProperty("maxArchiveEntries",20000L); d.addProperty("maxDownloadBytes", 512L * 1024 * 1024); d.addProperty("maxExpandedArchiveBytes", 2L * 1024 * 1024 * 1024); d.addProperty("gameVersionFilter",""); d.addProperty("modsFolderPath",""); d.addProperty("language","en-us"); d.add("releaseTypesAllowed",GSON.toJsonTree(List.of("release","beta"))); d.add("ignoredMods", new JsonArray());
        d.add("generatedPacks", new JsonArray());
        d.add("additionalModsFolders", new JsonArray()); d.add("curseforgeMapping", new JsonObject()); d.add("projectPolicies", new JsonObject()); d.add("pinnedFileIds", new JsonObject());
        return d;
    }

    private static JsonObject validate(JsonObject input) {
        // Works on a copy, so a failed check never alters the caller's object.
        JsonObject result = input.deepCopy();
        JsonObject defaults = defaults();
        for (Map.Entry<String, JsonElement> entry : defaults.entrySet()) {
            String key = entry.getKey(); JsonElement expected = entry.getValue(); JsonElement actual = result.get(key);
            if (actual == null) { result.add(key, expected.deepCopy()); continue; }
            if (actual.isJsonNull()) throw new IllegalArgumentException("Null configuration key: " + key);
            // Arrays must hold only strings, and objects only string values. A primitive must
            // match the default's kind, so "12" given as a string for checkIntervalHours fails.
            boolean valid = expected.isJsonArray() ? actual.isJsonArray() && actual.getAsJsonArray().asList().stream().allMatch(e -> e.isJsonPrimitive() && e.getAsJsonPrimitive().isString())
                    : expected.isJsonObject() ? actual.isJsonObject() && actual.getAsJsonObject().entrySet().stream().allMatch(e -> e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isString())
                    : actual.isJsonPrimitive() && (expected.getAsJsonPrimitive().isBoolean() ? actual.getAsJsonPrimitive().isBoolean() : expected.getAsJsonPrimitive().isNumber() ? actual.getAsJsonPrimitive().isNumber() : actual.getAsJsonPrimitive().isString());
            if (!valid) throw new IllegalArgumentException("Invalid configuration type: " + key);
            // Integral check: 2.0 passes, while 1.5 or a value beyond long range throws.
            if (expected.isJsonPrimitive() && expected.getAsJsonPrimitive().isNumber()) try { actual.getAsBigDecimal().longValueExact(); } catch (ArithmeticException ex) { throw new IllegalArgumentException("Expected integer: " + key, ex); }
        }
        // Range checks run in BOUNDS' insertion order, so the error names the earliest declared
        // key that is out of range.
        for (Map.Entry<String, Bounds> range : BOUNDS.entrySet()) bound(result, range.getKey(), range.getValue().min(), range.getValue().max());
        // An empty channel list is accepted; each entry must be exactly release, beta or alpha,
        // case-sensitive.
        for (JsonElement release : result.getAsJsonArray("releaseTypesAllowed")) if (!Set.of("release","beta","alpha").contains(release.getAsString())) throw new IllegalArgumentException("Invalid release channel");
        for (Map.Entry<String, JsonElement> policy : result.getAsJsonObject("projectPolicies").entrySet()) if (!Set.of("automatic","manual","pinned").contains(policy.getValue().getAsString())) throw new IllegalArgumentException("Invalid project policy: " + policy.getKey());
        // en-us passes; a single letter or a value containing a dot fails.
        if (!result.get("language").getAsString().matches("[A-Za-z0-9_-]{2,32}")) throw new IllegalArgumentException("Invalid locale");
        // Each pinned ID must be 1 to 20 ASCII digits.
        for (Map.Entry<String, JsonElement> pin : result.getAsJsonObject("pinnedFileIds").entrySet()) if (!pin.getValue().getAsString().matches("[0-9]{1,20}")) throw new IllegalArgumentException("Invalid pinned file ID");
        // The result is discarded; the call is there for whatever checking GeneratedPacks.of
        // performs on the pattern list.
        GeneratedPacks.of(result.getAsJsonArray("generatedPacks").asList().stream().map(JsonElement::getAsString).toList());
        return result;
    }

    /**
     * contains is inclusive at both ends.
     */
    public record Bounds(long min, long max) { public boolean contains(long value) { return value >= min && value <= max; } }
    /**
     * Key, min, max triples; only the integer keys listed here get range checks.
     * maxExpandedArchiveBytes allows 1024 up to 17179869184 (16 GiB).
     */
    private static final Map<String, Bounds> BOUNDS = bounds("checkIntervalHours",0,720,"maxConcurrentDownloads",1,16,"backupRetentionDays",1,3650,"connectionTimeoutSeconds",1,300,"readTimeoutSeconds",1,3600,"maxRetries",0,10,"uiColumns",0,4,"iconInitialDelayMs",0,60000,"iconStaggerDelayMs",0,60000,"iconMaxRetries",0,10,"maxVisibleIcons",1,128,"maxArchiveEntries",1,100000,"maxDownloadBytes",1024,8L*1024*1024*1024,"maxExpandedArchiveBytes",1024,16L*1024*1024*1024);
    /**
     * The Number casts accept the mix of int and long literals in the triples. The returned map is
     * read-only and keeps declaration order.
     */
    private static Map<String, Bounds> bounds(Object... triples) { Map<String, Bounds> values = new LinkedHashMap<>(); for (int i=0;i<triples.length;i+=3) values.put((String) triples[i], new Bounds(((Number) triples[i+1]).longValue(), ((Number) triples[i+2]).longValue())); return Collections.unmodifiableMap(values); }
    /**
     * Returns null for a key that has no range.
     */
    public static Bounds bounds(String key) { return BOUNDS.get(key); }
    /**
     * validate has already proven these values integral, so getAsLong loses nothing here.
     */
    private static void bound(JsonObject json,String key,long min,long max){ long number=json.get(key).getAsLong(); if(number<min||number>max) throw new IllegalArgumentException(key+" must be between "+min+" and "+max); }

    private List<String> list(String key) {
        // Built from the object current at the call; later changes do not show up in the returned
        // unmodifiable list.
        return config.getAsJsonArray(key).asList().stream().map(JsonElement::getAsString).toList();
    }

    private Map<String, String> map(String key) {
        Map<String, String> values = new LinkedHashMap<>();
        config.getAsJsonObject(key).entrySet().forEach(e -> values.put(e.getKey(), e.getValue().getAsString()));
        // Keeps the JSON object's insertion order; the returned map cannot be changed.
        return Collections.unmodifiableMap(values);
    }

    public boolean isAutoUpdateOnStartup() { return config.get("autoUpdateOnStartup").getAsBoolean(); }
    public void setAutoUpdateOnStartup(boolean v) { set("autoUpdateOnStartup", v); }

    public boolean isAutoDownloadUpdates() { return config.get("autoDownloadUpdates").getAsBoolean(); }
    public void setAutoDownloadUpdates(boolean v) { set("autoDownloadUpdates", v); }

    public boolean isEnableEarlyPlugin() { return config.get("enableEarlyPlugin").getAsBoolean(); }
    public void setEnableEarlyPlugin(boolean v) { set("enableEarlyPlugin", v); }

    public boolean isCreateBackups() { return config.get("createBackups").getAsBoolean(); }
    public void setCreateBackups(boolean v) { set("createBackups", v); }

    public boolean isDebugMode() { return config.get("debugMode").getAsBoolean(); }
    public void setDebugMode(boolean v) { set("debugMode", v); }

    public boolean isNotifyOnAvailableUpdates() { return config.get("notifyOnAvailableUpdates").getAsBoolean(); }
    public void setNotifyOnAvailableUpdates(boolean v) { set("notifyOnAvailableUpdates", v); }

    public boolean isAutoRestartAfterUpdate() { return config.get("autoRestartAfterUpdate").getAsBoolean(); }
    public void setAutoRestartAfterUpdate(boolean v) { set("autoRestartAfterUpdate", v); }

    public boolean isVerifyChecksums() { return config.get("verifyChecksums").getAsBoolean(); }
    public void setVerifyChecksums(boolean v) { set("verifyChecksums", v); }

    public boolean isEnableFallback() { return config.get("enableFallback").getAsBoolean(); }
    public void setEnableFallback(boolean v) { set("enableFallback", v); }

    public boolean isEnableBulkApi() { return config.get("enableBulkApi").getAsBoolean(); }
    public void setEnableBulkApi(boolean v) { set("enableBulkApi", v); }

    public boolean isBetaMessageShown() { return config.get("betaMessageShown").getAsBoolean(); }
    public void setBetaMessageShown(boolean v) { set("betaMessageShown", v); }

    /**
     * The int getters narrow the stored long; every bound for these keys fits in an int, the
     * largest being 100000.
     */
    public int getCheckIntervalHours() { return config.get("checkIntervalHours").getAsInt(); }
    public void setCheckIntervalHours(int v) { set("checkIntervalHours", v); }

    public int getMaxConcurrentDownloads() { return config.get("maxConcurrentDownloads").getAsInt(); }
    public void setMaxConcurrentDownloads(int v) { set("maxConcurrentDownloads", v); }

    public int getBackupRetentionDays() { return config.get("backupRetentionDays").getAsInt(); }
    public void setBackupRetentionDays(int v) { set("backupRetentionDays", v); }

    public int getConnectionTimeoutSeconds() { return config.get("connectionTimeoutSeconds").getAsInt(); }
    public void setConnectionTimeoutSeconds(int v) { set("connectionTimeoutSeconds", v); }

    public int getReadTimeoutSeconds() { return config.get("readTimeoutSeconds").getAsInt(); }
    public void setReadTimeoutSeconds(int v) { set("readTimeoutSeconds", v); }

    public int getMaxRetries() { return config.get("maxRetries").getAsInt(); }
    public void setMaxRetries(int v) { set("maxRetries", v); }

    public int getUiColumns() { return config.get("uiColumns").getAsInt(); }
    public void setUiColumns(int v) { set("uiColumns", v); }

    public int getIconInitialDelayMs() { return config.get("iconInitialDelayMs").getAsInt(); }
    public void setIconInitialDelayMs(int v) { set("iconInitialDelayMs", v); }
    public int getIconStaggerDelayMs() { return config.get("iconStaggerDelayMs").getAsInt(); }
    public void setIconStaggerDelayMs(int v) { set("iconStaggerDelayMs", v); }
    public int getIconMaxRetries() { return config.get("iconMaxRetries").getAsInt(); }
    public void setIconMaxRetries(int v) { set("iconMaxRetries", v); }
    public int getMaxVisibleIcons() { return config.get("maxVisibleIcons").getAsInt(); }
    public void setMaxVisibleIcons(int v) { set("maxVisibleIcons", v); }
    public int getMaxArchiveEntries() { return config.get("maxArchiveEntries").getAsInt(); }
    public void setMaxArchiveEntries(int v) { set("maxArchiveEntries", v); }
    /**
     * The two byte limits use long because their upper bounds, 8 and 16 GiB, exceed int.
     */
    public long getMaxDownloadBytes() { return config.get("maxDownloadBytes").getAsLong(); }
    public void setMaxDownloadBytes(long v) { set("maxDownloadBytes", v); }
    public long getMaxExpandedArchiveBytes() { return config.get("maxExpandedArchiveBytes").getAsLong(); }
    public void setMaxExpandedArchiveBytes(long v) { set("maxExpandedArchiveBytes", v); }

    public String getGameVersionFilter() { return config.get("gameVersionFilter").getAsString(); }
    public void setGameVersionFilter(String v) { set("gameVersionFilter", v); }

    public String getModsFolderPath() { return config.get("modsFolderPath").getAsString(); }
    public void setModsFolderPath(String v) { set("modsFolderPath", v); }

    public String getLanguage() { return config.get("language").getAsString(); }
    public void setLanguage(String v) { set("language", v); }

    public List<String> getReleaseTypesAllowed() { return list("releaseTypesAllowed"); }
    /**
     * List.copyOf rejects null elements with NullPointerException before validation runs.
     */
    public void setReleaseTypesAllowed(List<String> v) { set("releaseTypesAllowed", List.copyOf(v)); }

    public List<String> getIgnoredMods() { return list("ignoredMods"); }
    public void setIgnoredMods(List<String> v) { set("ignoredMods", List.copyOf(v)); }

    public List<String> getGeneratedPacks() { return list("generatedPacks"); }
    public void setGeneratedPacks(List<String> v) { set("generatedPacks", List.copyOf(v)); }
    /**
     * Builds a new policy object from the current patterns on every call.
     */
    public GeneratedPacks getGeneratedPackPolicy() { return GeneratedPacks.of(getGeneratedPacks()); }
    public synchronized boolean addGeneratedPack(String pattern) {
        // The duplicate test compares the validated form ignoring case; a duplicate returns false
        // without writing.
        String valid = GeneratedPacks.validatePattern(pattern); List<String> values = new ArrayList<>(getGeneratedPacks());
        if (values.stream().anyMatch(v -> v.equalsIgnoreCase(valid))) return false;
        values.add(valid); setGeneratedPacks(values); return true;
    }
    public synchronized boolean removeGeneratedPack(String pattern) {
        List<String> values = new ArrayList<>(getGeneratedPacks());
        // The argument is stripped and matched ignoring case, with null treated as an empty
        // string; every matching entry is removed.
        boolean removed = values.removeIf(v -> v.equalsIgnoreCase(pattern == null ? "" : pattern.strip()));
        if (removed) setGeneratedPacks(values);
        return removed;
    }

    public List<String> getAdditionalModsFolders() { return list("additionalModsFolders"); }
    public void setAdditionalModsFolders(List<String> v) { set("additionalModsFolders", List.copyOf(v)); }

    public Map<String, String> getCurseforgeMapping() { return map("curseforgeMapping"); }
    /**
     * Map.copyOf has no defined iteration order, so the stored key order may differ from the
     * argument's. That order decides which match the two-name lookup returns first.
     */
    public void setCurseforgeMapping(Map<String, String> v) { set("curseforgeMapping", Map.copyOf(v)); }

    public Map<String, String> getProjectPolicies() { return map("projectPolicies"); }
    public void setProjectPolicies(Map<String, String> v) { set("projectPolicies", Map.copyOf(v)); }

    public Map<String, String> getPinnedFileIds() { return map("pinnedFileIds"); }
    public void setPinnedFileIds(Map<String, String> v) { set("pinnedFileIds", Map.copyOf(v)); }

    private synchronized void setMapEntry(String mapKey, String key, String value) {
        Map<String, String> values = new LinkedHashMap<>(map(mapKey));
        // A null or blank value deletes the entry. The LinkedHashMap is passed to set directly, so
        // existing key order is kept.
        if (value == null || value.isBlank()) values.remove(key);
        else values.put(key, value);
        set(mapKey, values);
    }

    public void setProjectPolicy(String key, String policy) { setMapEntry("projectPolicies", key, policy); }
    public void setPinnedFileId(String key, String id) { setMapEntry("pinnedFileIds", key, id); }

    public void addCurseforgeMapping(@Nonnull String key, @Nonnull String slug) { setMapEntry("curseforgeMapping", key, slug); }

    public synchronized boolean confirmCurseforgeMapping(InstalledMod mod, String expected, String projectId) {
        // Compare-and-set: it writes only when the mod's currently resolved mapping equals
        // expected, where null means no mapping. projectId must be a positive decimal with no
        // leading zero, so 42 passes while 042 or 0 fails.
        if (mod == null || projectId == null || !projectId.matches("[1-9][0-9]*") || !Objects.equals(expected, getMappedCurseforgeSlug(mod))) return false;
        // Keyed by the mod's absolute normalized path, which the instance-based lookup checks
        // first.
        addCurseforgeMapping(mod.getFile().toPath().toAbsolutePath().normalize().toString(), projectId);
        return true;
    }

    public synchronized String removeCurseforgeMapping(@Nonnull String key) {
        Map<String, String> values = new LinkedHashMap<>(getCurseforgeMapping());
        // Exact, case-sensitive key match; nothing is written when the key is absent.
        String removed = values.remove(key);
        if (removed != null) setCurseforgeMapping(values);
        return removed;
    }

    public String getMappedCurseforgeSlug(String modName, String fileName) {
        // The first entry in stored order whose key equals either name, ignoring case, wins.
        for (Map.Entry<String, String> entry : getCurseforgeMapping().entrySet()) {
            if (entry.getKey().equalsIgnoreCase(modName) || entry.getKey().equalsIgnoreCase(fileName)) return entry.getValue();
        }
        return null;
    }

    public String getMappedCurseforgeSlug(InstalledMod mod) {
        if (mod == null) return null;
        // Read once, so every lookup step below uses the same snapshot.
        Map<String, String> mappings = getCurseforgeMapping();
        String path = mod.getFile().toPath().toAbsolutePath().normalize().toString();
        // Priority is exact path, then identity, then file name, then mod name; all but the path
        // compare ignoring case.
        if (mappings.containsKey(path)) return mappings.get(path);
        for (Map.Entry<String, String> entry : mappings.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(mod.getIdentity())) return entry.getValue();
        }
        for (String alias : new String[]{mod.getFileName(), mod.getModName()}) {
            if (alias == null) continue;
            for (Map.Entry<String, String> entry : mappings.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(alias)) return entry.getValue();
            }
        }
        return null;
    }

    public synchronized void addIgnoredMod(String name) {
        List<String> values = new ArrayList<>(getIgnoredMods());
        // Adding checks with exact case, while removeIgnoredMod matches ignoring case.
        if (!values.contains(name)) {
            values.add(name);
            setIgnoredMods(values);
        }
    }

    public synchronized void removeIgnoredMod(String name) {
        List<String> values = new ArrayList<>(getIgnoredMods());
        values.removeIf(v -> v.equalsIgnoreCase(name));
        // Writes unconditionally; publish drops the change when nothing was removed.
        setIgnoredMods(values);
    }

    public boolean isAutoCheckEnabled() { return isAutoUpdateOnStartup(); }
    /**
     * Converts to minutes: the default 12 hours gives 720, and 0 means periodic checks are off.
     */
    public int getCheckInterval() { return getCheckIntervalHours() * 60; }
    public boolean isAutoApplyUpdates() { return isAutoDownloadUpdates(); }
    public void setAutoApplyUpdates(boolean enabled) { setAutoDownloadUpdates(enabled); }
    public boolean isPeriodicUpdateCheck() { return getCheckIntervalHours() > 0; }
    /**
     * Enabling keeps a positive interval (5 stays 5) and turns 0 into 12; disabling stores 0.
     */
    public void setPeriodicUpdateCheck(boolean value) { setCheckIntervalHours(value ? Math.max(1, getCheckIntervalHours() == 0 ? 12 : getCheckIntervalHours()) : 0); }

    private static String releaseName(int releaseType) {
        // Codes 1, 2 and 3 map to the channel names validate accepts; any other code gives null.
        return switch(releaseType){case 1->"release"; case 2->"beta"; case 3->"alpha"; default->null;};
    }
    public boolean allowsReleaseType(int releaseType) { return getReleaseTypesAllowed().contains(releaseName(releaseType)); }
    public synchronized void toggleReleaseType(int releaseType) {
        String name = releaseName(releaseType); if (name == null) throw new IllegalArgumentException("Unknown release type");
        // Toggles membership; removing the last channel leaves an empty list, which validation
        // accepts.
        List<String> values = new ArrayList<>(getReleaseTypesAllowed()); if (!values.remove(name)) values.add(name); setReleaseTypesAllowed(values);
    }
}
