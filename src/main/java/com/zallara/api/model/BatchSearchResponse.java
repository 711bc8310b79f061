package com.zallara.api.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Response model for a batch catalog search.
 * 
 * <p>Contains the mods found for each query, grouped by the original query,
 * plus metadata about the batch operation.</p>
 * 
 * @see BatchSearchRequest
 * 
 * @param results Map from query string to the mods found for it
 * @param meta    Metadata about the batch operation
 */
public record BatchSearchResponse(
    /**
     * Map from query string to the mods found for that query.
     */
    Map<String, List<ModInfo>> results,
    
    /**
     * Metadata about the batch search operation.
     */
    Meta meta
) {
    
    /**
     * Metadata about the batch search operation.
     * 
     * @param totalQueries       Number of queries submitted
     * @param successfulQueries  Queries that returned at least one result
     * @param totalResults       Total mods found across all queries
     * @param processingTimeMs   Server-side processing time in milliseconds
     */
    public record Meta(
        int totalQueries,
        int successfulQueries,
        int totalResults,
        long processingTimeMs
    ) {
        /**
         * Creates empty metadata.
         */
        public static Meta empty() {
            return new Meta(0, 0, 0, 0);
        }
    }
    
    /**
     * Creates an empty batch search response.
     * 
     * @return Empty response with no results
     */
    public static BatchSearchResponse empty() {
        return new BatchSearchResponse(Map.of(), Meta.empty());
    }
    
    // ===== Convenience Methods =====
    
    /**
     * Checks if this response contains any results.
     * 
     * @return true if at least one query returned mods
     */
    public boolean hasResults() {
        // True only when some query maps to a non-empty list. A map holding only empty or null
        // lists counts as no results.
        return results != null && !results.isEmpty() && 
               results.values().stream().anyMatch(list -> list != null && !list.isEmpty());
    }
    
    /**
     * Gets the best match for a query.
     * 
     * @param query The query to look up
     * @return Optional containing the first mod if results exist
     */
    public Optional<ModInfo> getBestMatch(String query) {
        // A null map or null query yields empty instead of throwing.
        if (results == null || query == null) {
            return Optional.empty();
        }
        
        // Try exact match first
        List<ModInfo> matches = results.get(query);
        if (matches != null && !matches.isEmpty()) {
            return Optional.of(matches.get(0));
        }
        
        // Try case-insensitive match
        for (Map.Entry<String, List<ModInfo>> entry : results.entrySet()) {
            // If several keys differ from the query only in case, the one returned depends on the
            // map's iteration order.
            if (entry.getKey().equalsIgnoreCase(query) && entry.getValue() != null && !entry.getValue().isEmpty()) {
                return Optional.of(entry.getValue().get(0));
            }
        }
        
        return Optional.empty();
    }
    
    /**
     * Gets all mods matching a query.
     * 
     * @param query The query to look up
     * @return List of matching mods (empty if no matches)
     */
    public List<ModInfo> getMatches(String query) {
        if (results == null || query == null) {
            return List.of();
        }
        
        List<ModInfo> matches = results.get(query);
        // Unlike getBestMatch, an exact key is returned even when its list is empty, and the
        // case-insensitive scan is then skipped.
        if (matches != null) {
            return matches;
        }
        
        // Try case-insensitive match
        for (Map.Entry<String, List<ModInfo>> entry : results.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(query)) {
                return entry.getValue();
            }
        }
        
        return List.of();
    }
    
    /**
     * Gets queries that returned no results.
     * 
     * @return List of queries with no matches
     */
    public List<String> getQueriesWithNoResults() {
        if (results == null) {
            return List.of();
        }
        
        // A key mapped to null counts as having no results.
        return results.entrySet().stream()
            .filter(e -> e.getValue() == null || e.getValue().isEmpty())
            .map(Map.Entry::getKey)
            .toList();
    }
    
    /**
     * Converts this batch response to a BulkResponse.
     * 
     * <p><strong>Conversion Strategy:</strong></p>
     * <ul>
     *   <li>First result for each query → added to mods list</li>
     *   <li>Queries with no results → added to notFound list</li>
     * </ul>
     * 
     * @return BulkResponse containing best matches and not-found queries
     * @see BulkResponse
     * @see #getBestMatch(String)
     */
    public BulkResponse toBulkResponse() {
        List<ModInfo> mods = new ArrayList<>();
        List<String> notFound = new ArrayList<>();
        
        if (results != null) {
            // Each query yields one entry, either its first mod or its query string in notFound,
            // in map iteration order. Two queries resolving to the same mod add it twice.
            for (Map.Entry<String, List<ModInfo>> entry : results.entrySet()) {
                if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                    mods.add(entry.getValue().get(0)); // Best match
                } else {
                    notFound.add(entry.getKey());
                }
            }
        }
        
        return new BulkResponse(mods, notFound);
    }
    
    /**
     * Gets the number of queries that returned at least one mod.
     * 
     * @return Count of queries with results
     */
    public int totalModsFound() {
        if (results == null) {
            return 0;
        }
        // Counts queries, not mods: a query with five results adds one.
        return (int) results.values().stream()
            .filter(list -> list != null && !list.isEmpty())
            .count();
    }
    
    /**
     * Gets all successful query strings (queries that returned at least one result).
     * 
     * @return List of queries that have results
     */
    public List<String> getSuccessfulQueries() {
        if (results == null) {
            return List.of();
        }
        return results.entrySet().stream()
            .filter(e -> e.getValue() != null && !e.getValue().isEmpty())
            .map(Map.Entry::getKey)
            .toList();
    }
    
    /**
     * Merges multiple batch search responses into one.
     * 
     * <p><strong>Merge Strategy:</strong></p>
     * <ul>
     *   <li>Results maps are combined (later entries override earlier)</li>
     *   <li>Metadata values are summed</li>
     * </ul>
     * 
     * @param responses List of responses to merge
     * @return New BatchSearchResponse with merged data
     */
    public static BatchSearchResponse merge(List<BatchSearchResponse> responses) {
        if (responses == null || responses.isEmpty()) {
            return empty();
        }
        // A single response is returned as is, not copied.
        if (responses.size() == 1) {
            return responses.get(0);
        }
        
        // The merged map is a HashMap, so key order from the inputs is not kept.
        Map<String, List<ModInfo>> mergedResults = new HashMap<>();
        int totalQueries = 0;
        int successfulQueries = 0;
        int totalResults = 0;
        long totalTime = 0;
        
        for (BatchSearchResponse response : responses) {
            if (response.results() != null) {
                // A query present in several responses keeps the later list, but its metadata is
                // still summed once per response. totalQueries can therefore exceed the number of
                // keys.
                mergedResults.putAll(response.results());
            }
            if (response.meta() != null) {
                totalQueries += response.meta().totalQueries();
                successfulQueries += response.meta().successfulQueries();
                totalResults += response.meta().totalResults();
                totalTime += response.meta().processingTimeMs();
            }
        }
        
        Meta mergedMeta = new Meta(totalQueries, successfulQueries, totalResults, totalTime);
        return new BatchSearchResponse(mergedResults, mergedMeta);
    }
}
