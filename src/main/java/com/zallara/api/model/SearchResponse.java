package com.zallara.api.model;

import java.util.List;

/** Container for a search result while preserving whether the provider reports another page. */
public record SearchResponse(
        List<ModInfo> data,
        Pagination pagination,
        SearchMeta search
) {

    /** Create an empty search response */
    public static SearchResponse empty() {
        // An empty page reports limit 20 and no further page.
        return new SearchResponse(
                List.of(),
                new Pagination(0, 20, 0, false),
                new SearchMeta("", 0)
        );
    }

    /** Check if the search returned results */
    public boolean hasResults() {
        return data != null && !data.isEmpty();
    }

    /** Get the number of results on this page */
    public int resultCount() {
        return data != null ? data.size() : 0;
    }

    /** Get the total number of results available */
    public int totalCount() {
        // Without pagination, the total falls back to this page's size.
        return pagination != null ? pagination.total() : resultCount();
    }

    /** Whether the provider reports another page after this one. */
    public boolean hasMore() {
        return pagination != null && pagination.hasMore();
    }

    /**
     * Pagination information from the API.
     */
    public record Pagination(
            int total,       // Total number of matching items
            int limit,       // Maximum items per page
            int offset,      // Current offset
            boolean hasMore  // Whether more pages remain
    ) {
        /** Get the current page number (1-indexed) */
        public int currentPage() {
            // Guards the division; a non-positive limit reads as a single page.
            if (limit <= 0) return 1;
            // Offsets round down to a page: offset 45 with limit 20 gives page 3.
            return (offset / limit) + 1;
        }

        /** Get the total number of pages */
        public int totalPages() {
            if (limit <= 0) return 1;
            // Total 45 with limit 20 gives 3 pages. Total 0 gives 0 pages while currentPage still
            // reports 1.
            return (int) Math.ceil((double) total / limit);
        }
    }

    /**
     * Search metadata from the API.
     */
    public record SearchMeta(
            String query,            // The search query
            int processingTimeMs     // How long the search took
    ) {}
}
