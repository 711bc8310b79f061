/*
 * Loads paged search or popular-project results, single projects, per-project file lists and
 * descriptions from the API on the given executor, and records what comes back in the Catalog and,
 * when present, the CacheService. Each background task first requires the "zallara.ui" authority,
 * so a revoked authority fails the returned future with a SecurityException. Searches go through a
 * Lane with a settle delay and project loads through a Lane with none. File and description loads
 * are shared per project id through in-flight maps, so concurrent callers for one project join a
 * single request. Description HTML is reduced to plain text before it is stored.
 */
package com.zallara.ui.action;

import com.zallara.api.ApiException;
import com.zallara.api.ApiManager;
import com.zallara.api.model.FileInfo;
import com.zallara.api.model.ModInfo;
import com.zallara.api.model.SearchResponse;
import com.zallara.cache.CacheService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

public final class BrowseActions {

    /**
     * Results per request; also the page stride used by offset() and the full-page test for
     * hasMore when the API gives no pagination.
     */
    public static final int PAGE_SIZE = 20;

    /** Pause before a typed query is sent, so keystrokes coalesce. */
    public static final long SEARCH_SETTLE_MS = 350;

    /**
     * A browse category with its display name. The slug matches
     * case-insensitively, the display name exactly.
     */
    public record Category(String slug, String name) {
        /**
         * No entry in CATEGORIES has this slug, so category(ALL) yields null and a request built
         * with it is unfiltered.
         */
        public static final String ALL = "all";

        /**
         * Builds a message key from the slug, e.g. "ui.browse.category.worldGen".
         */
        public String labelKey() {
            return "ui.browse.category." + slug;
        }
    }

    /**
     * A request keeps the display name, not the slug, and that name is what the browse and search
     * calls receive.
     */
    public static final List<Category> CATEGORIES = List.of(
            new Category("mobs", "Mobs\\Characters"),
            new Category("miscellaneous", "Miscellaneous"),
            new Category("food", "Food\\Farming"),
            new Category("furniture", "Furniture"),
            new Category("blocks", "Blocks"),
            new Category("worldGen", "World Gen"),
            new Category("gameplay", "Gameplay"),
            new Category("parkour", "Parkour"),
            new Category("qualityOfLife", "Quality of Life"),
            new Category("utility", "Utility"),
            new Category("prefab", "Prefab"),
            new Category("earlyPlugins", "Early Plugins"),
            new Category("library", "Library"),
            new Category("translations", "Translations"),
            new Category("resourcePacks", "Resource Packs"),
            new Category("adventure", "Adventure"),
            new Category("minigames", "Minigames"),
            new Category("cosmetics", "Cosmetics\\Armor")
    );

    /** Null for "all" or for anything unknown. */
    public static Category category(String value) {
        if (value == null) {
            return null;
        }
        // Surrounding whitespace is ignored. Example: " WORLDGEN " matches slug worldGen and
        // "World Gen" matches the name, but "world gen" matches neither and gives null.
        String wanted = value.strip();
        for (Category category : CATEGORIES) {
            if (category.slug().equalsIgnoreCase(wanted)
                    || category.name().equals(wanted)) {
                return category;
            }
        }
        return null;
    }

    public record SearchRequest(String query, String category, int page, long sequence) {

        public SearchRequest {
            // A null query becomes empty, which makes the request a popular-projects request.
            query = query == null ? "" : query.strip();
            // Longer queries are cut to their first 100 characters after stripping.
            if (query.length() > 100) {
                query = query.substring(0, 100);
            }
            Category known = BrowseActions.category(category);
            // Keeps the canonical display name; unknown or null categories become empty, so
            // filtered() is false.
            category = known == null ? "" : known.name();
            // Negative pages clamp to 0, keeping offset() non-negative.
            page = Math.max(0, page);
        }

        /** Blank query shows popular projects instead of search results. */
        public boolean popular() {
            return query.isEmpty();
        }

        public boolean filtered() {
            return !category.isEmpty();
        }

        public int offset() {
            // Example: page 2 gives offset 40 with PAGE_SIZE 20.
            return page * PAGE_SIZE;
        }

        /** Same slice of results, ignoring the sequence number. */
        public boolean sameAs(SearchRequest other) {
            return other != null
                    && query.equals(other.query)
                    && category.equals(other.category)
                    && page == other.page;
        }
    }

    public record SearchPage(
            SearchRequest request,
            List<ModInfo> results,
            int total,
            boolean hasMore) {

        public SearchPage {
            // Immutable copy; null becomes an empty list. List.copyOf rejects null elements, which
            // search() removes beforehand.
            results = results == null ? List.of() : List.copyOf(results);
        }

        public boolean hasPrevious() {
            return request.page() > 0;
        }
    }

    private final Services services;
    private final Catalog catalog;
    private final Access access;
    private final Executor executor;
    /**
     * In-flight file loads keyed by project id and used by single(); an entry lives only until its
     * request settles.
     */
    private final Map<Integer, CompletableFuture<List<FileInfo>>> fileRequests =
            new ConcurrentHashMap<>();
    /**
     * In-flight description loads, handled the same way as file loads.
     */
    private final Map<Integer, CompletableFuture<String>> descriptionRequests =
            new ConcurrentHashMap<>();

    /**
     * Searches use the configured settle delay; project loads always use a settle of 0.
     */
    private final Lane<SearchPage> searches;
    private final Lane<ModInfo> projects;

    public BrowseActions(Services services, Catalog catalog, Access access, Executor executor) {
        // Passes Lane.NOW and a settle of 0, so this form gives searches no configured settle.
        this(services, catalog, access, executor, Lane.NOW, 0);
    }

    public BrowseActions(Services services, Catalog catalog, Access access,
                  Executor executor, Lane.Timer timer, long settle) {
        this.services = services;
        this.catalog = catalog;
        this.access = access;
        this.executor = executor;
        this.searches = new Lane<>(timer, settle);
        this.projects = new Lane<>(timer, 0);
    }

    /** Search submitted through the search lane with its settle delay. */
    public CompletableFuture<SearchPage> latestSearch(SearchRequest request) {
        Objects.requireNonNull(request, "request");
        return searches.submit(() -> search(request));
    }

    /**
     * A project already known to the catalog is answered at once;
     * anything else is fetched through the project lane.
     */
    public CompletableFuture<ModInfo> loadProject(int id) {
        // project() repeats this lookup, but checking here keeps known projects out of the lane
        // entirely.
        ModInfo known = catalog.findProject(id);
        if (known != null) {
            return CompletableFuture.completedFuture(known);
        }
        return projects.submit(() -> project(id));
    }

    /** Loads one page of search or popular results. */
    public CompletableFuture<SearchPage> search(SearchRequest request) {
        return CompletableFuture.supplyAsync(() -> {
            // Runs on the executor; a missing authority throws SecurityException there and fails
            // the returned future.
            access.require("zallara.ui");
            ApiManager api = services.api();
            if (api == null) {
                throw new IllegalStateException("API unavailable");
            }
            SearchResponse response;
            try {
                // A blank query uses browse, otherwise search; both get the category display name
                // (empty when unfiltered) and the page offset.
                response = request.popular()
                        ? api.browse(PAGE_SIZE, request.offset(), request.category())
                        : api.search(request.query(), PAGE_SIZE, request.offset(), request.category());
            } catch (ApiException failed) {
                // Wrapping keeps the checked ApiException as the cause of the failed future.
                throw new CompletionException(failed);
            }
            // A null response or data list yields no results; null entries are dropped before
            // SearchPage copies the list.
            List<ModInfo> results = response == null || response.data() == null
                    ? List.of()
                    : response.data().stream().filter(Objects::nonNull).toList();
            CacheService cache = services.cache();
            if (cache != null && !results.isEmpty()) {
                // Empty pages are not written to the cache.
                cache.cacheMods(results);
            }
            // Recorded so later loadProject or project calls for these ids are answered from the
            // catalog without a request.
            catalog.remember(results);
            // Total is never below what has been seen. Example: offset 40, 15 results and
            // totalCount 0 give total 55; a null response gives 0.
            int total = response == null
                    ? 0
                    : Math.max(
                            results.size() + request.offset(),
                            response.totalCount());
            // With pagination data, more is true if the API says so or the seen count (offset plus
            // results) is below total; without it, a full page of 20 counts as more. A null
            // response never has more.
            boolean more = response != null && (response.pagination() != null
                    ? response.hasMore()
                            || request.offset() + results.size() < total
                    : results.size() >= PAGE_SIZE);
            return new SearchPage(request, results, total, more);
        }, executor);
    }

    public CompletableFuture<ModInfo> project(int id) {
        ModInfo known = catalog.findProject(id);
        if (known != null) {
            return CompletableFuture.completedFuture(known);
        }
        return CompletableFuture.supplyAsync(() -> {
            access.require("zallara.ui");
            ApiManager api = services.api();
            if (api == null) {
                throw new IllegalStateException("API unavailable");
            }
            ModInfo project;
            try {
                // Asked by numeric id as a string; an empty Optional becomes null and fails the
                // check below.
                project = api.getProject(String.valueOf(id)).orElse(null);
            } catch (ApiException failed) {
                throw new CompletionException(failed);
            }
            // An empty answer, or a project whose id differs from the requested one, fails as
            // unavailable.
            if (project == null || project.id() != id) {
                throw new IllegalStateException("Project unavailable");
            }
            CacheService cache = services.cache();
            if (cache != null) {
                cache.cacheMod(project);
            }
            catalog.remember(List.of(project));
            return project;
        }, executor);
    }

    public CompletableFuture<List<FileInfo>> files(ModInfo project) {
        Objects.requireNonNull(project, "project");
        int id = project.id();
        // Only a stored list counts; a load that failed stored nothing, so the next call fetches
        // again.
        if (catalog.hasFiles(id)) {
            return CompletableFuture.completedFuture(catalog.files(id));
        }
        return single(fileRequests, id, () -> {
            access.require("zallara.ui");
            ApiManager api = services.api();
            if (api == null) {
                throw new IllegalStateException("API unavailable");
            }
            List<FileInfo> loaded;
            try {
                // The slug is preferred; a null or blank slug falls back to the numeric id.
                loaded = api.getFiles(project.slug() == null || project.slug().isBlank()
                        ? String.valueOf(id)
                        : project.slug());
            } catch (ApiException failed) {
                throw new CompletionException(failed);
            }
            if (loaded == null) {
                throw new IllegalStateException("Project files unavailable");
            }
            // Returning catalog.files rather than loaded gives callers the sorted, null-free,
            // immutable list that storeFiles keeps.
            catalog.storeFiles(id, loaded);
            return catalog.files(id);
        }, () -> catalog.markFilesFailed(id));
    }

    private <T> CompletableFuture<T> single(
            Map<Integer, CompletableFuture<T>> inFlight,
            int key,
            Supplier<T> work,
            Runnable onFailure) {
        // putIfAbsent lets only the first caller for a key start work; later callers get the same
        // future until its entry is removed.
        CompletableFuture<T> shared = new CompletableFuture<>();
        CompletableFuture<T> running = inFlight.putIfAbsent(key, shared);
        if (running != null) {
            return running;
        }
        try {
            CompletableFuture.supplyAsync(work, executor).whenComplete((value, error) -> {
                if (error != null) {
                    // The failure action runs before the entry is removed and the shared future
                    // completes, so callers woken by the failure already see its effect.
                    onFailure.run();
                }
                // The two-argument remove drops only this call's own entry, never one put by a
                // newer call.
                inFlight.remove(key, shared);
                if (error == null) {
                    shared.complete(value);
                } else {
                    shared.completeExceptionally(error);
                }
            });
        } catch (RuntimeException rejected) {
            // supplyAsync can throw if the executor rejects the task; the same cleanup then runs
            // at once and the caller gets an already-failed future.
            onFailure.run();
            inFlight.remove(key, shared);
            shared.completeExceptionally(rejected);
        }
        return shared;
    }

    public void retryFiles(int projectId) {
        // Only the mark read by filesFailed is cleared; no request starts here.
        catalog.clearFilesFailure(projectId);
    }

    public CompletableFuture<String> description(ModInfo project) {
        Objects.requireNonNull(project, "project");
        int id = project.id();
        // Catalog.description checks its memory and then the CacheService before any request.
        String known = catalog.description(id);
        if (known != null) {
            return CompletableFuture.completedFuture(known);
        }
        return single(descriptionRequests, id, () -> {
            access.require("zallara.ui");
            ApiManager api = services.api();
            if (api == null) {
                // Without an API the summary, or empty text, is returned and nothing is stored, so
                // a later call tries again.
                return Objects.toString(project.summary(), "");
            }
            String html;
            try {
                html = api.getDescription(project.slug() == null || project.slug().isBlank()
                        ? String.valueOf(id)
                        : project.slug()).orElse(null);
            } catch (ApiException failed) {
                throw new CompletionException(failed);
            }
            if (html == null) {
                // A missing description also falls back to the summary without storing it.
                return Objects.toString(project.summary(), "");
            }
            String text = htmlToText(html);
            // Only converted HTML is stored, in memory and in the cache.
            catalog.storeDescription(id, text);
            return text;
        }, () -> {
            // Description failures are not recorded.
        });
    }

    /** Converts CurseForge description HTML into readable plain text. */
    public static String htmlToText(String html) {
        if (html == null) {
            return "";
        }
        String text = html;
        // Style and script blocks are removed with their content before the generic tag strip,
        // which would otherwise leave their text behind.
        text = text.replaceAll("(?is)<style.*?>.*?</style>", "");
        text = text.replaceAll("(?is)<script.*?>.*?</script>", "");
        // Line breaks become newlines, paragraph ends a blank line, list items a bullet and a
        // newline. Example: "<p>A &amp; B</p><ul><li>x</li></ul>" ends as "A & B\n\n• x".
        text = text.replaceAll("(?is)<br\\s*/?>", "\n");
        text = text.replaceAll("(?is)</p>", "\n\n");
        text = text.replaceAll("(?is)<li[^>]*>", "• ");
        text = text.replaceAll("(?is)</li>", "\n");
        text = text.replaceAll("(?is)<img.*?>", "");
        // Every tag still left is dropped, keeping only the text between tags.
        text = text.replaceAll("(?is)<[^>]+>", "");
        // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" rather than "<".
        text = text.replace("&nbsp;", " ")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&#39;", "'")
                .replace("&amp;", "&");
        // Spaces or tabs before a newline are trimmed, and runs of three or more newlines shrink
        // to one blank line.
        text = text.replaceAll("[ \\t]+\\n", "\n").replaceAll("\\n{3,}", "\n\n");
        return text.strip();
    }

}
