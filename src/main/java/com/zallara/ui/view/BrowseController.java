package com.zallara.ui.view;

import com.zallara.api.model.ModInfo;
import com.zallara.model.InstalledMod;
import com.zallara.ui.IconSlots;
import com.zallara.ui.action.BrowseActions;
import com.zallara.ui.action.Catalog;
import com.zallara.ui.action.QueueSnapshot;
import com.zallara.ui.action.Result;
import com.zallara.ui.kit.Ids;
import com.zallara.ui.kit.Texts;
import com.zallara.ui.page.Action;
import com.zallara.ui.page.Confirmation;
import com.zallara.ui.page.Controller;
import com.zallara.ui.page.PageContext;
import com.zallara.ui.page.PageEvent;
import com.zallara.ui.page.PageState;
import com.zallara.ui.page.Paint;
import com.zallara.ui.page.Region;
import com.zallara.ui.page.Section;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.RejectedExecutionException;

import javax.annotation.Nullable;

/** The Browse area: search, category filter and paging over a list of result rows. */
public final class BrowseController implements Controller {

    private static final String ROW = "ZallaRa/Rows/ResultRow.ui";
    /** Icon group for result-row logos. */
    static final String ICONS = "browse";
    /** Longest summary shown before it is cut with an ellipsis. */
    private static final int SUMMARY_LIMIT = 240;
    /**
     * One character, so a cut summary of SUMMARY_LIMIT - 1 characters plus this never exceeds
     * SUMMARY_LIMIT.
     */
    private static final String ELLIPSIS = String.valueOf('…');

    /** Element ids of the Browse page. */
    static final class Br {
        // toolbar
        static final String SEARCH = "#BrSearch";
        static final String SEARCH_BUTTON = "#BrSearchButton";
        static final String COUNT = "#BrCount";
        static final String CATEGORY_LABEL = "#BrSortLabel";
        static final String CATEGORY = "#BrSort";
        // content areas — mutually exclusive
        static final String ROWS = "#BrRows";
        static final String LOADING = "#BrLoading";
        static final String LOADING_TEXT = "#BrLoadingText";
        static final String NO_RESULTS = "#BrNoResults";
        static final String ERROR_BOX = "#BrErrorBox";
        static final String ERROR = "#BrError";
        static final String RETRY = "#BrRetry";
        // pager
        static final String PAGER = "#BrPager";
        static final String PREVIOUS = "#BrPrev";
        static final String PAGE = "#BrPage";
        static final String NEXT = "#BrNext";

        // --- nested ids, addressed inside the elements above or inside each result row ---
        static final String TITLE = "#Title";
        static final String BODY = "#Body";
        static final String TEXT = "#Text";

        static final String SELECT = "#Select";
        static final String SELECTED = "#Selected";

        static final String ICON = "#Icon";
        static final String NAME = "#Name";
        static final String AUTHOR = "#Author";
        static final String SUMMARY = "#Summary";
        static final String DOWNLOADS = "#Downloads";

        static final String LABEL = "#Label";

        private Br() {
        }
    }

    private final PageContext context;

    /** Which content area is shown — result rows, loading, no-results, or the failure card. */
    enum Mode {LOADING, ERROR, EMPTY, ROWS}

    /** Painted snapshot of one result row. */
    record Card(int id, String name, String author, String summary, String downloads, @Nullable String iconUrl) {
    }

    /**
     * Both arrays are parallel and keep the order rows, loading, no-results, error, pager; the
     * arguments to areas.apply must follow the same order.
     */
    private final SiblingFlow areas = new SiblingFlow(
            new String[]{in(Br.ROWS), in(Br.LOADING), in(Br.NO_RESULTS), in(Br.ERROR_BOX), in(Br.PAGER)},
            new boolean[]{true, false, false, false, true});

    /**
     * What the rows currently show, so a repaint only rebuilds or patches what changed. Reset on
     * every {@code compose}.
     */
    private List<Card> shownCards;
    private List<Pill> shownPills = new ArrayList<>();
    private boolean[] shownSelected = new boolean[0];

    public BrowseController(PageContext context) {
        this.context = context;
    }

    @Override
    public Set<Action> actions() {
        return EnumSet.of(Action.QUERY, Action.SEARCH, Action.PAGE, Action.CATEGORY, Action.RETRY_SEARCH);
    }

    /** Command wiring + static text — once, directly on this section's document. */
    @Override
    public void compose(Paint paint) {
        // Compose starts a fresh document, so area visibility tracking restarts along with the row
        // caches below.
        areas.reset();
        // Forget the painted rows so the next paint rebuilds them.
        shownCards = null;
        shownPills = new ArrayList<>();
        shownSelected = new boolean[0];
        Texts texts = context.texts();
        String section = Section.BROWSE.wire();
        paint.valueChanged(in(Br.SEARCH), Action.QUERY, section, Paint.Read.QUERY);
        paint.validating(in(Br.SEARCH), Action.SEARCH, section, Paint.Read.QUERY);
        // The click carries no text of its own, so the query is read from the search field.
        paint.click(in(Br.SEARCH_BUTTON), Action.SEARCH, section, Paint.Read.QUERY, in(Br.SEARCH));
        paint.valueChanged(in(Br.CATEGORY), Action.CATEGORY, section, Paint.Read.VALUE);
        paint.click(in(Br.RETRY), Action.RETRY_SEARCH);
        // The direction travels as the event argument; turnPage ignores anything other than "prev"
        // and "next".
        paint.click(in(Br.PREVIOUS), Action.PAGE, null, "prev");
        paint.click(in(Br.NEXT), Action.PAGE, null, "next");

        paint.placeholder(in(Br.SEARCH), texts.t("ui.browse.search.placeholder"));
        paint.text(in(Br.SEARCH_BUTTON), texts.t("ui.browse.search.button"));
        paint.text(in(Br.CATEGORY_LABEL), texts.t("ui.browse.category.label"));
        paint.entries(in(Br.CATEGORY), categoryChoices(texts));
        paint.value(in(Br.CATEGORY), categoryValue(context.state().browseCategory()));
        paint.text(in(Br.LOADING_TEXT), texts.t("ui.browse.loading"));
        paint.text(in(Br.ERROR, Br.TEXT), texts.t("ui.browse.error.text"));
        paint.text(in(Br.RETRY), texts.t("ui.browse.error.retry"));
        paint.text(in(Br.PREVIOUS), texts.t("ui.browse.pager.prev"));
        paint.text(in(Br.NEXT), texts.t("ui.browse.pager.next"));
    }

    /**
     * The category dropdown choices — the "all" default first, then each of
     * {@link BrowseActions#CATEGORIES} by slug with its localized label.
     */
    static List<Paint.Choice> categoryChoices(Texts texts) {
        List<Paint.Choice> choices = new ArrayList<>();
        choices.add(new Paint.Choice("all", texts.t("ui.browse.category.all")));
        for (BrowseActions.Category category : BrowseActions.CATEGORIES) {
            choices.add(new Paint.Choice(category.slug(), texts.t(category.labelKey())));
        }
        return choices;
    }

    /** The dropdown's value for a stored category name — its slug, else the "all" default. */
    static String categoryValue(String name) {
        BrowseActions.Category category = BrowseActions.category(name);
        return category == null ? "all" : category.slug();
    }

    /**
     * Starts the initial search when the area is entered with nothing loaded, nothing in flight and
     * no failed search; a failed search is left to the explicit Retry.
     */
    @Override
    public void entered(Section section) {
        PageState state = context.state();
        // Only the initial load is started here: existing results, an in-flight search or a failed
        // search leave the state untouched.
        if (section == Section.BROWSE && state.results() == null && state.searching() == null && !state.searchFailed()) {
            start(state.beginSearch(null));
        }
    }

    @Override
    public void handle(Action action, PageEvent event, Confirmation confirmed) {
        PageState state = context.state();
        switch (action) {
            case QUERY -> state.setBrowseQuery(event.query());
            case SEARCH -> search(state, event.query());
            case PAGE -> turnPage(state, event.arg());
            case CATEGORY -> filter(state, event.value());
            case RETRY_SEARCH -> {
                // Retry is ignored while a search is in flight.
                if (state.searching() == null) start(state.retrySearch());
            }
            default -> { /* not handled here */ }
        }
    }

    private void search(PageState state, String text) {
        // A null query falls back to the stored browse query.
        String committed = text == null ? state.browseQuery() : text;
        // Pressing Enter and clicking the button both send SEARCH; a page-0 request that sameAs
        // matches to the in-flight one is not restarted.
        BrowseActions.SearchRequest request = new BrowseActions.SearchRequest(committed, state.browseCategory(), 0, 0L);
        if (request.sameAs(state.searching())) {
            return;
        }
        start(state.beginSearch(committed));
    }

    private void turnPage(PageState state, String direction) {
        boolean forward = "next".equals(direction);
        // && binds tighter than ||: an unknown direction, or any direction while a search is in
        // flight, is ignored.
        if (!forward && !"prev".equals(direction) || state.searching() != null) {
            return;
        }
        BrowseActions.SearchRequest request = state.turnPage(forward);
        // A null request means there is nothing to start, and the state is left as it is.
        if (request != null) {
            start(request);
        }
    }

    private void filter(PageState state, String value) {
        BrowseActions.Category category = BrowseActions.category(value);
        // The stored category is compared by enum name; a value with no matching category compares
        // as the empty name.
        boolean unchanged = (category == null ? "" : category.name()).equals(state.browseCategory());
        if (unchanged) {
            return;
        }
        start(state.filterSearch(value));
    }

    /**
     * Issues the request on the latest-wins search and applies the outcome in a repaint: a cancelled
     * search is dropped, results are adopted, and a failure marks the search failed; if this request
     * was still the winner and it was rejected by the executor, the failure is also reported as status.
     */
    private void start(BrowseActions.SearchRequest request) {
        context.browse().latestSearch(request).whenComplete((page, failure) -> {
            // The latest-wins search cancels superseded requests; dropping them leaves the newer
            // search's state untouched.
            if (failure instanceof CancellationException) {
                return;
            }
            if (failure != null) {
                context.repaint(current -> {
                    // failSearch is called for every failure; because && short-circuits, the
                    // executor check only runs when it returns true.
                    if (current.failSearch(request) && refused(failure)) {
                        current.setStatus(Result.of(failure), context.now());
                    }
                });
            } else {
                context.repaint(current -> current.finishSearch(page));
            }
        });
    }

    private static boolean refused(Throwable failure) {
        Throwable cause = failure;
        // Unwraps nested CompletionExceptions, stopping at one that has no cause.
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause instanceof RejectedExecutionException;
    }

    /**
     * The active content area: loading while a search is in flight or nothing has been loaded yet,
     * the failure card once one has failed, otherwise the result rows, or the empty card when the
     * search found nothing.
     */
    static Mode mode(PageState state) {
        // The order matters: an in-flight search shows loading even over an earlier failure or
        // earlier results, and a failure is checked before the null-results case so a failed first
        // search shows the error card rather than loading forever.
        if (state.searching() != null) return Mode.LOADING;
        if (state.searchFailed()) return Mode.ERROR;
        if (state.results() == null) return Mode.LOADING;
        return state.results().results().isEmpty() ? Mode.EMPTY : Mode.ROWS;
    }

    /** View model for the rows: name falls back to slug/id, author prefixed, summary collapsed/capped. */
    static List<Card> cards(List<ModInfo> projects, Texts texts) {
        List<Card> cards = new ArrayList<>();
        for (ModInfo project : projects) {
            String name = project.name() != null && !project.name().isBlank()
                    ? project.name().strip()
                    : Objects.toString(project.slug(), String.valueOf(project.id()));
            String author = project.primaryAuthor() != null && !project.primaryAuthor().isBlank()
                    ? texts.t("ui.browse.row.author", project.primaryAuthor().strip())
                    : "";
            cards.add(new Card(project.id(), name, author, summary(project, texts),
                    texts.compact(Math.max(0, project.downloadCount())), project.logoThumbnailUrl()));
        }
        return cards;
    }

    /** The status pill a result row carries — one of three painted slots, or none. */
    enum Pill {
        /**
         * NONE has no slot or label; paintRows never addresses it.
         */
        NONE(null, null), INSTALLED("#PillInstalled", "ui.browse.pill.installed"),
        PREPARED("#PillPrepared", "ui.browse.pill.prepared"),
        UPDATE("#PillUpdate", "ui.browse.pill.update");

        final String id;
        final String labelKey;

        Pill(String id, String labelKey) {
            this.id = id;
            this.labelKey = labelKey;
        }
    }

    private static String summary(ModInfo project, Texts texts) {
        // Collapses every whitespace run, including newlines, to one space; for example, "a\n\n  b
        // " gives "a b".
        String text = project.summary() == null ? "" : project.summary().replaceAll("\\s+", " ").strip();
        if (text.isEmpty()) {
            return texts.t("ui.browse.row.noSummary");
        }
        // A 300-character summary keeps its first 239 characters, drops trailing spaces and gets
        // the ellipsis, so it is at most 240 long.
        return text.length() > SUMMARY_LIMIT ? text.substring(0, SUMMARY_LIMIT - 1).stripTrailing() + ELLIPSIS : text;
    }

    /** Which status pill a result row should carry, from this mod's local state. */
    static Pill pill(Catalog catalog, ModInfo project) {
        QueueSnapshot queue = catalog.queue();
        // A queued install outranks any installed state.
        if (queue.pendingInstall(project.id()) != null) {
            return Pill.PREPARED;
        }

        InstalledMod installed;
        try {
            installed = catalog.findInstalledForProject(project);
        } catch (IllegalArgumentException ambiguous) {
            return Pill.INSTALLED; // ambiguous match: treat as installed
        }
        if (installed == null) {
            return Pill.NONE;
        }
        // Pending operations on an installed mod show PREPARED, even when an update exists.
        if (!catalog.pendingFor(installed).isEmpty()) {
            return Pill.PREPARED;
        }
        return catalog.findUpdate(installed) != null ? Pill.UPDATE : Pill.INSTALLED;
    }

    @Override
    public void paint(Paint paint, Set<Region> dirty) {
        // Nothing here is repainted unless the Browse region is dirty.
        if (!dirty.contains(Region.BROWSE)) {
            return;
        }
        PageState state = context.state();
        Texts texts = context.texts();
        BrowseActions.SearchPage results = state.results();
        Mode mode = mode(state);

        paint.text(in(Br.COUNT), countText(state, texts, mode));
        if (mode == Mode.ROWS) {
            paintRows(paint, state, texts, results);
        }
        if (mode == Mode.EMPTY && results != null) {
            String body = results.request().popular()
                    ? texts.t("ui.browse.noResults.bodyCategory")
                    : texts.t("ui.browse.noResults.body", results.request().query());
            paint.text(in(Br.NO_RESULTS, Br.TITLE), texts.t("ui.browse.noResults.title"));
            paint.text(in(Br.NO_RESULTS, Br.BODY), body);
        }
        // The pager shows only when there is another page to go to; its buttons are disabled while loading.
        boolean loading = mode == Mode.LOADING;
        // In LOADING, earlier results keep the pager visible but disable its buttons; in ERROR it
        // is hidden.
        boolean pager = results != null && mode != Mode.ERROR
                && (results.hasPrevious() || results.hasMore());
        if (pager) {
            // The page index is zero-based; page 0 is shown as "1".
            paint.text(in(Br.PAGE), texts.t("ui.browse.pager.page", texts.number(results.request().page() + 1L)));
            paint.disabled(in(Br.PREVIOUS), loading || !results.hasPrevious());
            paint.disabled(in(Br.NEXT), loading || !results.hasMore());
        }
        // The order of these arguments must match the SiblingFlow arrays.
        areas.apply(paint, mode == Mode.ROWS, loading, mode == Mode.EMPTY, mode == Mode.ERROR, pager);
    }

    /** Header count for a mode — the searching title while busy, the failure title once failed, else a count or popular title. */
    static String countText(PageState state, Texts texts, Mode mode) {
        return switch (mode) {
            case LOADING -> texts.t("ui.browse.title.searching");
            case ERROR -> texts.t("ui.browse.title.failed");
            // Reached only in EMPTY or ROWS, where mode guarantees results is non-null.
            default -> {
                BrowseActions.SearchPage results = state.results();
                yield results.request().popular()
                        ? texts.t("ui.browse.title.popular")
                        : results.total() == 1
                                ? texts.t("ui.browse.count.one")
                                : texts.t("ui.browse.count.many", texts.number(results.total()));
            }
        };
    }

    /**
     * Paints the result rows. The rows are cleared and appended again from the row template only when
     * the cards differ from the ones shown; otherwise only changed pills and selection marks are patched.
     */
    private void paintRows(Paint paint, PageState state, Texts texts, BrowseActions.SearchPage results) {
        List<Card> cards = cards(results.results(), texts);
        String list = in(Br.ROWS);

        // The records are compared field by field; shownCards is null after compose, so the first
        // paint always rebuilds.
        if (!cards.equals(shownCards)) {
            paint.clear(list);
            for (int i = 0; i < cards.size(); i++) {
                paint.append(list, ROW);
                card(paint, i, cards.get(i));
            }
            List<IconSlots.Item> icons = new ArrayList<>();
            for (int i = 0; i < cards.size(); i++) {
                icons.add(new IconSlots.Item(cards.get(i).iconUrl(), row(i, Br.ICON)));
            }
            context.icons().rows(ICONS, icons);
            shownCards = cards;
            // The trackers restart at NONE and unselected, so after a rebuild a row with no pill,
            // or that is not selected, gets no visibility paint; the row template's defaults must
            // agree.
            shownPills = new ArrayList<>(Collections.nCopies(cards.size(), Pill.NONE));
            shownSelected = new boolean[cards.size()];
        }

        // Patch only the pills and selection marks that changed.
        String selected = state.selection(Section.BROWSE);
        for (int i = 0; i < cards.size(); i++) {
            // Pills are recomputed on every paint, because catalog state can change while the
            // cards stay equal.
            Pill pill = pill(context.catalog(), results.results().get(i));
            if (pill != shownPills.get(i)) {
                for (Pill variant : Pill.values()) {
                    // At most one pill slot is visible; NONE hides all three.
                    if (variant != Pill.NONE) paint.visible(row(i, variant.id), variant == pill);
                }
                if (pill != Pill.NONE) paint.text(row(i, pill.id, Br.LABEL), texts.t(pill.labelKey));
                shownPills.set(i, pill);
            }
            // The selection is stored as text and compared with the card id as a string.
            boolean on = String.valueOf(cards.get(i).id()).equals(selected);
            if (on != shownSelected[i]) {
                paint.visible(row(i, Br.SELECTED), on);
                shownSelected[i] = on;
            }
        }
    }

    /** Wires and fills the row appended at position {@code index}. */
    private void card(Paint paint, int index, Card card) {
        paint.click(row(index, Br.SELECT), Action.SELECT, Section.BROWSE.wire(), String.valueOf(card.id()));
        Initials.show(paint, row(index, Br.ICON), card.name());
        paint.text(row(index, Br.NAME), card.name());
        paint.text(row(index, Br.AUTHOR), card.author());
        paint.text(row(index, Br.SUMMARY), card.summary());
        paint.text(row(index, Br.DOWNLOADS), card.downloads());
    }

    private static String in(String... ids) {
        return Ids.in("#Browse", ids);
    }

    private static String row(int index, String... ids) {
        // The selector is scoped under the Browse section and the indexed row, with each further
        // id appended as a nested, space-separated selector.
        StringBuilder id = new StringBuilder(Ids.in("#Browse")).append(' ').append(Ids.item(Br.ROWS, index));
        for (String rest : ids) {
            id.append(' ').append(rest);
        }
        return id.toString();
    }
}
