/*
 * Paints the chrome that stays on screen around every section: the navigation, header, status bar
 * and modal dialogs. compose wires clicks and static labels, then resets the visibility memo, the
 * bound confirmation token and the status fingerprint so that the next paint rewrites everything.
 * paint repaints the shell and the modal only when their regions are dirty, but runs the status
 * bar on every call, relying on its own fingerprint guard. handle reacts only to the mode help
 * click, queuing a notice that the modal path then shows. The static helpers derive the modal's
 * sizes and split list items.
 */
package com.zallara.ui.view;

import com.zallara.Version;
import com.zallara.ui.action.Dialog;
import com.zallara.ui.action.Result;
import com.zallara.ui.kit.Ids;
import com.zallara.ui.kit.Phrase;
import com.zallara.ui.kit.Texts;
import com.zallara.ui.kit.Tone;
import com.zallara.ui.page.Action;
import com.zallara.ui.page.Busy;
import com.zallara.ui.page.Confirmation;
import com.zallara.ui.page.Controller;
import com.zallara.ui.page.PageContext;
import com.zallara.ui.page.PageEvent;
import com.zallara.ui.page.PageState;
import com.zallara.ui.page.Paint;
import com.zallara.ui.page.Region;
import com.zallara.ui.page.Section;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/// The always-visible shell: header, sidebar navigation, the status bar, and modals
public final class ShellController implements Controller {

    /// Help target for the install-mode explanation, see [ShellController#helpNotice]
    static final String HELP_MODE = "mode";

    /**
     * At most six dialog items are listed. With nine items, six rows are drawn and the "more" line
     * reports the remaining three.
     */
    static final int DIALOG_ITEMS = 6;
    /// Dialog body wrap width (characters per line) and line height
    private static final int DIALOG_LINE_CHARS = 70;
    /**
     * Pixels per body line, used both for the body's anchor height and inside dialogHeight.
     */
    private static final int DIALOG_LINE_HEIGHT = 17;
    /**
     * Count pills show numbers up to this value and anything larger as "999+".
     */
    private static final int MAX_COUNT = 999;

    /// Dialog list row
    private static final String DIALOG_ITEM_ROW = "ZallaRa/Rows/DialogItem.ui";
    /// Confirmation footer, plain and danger variants
    private static final String CONFIRM_ROW = "ZallaRa/Rows/DialogConfirm.ui";
    private static final String CONFIRM_DANGER_ROW = "ZallaRa/Rows/DialogConfirmDanger.ui";
    private static final String ROW_NAME = "#Name";
    private static final String ROW_DETAIL = "#Detail";
    private static final String ROW_DOT = "#Dot";

    /// Busy flag to status text, most specific first; each pair is `{flag, i18n key}`
    private static final List<String[]> WORKING = List.of(
            new String[]{ "prepare", "ui.status.working.prepare" },
            new String[]{ "install", "ui.status.working.install" },
            new String[]{ "mod", "ui.status.working.mod" },
            new String[]{ "operation", "ui.status.working.operation" },
            new String[]{ "policy", "ui.status.working.policy" },
            new String[]{ "approval", "ui.status.working.approval" },
            new String[]{ "scripts", "ui.status.working.scripts" },
            new String[]{ "settings", "ui.status.working.settings" },
            new String[]{ "cache", "ui.status.working.cache" },
            new String[]{ "path", "ui.status.working.path" },
            new String[]{ "search", "ui.status.working.search" },
            new String[]{ "queue", "ui.status.working.load" },
            new String[]{ "inventory", "ui.status.working.load" },
            new String[]{ "lists", "ui.status.working.load" });

    private final PageContext context;
    /**
     * All visibility writes here go through this memo, which compose clears.
     */
    private final PaintMemo memo = new PaintMemo();
    /**
     * Token of the confirmation whose confirm button is currently built into the actions area, or
     * null when none is built.
     */
    private String confirmBound;
    /**
     * Icon and text of the status bar as last painted, as "ICON|text", or null after compose.
     */
    private String statusShown;

    /// Creates the shell for `context`
    public ShellController(PageContext context) {
        this.context = context;
    }

    /// The shell's inputs
    @Override
    public Set<Action> actions() {
        // Only HELP is handled by this controller. The other actions wired in compose are not
        // declared here.
        return Set.of(Action.HELP);
    }

    /// Wires the chrome and static labels
    @Override
    public void compose(Paint paint) {
        Texts texts = context.texts();
        for (Section section : Section.values()) {
            // Each section's nav entry gets its click plus the same title on both label variants,
            // so switching the on and off styles never changes the text.
            paint.click(Ids.in(section.nav(), "#Button"), Action.NAV, section.wire());
            paint.text(Ids.in(section.nav(), "#Label"), texts.t(section.titleKey()));
            paint.text(Ids.in(section.nav(), "#LabelOn"), texts.t(section.titleKey()));
        }
        paint.click("#ModeHelp", Action.HELP, HELP_MODE);
        paint.click("#ActCheck", Action.REFRESH);
        paint.click("#ActUpdateAllBtn", Action.UPDATE_ALL);
        paint.click("#CloseButton", Action.CLOSE);
        paint.click("#DialogCancel", Action.CANCEL);
        paint.click("#ModalScrim", Action.CANCEL);
        paint.text("#BrandName", texts.t("ui.shell.brand.name"));
        paint.text("#BrandCaption", texts.t("ui.shell.brand.caption"));
        paint.text("#Version", texts.t("ui.shell.version", Version.VERSION));
        paint.tooltip("#CloseButton", texts.t("ui.header.close"));
        paint.tooltip("#ModeHelp", texts.t("ui.shell.mode.help"));
        paint.text("#StatusHint", texts.t("ui.status.hint"));
        // Resetting after wiring means the next paint cannot skip the status text or the confirm
        // button as unchanged.
        memo.clear();
        confirmBound = null;
        statusShown = null;
    }

    /// Opens the mode-explanation modal on a help click
    @Override
    public void handle(Action action, PageEvent event, Confirmation confirmed) {
        // HELP clicks with any other target are ignored. The install mode is derived from the
        // queue at click time, so the notice explains the mode in effect right now.
        if (action == Action.HELP && HELP_MODE.equals(event.target())) {
            context.state().openNotice(helpNotice(InstallMode.of(context.catalog().queue())));
        }
    }

    /// Explains `mode`
    static Dialog helpNotice(InstallMode mode) {
        return Dialog.of(
                Phrase.of("ui.shell.help.title"),
                Phrase.of(mode.helpKey()),
                List.of(),
                Phrase.of("ui.dialog.buttons.close"));
    }

    /// Repaints the shell and the modal when dirty; the status bar on every paint
    @Override
    public void paint(Paint paint, Set<Region> dirty) {
        if (dirty.contains(Region.SHELL)) {
            shell(paint);
        }
        // The status bar reads busy flags and results fresh on every paint, whatever regions are
        // dirty. Its fingerprint check is what avoids redundant writes.
        status(paint);
        if (dirty.contains(Region.MODAL)) {
            modal(paint);
        }
    }

    /// Applies the nav, count pills, mode banner, header title and header actions
    private void shell(Paint paint) {
        PageState state = context.state();
        Texts texts = context.texts();
        Section current = state.section();
        UpdateFacts facts = UpdateFacts.of(context);

        // Toggles the off and on nav styles and the section's layer, so only the current section's
        // layer is visible.
        for (Section section : Section.values()) {
            boolean on = section == current;
            memo.visible(paint, Ids.in(section.nav(), "#Off"), !on);
            memo.visible(paint, Ids.in(section.nav(), "#On"), on);
            memo.visible(paint, section.layer(), on);
        }
        count(paint, Section.INSTALLED, facts.installed());
        count(paint, Section.UPDATES, facts.updates().size());

        // Recomputed on each shell paint from the current queue, so the dot tone, title and text
        // always describe the same mode.
        InstallMode mode = InstallMode.of(context.catalog().queue());
        paint.background("#ModeDot", mode.tone());
        paint.text("#ModeTitle", texts.t(mode.titleKey()));
        paint.text("#ModeText", texts.t(mode.textKey()));

        paint.text("#SectionTitle", texts.t(titleKey(current)));
        paint.text("#SectionSubtitle", subtitle(current, facts));

        // While a check runs, the label switches to "checking", the button is disabled and the
        // busy indicator replaces the icon. The wrapper stays hidden without the check permission.
        boolean checking = state.isBusy(Busy.CHECK);
        memo.visible(paint, "#ActCheckWrap", context.can("zallara.check"));
        paint.text("#ActCheck", texts.t(checking ? "ui.header.checking" : "ui.header.check"));
        paint.disabled("#ActCheck", checking);
        memo.visible(paint, "#ActCheckIcon", !checking);
        memo.visible(paint, "#ActCheckBusy", checking);

        int updates = facts.updates().size();
        // Update-all needs all three conditions: the installed or updates section, at least one
        // update, and apply permission. Its text and disabled state are written only while it is
        // shown, and it is disabled during a prepare or a check.
        boolean updateAll = (current == Section.INSTALLED || current == Section.UPDATES)
                && updates > 0 && context.can("zallara.apply");
        memo.visible(paint, "#ActUpdateAllWrap", updateAll);
        if (updateAll) {
            paint.text("#ActUpdateAllBtn", texts.t("ui.header.updateAll", updates));
            paint.disabled("#ActUpdateAllBtn", state.isBusy(Busy.PREPARE) || checking);
        }
    }

    /// Counts above 999 show as 999+
    ///
    /// A zero count hides its pill
    private void count(Paint paint, Section section, int count) {
        // With 1000 the text is "999+", while 999 goes through the locale number formatting. A
        // count of 0 still writes its text but hides both pill variants.
        String text = count > MAX_COUNT
                ? MAX_COUNT + "+"
                : context.texts().number(count);
        boolean shown = count > 0;
        paint.text(Ids.in(section.nav(), "#Count"), text);
        paint.text(Ids.in(section.nav(), "#CountOn"), text);
        memo.visible(paint, Ids.in(section.nav(), "#CountPill"), shown);
        memo.visible(paint, Ids.in(section.nav(), "#CountPillOn"), shown);
    }

    static String titleKey(Section section) {
        return switch (section) {
            case OVERVIEW -> "ui.header.title.overview";
            case INSTALLED -> "ui.header.title.installed";
            case UPDATES -> "ui.header.title.updates";
            case BROWSE -> "ui.header.title.browse";
            case SETTINGS -> "ui.header.title.settings";
        };
    }

    /// Overview reports the check state with the counts
    private String subtitle(Section section, UpdateFacts facts) {
        Texts texts = context.texts();
        return switch (section) {
            // All overview texts except LOADING take the installed count, and UPDATES also passes
            // the number of pending updates.
            case OVERVIEW -> switch (facts.check()) {
                case LOADING -> texts.t("ui.header.subtitle.overview.loading");
                case CHECKING ->
                        texts.t("ui.header.subtitle.overview.checking", facts.installed());
                case FAILED ->
                        texts.t("ui.header.subtitle.overview.failed", facts.installed());
                case NEVER ->
                        texts.t("ui.header.subtitle.overview.never", facts.installed());
                case CURRENT ->
                        texts.t("ui.header.subtitle.overview.uptodate", facts.installed());
                case UPDATES -> texts.t("ui.header.subtitle.overview.updates",
                        facts.installed(), facts.updates().size());
            };
            case INSTALLED -> texts.t("ui.header.subtitle.installed", facts.installed());
            // Passes the update count and the prepared count, in that order.
            case UPDATES -> texts.t("ui.header.subtitle.updates",
                    facts.updates().size(), facts.prepared());
            case BROWSE -> texts.t("ui.header.subtitle.browse");
            case SETTINGS -> texts.t("ui.header.subtitle.settings");
        };
    }

    /// Status bar glyphs; `ERROR` results use [#BAD]
    private enum Icon {

        /// status bar info state
        INFO("#StatusIconInfo"),
        /// status bar ok state
        OK("#StatusIconOk"),
        /// status bar warn state
        WARN("#StatusIconWarn"),
        /// status bar bad state
        BAD("#StatusIconBad"),
        /// status bar busy state
        BUSY("#StatusIconBusy");

        private final String id;

        Icon(String id) {
            this.id = id;
        }

        /**
         * BUSY never comes from a result; status picks it only while something is running.
         */
        static Icon of(Result.Kind kind) {
            return switch (kind) {
                case SUCCESS -> OK;
                case INFO -> INFO;
                case WARN -> WARN;
                case ERROR -> BAD;
            };
        }
    }

    /// Shows the in-flight action when one runs, the last result otherwise
    ///
    /// The guard keeps a repeated paint from re-writing the same text
    private void status(Paint paint) {
        Texts texts = context.texts();
        Result result = context.state().status();
        String working = working();
        Icon icon;
        String text;
        // Precedence is running work first, then the last result, then the ready text.
        if (working != null) {
            icon = Icon.BUSY;
            text = working;
        } else if (result != null) {
            icon = Icon.of(result.kind());
            text = texts.t(result.phrase());
        } else {
            icon = Icon.INFO;
            text = texts.t("ui.status.ready");
        }
        // Repainting an unchanged status, such as "OK|Saved" twice in a row, returns here with no
        // writes.
        String fingerprint = icon + "|" + text;
        if (fingerprint.equals(statusShown)) {
            return;
        }
        statusShown = fingerprint;
        paint.text("#StatusText", text);
        // Hides every other icon before showing the chosen one, so only one status icon ends up
        // visible.
        for (Icon other : Icon.values()) {
            if (other != icon) {
                memo.visible(paint, other.id, false);
            }
        }
        memo.visible(paint, icon.id, true);
    }

    /// The in-flight action as status prose, most specific first, or `null` when nothing runs
    private @Nullable String working() {
        PageState state = context.state();
        // The check flag is tested before the table, so a running check outranks every other busy
        // flag.
        if (state.isBusy(Busy.CHECK)) {
            return context.texts().t("ui.status.checking");
        }
        for (String[] work : WORKING) {
            if (state.isBusy(work[0])) {
                return context.texts().t(work[1]);
            }
        }
        return null;
    }

    /// Applies the confirmation or notice modal
    ///
    /// The confirm button is rebuilt only when the confirmation token changes
    private void modal(Paint paint) {
        PageState state = context.state();
        Confirmation confirmation = state.confirmation();
        // A pending confirmation hides any notice. The notice appears only when no confirmation is
        // open.
        Dialog dialog = confirmation != null ? confirmation.dialog() : state.notice();
        if (dialog == null) {
            memo.visible(paint, "#Modal", false);
            return;
        }
        Texts texts = context.texts();
        boolean notice = confirmation == null;
        Tone tone = tone(dialog.tone());
        String title = texts.t(dialog.title());
        String body = texts.t(dialog.body());
        List<Object> items = dialog.items();
        // With twelve items, listed is 6.
        int listed = Math.min(DIALOG_ITEMS, items.size());
        int lines = bodyLines(body);

        paint.text("#DialogTitle", title);
        paint.text("#DialogBody", body);
        // The body's height is 17 px per wrapped line. A 150-character body wraps to 3 lines,
        // giving 51 px.
        paint.anchor("#DialogBody", null, null, null, 16, null, DIALOG_LINE_HEIGHT * lines);
        // The list's 16 px top margin applies only when there are rows; with none it is null and
        // the height is 0.
        paint.anchor("#DialogList", null, null, null,
                listed == 0 ? null : 16, null, listHeight(listed));
        // The list is cleared and rebuilt on every modal paint, so row indexes always start at 0
        // for Ids.item.
        paint.clear("#DialogList");
        for (int i = 0; i < listed; i++) {
            String[] parts = itemParts(texts.text(items.get(i)));
            paint.append("#DialogList", DIALOG_ITEM_ROW);
            paint.text(Ids.item("#DialogList", i, ROW_NAME), parts[0]);
            paint.text(Ids.item("#DialogList", i, ROW_DETAIL), parts[1]);
            paint.background(Ids.item("#DialogList", i, ROW_DOT), tone);
        }
        // Empty when every item fits; otherwise it reports the hidden count, which is 3 for nine
        // items.
        paint.text("#DialogMore", items.size() > listed
                ? texts.t("ui.dialog.more", items.size() - listed) : "");
        // The card is 560 wide, with the height from the same line and row counts used above.
        paint.anchor("#Dialog", null, null, null, null, 560,
                dialogHeight(lines, listed));

        String[] tones = { "#DialogToneAccent", "#DialogToneInfo", "#DialogToneOk",
                "#DialogToneWarn", "#DialogToneBad" };
        String shownTone = toneTile(dialog.tone(), notice);
        // All tone tiles except the chosen one are hidden, leaving exactly one visible.
        for (String id : tones) {
            if (!id.equals(shownTone)) {
                memo.visible(paint, id, false);
            }
        }
        memo.visible(paint, shownTone, true);
        paint.text("#DialogCancel",
                texts.t(notice ? "ui.dialog.buttons.close" : "ui.dialog.buttons.cancel"));

        if (notice) {
            // Tears down a confirm button left from an earlier confirmation and forgets its token,
            // so a later confirmation always builds its own button.
            if (confirmBound != null) {
                paint.clear("#DialogActions");
                confirmBound = null;
            }
            memo.visible(paint, "#DialogActions", false);
        } else {
            String token = state.confirmationToken();
            // The same confirmation across paints keeps its button. A new token clears the
            // actions, appends the danger or plain footer, labels it and binds it to the token.
            // The token must be non-null whenever a confirmation is open.
            if (!token.equals(confirmBound)) {
                String button = Ids.item("#DialogActions", 0, "#DialogConfirm");
                paint.clear("#DialogActions");
                paint.append("#DialogActions", dialog.danger() ? CONFIRM_DANGER_ROW : CONFIRM_ROW);
                paint.text(button, texts.t(dialog.confirm()));
                paint.confirm(button, token);
                confirmBound = token;
            }
            memo.visible(paint, "#DialogActions", true);
        }
        memo.visible(paint, "#Modal", true);
    }

    /// The body's wrapped line count: 1 to 4; longer copy clips
    static int bodyLines(String body) {
        int length = body == null ? 0 : body.length();
        // A ceiling division by 70, clamped to 1..4. Null or 0 characters gives 1, 70 gives 1, 71
        // gives 2, and 400 would give 6 but is clamped to 4.
        return Math.max(1, Math.min(4, (length + DIALOG_LINE_CHARS - 1) / DIALOG_LINE_CHARS));
    }

    /// The list's height for `items` rows; 0 when the list is hidden
    ///
    /// Rows are 28px each, plus 8px of margin
    static int listHeight(int items) {
        // Three rows give 28 × 3 + 8 = 92.
        return items == 0 ? 0 : 28 * items + 8;
    }

    /// The whole card's height
    ///
    /// 80 above the body, the body, a 16 gap, the list (and its 16 margin), a 36px footer and a 24 bottom run
    static int dialogHeight(int bodyLines, int items) {
        // For 2 body lines and 3 items: 80 + 34 + 16 + (92 + 16) + 36 + 24 = 298. For 1 line and
        // no items the list term is 0, giving 173.
        int list = items == 0 ? 0 : listHeight(items) + 16;
        return 80 + DIALOG_LINE_HEIGHT * bodyLines + 16 + list + 36 + 24;
    }

    /// Splits one item `name  detail` into name and detail at its last two-space divider
    ///
    /// An item without the divider fills the name alone
    static String[] itemParts(String item) {
        int gap = item.lastIndexOf("  ");
        // A result of 0 or −1 covers both a missing divider and a divider at the very start.
        // Either way the whole item becomes the name.
        if (gap <= 0) {
            return new String[]{ item, "" };
        }
        // lastIndexOf splits at the final divider. "Foo  1.2  beta" gives name "Foo  1.2" and
        // detail "beta". With three spaces, "Foo   bar" splits at index 4 and trims to "Foo" and
        // "bar".
        return new String[]{ item.substring(0, gap).stripTrailing(), item.substring(gap).strip() };
    }

    /**
     * Colours the dots of the dialog list rows. INFO uses the accent tone here, whatever the
     * dialog type.
     */
    private static Tone tone(Result.Kind kind) {
        return switch (kind) {
            case SUCCESS -> Tone.OK;
            case INFO -> Tone.ACCENT;
            case WARN -> Tone.WARN;
            case ERROR -> Tone.BAD;
        };
    }

    /// The tone tile for `kind`
    ///
    /// [Result.Kind#INFO] shows the info tile on notices and the accent tile on confirmations
    private static String toneTile(Result.Kind kind, boolean notice) {
        return switch (kind) {
            case SUCCESS -> "#DialogToneOk";
            case INFO -> notice ? "#DialogToneInfo" : "#DialogToneAccent";
            case WARN -> "#DialogToneWarn";
            case ERROR -> "#DialogToneBad";
        };
    }
}
