package com.zallara.ui.view;

import com.zallara.model.InstalledMod;
import com.zallara.model.ModUpdate;
import com.zallara.ui.IconSlots;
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
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/// Installed mods. Owns the page's toolbar, chips and rows.
///
/// The search field, the chips and the sort dropdown each move [PageState]
/// through their own action; [#paint] then derives a model and patches only
/// the parts that differ from what is on screen.
///
/// An empty library and a search without results get separate surfaces.
public final class InstalledController implements Controller {

    /// The section's wire name, used as the target of this page's events.
    static final String TARGET = Section.INSTALLED.wire();

    /// Restores the baseline after a no-match.
    static final String CLEAR = "clear";

    /// The row fragment appended once per mod.
    static final String ROW_DOCUMENT = "ZallaRa/Rows/ModRow.ui";

    /// The icon slot group of this page's rows.
    static final String ICONS = "installed";

    /// Element ids in the page document.
    static final class Id {
        static final String SEARCH = "#InstSearch";
        static final String SORT = "#InstSort";
        static final String TOOLBAR = "#InstToolbar";
        static final String CHIPS = "#InstChips";
        static final String ROWS = "#InstRows";
        static final String EMPTY = "#InstEmpty";
        static final String NO_MATCH = "#InstNoMatch";
        static final String FOOTER = "#InstFooter";
        static final String COUNT = "#InstCount";
        static final String CLEAR_FILTER = "#InstClearFilter";

        // Relative to a surface or a chip root.
        static final String TITLE = "#Title";
        static final String BODY = "#Body";
        static final String BUTTON = "#Button";
        static final String ON = "#On";
        static final String OFF = "#Off";

        // A chip's label, or a pill's label inside a row.
        static final String LABEL = "#Label";

        // The lit face's label and the chip's counts. Prefix with the chip root.
        static final String LABEL_ON = "#LabelOn";
        static final String COUNT_TEXT = "#Count";
        static final String COUNT_TEXT_ON = "#CountOn";

        // Relative to rowAt(index).
        static final String NAME = "#Name";
        static final String META = "#Meta";
        static final String VERSION = "#Version";

        // Relative to rowAt(index, PillUpdate).
        static final String UPDATE_FROM = "#UpdateFrom";
        static final String UPDATE_TO = "#UpdateTo";

        static final String HIT = "#Hit";
        static final String DIM = "#Dim";
        static final String SELECTED = "#Selected";
        static final String QUICK_UPDATE = "#QuickUpdate";

        static final String ICON = "#Icon";

        // The update pill holds two version texts instead of one label.
        static final String PILL_UPDATE = "#PillUpdate";

        private Id() { }
    }

    /// The chip buttons, in [PageState.Chip] order.
    private static final PageState.Chip[] CHIPS = PageState.Chip.values();

    private final PageContext context;

    /// The page's surfaces, with their initial visibility.
    private final SiblingFlow frameParts = new SiblingFlow(new String[] {
            in(Id.TOOLBAR), in(Id.CHIPS), in(Id.ROWS), in(Id.EMPTY), in(Id.NO_MATCH), in(Id.FOOTER)},
            new boolean[] {true, true, true, false, false, true});

    /// Which chip buttons are shown.
    private final SiblingFlow chipParts = new SiblingFlow(chipSelectors(),
            new boolean[] {true, true, true, true, true, true});

    /// Remembers chip face visibility so unchanged values are not written again.
    private final PaintMemo memo = new PaintMemo();

    // Diff state, cleared by #compose.
    private List<Row> shownRows;
    private Frame shownFrame;
    private Chips shownChips;
    /**
     * -1 means no selection ring is on screen.
     */
    private int shownSelected = -1;

    /// The query the search field is known to hold, so a repaint does not write
    /// the player's own typing back into it.
    private String syncedQuery = "";

    /// Whether the page was on screen at the last paint, so entering the page
    /// can scroll the selection into view.
    private boolean wasCurrent;

    public InstalledController(PageContext context) {
        this.context = context;
    }

    @Override
    public Set<Action> actions() {
        return EnumSet.of(Action.FILTER, Action.CHIP, Action.SORT);
    }

    /// The document id of a chip button.
    private static String chipId(PageState.Chip chip) {
        return switch (chip) {
            case ALL -> "#ChipAll";
            case UPDATES -> "#ChipUpdates";
            case ATTENTION -> "#ChipAttention";
            case DISABLED -> "#ChipDisabled";
            case IGNORED -> "#ChipIgnored";
            case GENERATED -> "#ChipGenerated";
        };
    }

    /// The translation key behind a chip.
    private static String chipText(PageState.Chip chip) {
        return "ui.installed.chip." + chip.wire();
    }

    /// An id inside the #Installed section.
    private static String in(String... ids) {
        return Ids.in("#Installed", ids);
    }

    /// Every chip button inside the chip row, in [PageState.Chip] order.
    private static String[] chipSelectors() {
        String[] selectors = new String[CHIPS.length];
        for (int i = 0; i < CHIPS.length; i++) {
            selectors[i] = in(Id.CHIPS, chipId(CHIPS[i]));
        }
        return selectors;
    }

    /// A part inside the row at `index`.
    private static String rowAt(int index, String... inside) {
        String[] path = new String[inside.length + 1];
        path[0] = Ids.item(Id.ROWS, index);
        System.arraycopy(inside, 0, path, 1, inside.length);
        return in(path);
    }

    // -- paint ---------------------------------------------------------------

    /// Resets the diff state and writes the controls that survive every
    /// rebuild: the search field with its bindings, the sort choices, the chip
    /// labels and the clear-filter button.
    @Override
    public void compose(Paint paint) {
        // A compose starts from a fresh document, so all diff state is forgotten. Without this,
        // rows equal to the last shown rows would skip the rebuild and leave the new list empty.
        frameParts.reset();
        chipParts.reset();
        memo.clear();
        shownRows = null;
        shownFrame = null;
        shownChips = null;
        shownSelected = -1;
        // compose never writes a value into the search field, so the next paint writes any stored
        // non-empty query through syncSearch.
        syncedQuery = "";
        wasCurrent = false;
        Texts texts = context.texts();

        String search = in(Id.SEARCH);
        paint.placeholder(search, texts.t("ui.installed.search.placeholder"));
        paint.valueChanged(search, Action.FILTER, TARGET, Paint.Read.QUERY);
        paint.validating(search, Action.FILTER, TARGET, Paint.Read.QUERY);

        String sort = in(Id.SORT);
        List<Paint.Choice> choices = new ArrayList<>();
        for (PageState.InstalledSort option : PageState.InstalledSort.values()) {
            choices.add(new Paint.Choice(option.wire(), texts.t(sortText(option))));
        }
        paint.entries(sort, choices);
        paint.value(sort, context.state().installedSort().wire());
        // The sort event carries no target. handle reads the choice from event.value().
        paint.valueChanged(sort, Action.SORT, null, Paint.Read.VALUE);

        for (PageState.Chip chip : CHIPS) {
            String text = texts.t(chipText(chip));
            paint.text(in(chipId(chip), Id.LABEL), text)
                    .text(in(chipId(chip), Id.LABEL_ON), text);
            // The chip's wire name travels as the target, and handle parses it back with
            // Chip.parse.
            paint.click(in(chipId(chip), Id.BUTTON), Action.CHIP, chip.wire());
        }

        paint.text(in(Id.NO_MATCH, Id.BODY), texts.t("ui.installed.noMatch.body"));
        paint.text(in(Id.CLEAR_FILTER), texts.t("ui.installed.noMatch.clear"));
        // The CLEAR target is what tells the clear button apart from typing, since both arrive as
        // FILTER.
        paint.click(in(Id.CLEAR_FILTER), Action.FILTER, CLEAR);
    }

    private static String sortText(PageState.InstalledSort sort) {
        return switch (sort) {
            case NAME -> "ui.installed.sort.name";
            case STATUS -> "ui.installed.sort.status";
            case UPDATES_FIRST -> "ui.installed.sort.updates";
        };
    }

    // -- events --------------------------------------------------------------

    /// Moves state only; the next paint brings the surfaces up to date.
    @Override
    public void handle(Action action, PageEvent event, Confirmation confirmed) {
        PageState state = context.state();
        switch (action) {
            case FILTER -> {
                // syncedQuery is left as it was, so the next paint sees the difference and writes
                // the empty query back into the field.
                if (CLEAR.equals(event.target())) {
                    state.setInstalledQuery("");
                    state.setChip(PageState.Chip.ALL);
                } else {
                    // A null query is stored as empty.
                    state.setInstalledQuery(event.query() == null ? "" : event.query());
                    // The field already shows this text, so a repaint must not
                    // write it back.
                    syncedQuery = state.installedQuery();
                }
            }
            case CHIP -> state.setChip(PageState.Chip.parse(event.target()));
            case SORT -> state.setInstalledSort(PageState.InstalledSort.parse(event.value()));
            default -> { }
        }
    }

    // -- repaint -------------------------------------------------------------

    /// Patches what differs from the last paint, and only while the page is
    /// current and its region is dirty.
    @Override
    public void paint(Paint paint, Set<Region> dirty) {
        PageState state = context.state();
        // wasCurrent is updated before the early return. Leaving the page and coming back
        // therefore counts as entering, even when no paint happened in between.
        boolean current = state.section() == Section.INSTALLED;
        boolean entering = current && !wasCurrent;
        wasCurrent = current;

        // While skipped, the shown* fields still describe what is on screen, so the next paint
        // diffs against the right baseline.
        if (!current || !dirty.contains(Region.INSTALLED)) {
            return;
        }
        Model model = model();
        // Records compare by value, so any change in any row field rebuilds the whole list.
        if (!model.rows().equals(shownRows)) {
            rebuild(paint, model.rows());
            shownRows = model.rows();
            // The rebuild dropped every row, and the selection ring with them. Resetting to -1
            // makes the ring get painted again and keeps a stale index from being hidden.
            shownSelected = -1;
        }
        if (!model.chips().equals(shownChips)) {
            paintChips(paint, model.chips());
            shownChips = model.chips();
        }
        if (!model.frame().equals(shownFrame)) {
            paintFrame(paint, model.frame());
            shownFrame = model.frame();
        }
        syncSearch(paint, state);
        int selected = indexOf(model.rows(), state.selection(Section.INSTALLED));
        if (selected != shownSelected) {
            // The old ring is hidden before the new one is shown. Both indices refer to the
            // current row list.
            if (shownSelected >= 0) {
                paint.visible(rowAt(shownSelected, Id.SELECTED), false);
            }
            if (selected >= 0) {
                paint.visible(rowAt(selected, Id.SELECTED), true);
            }
            shownSelected = selected;
        }
        // This runs even when the selection did not move, because coming back to the page should
        // bring it into view.
        if (selected >= 0 && entering) {
            // Only entering the page scrolls the selection into view.
            paint.scrollTo(in(Id.ROWS), selected);
        }
    }

    /// Writes the stored query into the search field when it differs from what
    /// the field is known to hold.
    private void syncSearch(Paint paint, PageState state) {
        // If the player types "abc", handle has already set syncedQuery to "abc" and nothing is
        // written. If the clear button then stores "", the two differ and "" is written.
        if (state.installedQuery().equals(syncedQuery)) {
            return;
        }
        paint.value(in(Id.SEARCH), state.installedQuery());
        syncedQuery = state.installedQuery();
    }

    // -- model ---------------------------------------------------------------

    /// Everything one paint needs, derived from the catalog and the page state.
    ///
    /// The effective chip is derived rather than stored: a chip whose count
    /// dropped to zero falls back to ALL, while the stored choice is kept.
    Model model() {
        PageState state = context.state();
        Texts texts = context.texts();
        List<InstalledList.Entry> all = InstalledList.entries(context.catalog());
        Map<PageState.Chip, Integer> counts = InstalledList.counts(all);
        // The effective chip, not the stored one, picks the rows and is the chip that gets lit.
        PageState.Chip chip = InstalledList.effectiveChip(state.chip(), counts);
        List<InstalledList.Entry> shown = InstalledList.visible(all, state.installedQuery(), chip,
                state.installedSort());

        boolean canApply = context.can("zallara.apply");
        List<Row> rows = new ArrayList<>();
        for (InstalledList.Entry entry : shown) {
            rows.add(row(entry, texts, canApply));
        }

        boolean any = !all.isEmpty();
        // No-match needs a non-empty library that the filters empty out. With no mods at all, the
        // empty surface is used instead.
        boolean noMatch = any && shown.isEmpty();
        String query = state.installedQuery();
        String noMatchTitle = !noMatch ? ""
                : query.isEmpty() ? texts.t("ui.installed.noMatch.titleFilter")
                : texts.t("ui.installed.noMatch.title", query);
        // An empty library reads as loading until the catalog has loaded.
        boolean loading = !any && !context.catalog().loaded();
        // The order is toolbar, chips, rows, empty, noMatch, footer. Exactly one of
        // !shown.isEmpty(), !any and noMatch is true.
        Frame frame = new Frame(
                any,
                any,
                !shown.isEmpty(),
                !any,
                noMatch,
                any,
                texts.t(loading ? "ui.installed.loading.title" : "ui.installed.empty.title"),
                texts.t(loading ? "ui.installed.loading.body" : "ui.installed.empty.body"),
                noMatchTitle,
                countText(texts, all.size(), shown.size(), InstalledList.updates(all)));

        List<Integer> chipCounts = new ArrayList<>();
        for (PageState.Chip each : CHIPS) {
            // counts holds every chip, so get never returns null here.
            chipCounts.add(counts.get(each));
        }
        // The copies are immutable, so the shown* fields are snapshots that later changes cannot
        // alter.
        return new Model(List.copyOf(rows), frame, new Chips(chip, List.copyOf(chipCounts)));
    }

    /// One row's read-only fields.
    private static Row row(InstalledList.Entry entry, Texts texts, boolean canApply) {
        ModStates.ModState state = entry.state();
        InstalledMod mod = entry.mod();
        String author = entry.author() == null ? texts.t("ui.installed.row.authorUnknown") : entry.author();
        String meta = texts.t("ui.installed.row.meta", author, entry.file());

        ModStates.Pill pill = state.pill();
        boolean update = pill == ModStates.Pill.UPDATE;
        // A null or blank version shows the unknown-version text.
        String installed = mod.getCurrentVersion() != null && !mod.getCurrentVersion().isBlank()
                ? mod.getCurrentVersion() : texts.t("ui.installed.row.versionUnknown");
        // The version the mod's state already offers.
        ModUpdate offered = state.update();
        String newer = update && offered != null && offered.getNewVersion() != null
                ? offered.getNewVersion() : texts.t("ui.installed.row.versionUnknown");

        // Disabled, ignored and generated rows are dimmed.
        return new Row(
                entry.key(),
                entry.name(),
                meta,
                update ? "" : installed,
                pill,
                pill.labelKey() == null ? "" : texts.t(pill.labelKey()),
                update ? installed : "",
                update ? newer : "",
                pill == ModStates.Pill.DISABLED || pill == ModStates.Pill.IGNORED
                        || pill == ModStates.Pill.GENERATED,
                // Quick update is offered for writable mods with an update, to
                // players allowed to apply it.
                update && !state.readOnly() && canApply,
                update && !state.readOnly() && canApply
                        ? texts.t("ui.installed.quickUpdate.tooltip", newer) : "",
                entry.iconUrl());
    }

    /// The footer's sentence: how many mods are shown and how many have updates.
    static String countText(Texts texts, int total, int shown, int updates) {
        // With total 12 and shown 12 this gives the "mods" sentence with 12, and with total 12 and
        // shown 3 the filtered sentence with 3 and 12. Only total 1 shown 1 uses the singular. Two
        // updates append the "updates" sentence after the separator.
        String mods = shown == total
                ? (total == 1 ? texts.t("ui.installed.count.mod")
                        : texts.t("ui.installed.count.mods", texts.number(total)))
                : texts.t("ui.installed.count.filtered", texts.number(shown), texts.number(total));
        if (updates <= 0) {
            return mods;
        }
        return mods + "  ·  " + (updates == 1 ? texts.t("ui.installed.count.update")
                : texts.t("ui.installed.count.updates", texts.number(updates)));
    }

    private static int indexOf(List<Row> rows, String key) {
        // With no selection, or a selected mod that the filters hide, the index is -1 and no ring
        // is shown.
        if (key == null) {
            return -1;
        }
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).key().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    // -- DOM -----------------------------------------------------------------

    /// Rebuilds the list, filling and binding each row as it is appended, then
    /// hands the rows' icons to the icon slots.
    private void rebuild(Paint paint, List<Row> rows) {
        String list = in(Id.ROWS);
        // Rows are appended in list order, so rowAt(i) always addresses the row appended for
        // rows.get(i).
        paint.clear(list);
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            paint.append(list, ROW_DOCUMENT);

            paint.text(rowAt(i, Id.NAME), row.name())
                    .text(rowAt(i, Id.META), row.meta())
                    .text(rowAt(i, Id.VERSION), row.version());
            if (row.pill() == ModStates.Pill.UPDATE) {
                paint.text(rowAt(i, Id.PILL_UPDATE, Id.UPDATE_FROM), row.from())
                        .text(rowAt(i, Id.PILL_UPDATE, Id.UPDATE_TO), row.to());
            } else {
                // Each pill has its own element inside the row, found by the pill's id, and only
                // that element is made visible.
                paint.text(rowAt(i, row.pill().id(), Id.LABEL), row.pillLabel());
            }
            paint.visible(rowAt(i, row.pill().id()), true);

            Initials.show(paint, rowAt(i, Id.ICON), row.name());
            if (row.dim()) {
                // This is only ever switched on, because every rebuild starts from freshly
                // appended rows.
                paint.visible(rowAt(i, Id.DIM), true);
            }
            paint.click(rowAt(i, Id.HIT), Action.SELECT, TARGET, row.key());

            if (row.quick()) {
                paint.visible(rowAt(i, Id.QUICK_UPDATE), true)
                        .tooltip(rowAt(i, Id.QUICK_UPDATE), row.quickTip());
                paint.click(rowAt(i, Id.QUICK_UPDATE), Action.UPDATE_MOD, row.key());
            }
        }

        // In row order, so each icon lands on its own row.
        List<IconSlots.Item> icons = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            icons.add(new IconSlots.Item(rows.get(i).iconUrl(), rowAt(i, Id.ICON)));
        }
        // The icons are handed over after every row exists, so each slot selector points at a real
        // element.
        context.icons().rows(ICONS, icons);
    }

    // -- chips ---------------------------------------------------------------

    /// Writes each chip's count, lights the selected one and shows only the
    /// chips that have something to show.
    private void paintChips(Paint paint, Chips chips) {
        boolean[] shown = new boolean[CHIPS.length];
        for (int i = 0; i < CHIPS.length; i++) {
            PageState.Chip chip = CHIPS[i];
            int count = chips.counts().get(i);
            boolean selected = chip == chips.selected();

            String number = context.texts().number(count);
            paint.text(in(chipId(chip), Id.COUNT_TEXT), number)
                    .text(in(chipId(chip), Id.COUNT_TEXT_ON), number);
            // The memo skips writes that repeat the last value. compose clears it because the
            // document then starts over.
            memo.visible(paint, in(chipId(chip), Id.OFF), !selected);
            memo.visible(paint, in(chipId(chip), Id.ON), selected);
            // A chip with nothing under it is hidden; ALL always stays.
            shown[i] = chip == PageState.Chip.ALL || count > 0;
        }
        // shown is in CHIPS order, the same order as chipSelectors, which chipParts was built
        // from.
        chipParts.apply(paint, shown);
    }

    // -- frame ---------------------------------------------------------------

    /// Writes the frame's texts, then shows the surfaces it calls for.
    private void paintFrame(Paint paint, Frame frame) {
        // Texts are written only for the surfaces this frame shows.
        if (frame.empty()) {
            paint.text(in(Id.EMPTY, Id.TITLE), frame.emptyTitle())
                    .text(in(Id.EMPTY, Id.BODY), frame.emptyBody());
        }
        if (frame.noMatch()) {
            paint.text(in(Id.NO_MATCH, Id.TITLE), frame.noMatchTitle());
        }
        paint.text(in(Id.COUNT), frame.count());

        // These arguments must follow the selector order given to frameParts.
        frameParts.apply(paint,
                frame.toolbar(), frame.chips(), frame.rows(),
                frame.empty(), frame.noMatch(), frame.footer());
    }

    // -- model records -------------------------------------------------------

    /// Everything one paint needs. The selection is read separately.
    record Model(List<Row> rows, Frame frame, Chips chips) { }

    /// One row's read-only fields. The selection ring is painted separately,
    /// so moving it does not rebuild the rows.
    record Row(String key, String name, String meta, String version,
               ModStates.Pill pill, String pillLabel, String from, String to,
               boolean dim, boolean quick, String quickTip, @Nullable String iconUrl) { }

    /// The page's frame: which surfaces stand and what they say. Exactly one of
    /// rows, empty and noMatch is shown.
    record Frame(boolean toolbar, boolean chips, boolean rows,
                 boolean empty, boolean noMatch, boolean footer,
                 String emptyTitle, String emptyBody, String noMatchTitle,
                 String count) { }

    /// Which chip is lit and each chip's count.
    record Chips(PageState.Chip selected, List<Integer> counts) { }
}
