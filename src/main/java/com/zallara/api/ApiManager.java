/*
 * Routes every ApiClient call to a primary client and, when that client is unset, marked
 * unavailable or fails, to a fallback client, while itself implementing ApiClient so callers see a
 * single backend. A cached primaryAvailable flag decides whether the primary is tried at all, and
 * a health check refreshes it at most once a minute. Failed bulk lookups, batch searches and
 * description fetches clear the flag, so later calls go straight to the fallback until the next
 * check. Set both clients before initialize(); the fields are volatile so other threads see a
 * replaced client.
 */
package com.zallara.api;

import com.zallara.api.model.BatchSearchResponse;
import com.zallara.api.model.BulkResponse;
import com.zallara.api.model.FileInfo;
import com.zallara.api.model.ModInfo;
import com.zallara.api.model.SearchResponse;
import com.zallara.logging.UpdateLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

/**
 * Manages the CurseForge API client and its automatic fallback.
 */
public class ApiManager implements ApiClient {

    private final UpdateLogger logger;

    /**
     * Either client may be null, and every routing method checks for that before use; both fields
     * may also hold the same instance, which close() allows for.
     */
    private volatile ApiClient primary;
    private volatile ApiClient fallback;

    /**
     * Starts true so the primary is tried before any health check has run. Only checkHealth sets
     * it back to true, and only when the primary reports isAvailable().
     */
    private volatile boolean primaryAvailable = true;
    /**
     * Zero makes the first maybeCheckHealth always run a check, because the current epoch time is
     * far past the interval.
     */
    private volatile long lastHealthCheck = 0;
    private static final long HEALTH_CHECK_INTERVAL_MS = 60_000; // 1 minute

    public ApiManager(UpdateLogger logger) {
        this.logger = logger;
    }

    @Override
    public void close() {
        // Each volatile field is read once, so the null check and the close act on the same object
        // even if a setter runs concurrently.
        var activePrimary = primary;
        var activeFallback = fallback;
        try {
            if (activePrimary != null) {
                activePrimary.close();
            }
        } finally {
            // This runs in finally so the fallback is closed even if closing the primary throws;
            // the identity check stops one client registered in both roles from being closed
            // twice.
            if (activeFallback != null && activeFallback != activePrimary) {
                activeFallback.close();
            }
        }
    }

    /**
     * Sets the primary CurseForge client.
     *
     * @param primary the primary client
     */
    public void setPrimary(ApiClient primary) {
        this.primary = primary;
    }

    /**
     * Sets the fallback CurseForge client.
     *
     * @param fallback the fallback client
     */
    public void setFallback(ApiClient fallback) {
        this.fallback = fallback;
    }

    /**
     * Gets the primary API client.
     *
     * @return the primary client, or null if not set
     */
    public ApiClient getPrimary() {
        return primary;
    }

    /**
     * Gets the fallback API client.
     *
     * @return the fallback client, or null if not set
     */
    public ApiClient getFallback() {
        return fallback;
    }

    /**
     * Initializes the manager - checks availability and logs status.
     * Call this after setting primary and fallback.
     */
    public void initialize() {
        // Health is checked first so the primary is only logged as in use if it answered
        // isAvailable() just now.
        checkHealth();

        if (primary != null && primaryAvailable) {
            logger.debug("Primary CurseForge client: %s", primary.getName());
        }
        if (fallback != null) {
            logger.debug("Fallback CurseForge client: %s", fallback.getName());
        }
        if (primary == null && fallback == null) {
            logger.warn("No CurseForge client is configured; update checks are unavailable");
        }
    }

    /**
     * Performs health check on primary API and updates status.
     */
    public synchronized void checkHealth() {
        lastHealthCheck = System.currentTimeMillis();

        // With no primary the flag is left unchanged; every reader also tests primary != null.
        if (primary != null) {
            primaryAvailable = primary.isAvailable();
            if (!primaryAvailable) {
                logger.warn("%s is unavailable; CurseForge lookups use the fallback client",
                        primary.getName());
            }
        }
    }

    /**
     * Checks if health check is needed and performs it if so.
     */
    private synchronized void maybeCheckHealth() {
        var now = System.currentTimeMillis();
        // The test is strictly greater than: with the last check at 0 ms, a call at 60_000 ms
        // reuses the cached flag and a call at 60_001 ms checks again. Because the method is
        // synchronized, a concurrent caller waits, sees the new timestamp and skips the check.
        if (now - lastHealthCheck > HEALTH_CHECK_INTERVAL_MS) {
            checkHealth();
        }
    }

    /**
     * Gets the currently active API client.
     *
     * @return the active client, or null if none available
     */
    public ApiClient getActiveClient() {
        maybeCheckHealth();

        // When the primary is unusable the fallback is returned even if it is null, so callers
        // must handle a null result.
        if (primary != null && primaryAvailable) {
            return primary;
        }
        return fallback;
    }

    /**
     * Checks if primary API is currently available.
     *
     * @return true if primary is available
     */
    public boolean isPrimaryAvailable() {
        return primary != null && primaryAvailable;
    }

    /**
     * Gets the current API status.
     *
     * @return status record
     */
    public ApiStatus getStatus() {
        maybeCheckHealth();

        var primaryName = primary != null ? primary.getName() : "none";
        var fallbackName = fallback != null ? fallback.getName() : "none";
        // The primary is reported by its cached flag, but the fallback's availability is queried
        // live on every call.
        var fallbackAvailable = fallback != null && fallback.isAvailable();

        return new ApiStatus(primaryName, primaryAvailable, fallbackName, fallbackAvailable);
    }

    /**
     * API status information.
     */
    public record ApiStatus(
            String primaryName,
            boolean primaryAvailable,
            String fallbackName,
            boolean fallbackAvailable
    ) {
        public String toStatusString() {
            var sb = new StringBuilder();
            sb.append("Primary: ").append(primaryName);
            sb.append(" [").append(primaryAvailable ? "OK" : "UNAVAILABLE").append("]");
            sb.append(" | Fallback: ").append(fallbackName);
            sb.append(" [").append(fallbackAvailable ? "OK" : "UNAVAILABLE").append("]");
            return sb.toString();
        }
    }

    @Override
    public String getName() {
        var active = getActiveClient();
        return active != null ? active.getName() : "none";
    }

    @Override
    public String getBaseUrl() {
        var active = getActiveClient();
        return active != null ? active.getBaseUrl() : "";
    }

    @Override
    public BulkResponse bulkLookupBySlugs(List<String> slugs) throws ApiException {
        maybeCheckHealth();

        // A null or empty list returns before any client is contacted.
        if (slugs == null || slugs.isEmpty()) {
            return BulkResponse.empty();
        }

        if (primary != null && primaryAvailable) {
            try {
                var response = primary.bulkLookupBySlugs(slugs);
                // Only the slugs the primary reported as not found go to the fallback. For 5 slugs
                // with 2 missing, the fallback receives those 2 and its result is merged into the
                // primary's.
                if (!response.notFound().isEmpty() && fallback != null) {
                    logger.debug("[API] %d slugs not found in %s, trying fallback",
                            response.notFound().size(), primary.getName());
                    try {
                        var fallbackResponse = fallback.bulkLookupBySlugs(response.notFound());
                        response = response.merge(fallbackResponse);
                    } catch (ApiException e) {
                        // A fallback failure here is swallowed so the primary's partial result is
                        // still returned.
                        logger.debug("[API] Fallback lookup failed: %s", e.getMessage());
                    }
                }
                return response;
            } catch (ApiException e) {
                logger.warn("Bulk lookup failed (%s); retrying with the fallback client",
                        e.getMessage());
                // A primary failure disables it until the next health check, and the whole slug
                // list is retried on the fallback, whose exceptions propagate.
                primaryAvailable = false;
            }
        }

        if (fallback != null) {
            return fallback.bulkLookupBySlugs(slugs);
        }
        throw ApiException.networkError("No API backend available");
    }

    @Override
    public BulkResponse bulkLookupByIds(List<Integer> ids) throws ApiException {
        maybeCheckHealth();
        if (ids == null || ids.isEmpty()) {
            return BulkResponse.empty();
        }
        if (primary != null && primaryAvailable) {
            try {
                var response = primary.bulkLookupByIds(ids);
                // Missing IDs are worked out by probing the primary's response with findById for
                // each requested ID.
                var found = new HashSet<Integer>();
                for (var id : ids) {
                    if (response.findById(id).isPresent()) {
                        found.add(id);
                    }
                }
                // distinct drops repeats: for ids [1, 2, 2, 3] with only 1 found, the fallback is
                // asked for [2, 3].
                var missing = ids.stream()
                        .filter(id -> !found.contains(id))
                        .distinct()
                        .toList();
                if (!missing.isEmpty() && fallback != null) {
                    try {
                        response = response.merge(fallback.bulkLookupByIds(missing));
                    } catch (ApiException unavailable) {
                        logger.debug("[API] Partial ID fallback failed: %s",
                                unavailable.getMessage());
                    }
                }
                return response;
            } catch (ApiException e) {
                logger.warn("Bulk project lookup failed (%s); retrying with the fallback client",
                        e.getMessage());
                primaryAvailable = false;
            }
        }
        if (fallback != null) {
            return fallback.bulkLookupByIds(ids);
        }
        throw ApiException.networkError("No API backend available");
    }

    @Override
    public BatchSearchResponse batchSearch(List<String> queries) throws ApiException {
        maybeCheckHealth();

        if (queries == null || queries.isEmpty()) {
            return BatchSearchResponse.empty();
        }

        if (primary != null && primaryAvailable) {
            try {
                // A successful batch is returned as is; unmatched queries are not resent to the
                // fallback, unlike the bulk lookups.
                return primary.batchSearch(queries);
            } catch (ApiException e) {
                logger.warn("Batch search failed: %s", e.getMessage());
                // The failure disables the primary, and the full query list goes to the fallback,
                // whose errors propagate.
                primaryAvailable = false;
            }
        }

        if (fallback != null) {
            return fallback.batchSearch(queries);
        }
        throw ApiException.networkError("No API backend available for batch search");
    }

    @Override
    public SearchResponse search(String query, int limit, int offset) throws ApiException {
        maybeCheckHealth();

        ApiException primaryFailure = null;
        if (primary != null && primaryAvailable) {
            try {
                return primary.search(query, limit, offset);
            } catch (ApiException e) {
                // A failure here is logged and kept; the primary stays marked available.
                logger.warn("CurseForge search failed: %s", e.getMessage());
                primaryFailure = e;
            }
        }

        if (fallback != null) {
            // The fallback serves both an unusable primary and a failed primary search.
            return fallback.search(query, limit, offset);
        }
        // With no fallback, a failed primary search rethrows its error; with no client at all, an
        // empty response is returned.
        if (primaryFailure != null) {
            throw primaryFailure;
        }
        return SearchResponse.empty();
    }

    @Override
    public SearchResponse search(String query, int limit, int offset,
                                 String category) throws ApiException {
        maybeCheckHealth();

        // The fallback search ignores the category, so it is only used for unfiltered searches
        boolean requiresClass = category != null && !category.isBlank();
        ApiException primaryFailure = null;
        if (primary != null && primaryAvailable) {
            try {
                return primary.search(query, limit, offset, category);
            } catch (ApiException e) {
                logger.warn("CurseForge search failed: %s", e.getMessage());
                primaryFailure = e;
            }
        }

        // For example, category "mods" with the primary down ends in an exception rather than
        // unfiltered fallback results.
        if (fallback != null && !requiresClass) {
            return fallback.search(query, limit, offset);
        }
        // Unlike the three-argument search, having no usable client throws instead of returning an
        // empty response; a kept primary failure takes precedence over the generic error.
        throw primaryFailure != null ? primaryFailure
                : ApiException.networkError("No API backend available for search");
    }

    @Override
    public SearchResponse browse(int limit, int offset, String category) throws ApiException {
        maybeCheckHealth();
        // Listing is only served by the primary client; there is no fallback here.
        if (primary != null && primaryAvailable) {
            // Exceptions from the primary propagate unchanged and do not clear primaryAvailable.
            return primary.browse(limit, offset, category);
        }
        throw ApiException.networkError("No API backend available for listing projects");
    }

    @Override
    public Optional<ModInfo> getProject(String slugOrId) throws ApiException {
        maybeCheckHealth();

        if (slugOrId == null || slugOrId.isBlank()) {
            return Optional.empty();
        }

        if (primary != null && primaryAvailable) {
            try {
                var result = primary.getProject(slugOrId);
                // An empty result counts as a miss, so a project the primary does not know is also
                // looked up on the fallback.
                if (result.isPresent()) {
                    return result;
                }
            } catch (ApiException e) {
                // NOT_FOUND is expected and not logged; no failure in this step changes
                // primaryAvailable.
                if (!e.isNotFound()) {
                    logger.debug("[API] Primary getProject failed: %s, trying fallback", e.getMessage());
                }
            }
        }

        if (fallback != null) {
            // Exceptions from the fallback propagate to the caller.
            return fallback.getProject(slugOrId);
        }

        return Optional.empty();
    }

    @Override
    public List<FileInfo> getFiles(String slugOrId) throws ApiException {
        maybeCheckHealth();

        if (slugOrId == null || slugOrId.isBlank()) {
            return List.of();
        }

        if (primary != null && primaryAvailable) {
            try {
                var result = primary.getFiles(slugOrId);
                // An empty file list counts as a miss and is retried on the fallback.
                if (!result.isEmpty()) {
                    return result;
                }
            } catch (ApiException e) {
                if (!e.isNotFound()) {
                    logger.debug("[API] Primary getFiles failed: %s, trying fallback", e.getMessage());
                }
            }
        }

        if (fallback != null) {
            return fallback.getFiles(slugOrId);
        }

        return List.of();
    }

    @Override
    public byte[] downloadFile(String url) throws ApiException {
        // Downloads read the cached flag without triggering a health check.
        if (primary != null && primaryAvailable) {
            try {
                return primary.downloadFile(url);
            } catch (ApiException e) {
                logger.debug("[API] Primary download failed: %s, trying fallback", e.getMessage());
            }
        }

        if (fallback != null) {
            return fallback.downloadFile(url);
        }

        // This is reached only when there is no fallback. A primary marked unavailable is still
        // tried, and a primary that has just failed is called once more, and that call's exception
        // propagates.
        if (primary != null) {
            return primary.downloadFile(url);
        }

        throw ApiException.downloadFailed("No API backend available for download");
    }

    @Override
    public boolean downloadFile(String url, File destination, BiConsumer<Long, Long> progressCallback) throws ApiException {
        if (primary != null && primaryAvailable) {
            try {
                return primary.downloadFile(url, destination, progressCallback);
            } catch (ApiException e) {
                logger.debug("[API] Primary file download failed: %s, trying fallback", e.getMessage());
            }
        }

        if (fallback != null) {
            return fallback.downloadFile(url, destination, progressCallback);
        }

        // This follows the same order as the byte download: primary, then fallback, then the
        // primary again when no fallback exists.
        if (primary != null) {
            return primary.downloadFile(url, destination, progressCallback);
        }

        throw ApiException.downloadFailed("No API backend available for download");
    }

    @Override
    public boolean isAvailable() {
        maybeCheckHealth();
        // The primary counts through its cached flag, the fallback through a live isAvailable
        // call.
        return (primary != null && primaryAvailable) || (fallback != null && fallback.isAvailable());
    }

    /**
     * Fetches multiple mods by slugs using bulk endpoint.
     *
     * @param slugs list of mod slugs
     * @return list of found mod info
     */
    public List<ModInfo> fetchModsBySlugsBulk(List<String> slugs) throws ApiException {
        if (slugs == null || slugs.isEmpty()) {
            return List.of();
        }

        // This goes through bulkLookupBySlugs, so not-found slugs also get the fallback pass, and
        // the result holds mods found by either client.
        var response = bulkLookupBySlugs(slugs);

        // The mods are copied into a new ArrayList, so the caller gets a list it can modify; a
        // null mods list yields an empty one.
        List<ModInfo> result = new ArrayList<>();
        if (response.mods() != null) {
            result.addAll(response.mods());
        }

        return result;
    }

    /**
     * Searches for mods by query string.
     * <p>
     * For multiple queries, use batchSearch().
     * <p>
     * Returns an empty list when no search-capable client is available. Check
     * {@link #getActiveClient()} at the caller when you need to distinguish "no
     * backend" from a successful zero-result search.
     *
     * @param query  search query
     * @param limit  results per page
     * @param offset result offset
     * @return list of found mods (empty if none or no client available)
     * @throws ApiException if the search fails
     */
    public List<ModInfo> searchMods(String query, int limit, int offset) throws ApiException {
        // A null or blank query returns before any request. The three-argument search is used, so
        // no category filter applies.
        if (query == null || query.isBlank()) {
            return List.of();
        }

        var response = search(query, limit, offset);
        return response.data() != null ? response.data() : List.of();
    }

    @Override
    public Optional<String> getDescription(String slugOrId) throws ApiException {
        // This starts with whichever client is active; an empty description from it still falls
        // through to the fallback.
        var active = getActiveClient();
        if (active != null) {
            try {
                var description = active.getDescription(slugOrId);
                if (description.isPresent()) {
                    return description;
                }
            } catch (ApiException e) {
                logger.debug("Project description unavailable: %s", e.getMessage());
                // Only a failing primary is disabled; a failure while the fallback was active
                // leaves the flag alone.
                if (active == primary) {
                    primaryAvailable = false;
                }
            }
        }
        if (fallback != null) {
            try {
                // Errors from the fallback are logged and turned into an empty result instead of
                // propagating.
                return fallback.getDescription(slugOrId);
            } catch (ApiException e) {
                logger.debug("Project description unavailable from the fallback client: %s",
                        e.getMessage());
            }
        }
        return Optional.empty();
    }
}
