package com.zallara.api.model;

import java.util.List;

/**
 * Request model for a bulk mod lookup.
 * 
 * <p>Used to fetch multiple mods by slug in a single request.</p>
 * 
 * <h3>Usage Examples</h3>
 * <pre>{@code
 * // Fetch multiple mods by slug
 * BulkRequest request = BulkRequest.of("zallara", "healthbars", "archives-plus");
 * 
 * // Empty request
 * BulkRequest request = BulkRequest.of(List.of());
 * 
 * // Single slug
 * BulkRequest request = BulkRequest.of("zallara");
 * }</pre>
 * 
 * @see BulkResponse
 * 
 * @param slugs List of mod slugs to fetch
 */
public record BulkRequest(
    /**
     * List of mod slugs to fetch in a single request.
     */
    List<String> slugs
) {
    
    /**
     * Creates a bulk request from a list of slugs.
     * 
     * <p>Example: {@code BulkRequest.of(List.of("zallara", "healthbars"))}</p>
     * 
     * @param slugs List of mod slug identifiers to fetch
     * @return BulkRequest with the provided slugs
     */
    public static BulkRequest of(List<String> slugs) {
        // The list is stored as given. Null is not replaced, so slugs() may return null.
        return new BulkRequest(slugs);
    }
    
    /**
     * Creates a bulk request from multiple slug strings.
     * 
     * <p>Example: {@code BulkRequest.of("zallara", "healthbars")}</p>
     * 
     * @param slugs Mod slug identifiers to fetch
     * @return BulkRequest with the provided slugs
     */
    public static BulkRequest of(String... slugs) {
        // List.of copies the array and throws on any null slug.
        return new BulkRequest(List.of(slugs));
    }
    
    /**
     * Creates a bulk request with a single slug.
     * 
     * @param slug Single mod slug to fetch
     * @return BulkRequest with one slug
     */
    public static BulkRequest of(String slug) {
        // Chosen over the varargs overload for one argument; a null slug throws.
        return new BulkRequest(List.of(slug));
    }
}
