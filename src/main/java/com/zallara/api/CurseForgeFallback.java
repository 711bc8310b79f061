/*
 * Serves the ApiClient contract from CFWidget's per-project JSON endpoint when the primary catalog
 * is down. Each lookup goes through getProject, which checks the identifier, picks an ID or slug
 * URL, fetches the body with fetchUrl and turns it into a ModInfo with parseCfWidgetResponse. The
 * bulk lookups and getFiles are built on getProject. Both search methods always throw
 * SERVICE_UNAVAILABLE. Downloads are handed to CurseForgeApiService, while every metadata request
 * opens and releases its connection through the shared requestScope.
 */
package com.zallara.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallara.api.model.BatchSearchResponse;
import com.zallara.api.model.BulkResponse;
import com.zallara.api.model.FileInfo;
import com.zallara.api.model.ModInfo;
import com.zallara.api.model.ProviderFileParser;
import com.zallara.api.model.SearchResponse;
import com.zallara.logging.UpdateLogger;
import com.zallara.service.CurseForgeApiService;
import com.zallara.service.DownloadSecurityPolicy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

/**
 * Provider-outage adapter for CFWidget.
 */
public class CurseForgeFallback implements ApiClient {
    private final CurseForgeApiService cfService;
    private final UpdateLogger logger;
    /**
     * Every fetchUrl call opens its connection here and releases it in a finally block; close()
     * shuts the scope down.
     */
    private final ApiRequestScope requestScope = new ApiRequestScope();

    /**
     * Closes the request scope first and then the wrapped service, so this client owns both and
     * they must not be used after close.
     */
    @Override public void close() { requestScope.close(); cfService.close(); }
    
    public CurseForgeFallback(CurseForgeApiService cfService, UpdateLogger logger) {
        this.cfService = cfService;
        this.logger = logger;
        logger.debug("[CF-Fallback] Initialized as fallback API client");
    }
    
    @Override
    public String getName() {
        return "CurseForge (CFWidget)";
    }
    
    @Override
    public String getBaseUrl() {
        return "https://api.cfwidget.com";
    }
    
    /**
     * Bulk lookup by slugs (emulated using individual requests)
     */
    @Override
    public BulkResponse bulkLookupBySlugs(List<String> slugs) throws ApiException {
        if (slugs == null || slugs.isEmpty()) {
            return BulkResponse.empty();
        }
        
        List<ModInfo> mods = new ArrayList<>();
        List<String> notFound = new ArrayList<>();
        
        logger.debug("[CF-Fallback] Emulating bulk lookup for %d slugs (individual requests)", slugs.size());
        
        // Sends one HTTP request per slug, in input order. An empty Optional or a not-found
        // ApiException both record the slug as missing. Any other ApiException aborts the whole
        // batch, and mods gathered so far are dropped.
        for (String slug : slugs) {
            try {
                Optional<ModInfo> mod = getProject(slug);
                if (mod.isPresent()) {
                    mods.add(mod.get());
                } else {
                    notFound.add(slug);
                }
            } catch (ApiException e) {
                if (e.isNotFound()) {
                    notFound.add(slug);
                } else {
                    throw e; // Re-throw other errors
                }
            }
        }
        
        return new BulkResponse(mods, notFound);
    }
    
    /**
     * Bulk lookup by IDs (emulated using individual requests)
     */
    @Override
    public BulkResponse bulkLookupByIds(List<Integer> ids) throws ApiException {
        if (ids == null || ids.isEmpty()) {
            return BulkResponse.empty();
        }
        
        List<ModInfo> mods = new ArrayList<>();
        List<String> notFound = new ArrayList<>();
        
        // Each ID is turned into a string so getProject treats it as numeric. A negative ID such
        // as -5 becomes "-5", which passes the character check but not the digits-only check, so
        // it is looked up as a slug.
        for (Integer id : ids) {
            try {
                Optional<ModInfo> mod = getProject(String.valueOf(id));
                if (mod.isPresent()) {
                    mods.add(mod.get());
                } else {
                    notFound.add(String.valueOf(id));
                }
            } catch (ApiException e) {
                if (e.isNotFound()) {
                    notFound.add(String.valueOf(id));
                } else {
                    throw e;
                }
            }
        }
        
        return new BulkResponse(mods, notFound);
    }
    
    /**
     * Batch search (not supported by CurseForge fallback)
     */
    @Override
    public BatchSearchResponse batchSearch(List<String> queries) throws ApiException {
        // CurseForge fallback doesn't support batch search
        throw new ApiException(ApiException.ErrorCode.SERVICE_UNAVAILABLE,
            "CFWidget does not support catalog search; primary catalog is unavailable");
    }
    
    /**
     * Search mods (not supported by CurseForge fallback)
     */
    @Override
    public SearchResponse search(String query, int limit, int offset) throws ApiException {
        // CurseForge fallback doesn't support catalog search; only exact lookup is available.
        throw new ApiException(ApiException.ErrorCode.SERVICE_UNAVAILABLE,
            "CFWidget does not support catalog search; primary catalog is unavailable");
    }
    
    /**
     * Get project info using CFWidget API
     */
    @Override
    public Optional<ModInfo> getProject(String slugOrId) throws ApiException {
        // A null or blank identifier returns empty without sending a request.
        if (slugOrId == null || slugOrId.isBlank()) {
            return Optional.empty();
        }
        
        logger.debug("[CF-Fallback] Getting project: %s", slugOrId);
        
        try {
            // Only letters, digits, underscore and hyphen are allowed, so the identifier cannot
            // add path segments or query text to the URL built below.
            if (!slugOrId.matches("[A-Za-z0-9_-]+")) {
                throw ApiException.invalidResponse("Invalid project ID or slug");
            }
            // CFWidget API: https://api.cfwidget.com/project-id
            // Or: https://api.cfwidget.com/hytale/mods/slug
            String apiUrl;
            // For example, "12345" maps to api.cfwidget.com/12345, while "my-mod" maps to
            // api.cfwidget.com/hytale/mods/my-mod.
            if (slugOrId.matches("[0-9]+")) {
                // It's an ID
                apiUrl = "https://api.cfwidget.com/" + slugOrId;
            } else {
                // It's a slug
                apiUrl = "https://api.cfwidget.com/hytale/mods/" + slugOrId;
            }
            
            String response = fetchUrl(apiUrl);
            // fetchUrl returns null on HTTP 404, so an unknown project becomes an empty Optional
            // rather than an exception.
            if (response == null || response.isEmpty()) {
                return Optional.empty();
            }
            
            // Parse CFWidget response
            return Optional.ofNullable(parseCfWidgetResponse(response, slugOrId));
            
        } catch (ApiException rejected) {
            // ApiExceptions from the identifier check or from parsing pass through unchanged.
            // Anything else, such as the IOException fetchUrl throws for a non-200 status, is
            // wrapped as a network error.
            throw rejected;
        } catch (Exception e) {
            logger.debug("[CF-Fallback] Failed to get project %s: %s", slugOrId, e.getMessage());
            throw ApiException.networkError("Failed to fetch project: " + e.getMessage(), e);
        }
    }
    
    /**
     * Get file info for a project
     */
    @Override
    public List<FileInfo> getFiles(String slugOrId) throws ApiException {
        // There is no separate files request; the list is built from the same project response.
        Optional<ModInfo> mod = getProject(slugOrId);
        if (mod.isEmpty()) {
            return List.of();
        }
        
        // Main file first, then the recent files
        List<FileInfo> files = new ArrayList<>();
        // The main file comes first when present, followed by the recent files in response order.
        if (mod.get().mainFile() != null) {
            files.add(mod.get().mainFile());
        }
        files.addAll(mod.get().recentFiles());
        
        return files;
    }
    
    /**
     * Download file content as bytes (wraps CurseForgeApiService.downloadFile)
     * Downloads to temporary file then reads bytes
     */
    @Override
    public byte[] downloadFile(String url) throws ApiException {
        Path temporary = null;
        try {
            // The temporary file exists only to reserve a unique name. It is deleted at once, so
            // the service writes to a path that does not exist yet.
            temporary = Files.createTempFile("nyo-fallback-", ".tmp");
            Files.delete(temporary);
            if (!cfService.downloadFile(url, temporary.toFile(), null)) {
                throw ApiException.downloadFailed("Fallback download failed");
            }
            // The cap is 64 MiB (67,108,864 bytes). It is checked after the download has landed on
            // disk but before the content is read into memory.
            if (Files.size(temporary) > 64L * 1024L * 1024L) {
                throw ApiException.downloadFailed("In-memory download exceeds 64 MiB");
            }
            return Files.readAllBytes(temporary);
        } catch (ApiException rejected) {
            throw rejected;
        } catch (IOException failed) {
            throw ApiException.downloadFailed("Fallback download failed", failed);
        } finally {
            // Runs on success and on every failure, so the temporary file is removed in all cases.
            // A failed delete is ignored and does not hide the real result.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                    // Best-effort temp cleanup
                }
            }
        }
    }
    
    /**
     * Download file to destination (wraps CurseForgeApiService.downloadFile)
     */
    @Override
    public boolean downloadFile(String url, File destination, 
            BiConsumer<Long, Long> progressCallback) throws ApiException {
        // Rejects a null or blank URL before the policy check and before anything is logged or
        // downloaded.
        if (url == null || url.isBlank()) {
            throw ApiException.downloadFailed("Invalid URL");
        }

        // Validate the URL before downloading.
        DownloadSecurityPolicy.validateDownloadUrl(url);

        logger.debug("[CF-Fallback] Downloading: %s -> %s", url, destination.getName());
        
        // Wrap progress callback to match CurseForgeApiService interface
        CurseForgeApiService.DownloadProgressCallback adaptedCallback = null;
        if (progressCallback != null) {
            // Adapts the BiConsumer to the service's own callback type; without a callback, null
            // is passed on.
            adaptedCallback = (downloaded, total) -> progressCallback.accept(downloaded, total);
        }
        
        // A false result from the service becomes an exception, so this method either returns true
        // or throws.
        if (!cfService.downloadFile(url, destination, adaptedCallback)) {
            throw ApiException.downloadFailed("Download failed");
        }
        return true;
    }
    
    /**
     * Probes one fixed slug. A 404 (null body), an empty body, a body containing an "error" key,
     * or any exception all report the provider as unavailable.
     */
    @Override
    public boolean isAvailable() {
        // Test if CFWidget API is accessible
        try {
            // Try a simple request
            String testUrl = "https://api.cfwidget.com/hytale/mods/zallara";
            String response = fetchUrl(testUrl);
            return response != null && !response.isEmpty() && !response.contains("\"error\"");
        } catch (Exception e) {
            return false;
        }
    }
    
    // ===== Internal Methods =====
    
    private String fetchUrl(String url) throws Exception {
        // Connect and read timeouts are 15 s and 30 s. Redirects are not followed, so a 3xx answer
        // falls into the non-200 branch and throws.
        HttpURLConnection connection = requestScope.open(URI.create(url));
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(false);
        try {
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_FOUND) return null;
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("Provider HTTP " + status);
            try (InputStream input = connection.getInputStream()) {
                // Read one byte past the 8 MiB limit to detect oversized responses
                byte[] bytes = input.readNBytes(8 * 1024 * 1024 + 1);
                if (bytes.length > 8 * 1024 * 1024) throw new IOException("Provider response exceeds 8 MiB");
                return new String(bytes, StandardCharsets.UTF_8);
            }
        } finally {
            // Runs for the 404 return, the 200 read and every exception, so no connection is left
            // registered in the scope.
            requestScope.release(connection);
        }
    }
    
    /**
     * Returns null when the provider answers with an "error" object, which getProject turns into
     * an empty Optional. Any other failure, such as a non-object root or a field of the wrong JSON
     * type, becomes a parse error.
     */
    private ModInfo parseCfWidgetResponse(String json, String requestedSlug) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();

            // Error response
            if (root.has("error")) {
                return null;
            }

            long rawId = getLong(root, "id", 0);
            // A missing or zero ID is rejected. Values above 2,147,483,647 are rejected before the
            // cast, so the narrowing to int cannot wrap into a wrong ID. The
            // IllegalArgumentException is reported by the catch below as a parse error.
            if (rawId <= 0 || rawId > Integer.MAX_VALUE) throw new IllegalArgumentException("Invalid project ID");
            int id = (int) rawId;
            // The title falls back to the slug or ID the caller asked for.
            String title = getString(root, "title", requestedSlug);
            String summary = getString(root, "summary", null);
            int downloadCount = getInt(root, "downloads", 0);

            // Thumbnail/icon
            String logoUrl = null;
            if (root.has("thumbnail")) {
                logoUrl = root.get("thumbnail").getAsString();
            }

            // CurseForge slug
            String slug = requestedSlug;
            // The slug is the last path segment of the CurseForge URL, e.g.
            // ".../hytale/mods/my-mod" gives "my-mod". Without that URL, the requested identifier
            // is kept.
            if (root.has("urls") && root.getAsJsonObject("urls").has("curseforge")) {
                String cfUrl = root.getAsJsonObject("urls").get("curseforge").getAsString();
                int lastSlash = cfUrl.lastIndexOf('/');
                if (lastSlash != -1) slug = cfUrl.substring(lastSlash + 1);
            }

            // Prefer the first entry of "authors"; otherwise use the first of "members".
            String primaryAuthor = null;
            if (root.has("authors") && root.getAsJsonArray("authors").size() > 0) {
                JsonObject firstAuthor = root.getAsJsonArray("authors")
                    .get(0).getAsJsonObject();
                primaryAuthor = getString(firstAuthor, "name", null);
            }
            // The first member's username is used only when no author name was found, including
            // when the first author lacks a "name" field.
            if (root.has("members") && root.getAsJsonArray("members").size() > 0) {
                JsonObject firstMember = root.getAsJsonArray("members")
                    .get(0).getAsJsonObject();
                if (primaryAuthor == null) primaryAuthor = getString(firstMember, "username", null);
            }

            // Categories from the top-level "categories" array
            List<String> categories = new ArrayList<>();
            if (root.has("categories")) {
                for (JsonElement catElem : root.getAsJsonArray("categories")) {
                    // Only plain string or number entries are kept; object entries are skipped.
                    if (catElem.isJsonPrimitive()) categories.add(catElem.getAsString());
                }
            }

            // Main file/download info
            FileInfo mainFile = null;
            if (root.has("download")) {
                mainFile = parseFileFromCfWidget(root.getAsJsonObject("download"));
            }

            // Recent files list
            List<FileInfo> recentFiles = new ArrayList<>();
            if (root.has("files")) {
                // Each entry must be a JSON object, otherwise the whole response fails as a parse
                // error. Entries the file parser returns as null are dropped.
                for (JsonElement fileElem : root.getAsJsonArray("files")) {
                    FileInfo file = parseFileFromCfWidget(fileElem.getAsJsonObject());
                    if (file != null) recentFiles.add(file);
                }
            }

            return new ModInfo(id, title, slug, summary, downloadCount, false,
                logoUrl, primaryAuthor, categories, mainFile, recentFiles);
        } catch (Exception e) {
            throw ApiException.parseError("Invalid CFWidget JSON response", e);
        }
    }
    
    private FileInfo parseFileFromCfWidget(JsonObject obj) {
        // All file-entry parsing is delegated to the shared provider parser.
        return ProviderFileParser.parse(obj);
    }
    
    // Helper methods for JSON parsing
    private String getString(JsonObject obj, String key, String defaultValue) {
        // A missing key or a JSON null gives the default. A value that cannot be read as a string
        // throws, and the caller reports that as a parse error.
        if (obj.has(key) && !obj.get(key).isJsonNull()) {
            return obj.get(key).getAsString();
        }
        return defaultValue;
    }
    
    private int getInt(JsonObject obj, String key, int defaultValue) {
        if (obj.has(key) && !obj.get(key).isJsonNull()) {
            // Uses the same missing-or-null rule as getString; a value that cannot be read as an
            // int throws.
            return obj.get(key).getAsInt();
        }
        return defaultValue;
    }

    /** Reads {@code key} as a long. */
    private long getLong(JsonObject obj, String key, long defaultValue) {
        if (obj.has(key) && !obj.get(key).isJsonNull()) {
            // Used for the project ID so that values outside the int range can be seen and
            // rejected before narrowing.
            return obj.get(key).getAsLong();
        }
        return defaultValue;
    }

}
