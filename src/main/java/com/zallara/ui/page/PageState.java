package com.zallara.ui.page;

import com.zallara.ui.action.BrowseActions;
import com.zallara.ui.action.BrowseActions.Category;
import com.zallara.ui.action.BrowseActions.SearchPage;
import com.zallara.ui.action.BrowseActions.SearchRequest;
import com.zallara.ui.action.Dialog;
import com.zallara.ui.action.Result;
import com.zallara.ui.action.SettingField;
import com.zallara.ui.action.SettingsDraft;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Everything about the page that lives between a click and the next {@code update} call: which
 * page the admin is on, what is selected, what they typed, what the last operation said and which
 * one is running.
 *
 * <p>Each change marks the regions it affects as dirty, so renderers can repaint only those.
 */
public final class PageState {

    /** Versions a detail panel shows before "load more". */
    public static final int DEFAULT_VERSIONS = 25;

    /** The longest query kept; longer text is cut. */
    private static final int MAX_QUERY = 100;

    /** The quick filters above the installed list. */
    public enum Chip {
        /**
         * The wire form is the lower-case constant name, so ATTENTION travels as "attention";
         * renaming a constant changes what event data must carry.
         */
        ALL, UPDATES, ATTENTION, DISABLED, IGNORED, GENERATED;

        /** The lower-case name used in event data. */
        public String wire() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Returns null for null or an unrecognised wire, and setChip ignores null, so bad event
         * data leaves the filter as it is.
         */
        public static Chip parse(String wire) {
            for (Chip chip : values()) {
                if (chip.wire().equals(wire)) {
                    return chip;
                }
            }
            return null;
        }
    }

    /** How the installed list is ordered. */
    public enum InstalledSort {
        /** Alphabetical. */
        NAME,
        STATUS,
        /** Updates first. */
        UPDATES_FIRST;

        public String wire() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Returns null for null or an unrecognised wire; setInstalledSort treats null as no
         * change.
         */
        public static InstalledSort parse(String wire) {
            for (InstalledSort sort : values()) {
                if (sort.wire().equals(wire)) {
                    return sort;
                }
            }
            return null;
        }
    }

    /** The tabs of the detail panel, remembered per section. */
    public enum DetailTab {
        OVERVIEW, VERSIONS, PROJECT, FILE;

        public String wire() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Returns null for null or an unrecognised wire; setTab treats null as no change.
         */
        public static DetailTab parse(String wire) {
            for (DetailTab tab : values()) {
                if (tab.wire().equals(wire)) {
                    return tab;
                }
            }
            return null;
        }
    }

    private Section section = Section.OVERVIEW;

    /** The selected key per section. */
    private final EnumMap<Section, String> selection = new EnumMap<>(Section.class);
    /**
     * A section without an entry shows OVERVIEW, through tab().
     */
    private final EnumMap<Section, DetailTab> tabs = new EnumMap<>(Section.class);

    /** Versions shown per list section; "load more" grows this without forgetting it on repaint. */
    private final EnumMap<Section, Integer> versionsShown = new EnumMap<>(Section.class);

    /**
     * Queries and the category are never null: clip turns null into "", and an empty category
     * means no category filter.
     */
    private String installedQuery = "";
    private Chip chip = Chip.ALL;
    private InstalledSort installedSort = InstalledSort.NAME;
    private String browseQuery = "";
    private String browseCategory = "";

    /**
     * The project the detail panel opened onto by id. It stays the browse selection even while it
     * is not among {@link #results}.
     */
    private String openedProject;
    /** The search in flight, null between searches. */
    private SearchRequest searching;
    /** A search that came back bad, kept so Retry repeats what was asked rather than the fields. */
    private SearchRequest failedRequest;
    /**
     * The last page accepted by finishSearch; null until a search has succeeded, and kept while
     * later searches run or fail.
     */
    private SearchPage results;
    private boolean searchFailed;
    /**
     * Incremented before use, so the first request carries 1 and every later request supersedes
     * any still in flight.
     */
    private long searchSequence;

    /** Keys ticked for the guarded apply, in the order they were ticked. */
    private final Set<String> picked = new LinkedHashSet<>();

    private SettingField.Group settingsGroup = SettingField.Group.CHECKS;

    /** The pending settings edits, null when there are none. */
    private SettingsDraft draft;
    /** The last path check. */
    private Result pathCheck;
    /** The text the check was run against. */
    private String pathChecked;

    /** 0 until a check has been recorded. */
    private long checkedAt;
    /** Whether the last check failed. */
    private boolean checkFailed;

    /** Operations running now; each may be claimed once. */
    private final Set<Busy> busy = new HashSet<>();

    private Result status;
    private long statusAt;

    /** The operation awaiting confirmation, if any. */
    private Confirmation confirmation;
    /** The token the confirm button sends. */
    private String confirmationToken;
    /** When the token stops working. */
    private long confirmationExpiresAt;

    private Dialog notice;

    private final EnumSet<Region> dirty = EnumSet.noneOf(Region.class);

    // Invalidation.

    public void invalidate(Region... regions) {
        if (regions == null) {
            return;
        }
        // A null array is ignored, but a null element inside it makes the EnumSet throw
        // NullPointerException.
        dirty.addAll(Arrays.asList(regions));
    }

    public void invalidate(Collection<Region> regions) {
        if (regions == null) {
            return;
        }
        dirty.addAll(regions);
    }

    public void invalidateAll() {
        dirty.addAll(Region.all());
    }

    public boolean isDirty(Region region) {
        return dirty.contains(region);
    }

    /** Returns the dirty regions and clears them. */
    public Set<Region> drainDirty() {
        // Copied before clearing, so the caller keeps this batch while later invalidations start a
        // new one.
        Set<Region> drained = EnumSet.noneOf(Region.class);
        drained.addAll(dirty);
        dirty.clear();
        return drained;
    }

    // Navigation and selection.

    public Section section() {
        return section;
    }

    public boolean navigate(Section next) {
        // A null or unchanged section repaints nothing and returns false.
        if (next == null || next == section) {
            return false;
        }
        section = next;
        // Marks the shell for the nav styling and the shown layer, the new section's region, and
        // the detail panel, which follows the section.
        invalidate(Region.SHELL, next.region(), Region.DETAIL);
        return true;
    }

    public String selection(Section in) {
        return selection.get(in);
    }

    public boolean select(Section in, String key) {
        // This runs before the no-change return: any other key, including null, forgets the opened
        // project even when the selection itself stays put.
        if (in == Section.BROWSE && !Objects.equals(key, openedProject)) {
            openedProject = null;
        }
        if (in == null || Objects.equals(selection.get(in), key)) {
            return false;
        }
        if (key == null) {
            selection.remove(in);
        } else {
            selection.put(in, key);
        }
        // A new selection starts again from DEFAULT_VERSIONS.
        versionsShown.remove(in);
        invalidate(in.region(), Region.DETAIL);
        return true;
    }

    /** Shows the installed section with one row selected. */
    public void openMod(String artifactKey) {
        // navigate returns false when installed is already shown; the select still runs.
        navigate(Section.INSTALLED);
        select(Section.INSTALLED, artifactKey);
    }

    /** Shows the browse section with one project selected and remembers it as opened. */
    public void openProject(String projectId) {
        navigate(Section.BROWSE);
        select(Section.BROWSE, projectId);
        // Set after select, because select clears openedProject whenever the key differs from the
        // one remembered.
        openedProject = projectId;
    }

    public DetailTab tab(Section in) {
        return tabs.getOrDefault(in, DetailTab.OVERVIEW);
    }

    public boolean setTab(Section in, DetailTab tab) {
        if (in == null || tab == null || tab(in) == tab) {
            return false;
        }
        tabs.put(in, tab);
        invalidate(Region.DETAIL);
        return true;
    }

    public int versionsShown(Section in) {
        return versionsShown.getOrDefault(in, DEFAULT_VERSIONS);
    }

    public void showMoreVersions(Section in) {
        // Grows by DEFAULT_VERSIONS each time: 25, then 50, then 75, until select resets it.
        versionsShown.put(in, versionsShown(in) + DEFAULT_VERSIONS);
        invalidate(Region.DETAIL);
    }

    // Filters.

    public String installedQuery() {
        return installedQuery;
    }

    public boolean setInstalledQuery(String query) {
        // clip strips and cuts the text, so "  abc " and "abc" count as the same query and repaint
        // nothing.
        String next = clip(query);
        if (next.equals(installedQuery)) {
            return false;
        }
        installedQuery = next;
        invalidate(Region.INSTALLED);
        return true;
    }

    public Chip chip() {
        return chip;
    }

    public boolean setChip(Chip next) {
        if (next == null || next == chip) {
            return false;
        }
        chip = next;
        invalidate(Region.INSTALLED);
        return true;
    }

    public InstalledSort installedSort() {
        return installedSort;
    }

    public boolean setInstalledSort(InstalledSort next) {
        if (next == null || next == installedSort) {
            return false;
        }
        installedSort = next;
        invalidate(Region.INSTALLED);
        return true;
    }

    // Browse search.

    public String browseQuery() {
        return browseQuery;
    }

    public void setBrowseQuery(String query) {
        // Only records the text: nothing repaints and no search starts until beginSearch is
        // called.
        browseQuery = clip(query);
    }

    public String browseCategory() {
        return browseCategory;
    }

    public SearchPage results() {
        return results;
    }

    public boolean searchFailed() {
        return searchFailed;
    }

    /** The search the page is waiting on, or null between searches. */
    public SearchRequest searching() {
        return searching;
    }

    /** Starts a search for the text that was just committed, from the first page. */
    public SearchRequest beginSearch(String committed) {
        // A null commit searches again with the query already held.
        if (committed != null) {
            browseQuery = clip(committed);
        }
        return request(browseQuery, browseCategory, 0);
    }

    public SearchRequest filterSearch(String category) {
        Category known = BrowseActions.category(category);
        // When BrowseActions.category returns null the filter is cleared to "" rather than kept.
        browseCategory = known == null ? "" : known.name();
        // The query is the one on screen, not half-typed text in the field.
        return request(shownQuery(), browseCategory, 0);
    }

    /** One page further or back from the results on screen, or null at either end. */
    public SearchRequest turnPage(boolean forward) {
        if (results == null) {
            return null;
        }
        // At the last page forward, or at the first page back, nothing is requested and searching
        // stays as it was.
        if (forward ? !results.hasMore() : !results.hasPrevious()) {
            return null;
        }
        // Keeps the query and category of the page on screen; e.g. page 2 forward asks for page 3.
        return request(results.request().query(), results.request().category(),
                results.request().page() + (forward ? 1 : -1));
    }

    /** Repeats the request that failed, not whatever the fields hold now. */
    public SearchRequest retrySearch() {
        if (failedRequest != null) {
            return request(failedRequest.query(), failedRequest.category(), failedRequest.page());
        }
        // With no failed request, the shown query is repeated at the current page, or at page 0
        // before any results.
        return request(shownQuery(), browseCategory, results == null ? 0 : results.request().page());
    }

    private String shownQuery() {
        return results == null ? browseQuery : results.request().query();
    }

    private SearchRequest request(String query, String category, int page) {
        // Replacing searching is what makes the previous request's answer mismatch in finishSearch
        // and failSearch.
        searching = new SearchRequest(query, category, page, ++searchSequence);
        searchFailed = false;
        failedRequest = null;
        invalidate(Region.BROWSE);
        return searching;
    }

    /** Returns whether the page may be shown, which is false for a search that came back out of turn. */
    public boolean finishSearch(SearchPage page) {
        // Also rejects an answer when nothing is pending, e.g. one that arrives after a later
        // search already finished.
        if (page == null || searching == null || page.request().sequence() != searching.sequence()) {
            return false;
        }
        results = page;
        searching = null;
        searchFailed = false;
        // Keep the project being opened by id across its own search, which is not among the
        // results yet; otherwise fall back to the first hit.
        String selected = selection(Section.BROWSE);
        if (selected == null || (!selected.equals(openedProject)
                && page.results().stream()
                .noneMatch(project -> String.valueOf(project.id()).equals(selected)))) {
            // An empty page clears the browse selection; otherwise the first hit becomes selected.
            select(Section.BROWSE, page.results().isEmpty()
                    ? null : String.valueOf(page.results().getFirst().id()));
        }
        invalidate(Region.BROWSE, Region.DETAIL);
        return true;
    }

    /** Returns whether the failure is shown, which is false for a search that came back out of turn. */
    public boolean failSearch(SearchRequest request) {
        if (request == null || searching == null || request.sequence() != searching.sequence()) {
            return false;
        }
        // Keeps the request as it was sent; request and searching share the same sequence here.
        failedRequest = searching;
        searching = null;
        searchFailed = true;
        invalidate(Region.BROWSE);
        return true;
    }

    // Guarded apply.

    public Set<String> picked() {
        return Collections.unmodifiableSet(picked);
    }

    public void pick(String artifactKey, boolean on) {
        if (artifactKey == null) {
            return;
        }
        // add and remove report whether the set changed, so only a real change repaints.
        if (on ? picked.add(artifactKey) : picked.remove(artifactKey)) {
            invalidate(Region.UPDATES);
        }
    }

    /** Ticks the given keys, or clears every pick. */
    public void pickAll(Collection<String> artifactKeys, boolean on) {
        // When turning picks off, the given keys are ignored and every pick is cleared; a change
        // is reported only if there were picks.
        boolean changed = on ? picked.addAll(artifactKeys) : !picked.isEmpty();
        if (!on) {
            picked.clear();
        }
        if (changed) {
            invalidate(Region.UPDATES);
        }
    }

    /** Drops picks that are no longer available. */
    public void keepPicked(Collection<String> available) {
        // retainAll keeps the remaining picks in their ticking order and returns true only when
        // something was dropped.
        if (picked.retainAll(new HashSet<>(available))) {
            invalidate(Region.UPDATES);
        }
    }

    // Settings.

    public SettingField.Group settingsGroup() {
        return settingsGroup;
    }

    public boolean setSettingsGroup(SettingField.Group group) {
        if (group == null || group == settingsGroup) {
            return false;
        }
        settingsGroup = group;
        invalidate(Region.SETTINGS);
        return true;
    }

    public SettingsDraft draft() {
        return draft;
    }

    public void setDraft(SettingsDraft next) {
        draft = next;
        invalidate(Region.SETTINGS);
    }

    public void discardDraft() {
        setDraft(null);
    }

    public Result pathCheck() {
        return pathCheck;
    }

    /** The text the check was run against; null when there is no check. */
    public String pathChecked() {
        return pathChecked;
    }

    public void setPathCheck(String tested, Result result) {
        // A null result clears the tested text as well, so pathChecked is null exactly when there
        // is no check.
        pathChecked = result == null ? null : tested;
        pathCheck = result;
        invalidate(Region.SETTINGS);
    }

    // Progress and status.

    public long checkedAt() {
        return checkedAt;
    }

    public boolean checkFailed() {
        return checkFailed;
    }

    public void recordCheck(long at, boolean failed) {
        // Negative times clamp to 0, which reads as no check recorded.
        checkedAt = Math.max(0L, at);
        checkFailed = failed;
        invalidate(Region.SHELL, Region.OVERVIEW);
    }

    public boolean isBusy(Busy work) {
        return busy.contains(work);
    }

    public boolean isBusy(String kind) {
        // Matches any running operation of that kind, whatever else it carries.
        return busy.stream().anyMatch(work -> work.kind().equals(kind));
    }

    /** Claims the operation, or returns false if it is already running. */
    public boolean markBusy(Busy work) {
        // HashSet.add returns false when an equal Busy is already held, so two callers cannot both
        // claim the same operation.
        return busy.add(work);
    }

    public void clearBusy(Busy work) {
        // The only way a claimed operation is released in this class; a claim never cleared keeps
        // it busy.
        busy.remove(work);
    }

    public Result status() {
        return status;
    }

    public long statusAt() {
        return statusAt;
    }

    public void setStatus(Result result, long now) {
        status = result;
        statusAt = now;
        invalidate(Region.STATUS);
    }

    public void clearStatus() {
        // Both the result and its time go back to their empty values: null and 0.
        setStatus(null, 0L);
    }

    // Confirmations.

    public Confirmation confirmation() {
        return confirmation;
    }

    public String confirmationToken() {
        return confirmationToken;
    }

    public long confirmationExpiresAt() {
        return confirmationExpiresAt;
    }

    public void openConfirmation(String token, Confirmation opened, long expiresAt) {
        confirmation = Objects.requireNonNull(opened, "confirmation");
        confirmationToken = Objects.requireNonNull(token, "token");
        confirmationExpiresAt = expiresAt;
        // A confirmation replaces any open notice, since only one dialog shows at a time.
        notice = null;
        invalidate(Region.MODAL);
    }

    public void closeConfirmation() {
        if (confirmation == null) {
            return;
        }
        confirmation = null;
        confirmationToken = null;
        // 0 matches the expiry of a page where no confirmation was ever opened.
        confirmationExpiresAt = 0L;
        invalidate(Region.MODAL);
    }

    public Dialog notice() {
        return notice;
    }

    public void openNotice(Dialog dialog) {
        // A notice never displaces a pending confirmation; it is dropped, not queued.
        if (confirmation != null) {
            return;
        }
        notice = dialog;
        invalidate(Region.MODAL);
    }

    public void closeNotice() {
        if (notice == null) {
            return;
        }
        notice = null;
        invalidate(Region.MODAL);
    }

    private static String clip(String text) {
        String value = text == null ? "" : text.strip();
        // Strips first, then cuts: 130 characters after stripping keep only the first 100.
        return value.length() > MAX_QUERY ? value.substring(0, MAX_QUERY) : value;
    }
}
