package com.zallara.api.model;

import java.util.List;

/**
 * Request model for a batch catalog search.
 * 
 * <p>Carries several search queries in a single request.</p>
 * 
 * <h3>Usage Examples</h3>
 * <pre>{@code
 * // Search for multiple queries
 * BatchSearchRequest request = BatchSearchRequest.of("keywords", "commands", "healthbar");
 * 
 * // Single query
 * BatchSearchRequest request = BatchSearchRequest.of("keywords");
 * 
 * // Empty request
 * BatchSearchRequest request = BatchSearchRequest.of(List.of());
 * }</pre>
 * 
 * @see BatchSearchResponse
 * 
 * @param queries List of search queries to execute
 */
public record BatchSearchRequest(
    /**
     * List of search query strings.
     */
    List<String> queries
) {
    
    /**
     * Creates a batch search request from a list of queries.
     * 
     * <p>Example: {@code BatchSearchRequest.of(List.of("keywords", "commands", "healthbar"))}</p>
     * 
     * @param queries List of search query strings to execute
     * @return BatchSearchRequest with the provided queries
     */
    public static BatchSearchRequest of(List<String> queries) {
        // The list is stored as given, with no copy and no null check, so later changes to it show
        // through the record.
        return new BatchSearchRequest(queries);
    }
    
    /**
     * Creates a batch search request from multiple query strings.
     * 
     * <p>Example: {@code BatchSearchRequest.of("keywords", "commands", "healthbar")}</p>
     * 
     * @param queries Search queries to execute
     * @return BatchSearchRequest with the provided queries
     */
    public static BatchSearchRequest of(String... queries) {
        // List.of makes an immutable copy and throws on a null element or a null array.
        return new BatchSearchRequest(List.of(queries));
    }
    
    /**
     * Creates a batch search request with a single query.
     * 
     * @param query Single search query to execute
     * @return BatchSearchRequest with one query
     */
    public static BatchSearchRequest of(String query) {
        // A single argument picks this overload over the varargs one. A null query throws from
        // List.of.
        return new BatchSearchRequest(List.of(query));
    }
}
