package com.zallara.ui.view;

import com.zallara.api.model.ModInfo;
import com.zallara.model.InstalledMod;
import com.zallara.ui.action.Catalog;
import com.zallara.ui.page.PageState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/// What the Installed page derives from a [com.zallara.ui.action.Catalog]:
/// one [Entry] per installed mod, and the pure functions that filter, count
/// and sort those entries.
final class InstalledList {

    private InstalledList() { }

    /// One installed mod, resolved.
    ///
    /// @param key    the stable row identity; [Catalog#key]
    /// @param mod    the installed record
    /// @param name   catalog name, mod name, then file name
    /// @param author published author, or `null` when none is known
    /// @param file   the jar's display file name
    /// @param state  resolved once from the catalog
    /// @param iconUrl the cached project's logo thumbnail, or `null`
    record Entry(String key, InstalledMod mod, String name, @Nullable String author,
                 String file, ModStates.ModState state, @Nullable String iconUrl) {

        /// The lowercased text every filter term is matched against: name,
        /// file, author, mod name and slug.
        String haystack() {
            // Fields are joined by newlines. Terms never contain whitespace, so a term cannot
            // match across two fields: with name "ab" and file "cd", "bc" does not match.
            StringBuilder text = new StringBuilder(name).append('\n').append(file);
            if (author != null) {
                text.append('\n').append(author);
            }
            if (mod.getModName() != null) {
                text.append('\n').append(mod.getModName());
            }
            if (mod.getModSlug() != null) {
                text.append('\n').append(mod.getModSlug());
            }
            // Queries are lowercased with Locale.ROOT too, so both sides fold the same way.
            return text.toString().toLowerCase(Locale.ROOT);
        }
    }

    /// The page's population, every mod the catalog lists as installed.
    static List<Entry> entries(Catalog catalog) {
        List<Entry> entries = new ArrayList<>();
        for (InstalledMod mod : catalog.installed()) {
            ModInfo project = catalog.cachedProject(mod);
            // The display file name is the last resort and is taken as given, even when blank.
            String name = first(project == null ? null : project.name(), mod.getModName(),
                    mod.getDisplayFileName());
            // With no third candidate, author is null when neither source has a non-blank value.
            String author = first(project == null ? null : project.primaryAuthor(),
                    mod.getModAuthor(), null);
            entries.add(new Entry(
                    catalog.key(mod),
                    mod,
                    name,
                    author,
                    mod.getDisplayFileName(),
                    ModStates.of(catalog, mod),
                    project == null ? null : project.logoThumbnailUrl()));
        }
        return entries;
    }

    /// The first of the first two candidates that is not blank, stripped;
    /// otherwise the third as given.
    private static @Nullable String first(@Nullable String one, @Nullable String two,
                                          @Nullable String three) {
        // For example, ("  ", " Foo ", x) returns "Foo".
        if (one != null && !one.isBlank()) {
            return one.strip();
        }
        if (two != null && !two.isBlank()) {
            return two.strip();
        }
        return three;
    }

    /// True when every whitespace-separated term is contained in the entry.
    /// An empty query keeps everything.
    static boolean matches(Entry entry, @Nullable String query) {
        if (query == null || query.isBlank()) {
            return true;
        }
        String haystack = entry.haystack();
        // The query "  Fab  api" gives the terms "fab" and "api", and both must be found.
        for (String term : query.strip().toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!haystack.contains(term)) {
                return false;
            }
        }
        return true;
    }

    /// Whether a mod belongs under a filter chip.
    static boolean inChip(Entry entry, PageState.Chip chip) {
        return switch (chip) {
            case ALL -> true;
            case UPDATES -> entry.state().pill() == ModStates.Pill.UPDATE;
            case ATTENTION -> entry.state().pill().attention();
            case DISABLED -> entry.state().disabled();
            case IGNORED -> entry.state().ignored();
            case GENERATED -> entry.state().generated();
        };
    }

    /// How many mods each chip would show. Counted against every mod, not only
    /// the ones the search leaves.
    static Map<PageState.Chip, Integer> counts(List<Entry> entries) {
        Map<PageState.Chip, Integer> counts = new EnumMap<>(PageState.Chip.class);
        for (PageState.Chip chip : PageState.Chip.values()) {
            // An entry counts under every chip it belongs to, so the counts can add up to more
            // than the total. ALL always equals the number of entries.
            counts.put(chip, (int) entries.stream().filter(entry -> inChip(entry, chip)).count());
        }
        return counts;
    }

    /// The chip that actually picks the rows: the stored chip, or ALL when the
    /// stored chip currently matches nothing. The stored choice itself is kept.
    static PageState.Chip effectiveChip(PageState.Chip chip, Map<PageState.Chip, Integer> counts) {
        // A stored DISABLED chip with count 0 yields ALL. A chip missing from the map counts as 0.
        return chip == PageState.Chip.ALL || counts.getOrDefault(chip, 0) > 0
                ? chip : PageState.Chip.ALL;
    }

    /// The entries matching the query and chip, in the requested order.
    static List<Entry> visible(List<Entry> entries, @Nullable String query,
                               PageState.Chip chip, PageState.InstalledSort sort) {
        // The result is copied into an ArrayList because toList() gives an unmodifiable list and
        // sort needs a mutable one.
        List<Entry> shown = new ArrayList<>(entries.stream()
                .filter(entry -> inChip(entry, chip) && matches(entry, query)).toList());
        shown.sort(comparator(sort));
        return shown;
    }

    /// Every sort breaks its ties by name, then file, then key, so the order is
    /// total and stable between paints.
    static Comparator<Entry> comparator(PageState.InstalledSort sort) {
        Comparator<Entry> byName = Comparator
                .comparing((Entry entry) -> entry.name().toLowerCase(Locale.ROOT))
                .thenComparing(entry -> entry.file().toLowerCase(Locale.ROOT))
                .thenComparing(Entry::key);
        return switch (sort) {
            case NAME -> byName;
            case STATUS -> Comparator
                    .comparingInt((Entry entry) -> rank(entry.state().pill()))
                    .thenComparing(byName);
            case UPDATES_FIRST -> Comparator
                    .comparingInt((Entry entry) -> entry.state().pill() == ModStates.Pill.UPDATE ? 0 : 1)
                    .thenComparing(byName);
        };
    }

    /// Status order: what needs a decision, then what needs a look, then what
    /// is simply out of the way.
    static int rank(ModStates.Pill pill) {
        return switch (pill) {
            case UPDATE -> 0;
            case FAILED -> 1;
            case UNIDENTIFIED -> 2;
            case BLOCKED -> 3;
            case PREPARED -> 4;
            case UNDETERMINED -> 5;
            case UNCHECKED -> 6;
            case CURRENT -> 7;
            case IGNORED -> 8;
            case DISABLED -> 9;
            case GENERATED -> 10;
        };
    }

    /// How many entries show an update pill.
    static int updates(List<Entry> entries) {
        return (int) entries.stream().filter(entry -> entry.state().pill() == ModStates.Pill.UPDATE).count();
    }

    /// Makes sure the row with `key` is visible: if the current query and chip
    /// hide it, the query is cleared and the chip reset to ALL.
    static void reveal(Catalog catalog, PageState state, String key) {
        // Entries, chip and filtering are worked out exactly as in the controller's model, so the
        // decision matches what a paint would show.
        List<Entry> all = entries(catalog);
        PageState.Chip chip = effectiveChip(state.chip(), counts(all));
        boolean shown = visible(all, state.installedQuery(), chip, state.installedSort()).stream()
                .anyMatch(entry -> entry.key().equals(key));
        if (shown) {
            return;
        }
        // Both the query and the chip are reset, even when only one of them hides the row.
        state.setInstalledQuery("");
        state.setChip(PageState.Chip.ALL);
    }
}
