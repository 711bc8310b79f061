/*
 * Builds a FileInfo from a loosely shaped JSON file record, trying snake_case, short and camelCase
 * keys in turn and using defaults when none is present. The two private helpers read any primitive
 * as text or as a long, so a missing, non-primitive or unparsable value yields the fallback
 * instead of an exception. parse then normalizes the release type, download URL, version list and
 * hashes before building the record.
 */
package com.zallara.api.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Parses normalized provider file records while accepting common API casings. */
public final class ProviderFileParser {
    private ProviderFileParser() {}

    private static String string(JsonObject o, String key, String fallback) {
        // An absent key, an object, an array or JSON null all return the fallback, since none of
        // them is a JSON primitive.
        JsonElement v = o.get(key); return v != null && v.isJsonPrimitive() ? v.getAsString() : fallback;
    }
    private static long number(JsonObject o, String key, long fallback) {
        // Works on the text, so both 42 and "42" parse; text such as "1.5" makes parseLong throw,
        // and the fallback is returned.
        try { return Long.parseLong(string(o, key, String.valueOf(fallback))); } catch (RuntimeException ignored) { return fallback; }
    }

    public static FileInfo parse(JsonObject o) {
        if (o == null) return null;
        long rawId = number(o, "id", 0);
        // A zero, negative or over-int id becomes 0, which also stops URL building below.
        int id = rawId > 0 && rawId <= Integer.MAX_VALUE ? (int) rawId : 0;
        // The nesting sets precedence: file_name, then name, then fileName; the display name falls
        // back to this file name.
        String name = string(o, "file_name", string(o, "name", string(o, "fileName", "")));
        String display = string(o, "display_name", string(o, "display", string(o, "displayName", name)));
        String release = string(o, "release_type", string(o, "type", string(o, "releaseType", null)));
        if (release != null) release = switch (release) {
            // Codes 1 to 3 map to named types; other text is lowercased, so "Beta" becomes "beta".
            case "1" -> "release"; case "2" -> "beta"; case "3" -> "alpha"; default -> release.toLowerCase(java.util.Locale.ROOT);
        };
        String date = string(o, "file_date", string(o, "uploaded_at", string(o, "fileDate", null)));
        long length = number(o, "file_length", number(o, "filesize", number(o, "fileLength", 0)));
        String url = string(o, "download_url", string(o, "url", string(o, "downloadUrl", null)));
        if (url == null && id > 0 && !name.isBlank())
            url = "https://edge.forgecdn.net/files/" + (id / 1000) + "/" + (id % 1000) + "/" + java.net.URLEncoder.encode(name, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
        List<String> versions = new ArrayList<>();
        // All three keys are merged; the LinkedHashSet below drops duplicates but keeps first-seen
        // order.
        for (String key : List.of("game_versions", "gameVersions", "versions")) {
            JsonElement values = o.get(key); if (values != null && values.isJsonArray()) for (JsonElement value : values.getAsJsonArray()) if (value.isJsonPrimitive()) versions.add(value.getAsString());
        }
        Map<String,String> hashes = new java.util.HashMap<>();
        JsonElement raw = o.get("hashes");
        // hashes may be an object keyed by algorithm or an array of algo/value entries.
        if (raw != null && raw.isJsonObject()) for (String key : List.of("sha1", "md5", "sha256")) { String v = string(raw.getAsJsonObject(), key, null); if (v != null) hashes.put(key, v); }
        if (raw != null && raw.isJsonArray()) for (JsonElement value : raw.getAsJsonArray()) if (value.isJsonObject()) {
            JsonObject hash = value.getAsJsonObject();
            String algorithm = string(hash, "algo", string(hash, "algorithm", ""));
            algorithm = switch (algorithm.toLowerCase(java.util.Locale.ROOT)) { case "1", "sha-1" -> "sha1"; case "2" -> "md5"; case "sha-256" -> "sha256"; default -> algorithm.toLowerCase(java.util.Locale.ROOT); };
            String digest = string(hash, "value", null);
            if (digest != null) hashes.put(algorithm, digest);
        }
        // Top-level digests only fill gaps left by the hashes field.
        for (String key : List.of("sha1", "md5", "sha256")) { String v = string(o, key, null); if (v != null) hashes.putIfAbsent(key, v); }
        long fingerprint = number(o, "fingerprint", 0);
        // A fingerprint inside a hashes object overrides the top-level one.
        if (raw != null && raw.isJsonObject()) fingerprint = number(raw.getAsJsonObject(), "fingerprint", fingerprint);
        // Null only when no digest and no nonzero fingerprint was found.
        FileInfo.FileHashes integrity = hashes.isEmpty() && fingerprint == 0 ? null : new FileInfo.FileHashes(hashes.get("sha1"), hashes.get("md5"), fingerprint, hashes.get("sha256"));
        return new FileInfo(id, display, name, release, date, length, (int) number(o, "download_count", 0), url, List.copyOf(new java.util.LinkedHashSet<>(versions)), integrity);
    }
}
