/*
 * Talks to one mod-catalog HTTP API under BASE_URL + API_V1 and turns its JSON into the shared
 * model types. Lookup, search, browse and description methods build a path and pass it to
 * executeGet or executePost. Those run executeBounded inside executeWithRetry and hand the body
 * text to the parse methods, where every project object goes through parseModFromJson. Connections
 * come from requestScope, and its closed flag is checked before each attempt, by the download
 * continue checks and by the health check, so close stops further work. When a config is given,
 * the timeouts, retry count and download cap are read from it again on each use.
 */
package com.zallara.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallara.api.model.BatchSearchRequest;
import com.zallara.api.model.BatchSearchResponse;
import com.zallara.api.model.BulkRequest;
import com.zallara.api.model.BulkResponse;
import com.zallara.api.model.FileInfo;
import com.zallara.api.model.ModInfo;
import com.zallara.api.model.ProviderFileParser;
import com.zallara.api.model.SearchResponse;
import com.zallara.config.PluginConfig;
import com.zallara.logging.UpdateLogger;
import com.zallara.service.SecureDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

/**
 * nyoCF API client.
 * 
 * Features:
 * - Bulk lookup by slugs
 * - Batch search with up to 200 queries per request
 * - Project info retrieval
 * - File downloads
 * 
 * Timeouts:
 * - Connect: configurable (default 10 seconds)
 * - Read: configurable (default 30 seconds)
 */
public class NyoCFClient implements ApiClient {
    
    /**
     * Every request path, including the health check, is appended to this base.
     */
    public static final String BASE_URL = "https://api-mirror.example";
    public static final String API_V1 = "/api/v1/hytale";
    
    // Default timeouts (used when no PluginConfig)
    private static final int DEFAULT_CONNECT_TIMEOUT_SECONDS = 10;
    /**
     * Read timeout in seconds. executeBounded applies it to each request, and the downloads pass
     * it on.
     */
    private static final int DEFAULT_REQUEST_TIMEOUT_SECONDS = 30;
    /**
     * Counts retries after the first try, so the default allows four attempts in all.
     */
    private static final int DEFAULT_MAX_RETRIES = 3;
    /**
     * Base delay for the doubling backoff in executeWithRetry: 1000, 2000 and 4000 ms after
     * attempts 1, 2 and 3.
     */
    private static final int RETRY_DELAY_MS = 1000;
    
    /**
     * Used only by isAvailable and by close. Its connect timeout is fixed here at construction and
     * does not follow later config changes.
     */
    private final HttpClient httpClient;
    /**
     * Opens, releases and tracks the HttpURLConnection for each API request. Once it is closed,
     * retries stop, download continue checks turn false and isAvailable reports false.
     */
    private final ApiRequestScope requestScope = new ApiRequestScope();
    /**
     * Serializes the bulk and batch request bodies and reads DescriptionResponse. With this naming
     * policy a Java field fooBar maps to the JSON key foo_bar.
     */
    private final Gson gson;
    private final UpdateLogger logger;
    /**
     * May be null. When set, connectTimeout, readTimeout, downloadLimit and executeWithRetry read
     * it again on every call instead of using the fields captured below.
     */
    private final PluginConfig config;
    /**
     * Total tries including the first, always at least 1. Only executeWithRetry reads it, and only
     * when config is null.
     */
    private final int maxAttempts;
    private final int requestTimeoutSeconds;
    private final int connectTimeoutSeconds;
    /**
     * Byte cap for downloads when no config is given.
     */
    private final long maxDownloadBytes;
    /**
     * Largest number of queries sent in one batch-search POST. batchSearch splits longer lists
     * into slices of this size.
     */
    private static final int BATCH_SEARCH_LIMIT = 200;

    /**
     * Closing requestScope first makes later executeWithRetry calls throw SERVICE_UNAVAILABLE and
     * turns the download continue checks false. shutdownNow then stops the health-check client.
     */
    @Override
    public void close() {
        requestScope.close();
        httpClient.shutdownNow();
    }

    
    /**
     * Lets executeWithRetry re-run one request. Each get call goes through executeBounded and
     * opens a fresh connection.
     */
    @FunctionalInterface
    private interface RequestSupplier {
        String get() throws ApiException;
    }
    
    /**
     * Create client with default settings.
     */
    public NyoCFClient(UpdateLogger logger) {
        // Without a config, fixed defaults apply: 10 s connect, 30 s read, four attempts and 512
        // MiB downloads.
        this(logger, null);
    }
    
    /**
     * Create client with custom PluginConfig.
     *
     * @param logger UpdateLogger instance
     * @param config PluginConfig (nullable, uses defaults if null)
     */
    public NyoCFClient(UpdateLogger logger, @Nullable PluginConfig config) {
        this.logger = logger;
        this.config = config;
        this.gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        // Use config values or defaults
        int connectTimeout = config != null ? config.getConnectionTimeoutSeconds() : DEFAULT_CONNECT_TIMEOUT_SECONDS;
        this.connectTimeoutSeconds = connectTimeout;
        // The default is 512 MiB, i.e. 536,870,912 bytes.
        this.maxDownloadBytes = config == null ? 512L * 1024 * 1024 : config.getMaxDownloadBytes();
        this.requestTimeoutSeconds = config != null ? config.getReadTimeoutSeconds() : DEFAULT_REQUEST_TIMEOUT_SECONDS;
        // A negative retry count is clamped to zero, which gives one attempt. For example, 3
        // retries give maxAttempts 4.
        int retriesAfterFirst = Math.max(0, config != null ? config.getMaxRetries() : DEFAULT_MAX_RETRIES);
        this.maxAttempts = retriesAfterFirst + 1;

        // Requests HTTP/2 and refuses redirects. API calls do not use this client; they go through
        // requestScope connections.
        this.httpClient = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_2)
                .connectTimeout(Duration.ofSeconds(connectTimeout))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();

        logger.debug("[NyoCF] Client initialized - Base URL: %s, connectTimeout=%ds, readTimeout=%ds, maxAttempts=%d",
                   BASE_URL, connectTimeout, requestTimeoutSeconds, maxAttempts);
    }
    
    @Override
    public String getName() {
        return "nyoCF";
    }
    
    @Override
    public String getBaseUrl() {
        return BASE_URL;
    }
    
    // ==================== Bulk Lookup ====================
    
    /**
     * Fast bulk lookup of multiple slugs at once.
     *
     * <p>Sends slugs as JSON array in POST body.
     *
     * <p>Example request:
     * <pre>
     * POST /api/v1/hytale/mods/by-slugs
     * {"slugs": ["some-mod", "another-mod"]}
     * </pre>
     *
     * @param slugs Liste von Projekt-Slugs
     * @return BulkResponse with found mods
     * @throws ApiException bei Netzwerkfehlern
     */
    @Override
    public BulkResponse bulkLookupBySlugs(List<String> slugs) throws ApiException {
        // Null or empty input returns an empty response without any network call.
        if (slugs == null || slugs.isEmpty()) {
            return BulkResponse.empty();
        }
        
        String endpoint = API_V1 + "/mods/by-slugs";
        // The slugs travel in a JSON body, so no URL encoding is applied to them.
        String requestBody = gson.toJson(new BulkRequest(slugs));
        
        logger.debug("[NyoCF] Bulk request: %d slugs -> %s", slugs.size(), endpoint);
        logger.debug("[NyoCF] Request body: %s", requestBody);
        
        try {
            long startTime = System.currentTimeMillis();
            String response = executePost(endpoint, requestBody);
            long duration = System.currentTimeMillis() - startTime;
            
            logger.debug("[NyoCF] Bulk response received in %dms (%d chars)", duration, response.length());
            // The 500-character preview is logged only when the logger's level priority is zero or
            // lower.
            if (logger.getLogLevel().getPriority() <= 0) {
                logger.debug("[NyoCF] Response preview: %s", response.length() > 500 ? response.substring(0, 500) + "..." : response);
            }
            
            // The requested slugs are passed along so not-found entries can be derived when the
            // body has no not_found list.
            BulkResponse bulkResponse = parseBulkResponse(response, slugs);
            logger.debug("[NyoCF] Parsed: %d mods found, %d not found", 
                       bulkResponse.foundCount(), bulkResponse.notFoundCount());
            
            // Log found mods
            if (bulkResponse.hasMods()) {
                for (ModInfo mod : bulkResponse.mods()) {
                    logger.debug("[NyoCF] Found: %s (slug=%s, id=%d)", mod.name(), mod.slug(), mod.id());
                }
            }
            
            // Log not found slugs
            if (bulkResponse.hasNotFound() && bulkResponse.notFoundCount() <= 20) {
                logger.debug("[NyoCF] Not found slugs: %s", String.join(", ", bulkResponse.notFound()));
            }
            
            return bulkResponse;
        } catch (ApiException e) {
            logger.warn("nyoCF bulk lookup failed: %s", e.getMessage());
            // Rethrown unchanged after logging, so callers still see the original error code.
            throw e;
        }
    }

    /**
     * Sends no bulk request. Each ID is looked up with its own getProject call, in order, so n IDs
     * cost at least n requests, more with retries. IDs with no project land in notFound as decimal
     * strings. Any other failure ends the loop and drops the results gathered so far.
     */
    @Override
    public BulkResponse bulkLookupByIds(List<Integer> ids) throws ApiException {
        if (ids == null || ids.isEmpty()) {
            return BulkResponse.empty();
        }
        List<ModInfo> mods = new ArrayList<>();
        List<String> notFound = new ArrayList<>();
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

    // ==================== Batch Search (Search Fallback) ====================

    /**
     * Batch search for multiple mods at once.
     *
     * <p>Uses the dedicated batch-search endpoint which is more efficient
     * than individual search requests.
     *
     * <p>Example request:
     * <pre>
     * POST /api/v1/hytale/mods/batch-search
     * {"queries": ["simple join mod", "another mod", "searchkit"]}
     * </pre>
     *
     * @param queries List of search terms (sent in batches of 200)
     * @return BatchSearchResponse with matched mods per query
     * @throws ApiException on network errors
     */
    @Override
    public BatchSearchResponse batchSearch(List<String> queries) throws ApiException {
        // Null or empty input returns an empty response with no request.
        if (queries == null || queries.isEmpty()) {
            return BatchSearchResponse.empty();
        }

        // Split into chunks of BATCH_SEARCH_LIMIT if needed
        if (queries.size() <= BATCH_SEARCH_LIMIT) {
            return executeBatchSearch(queries);
        }

        // Process in chunks
        logger.debug("[NyoCF] Splitting %d queries into batches of %d", queries.size(), BATCH_SEARCH_LIMIT);
        List<BatchSearchResponse> responses = new ArrayList<>();
        // Used only for log output. For 450 queries this is ceil(2.25) = 3.
        int batchCount = (int) Math.ceil(queries.size() / (double) BATCH_SEARCH_LIMIT);

        // For 450 queries the slices are [0,200), [200,400) and [400,450), with batch numbers 1, 2
        // and 3.
        for (int i = 0; i < queries.size(); i += BATCH_SEARCH_LIMIT) {
            int end = Math.min(i + BATCH_SEARCH_LIMIT, queries.size());
            List<String> batch = queries.subList(i, end);
            int batchNum = (i / BATCH_SEARCH_LIMIT) + 1;

            logger.debug("[NyoCF] Processing batch %d/%d (%d queries)", batchNum, batchCount, batch.size());
            try {
                responses.add(executeBatchSearch(batch));
            } catch (ApiException e) {
                logger.warn("nyoCF lookup batch %d failed: %s", batchNum, e.getMessage());
                // A failed batch ends the whole search, and responses from earlier batches are
                // dropped rather than merged.
                throw e;
            }
        }

        // Merging happens only after every batch has succeeded.
        return BatchSearchResponse.merge(responses);
    }
    
    /**
     * Executes a single batch search request.
     */
    private BatchSearchResponse executeBatchSearch(List<String> queries) throws ApiException {
        // Called with at most BATCH_SEARCH_LIMIT queries when batchSearch splits the input.
        String endpoint = API_V1 + "/mods/batch-search";
        String requestBody = gson.toJson(new BatchSearchRequest(queries));

        logger.debug("[NyoCF] Batch search: %d queries -> %s", queries.size(), endpoint);
        logger.debug("[NyoCF] Queries: %s", String.join(", ", queries));

        try {
            long startTime = System.currentTimeMillis();
            String response = executePost(endpoint, requestBody);
            long duration = System.currentTimeMillis() - startTime;

            logger.debug("[NyoCF] Batch search response in %dms (%d chars)", duration, response.length());

            BatchSearchResponse batchResponse = parseBatchSearchResponse(response);
            logger.debug("[NyoCF] Batch search: %d/%d queries found results",
                       batchResponse.totalModsFound(), queries.size());

            // Log best match per found query (first entry)
            if (batchResponse.hasResults()) {
                // The first match of each query is logged as its best hit, so the order in the
                // response decides what appears here.
                for (String query : batchResponse.getSuccessfulQueries()) {
                    List<ModInfo> matches = batchResponse.getMatches(query);
                    if (!matches.isEmpty()) {
                        ModInfo best = matches.get(0);
                        logger.debug("[NyoCF] Query '%s' -> %s (slug=%s, %d total matches)",
                                   query, best.name(), best.slug(), matches.size());
                    }
                }
            }

            // Log queries with no results
            List<String> noResults = batchResponse.getQueriesWithNoResults();
            if (!noResults.isEmpty()) {
                logger.debug("[NyoCF] No results for: %s", String.join(", ", noResults));
            }

            return batchResponse;
        } catch (ApiException e) {
            logger.warn("nyoCF batch search failed: %s", e.getMessage());
            throw e;
        }
    }
    
    // ==================== Search (Einzelsuche) ====================
    
    /**
     * Search for mods by query string.
     * 
     * @param query Suchbegriff
     * @param limit Max results (1-100)
     * @param offset Pagination offset
     * @return SearchResponse mit Ergebnissen
     */
    @Override
    public SearchResponse search(String query, int limit, int offset) throws ApiException {
        // An empty category means no category filter, because categoryParameter returns an empty
        // string for blank input.
        return search(query, limit, offset, "");
    }

    /**
     * Search for mods by query string, optionally scoped to a project category.
     *
     * @param query Suchbegriff
     * @param limit Maximale Anzahl Ergebnisse (1-100)
     * @param offset Pagination-Offset
     * @param category API category slug (empty for all categories)
     * @return SearchResponse mit Ergebnissen
     */
    @Override
    public SearchResponse search(String query, int limit, int offset, String category) throws ApiException {
        // Blank queries return an empty response without contacting the API.
        if (query == null || query.isBlank()) {
            return SearchResponse.empty();
        }
        
        // Clamps limit to 1..100 and offset to at least 0. For example, limit 0 becomes 1, 250
        // becomes 100 and offset -5 becomes 0.
        int limitInt = Math.max(1, Math.min(100, limit));
        int offsetInt = Math.max(0, offset);
        // The query is form-encoded in UTF-8, so a space becomes + and an ampersand becomes %26.
        // include_files=true is always sent.
        String searchPath = API_V1 + "/mods/search?q=" + encodeUrl(query) +
                            "&limit=" + limitInt + "&offset=" + offsetInt + "&include_files=true";
        searchPath += categoryParameter(category);
        
        logger.debug("[NyoCF] Searching: %s (limit=%d, offset=%d)", query, limitInt, offsetInt);
        
        try {
            return parseSearchResponse(executeGet(searchPath));
        } catch (ApiException e) {
            logger.warn("nyoCF search failed: %s", e.getMessage());
            throw e;
        }
    }

    /**
     * Applies the same limit and offset clamping as search. It has no blank-input shortcut, so
     * every call makes a request.
     */
    @Override
    public SearchResponse browse(int limit, int offset, String category) throws ApiException {
        String path = API_V1 + "/mods?limit=" + Math.max(1, Math.min(100, limit)) +
                "&offset=" + Math.max(0, offset) + "&include_files=true" +
                categoryParameter(category);
        try {
            return parseSearchResponse(executeGet(path));
        } catch (ApiException e) {
            logger.warn("nyoCF project list failed: %s", e.getMessage());
            throw e;
        }
    }
    
    // ==================== Project Info ====================
    
    /**
     * Get detailed project information.
     * 
     * @param slugOrId Project slug or ID as string
     * @return ModInfo with project details, or empty if not found
     */
    @Override
    public Optional<ModInfo> getProject(String slugOrId) throws ApiException {
        // Blank input returns empty without a request.
        if (slugOrId == null || slugOrId.isBlank()) {
            return Optional.empty();
        }
        
        String endpoint = API_V1 + "/mods/" + encodeUrl(slugOrId);
        
        logger.debug("[NyoCF] Getting project: %s", slugOrId);
        
        try {
            // A project ID outside 1..Integer.MAX_VALUE raises a parse error here rather than
            // giving an empty result.
            return Optional.ofNullable(parseModInfo(executeGet(endpoint)));
        } catch (ApiException e) {
            // A 404 maps to an empty Optional, so bulkLookupByIds counts that ID as not found.
            // Every other failure, including exhausted retries, propagates.
            if (e.isNotFound()) {
                return Optional.empty();
            }
            throw e;
        }
    }
    
    /**
     * Get all files for a project.
     * 
     * @param slugOrId Project slug or ID
     * @return List of FileInfo objects
     */
    @Override
    public List<FileInfo> getFiles(String slugOrId) throws ApiException {
        if (slugOrId == null || slugOrId.isBlank()) {
            return List.of();
        }
        
        String endpoint = API_V1 + "/mods/" + encodeUrl(slugOrId) + "/files";
        
        logger.debug("[NyoCF] Getting files for: %s", slugOrId);
        
        try {
            // An unknown project yields an empty list, the same as a project with no files.
            return parseFileList(executeGet(endpoint));
        } catch (ApiException e) {
            if (e.isNotFound()) {
                return List.of();
            }
            throw e;
        }
    }
    
    /**
     * Get project description.
     * 
     * @param slugOrId Project slug or ID
     * @return Description text or empty
     */
    @Override
    public Optional<String> getDescription(String slugOrId) throws ApiException {
        if (slugOrId == null || slugOrId.isBlank()) {
            return Optional.empty();
        }
        
        String endpoint = API_V1 + "/mods/" + encodeUrl(slugOrId) + "/description";
        
        logger.debug("[NyoCF] Getting description: %s", slugOrId);
        
        try {
            String response = executeGet(endpoint);
            // Gson maps the body onto DescriptionResponse, and only its description field is used.
            DescriptionResponse desc = gson.fromJson(response, DescriptionResponse.class);
            // A null body, a missing description and a blank description all become an empty
            // Optional.
            if (desc != null && desc.description != null && !desc.description.isBlank()) {
                return Optional.of(desc.description);
            }
            return Optional.empty();
        } catch (ApiException e) {
            if (e.isNotFound()) {
                return Optional.empty();
            }
            throw e;
        }
    }
    
    // ==================== Download ====================
    
    /**
     * Download a JAR file from URL.
     * 
     * @param url Direct download URL
     * @return Byte array with file contents
     */
    @Override
    public byte[] downloadFile(String url) throws ApiException {
        // Downloads into a temporary file and then reads it into memory. The cap is the download
        // limit but never more than 64 MiB (67,108,864 bytes), so the whole body fits in one
        // array.
        Path temporary = null;
        try {
            // The temp file is deleted right after it is created, so only its unique path is
            // handed to the downloader.
            temporary = Files.createTempFile("nyo-download-", ".tmp");
            Files.delete(temporary);
            // The lambda reports false once requestScope is closed.
            SecureDownloader.download(url, temporary, -1L, Math.min(downloadLimit(), 64L * 1024 * 1024),
                    connectTimeout(), readTimeout(), null, () -> !requestScope.isClosed());
            return Files.readAllBytes(temporary);
        } catch (Exception rejected) {
            // Every exception from creating, downloading or reading the file is wrapped as a
            // download failure, with the cause kept.
            throw ApiException.downloadFailed("Download rejected: " + rejected.getMessage(), rejected);
        } finally {
            // The temp file is removed on every path. A failed delete is ignored so it cannot
            // replace the result or the original error.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                }
            }
        }
    }
    
    /**
     * Download a JAR file from URL directly to a file.
     * 
     * @param url Direct download URL
     * @param destination Target file
     * @param progressCallback Optional callback for download progress (bytesRead, totalBytes)
     * @return true if successful
     */
    @Override
    public boolean downloadFile(String url, File destination, BiConsumer<Long, Long> progressCallback) throws ApiException {
        // Unlike the byte-array variant, this writes straight to destination and uses the full
        // download limit without the 64 MiB cap. It returns true or throws, never false.
        try {
            SecureDownloader.download(url, destination.toPath(), -1L, downloadLimit(),
                    connectTimeout(), readTimeout(), progressCallback, () -> !requestScope.isClosed());
            return true;
        } catch (Exception rejected) {
            throw ApiException.downloadFailed("Download rejected: " + rejected.getMessage(), rejected);
        }
    }
    
    // ==================== Health Check ====================
    
    /**
     * Check if nyoCF is available.
     * 
     * Uses a lightweight list request to check API availability.
     * 
     * @return true if API is responding
     */
    @Override
    public boolean isAvailable() {
        // A closed client reports unavailable without making any request.
        if (requestScope.isClosed()) return false;
        try {
            // Use a minimal list request to check availability
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(BASE_URL + API_V1 + "/mods?limit=1"))
                    .timeout(Duration.ofSeconds(5))
                    .GET()
                    .build();
                    
            // Uses the standalone HttpClient with a fixed 5-second timeout instead of the
            // configured read timeout, and discards the body. Only an exact 200 counts as
            // available, and any exception reads as false.
            HttpResponse<Void> response = httpClient.send(request, HttpResponse.BodyHandlers.discarding());
            return response.statusCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            logger.debug("[NyoCF] Health check failed: %s", e.getMessage());
            return false;
        }
    }
    
    // ==================== HTTP Helpers ====================
    
    /**
     * Execute GET request with retry logic.
     */
    private String executeGet(String path) throws ApiException {
        // A null body makes executeBounded send a GET.
        return executeWithRetry(() -> executeBounded(path, null));
    }

    /**
     * Execute POST request with retry logic.
     */
    private String executePost(String path, String body) throws ApiException {
        // A non-null body, even an empty one, makes executeBounded send a POST.
        return executeWithRetry(() -> executeBounded(path, body));
    }

    /**
     * Runs one request attempt and ends with either the body text or an ApiException, whose code
     * decides retrying in executeWithRetry. Timeouts are read on each attempt and converted from
     * seconds to milliseconds.
     */
    private String executeBounded(String path, String body) throws ApiException {
        HttpURLConnection connection = null;
        try {
            connection = requestScope.open(URI.create(BASE_URL + path));
            // Redirects are not followed, so a 3xx response reaches the unexpected-status error
            // below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeout() * 1000);
            connection.setReadTimeout(readTimeout() * 1000);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // Fixed-length streaming sends the exact UTF-8 byte count, which can differ from
                // body.length() for non-ASCII text.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            // 404, 429 and 5xx each get their own code, which isNotFound and isRetryable read
            // later. Any other non-200 status, such as 201 or 204, becomes UNKNOWN with the status
            // attached.
            if (status == HttpURLConnection.HTTP_NOT_FOUND) throw ApiException.notFound(path);
            if (status == 429) throw ApiException.rateLimited();
            if (status >= 500) throw ApiException.serverError(status, "Provider HTTP error");
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ApiException(ApiException.ErrorCode.UNKNOWN,
                        "Unexpected HTTP status: " + status, status);
            }
            try (InputStream input = connection.getInputStream()) {
                // Reads at most 8 MiB plus one byte. Getting 8,388,609 bytes proves the body is
                // too large without buffering the rest.
                byte[] bytes = input.readNBytes(8 * 1024 * 1024 + 1);
                if (bytes.length > 8 * 1024 * 1024) {
                    // This IOException is caught below and reported as a network error.
                    throw new IOException("Provider response exceeds 8 MiB");
                }
                return new String(bytes, StandardCharsets.UTF_8);
            }
        } catch (ApiException rejected) {
            throw rejected;
        } catch (SocketTimeoutException timeout) {
            throw ApiException.timeout("Request timed out");
        } catch (IOException | RuntimeException failed) {
            throw ApiException.networkError("Provider request failed: " + failed.getMessage(), failed);
        } finally {
            // The connection goes back to requestScope on every path, including when open failed
            // and it is still null.
            requestScope.release(connection);
        }
    }

    /**
     * Execute request with exponential backoff retry.
     */
    private String executeWithRetry(RequestSupplier supplier) throws ApiException {
        // Calls supplier until it returns, a non-retryable error occurs or the attempts run out.
        // With four attempts, a request that keeps failing sleeps 1000, 2000 and 4000 ms, 7
        // seconds in total, before the fourth error is thrown.
        ApiException lastException = null;
        // Re-reads the retry count from config on every call, clamping negatives to 0 as the
        // constructor does. Without config this equals retries plus one, which defaults to 4.
        int attempts = config == null ? maxAttempts : Math.max(0, config.getMaxRetries()) + 1;
        for (int attempt = 1; attempt <= attempts; attempt++) {
            // Checked before each attempt, so a close during a backoff sleep stops any further
            // tries.
            if (requestScope.isClosed()) throw new ApiException(
                ApiException.ErrorCode.SERVICE_UNAVAILABLE, "API client closed");
            try {
                return supplier.get();
            } catch (ApiException e) {
                lastException = e;
                
                // The last attempt rethrows its own error instead of sleeping once more.
                if (!e.isRetryable() || attempt == attempts) {
                    throw e;
                }
                
                // Attempt 1 gives 1000 ms, attempt 2 gives 2000 ms and attempt 3 gives 4000 ms.
                int delay = RETRY_DELAY_MS * (int) Math.pow(2, attempt - 1);
                logger.debug("[NyoCF] Retry %d/%d after %dms - %s", 
                          attempt, attempts, delay, e.getMessage());
                
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and throws the current API error, which ends the
                    // retries.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
        
        throw lastException != null ? lastException : 
            ApiException.networkError("Request failed after retries");
    }

    /**
     * Config is read again on each call, so timeout changes apply to the next request without
     * rebuilding the client.
     */
    private int connectTimeout() {
        return config == null ? connectTimeoutSeconds : config.getConnectionTimeoutSeconds();
    }

    private int readTimeout() {
        return config == null ? requestTimeoutSeconds : config.getReadTimeoutSeconds();
    }
    /**
     * The byte-array download further caps this value at 64 MiB.
     */
    private long downloadLimit() { return config == null ? maxDownloadBytes : config.getMaxDownloadBytes(); }
    
    // ==================== JSON Parsing ====================
    
    private BulkResponse parseBulkResponse(String json, List<String> requestedSlugs) throws ApiException {
        // Any Gson error, a non-object root or a bad project ID surfaces as a RuntimeException and
        // becomes a parse error.
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            
            // Parse mods array
            List<ModInfo> mods = new ArrayList<>();
            // A missing mods key yields no mods. An element that is not an object makes
            // getAsJsonObject throw, which fails the whole parse.
            JsonArray modsArray = root.getAsJsonArray("mods");
            if (modsArray != null) {
                for (JsonElement elem : modsArray) {
                    ModInfo mod = parseModFromJson(elem.getAsJsonObject());
                    if (mod != null) {
                        mods.add(mod);
                    }
                }
            }
            
            // Parse not_found array
            List<String> notFound = new ArrayList<>();
            JsonArray notFoundArray = root.getAsJsonArray("not_found");
            if (notFoundArray != null) {
                for (JsonElement elem : notFoundArray) {
                    // Entries are taken as strings exactly as given, without matching them against
                    // the request.
                    notFound.add(elem.getAsString());
                }
            } else {
                // Calculate not found if API doesn't return it
                List<String> foundSlugs = mods.stream()
                        .map(m -> m.slug().toLowerCase(Locale.ROOT))
                        .toList();
                // The comparison ignores case under Locale.ROOT but keeps the caller's spelling.
                // Asking for My-Mod when the API returns my-mod counts as found. A slug requested
                // twice and missing is listed twice.
                for (String slug : requestedSlugs) {
                    if (!foundSlugs.contains(slug.toLowerCase(Locale.ROOT))) {
                        notFound.add(slug);
                    }
                }
            }
            
            return new BulkResponse(mods, notFound);
            
        } catch (RuntimeException e) {
            throw ApiException.parseError("Invalid JSON response", e);
        }
    }
    
    /**
     * Parse batch search response into BatchSearchResponse.
     *
     * <p>Expected structure:
     * <pre>
     * {
     *   "results": {
     *     "query1": [{...mod...}, ...],
     *     "query2": [{...mod...}, ...]
     *   },
     *   "meta": {
     *     "total_queries": 4,
     *     "successful_queries": 3,
     *     "total_results": 15,
     *     "processing_time_ms": 1250
     *   }
     * }
     * </pre>
     */
    private BatchSearchResponse parseBatchSearchResponse(String json) throws ApiException {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();

            // Parse results object
            Map<String, List<ModInfo>> results = new HashMap<>();
            // Results are keyed by the keys of the results object, and a HashMap keeps no order
            // among them.
            JsonObject resultsObj = root.getAsJsonObject("results");
            if (resultsObj != null) {
                for (Map.Entry<String, JsonElement> entry : resultsObj.entrySet()) {
                    String query = entry.getKey();
                    List<ModInfo> mods = new ArrayList<>();

                    JsonElement value = entry.getValue();
                    // A key whose value is not an array still gets an empty list, so it appears in
                    // results with no matches.
                    if (value != null && value.isJsonArray()) {
                        JsonArray modsArray = value.getAsJsonArray();
                        for (JsonElement elem : modsArray) {
                            ModInfo mod = parseModFromJson(elem.getAsJsonObject());
                            if (mod != null) {
                                mods.add(mod);
                            }
                        }
                    }

                    results.put(query, mods);
                }
            }

            // Parse meta
            BatchSearchResponse.Meta meta = BatchSearchResponse.Meta.empty();
            // A missing meta object leaves Meta.empty(), and each missing field inside it defaults
            // to 0.
            JsonObject metaObj = root.getAsJsonObject("meta");
            if (metaObj != null) {
                meta = new BatchSearchResponse.Meta(
                    getInt(metaObj, "total_queries", 0),
                    getInt(metaObj, "successful_queries", 0),
                    getInt(metaObj, "total_results", 0),
                    getLong(metaObj, "processing_time_ms", 0)
                );
            }

            return new BatchSearchResponse(results, meta);

        } catch (RuntimeException e) {
            throw ApiException.parseError("Invalid batch search JSON response", e);
        }
    }

    private SearchResponse parseSearchResponse(String json) throws ApiException {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            
            // Parse data array
            List<ModInfo> mods = new ArrayList<>();
            JsonArray dataArray = root.getAsJsonArray("data");
            if (dataArray != null) {
                for (JsonElement elem : dataArray) {
                    ModInfo mod = parseModFromJson(elem.getAsJsonObject());
                    if (mod != null) {
                        mods.add(mod);
                    }
                }
            }
            
            // Parse pagination
            SearchResponse.Pagination pagination = null;
            JsonObject pagObj = root.getAsJsonObject("pagination");
            // Pagination stays null when absent. per_page wins over limit, which defaults to 20.
            // Without offset, the offset is derived from a 1-based page: page 3 with per_page 20
            // gives (3 - 1) * 20 = 40, and page 0 or below gives 0.
            if (pagObj != null) {
                int limit = getInt(pagObj, "per_page", getInt(pagObj, "limit", 20));
                int offset = pagObj.has("offset")
                    ? getInt(pagObj, "offset", 0)
                    : Math.max(0, getInt(pagObj, "page", 1) - 1) * limit;
                // has_next is preferred, has_more is the fallback, and false is used when neither
                // is present.
                pagination = new SearchResponse.Pagination(
                    getInt(pagObj, "total", 0),
                    limit,
                    offset,
                    getBoolean(pagObj, "has_next", getBoolean(pagObj, "has_more", false))
                );
            }
            
            // Parse search metadata
            SearchResponse.SearchMeta searchMeta = null;
            // Search metadata also stays null when the search key is missing.
            JsonObject searchObj = root.getAsJsonObject("search");
            if (searchObj != null) {
                searchMeta = new SearchResponse.SearchMeta(
                    getString(searchObj, "query", ""),
                    getInt(searchObj, "processing_time_ms", 0)
                );
            }
            
            return new SearchResponse(mods, pagination, searchMeta);
            
        } catch (RuntimeException e) {
            throw ApiException.parseError("Invalid JSON response", e);
        }
    }
    
    private ModInfo parseModInfo(String json) throws ApiException {
        try {
            return parseModFromJson(JsonParser.parseString(json).getAsJsonObject());
        } catch (RuntimeException e) {
            throw ApiException.parseError("Invalid JSON response", e);
        }
    }
    
    /**
     * Builds one ModInfo and fills missing optional fields with defaults: empty name and slug,
     * null summary, zero downloads. It throws for an ID that is missing, zero, negative or above
     * Integer.MAX_VALUE, such as 3000000000, so the int cast below never wraps.
     */
    private ModInfo parseModFromJson(JsonObject obj) {
        if (obj == null) return null;
        long rawId = getLong(obj, "id", 0);
        if (rawId <= 0 || rawId > Integer.MAX_VALUE) throw ApiException.invalidResponse("Invalid provider project ID");
        int id = (int) rawId;
        
        String name = getString(obj, "name", "");
        String slug = getString(obj, "slug", "");
        String summary = getString(obj, "summary", null);
        int downloadCount = getInt(obj, "download_count", 0);
        boolean isFeatured = getBoolean(obj, "is_featured", false);
        
        // Logo - flat thumbnail URL or logo object
        String logoUrl = getString(obj, "logo_thumbnail_url", null);
        String primaryAuthor = getString(obj, "primary_author", null);
        JsonObject logo = objectMember(obj, "logo");
        // A flat logo_thumbnail_url wins. Otherwise the logo object's thumbnail_url is used, then
        // its url.
        if (logoUrl == null && logo != null) {
            logoUrl = getString(logo, "thumbnail_url", getString(logo, "url", null));
        }
        JsonArray authors = arrayMember(obj, "authors");
        // Used only when no primary_author string is given. The first named author flagged
        // is_primary wins, and if none is flagged, the first author with a non-blank name is used.
        // Non-object entries and blank names are skipped.
        if (primaryAuthor == null && authors != null) {
            String firstAuthor = null;
            for (JsonElement authorElement : authors) {
                if (!authorElement.isJsonObject()) continue;
                JsonObject author = authorElement.getAsJsonObject();
                String authorName = getString(author, "name", null);
                if (authorName == null || authorName.isBlank()) continue;
                if (firstAuthor == null) firstAuthor = authorName;
                if (getBoolean(author, "is_primary", false)) {
                    primaryAuthor = authorName;
                    break;
                }
            }
            if (primaryAuthor == null) primaryAuthor = firstAuthor;
        }
        
        // Categories array
        List<String> categories = new ArrayList<>();
        JsonArray catArray = arrayMember(obj, "categories");
        if (catArray != null) {
            // A primitive entry is added as its string form, and an object contributes its name.
            // Other shapes are ignored.
            for (JsonElement elem : catArray) {
                // Can be string or object with name
                if (elem.isJsonPrimitive()) {
                    categories.add(elem.getAsString());
                } else if (elem.isJsonObject()) {
                    String catName = getString(elem.getAsJsonObject(), "name", null);
                    if (catName != null) categories.add(catName);
                }
            }
        }
        
        // Main file can be object or under latest_file
        FileInfo mainFile = null;
        JsonObject mainFileObj = objectMember(obj, "main_file");
        // main_file takes precedence, and latest_file is used only when main_file is missing or is
        // not an object.
        if (mainFileObj == null) mainFileObj = objectMember(obj, "latest_file");
        if (mainFileObj != null) {
            mainFile = parseFileFromJson(mainFileObj);
        }
        
        // Recent files array
        List<FileInfo> recentFiles = new ArrayList<>();
        JsonArray filesArray = arrayMember(obj, "recent_files");
        if (filesArray != null) {
            for (JsonElement elem : filesArray) {
                // Non-object entries are skipped here. In the top-level arrays parsed elsewhere,
                // they fail the parse instead.
                if (!elem.isJsonObject()) continue;
                FileInfo file = parseFileFromJson(elem.getAsJsonObject());
                if (file != null) {
                    recentFiles.add(file);
                }
            }
        }
        
        return new ModInfo(
            id, name, slug, summary, downloadCount, isFeatured,
            logoUrl, primaryAuthor, categories, mainFile, recentFiles
        );
    }
    
    private FileInfo parseFileFromJson(JsonObject obj) {
        // Files from project objects and from the files endpoint both go through
        // ProviderFileParser.parse. The callers drop null results.
        return ProviderFileParser.parse(obj);
    }
    
    private List<FileInfo> parseFileList(String json) throws ApiException {
        try {
            List<FileInfo> files = new ArrayList<>();
            
            // Can be array or object with data array
            JsonElement root = JsonParser.parseString(json);
            JsonArray array;
            
            // Accepts a bare array or an object with a data key. Any other shape returns an empty
            // list instead of failing.
            if (root.isJsonArray()) {
                array = root.getAsJsonArray();
            } else if (root.isJsonObject() && root.getAsJsonObject().has("data")) {
                array = root.getAsJsonObject().getAsJsonArray("data");
            } else {
                return files;
            }
            
            for (JsonElement elem : array) {
                FileInfo file = parseFileFromJson(elem.getAsJsonObject());
                if (file != null) {
                    files.add(file);
                }
            }
            
            return files;
        } catch (RuntimeException e) {
            throw ApiException.parseError("Invalid JSON response", e);
        }
    }

    /**
     * Returns null unless the key holds an object, so a wrong type is ignored rather than thrown
     * on.
     */
    private static JsonObject objectMember(JsonObject obj, String key) {
        JsonElement value = obj.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static JsonArray arrayMember(JsonObject obj, String key) {
        JsonElement value = obj.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }
    
    // ==================== JSON Helpers ====================
    
    private String getString(JsonObject obj, String key, String defaultValue) {
        // Any primitive is accepted and converted to text, so the number 42 becomes 42 and true
        // becomes true. Objects, arrays and JSON null give the default.
        JsonElement elem = obj.get(key);
        if (elem != null && !elem.isJsonNull() && elem.isJsonPrimitive()) {
            return elem.getAsString();
        }
        return defaultValue;
    }
    
    private int getInt(JsonObject obj, String key, int defaultValue) {
        JsonElement elem = obj.get(key);
        if (elem != null && !elem.isJsonNull() && elem.isJsonPrimitive()) {
            // A non-numeric string primitive makes getAsInt throw NumberFormatException, which the
            // parse methods turn into a parse error.
            return elem.getAsInt();
        }
        return defaultValue;
    }
    
    private long getLong(JsonObject obj, String key, long defaultValue) {
        JsonElement elem = obj.get(key);
        if (elem != null && !elem.isJsonNull() && elem.isJsonPrimitive()) {
            // getAsLong returns 3000000000 exactly, which lets parseModFromJson reject IDs above
            // Integer.MAX_VALUE instead of seeing a wrapped value.
            return elem.getAsLong();
        }
        return defaultValue;
    }
    
    private boolean getBoolean(JsonObject obj, String key, boolean defaultValue) {
        JsonElement elem = obj.get(key);
        if (elem != null && !elem.isJsonNull() && elem.isJsonPrimitive()) {
            // A string primitive is read with Boolean.parseBoolean, so only true in any letter
            // case gives true. A number such as 1 gives false.
            return elem.getAsBoolean();
        }
        return defaultValue;
    }
    
    private String encodeUrl(String value) {
        // Form encoding in UTF-8: a space becomes + and a slash becomes %2F, so a slug or ID
        // cannot add path segments.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Returns an empty string for null or blank input, so callers can always append the result.
     * Otherwise the value is trimmed, each backslash is doubled and the result is form-encoded. "
     * tools " gives &category=tools, and a\b gives &category=a%5C%5Cb.
     */
    static String categoryParameter(String category) {
        if (category == null || category.isBlank()) return "";
        String escaped = category.strip().replace("\\", "\\\\");
        return "&category=" + URLEncoder.encode(escaped, StandardCharsets.UTF_8);
    }
    
    // Helper class for description response
    private static class DescriptionResponse {
        /**
         * The field names already match the JSON keys under the underscore naming policy. Only
         * description is read by getDescription.
         */
        int mod_id;
        String description;
    }
}
