package com.zallara.api;

import com.zallara.api.model.BatchSearchResponse;
import com.zallara.api.model.BulkResponse;
import com.zallara.api.model.FileInfo;
import com.zallara.api.model.ModInfo;
import com.zallara.api.model.SearchResponse;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

/**
 * Interface for API clients (CurseForge).
 *
 * <p>Offers batch methods so that many projects can be looked up in one request.</p>
 */
public interface ApiClient extends AutoCloseable {

    /**
     * Overrides AutoCloseable.close without a throws clause, so callers need not handle a checked
     * Exception. The no-op default suits clients that hold no resources.
     */
    @Override
    default void close() {
    }

    /**
     * Bulk lookup projects by slugs.
     *
     * <p><strong>Preferred method</strong> - fetches all projects in a single request.</p>
     *
     * @param slugs list of project slugs
     * @return bulk response with found mods and not found slugs
     * @throws ApiException if the request fails
     */
    BulkResponse bulkLookupBySlugs(List<String> slugs) throws ApiException;

    /**
     * Bulk lookup projects by IDs.
     *
     * @param ids list of project IDs
     * @return bulk response with found mods
     * @throws ApiException if the request fails
     */
    BulkResponse bulkLookupByIds(List<Integer> ids) throws ApiException;

    /**
     * Batch search - multiple search queries in one request.
     *
     * <p><strong>Preferred over individual searches.</strong></p>
     *
     * @param queries list of search queries
     * @return batch search response with results for each query
     * @throws ApiException if the request fails
     */
    BatchSearchResponse batchSearch(List<String> queries) throws ApiException;

    /**
     * Searches for mods (single query).
     * <p>
     * Prefer {@link #batchSearch(List)} for multiple queries.
     *
     * @param query  search query
     * @param limit  results per page
     * @param offset result offset
     * @return search results
     * @throws ApiException if the request fails
     */
    SearchResponse search(String query, int limit, int offset) throws ApiException;

    /**
     * Defaults to the first page of 20 results.
     */
    default SearchResponse search(String query) throws ApiException {
        return search(query, 20, 0);
    }

    /**
     * Search with a category filter. By default the filter is ignored.
     *
     * @param query    search query
     * @param limit    results per page
     * @param offset   result offset
     * @param category category to filter by
     * @return search results
     * @throws ApiException if the request fails
     */
    default SearchResponse search(String query, int limit, int offset,
                                  String category) throws ApiException {
        // The category is dropped here. A client that can filter must override this overload, or
        // filtered searches silently return unfiltered results.
        return search(query, limit, offset);
    }

    /**
     * Lists projects of a category with no search query.
     *
     * @param limit    number of projects
     * @param offset   page offset
     * @param category category to filter by
     * @return search results
     * @throws ApiException if the request fails
     */
    default SearchResponse browse(int limit, int offset, String category) throws ApiException {
        // Returns an empty result rather than throwing, so a client that does not override this
        // looks like a category with no projects.
        return SearchResponse.empty();
    }

    /**
     * Gets mod/project by slug or ID.
     *
     * <p>Prefer {@link #bulkLookupBySlugs(List)} for multiple mods.</p>
     *
     * @param slugOrId mod slug or project ID
     * @return mod info, or empty if not found
     * @throws ApiException if the request fails
     */
    Optional<ModInfo> getProject(String slugOrId) throws ApiException;

    /**
     * Gets mod files by slug or ID.
     *
     * @param slugOrId project slug or ID
     * @return list of file info
     * @throws ApiException if the request fails
     */
    List<FileInfo> getFiles(String slugOrId) throws ApiException;

    /**
     * Gets project description (short summary).
     *
     * @param slugOrId project slug or numeric ID
     * @return project summary, or empty if unavailable
     * @throws ApiException on client failure
     */
    default Optional<String> getDescription(String slugOrId) throws ApiException {
        // Empty by default, so callers cannot tell "no summary" from "client does not provide
        // summaries".
        return Optional.empty();
    }

    /**
     * Downloads a file from URL as bytes.
     *
     * @param url the download URL
     * @return file contents as byte array
     * @throws ApiException if download fails
     */
    byte[] downloadFile(String url) throws ApiException;

    /**
     * Downloads a file from URL to a destination file.
     *
     * @param url              the download URL
     * @param destination      destination file
     * @param progressCallback optional callback for progress (bytes downloaded, total bytes)
     * @return true if download succeeded
     * @throws ApiException if download fails
     */
    boolean downloadFile(String url, File destination, BiConsumer<Long, Long> progressCallback) throws ApiException;

    /**
     * Checks if this API client backend is configured and usable.
     *
     * @return true if available
     */
    boolean isAvailable();

    /**
     * Name of this API client for logging.
     *
     * @return client name
     */
    String getName();

    /**
     * Gets the base URL of this API.
     *
     * @return base URL
     */
    String getBaseUrl();
}
