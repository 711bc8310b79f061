package com.zallara.api.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Response model for a bulk mod lookup.
 * 
 * <p>Contains the mods that were successfully found, along with a list of slugs
 * that could not be located in the catalog.</p>
 * 
 * <h3>Behavior Notes</h3>
 * <ul>
 *   <li>Null entries are dropped from both lists</li>
 *   <li>Duplicate not-found entries are removed</li>
 * </ul>
 * 
 * @see BulkRequest
 * 
 * @param mods List of ModInfo for mods that were found
 * @param notFound List of slugs that were not found
 */
public record BulkResponse(
    /**
     * List of mods that were successfully found.
     */
    List<ModInfo> mods,
    
    /**
     * List of slugs that were not found in the catalog.
     */
    List<String> notFound
) {
    
    /**
     * Compact constructor with null protection.
     */
    public BulkResponse {
        // After this constructor neither list is null or holds null entries, and both are
        // unmodifiable.
        mods = mods == null ? List.of() : mods.stream()
            .filter(Objects::nonNull)
            .toList();
        // distinct keeps the first occurrence and is case-sensitive, so "Foo" and "foo" both stay.
        notFound = notFound == null ? List.of() : notFound.stream()
            .filter(Objects::nonNull)
            .distinct()
            .toList();
    }
    
    /**
     * Creates an empty bulk response.
     * 
     * @return Empty response with no mods and no not-found slugs
     */
    public static BulkResponse empty() {
        return new BulkResponse(List.of(), List.of());
    }
    
    /**
     * Creates a bulk response with a single found mod.
     * 
     * @param mod The found mod
     * @return Response with no not-found slugs
     */
    public static BulkResponse of(ModInfo mod) {
        return new BulkResponse(List.of(mod), List.of());
    }
    
    /**
     * Creates a bulk response with only not-found slugs.
     * 
     * @param slugs List of slugs not found
     * @return Response with no mods
     */
    public static BulkResponse notFound(List<String> slugs) {
        return new BulkResponse(List.of(), slugs);
    }
    
    // ===== Convenience Methods =====
    
    /**
     * Checks if any mods were found.
     * 
     * @return true if at least one mod was found
     */
    public boolean hasMods() {
        return mods != null && !mods.isEmpty();
    }
    
    /**
     * Checks if any slugs were not found.
     * 
     * @return true if at least one slug was not found
     */
    public boolean hasNotFound() {
        return notFound != null && !notFound.isEmpty();
    }
    
    /**
     * Gets the number of mods found.
     * 
     * @return Count of found mods
     */
    public int foundCount() {
        return mods != null ? mods.size() : 0;
    }
    
    /**
     * Gets the number of slugs not found.
     * 
     * @return Count of not-found slugs
     */
    public int notFoundCount() {
        return notFound != null ? notFound.size() : 0;
    }
    
    /**
     * Finds a mod by its slug (case-insensitive).
     * 
     * @param slug The slug to search for
     * @return Optional containing the mod if found
     */
    public Optional<ModInfo> findBySlug(String slug) {
        if (mods == null || slug == null) {
            return Optional.empty();
        }
        // A mod whose slug is null never matches.
        return mods.stream()
            .filter(m -> slug.equalsIgnoreCase(m.slug()))
            .findFirst();
    }
    
    /**
     * Finds a mod by its numeric ID.
     * 
     * @param projectId The project ID to search for
     * @return Optional containing the mod if found
     */
    public Optional<ModInfo> findById(int projectId) {
        if (mods == null) {
            return Optional.empty();
        }
        return mods.stream()
            .filter(m -> m.id() == projectId)
            .findFirst();
    }
    
    /**
     * Converts the mods list to a map keyed by slug.
     * 
     * @return Map of slug -> ModInfo
     */
    public Map<String, ModInfo> toSlugMap() {
        Map<String, ModInfo> map = new HashMap<>();
        if (mods != null) {
            for (ModInfo mod : mods) {
                // Lowercase keys; mods without a slug are skipped
                if (mod.slug() != null) {
                    // Keys are lowercased with Locale.ROOT. When two mods share a slug ignoring
                    // case, the later one in the list replaces the earlier.
                    map.put(mod.slug().toLowerCase(Locale.ROOT), mod);
                }
            }
        }
        return map;
    }
    
    /**
     * Merges this response with another, combining mods and not-found lists.
     * 
     * <p>Mods are deduplicated by ID, and any not-found entry matching a merged
     * mod's slug or ID is removed, so no mod appears in both lists.</p>
     * 
     * @param other Another bulk response to merge with
     * @return New BulkResponse combining both; no mod appears in both lists
     */
    public BulkResponse merge(BulkResponse other) {
        // A null argument returns this same instance.
        if (other == null) {
            return this;
        }
        
        List<ModInfo> mergedMods = new ArrayList<>();
        List<String> mergedNotFound = new ArrayList<>();
        
        if (mods != null) mergedMods.addAll(mods);
        if (other.mods != null) mergedMods.addAll(other.mods);
        
        if (notFound != null) mergedNotFound.addAll(notFound);
        if (other.notFound != null) mergedNotFound.addAll(other.notFound);
        
        // Deduplicate mods by ID (keep first occurrence)
        Map<Integer, ModInfo> unique = new LinkedHashMap<>();
        // Mods from this response win over mods from other with the same ID.
        mergedMods.forEach(m -> unique.putIfAbsent(m.id(), m));

        // Remove from notFound any slug that is now present in mods.
        // Slug comparison is case-insensitive.
        mergedNotFound.removeIf(slug ->
            unique.values().stream().anyMatch(m ->
                slug.equalsIgnoreCase(Objects.toString(m.slug(), ""))
                || slug.equals(Integer.toString(m.id()))));
        
        // A not-found entry is dropped when it equals a kept mod's slug ignoring case, or exactly
        // matches its decimal ID. For a mod with slug "foo" and ID 123, both "Foo" and "123" are
        // dropped. The constructor then removes remaining duplicates.
        return new BulkResponse(new ArrayList<>(unique.values()), mergedNotFound);
    }
}
