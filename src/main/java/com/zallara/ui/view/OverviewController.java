/*
 * Drives the overview page: compose wires every button to an action and forgets all remembered
 * paint state, handle runs a refresh check or the confirmed update-all through context.submit, and
 * paint redraws the hero card, KPI row, updates panel, attention panel and restart panel when the
 * OVERVIEW region is dirty. Each paint builds UpdateFacts, Health and InstallMode once, and all
 * five panels read that same snapshot. PaintMemo skips visibility toggles that match what was last
 * sent. Row fingerprints skip rebuilding row lists whose data has not changed. Because compose
 * clears this state, the first paint after it re-sends everything.
 */
package com.zallara.ui.view;

import com.zallara.model.ModUpdate;
import com.zallara.ui.IconSlots;
import com.zallara.ui.action.ModActions;
import com.zallara.ui.action.Prepared;
import com.zallara.ui.action.Result;
import com.zallara.ui.kit.Ids;
import com.zallara.ui.kit.Tone;
import com.zallara.ui.page.Action;
import com.zallara.ui.page.Busy;
import com.zallara.ui.page.Confirmation;
import com.zallara.ui.page.Controller;
import com.zallara.ui.page.PageContext;
import com.zallara.ui.page.PageEvent;
import com.zallara.ui.page.Paint;
import com.zallara.ui.page.Region;
import com.zallara.ui.page.Section;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

/*
 * The Overview section composed of its parts: hero status card, KPI row,
 * updates-available panel, attention panel and restart panel.
 */
public final class OverviewController implements Controller {

    /** Row template appended per update. */
    private static final String UPDATE_ROW = "ZallaRa/Rows/UpdateMini.ui";
    /**
     * Row template appended once for each attention item shown.
     */
    private static final String ATTENTION_ROW = "ZallaRa/Rows/AttentionRow.ui";

    /** Icon namespace owned by this section. */
    static final String ICONS = "overview";
    /** Rows rendered per panel; the view-all reveals the rest. */
    static final int ROWS = 5;

    /** Regions repainted after a check or an update run. */
    private static final Region[] CHANGED =
            {Region.SHELL, Region.OVERVIEW, Region.INSTALLED, Region.UPDATES, Region.DETAIL};

    /**
     * Supplies texts, state, catalog, permissions, the clock, icons and the job submitter for
     * every method below.
     */
    private final PageContext context;

    public OverviewController(PageContext context) {
        this.context = context;
    }

    @Override
    public Set<Action> actions() {
        // prepare builds a pending step only for UPDATE_ALL and refuses everything else; handle
        // acts only on these two actions.
        return EnumSet.of(Action.REFRESH, Action.UPDATE_ALL);
    }

    // ---------------------------------------------------------------- ids

    /** Id path inside the overview root. */
    private static String ov(String... ids) {
        // Every selector is scoped under #Overview, so shared child ids such as #Title resolve
        // inside the parent named before them.
        return Ids.in("#Overview", ids);
    }

    /** Path to a child control of a rendered row. */
    private static String row(String list, int row, String... ids) {
        // The row index must match the order in which rows were appended after the list was last
        // cleared, as the updates and attention loops do.
        return Ids.in("#Overview " + Ids.item(list, row), ids);
    }

    /** Ids of the sub-scene markup. */
    static final class Ov {
        /**
         * Holder of selector constants only; never instantiated.
         */
        private Ov() {
        }

        static final String HERO_ICON_UPDATES = "#OvHeroIconUpdates";
        static final String HERO_ICON_OK = "#OvHeroIconOk";
        static final String HERO_ICON_NEVER = "#OvHeroIconNever";
        static final String HERO_ICON_CHECKING = "#OvHeroIconChecking";
        static final String HERO_ICON_FAILED = "#OvHeroIconFailed";
        static final String HERO_HEAD_COUNT = "#OvHeroHeadCount";
        static final String HERO_HEAD_PLAIN = "#OvHeroHeadPlain";
        static final String HERO_COUNT = "#OvHeroCount";
        static final String HERO_TITLE = "#OvHeroTitle";
        static final String HERO_TITLE_PLAIN = "#OvHeroTitlePlain";
        static final String HERO_DETAIL = "#OvHeroDetail";
        static final String HERO_SECONDARY = "#OvHeroSecondary";
        static final String HERO_PRIMARY = "#OvHeroPrimary";

        static final String KPI_INSTALLED = "#OvKpiInstalled";
        static final String KPI_IDENTIFIED = "#OvKpiIdentified";
        static final String KPI_PREPARED = "#OvKpiPrepared";
        static final String KPI_ATTENTION = "#OvKpiAttention";
        /**
         * These five ids are relative to a KPI tile and are always used as the second path segment
         * after one of the tile ids above.
         */
        static final String KPI_CAPTION = "#Caption";
        static final String KPI_VALUE = "#Value";
        static final String KPI_TONE = "#Tone";
        static final String KPI_ICON = "#Icon";
        static final String KPI_BUTTON = "#Button";

        static final String UPDATES_HEAD = "#OvUpdatesHead";
        static final String UPDATES_ALL = "#OvUpdatesAll";
        static final String UPDATES_ROWS = "#OvUpdatesRows";
        static final String UPDATES_EMPTY = "#OvUpdatesEmpty";

        static final String ATTENTION_HEAD = "#OvAttentionHead";
        static final String ATTENTION_ALL = "#OvAttentionAll";
        static final String ATTENTION_ROWS = "#OvAttentionRows";
        static final String ATTENTION_EMPTY = "#OvAttentionEmpty";

        /**
         * HEAD_TITLE and EMPTY_TITLE are the same selector; only the parent segment (a head or an
         * empty panel) tells them apart.
         */
        static final String HEAD_TITLE = "#Title";
        static final String HEAD_COUNT = "#Count";

        static final String EMPTY_TITLE = "#Title";
        static final String EMPTY_BODY = "#Body";

        static final String RESTART_TITLE = "#OvRestartTitle";
        static final String RESTART_BODY = "#OvRestartBody";
        static final String RESTART_QUEUE = "#OvRestartQueue";
        static final String RESTART_SCRIPTS = "#OvRestartScripts";

        /**
         * Row-relative ids, valid only inside a path built by row(...).
         */
        static final String NAME = "#Name";
        static final String FROM = "#From";
        static final String TO = "#To";
        static final String ICON = "#Icon";
        static final String LABEL = "#Label";
        static final String HIT = "#Hit";
        static final String REASON = "#Reason";

        /**
         * The three tone badges inside an attention row; exactly one is made visible per row.
         */
        static final String TONE_WARN = "#ToneWarn";
        static final String TONE_BAD = "#ToneBad";
        static final String TONE_INFO = "#ToneInfo";
    }

    /** The channel pill painted on an update row and its label key. */
    private enum Channel {
        /**
         * Each constant pairs the pill selector inside an update row with the text key for its
         * label.
         */
        RELEASE("#PillRelease", "ui.pill.release"),
        BETA("#PillBeta", "ui.pill.beta"),
        ALPHA("#PillAlpha", "ui.pill.alpha");

        /** The selector the .ui keeps the pill under. */
        private final String id;
        /** The chip label key. */
        private final String labelKey;

        Channel(String id, String labelKey) {
            this.id = id;
            this.labelKey = labelKey;
        }

        /** Missing or unknown types fall back to release. */
        static Channel of(@Nullable String releaseType) {
            // A null release type paints the release pill rather than leaving a row with no pill.
            if (releaseType == null) {
                return RELEASE;
            }
            // Matching ignores case, so "Beta" gives BETA, while an unknown value such as
            // "snapshot" gives RELEASE.
            return switch (releaseType.toLowerCase(Locale.ROOT)) {
                case "beta" -> BETA;
                case "alpha" -> ALPHA;
                default -> RELEASE;
            };
        }
    }

    // Remembers shown visibility so unchanged toggles are not re-sent.
    private final PaintMemo memo = new PaintMemo();
    // Lays out the two hero buttons as siblings.
    private final SiblingFlow heroButtons =
            new SiblingFlow(new String[] {ov(Ov.HERO_SECONDARY), ov(Ov.HERO_PRIMARY)}, new boolean[] {true, true});
    // Dynamic rows memoize by ordered data fingerprint.
    private List<String> updatesShown;
    /**
     * Null means nothing is shown yet, and equals(null) is always false, so the first paint after
     * compose always rebuilds the rows.
     */
    private List<String> attentionShown;

    // --------------------------------------------------------- wiring
    @Override
    public void compose(Paint paint) {
        // The primary hero button runs the update-all.
        paint.click(ov(Ov.HERO_PRIMARY), Action.UPDATE_ALL);
        // The secondary hero button starts a check; hero labels it "retry" after a failed check
        // and "check" otherwise.
        paint.click(ov(Ov.HERO_SECONDARY), Action.REFRESH);
        // The installed, identified and attention tiles go to Installed; only the prepared tile
        // goes to Updates.
        paint.click(ov(Ov.KPI_INSTALLED, Ov.KPI_BUTTON), Action.NAV, Section.INSTALLED.wire());
        paint.click(ov(Ov.KPI_IDENTIFIED, Ov.KPI_BUTTON), Action.NAV, Section.INSTALLED.wire());
        paint.click(ov(Ov.KPI_PREPARED, Ov.KPI_BUTTON), Action.NAV, Section.UPDATES.wire());
        paint.click(ov(Ov.KPI_ATTENTION, Ov.KPI_BUTTON), Action.NAV, Section.INSTALLED.wire());
        paint.click(ov(Ov.UPDATES_ALL), Action.NAV, Section.UPDATES.wire());
        paint.click(ov(Ov.ATTENTION_ALL), Action.NAV, Section.INSTALLED.wire());
        paint.click(ov(Ov.RESTART_QUEUE), Action.NAV, Section.UPDATES.wire());
        // The scripts button in the restart panel fires GENERATE_SCRIPTS; restart shows it only in
        // manual install mode.
        paint.click(ov(Ov.RESTART_SCRIPTS), Action.GENERATE_SCRIPTS);
        // A freshly built section owns no shown state: the next bind re-sends
        // every visibility.
        memo.clear();
        // Forget the last alignment so the next bind re-sends both anchors.
        heroButtons.reset();
        // Section entry rebuilds these rows; their remembered shapes die with them.
        updatesShown = null;
        attentionShown = null;
    }

    // --------------------------------------------------------- action funnel

    @Override
    public Prepared<?> prepare(Action action, PageEvent event) {
        // Only UPDATE_ALL gets a prepared step from the mod actions; any other action is refused
        // with the ui.status.unavailable error.
        if (action == Action.UPDATE_ALL) {
            return context.mods().prepareUpdateAll();
        }
        return Prepared.refused(Result.error("ui.status.unavailable"));
    }

    /** {@return whether this result reports a failed check, or null when it says nothing about it} */
    @Nullable
    static Boolean checkFailed(@Nullable Result result) {
        // A missing result gives no evidence either way, so the caller records nothing.
        if (result == null) {
            return null;
        }
        // An ERROR counts as a failed check only when its phrase key is ui.status.checkFailed; any
        // other error returns null and is not recorded. SUCCESS and WARN both return FALSE, so a
        // WARN result still records a successful check.
        return switch (result.kind()) {
            case ERROR -> "ui.status.checkFailed".equals(result.phrase().key()) ? Boolean.TRUE : null;
            // A refusal of our own issuing says nothing about the check.
            case INFO -> null;
            case SUCCESS, WARN -> Boolean.FALSE;
        };
    }

    @Override
    public void handle(Action action, PageEvent event, Confirmation confirmed) {
        switch (action) {
            // The check runs as a Busy.CHECK job. The callback receives the state and the result,
            // and the CHANGED regions are repainted afterwards.
            case REFRESH -> context.submit(Busy.CHECK, () -> context.mods().check(), (state, result) -> {
                Boolean failed = checkFailed(result);
                // With null, the last check time and outcome stay as they were, so the hero keeps
                // its previous state.
                if (failed != null) {
                    state.recordCheck(context.now(), failed);
                }
                // Keep only picks that are still among the updates.
                state.keepPicked(
                        context.catalog().updates().stream()
                                .map(update -> context.catalog().key(update.getInstalledMod()))
                                .toList());
            }, CHANGED);
            // Runs only from a confirmation: the UpdateRequest it carries goes to mods().update as
            // a Busy.PREPARE job with no result callback.
            case UPDATE_ALL -> {
                if (confirmed == null) {
                    // A call without a confirmation does nothing; the prepared step from prepare
                    // must first be confirmed.
                    return;
                }
                final var request = confirmed.request(ModActions.UpdateRequest.class);
                context.submit(Busy.PREPARE, () -> context.mods().update(request), null, CHANGED);
            }
            // Every other action is ignored here.
            default -> {}
        }
    }
    // ------------------------------------------------------------------ paint

    @Override
    public void paint(Paint paint, Set<Region> dirty) {
        // Nothing is repainted unless OVERVIEW is dirty; when it is, all five panels repaint
        // together.
        if (!dirty.contains(Region.OVERVIEW)) {
            return;
        }
        // Derived once so every panel below reads the same counts and check state.
        final var facts = UpdateFacts.of(context);
        final var health = Health.of(context);
        final var mode = InstallMode.of(context.catalog().queue());

        hero(paint, facts);
        kpis(paint, facts, health);
        updates(paint, facts);
        attention(paint, facts, health);
        restart(paint, facts, mode);
    }

    // --- (1) Hero: one headline, two actions, the per-state supporting text.

    private void hero(Paint paint, UpdateFacts facts) {
        final var texts = context.texts();
        final var state = context.state();
        final var check = facts.check();

        // Every check state maps to exactly one hero icon; LOADING and CHECKING share the
        // spinner-like checking icon.
        final String iconShown = switch (check) {
            case UPDATES -> Ov.HERO_ICON_UPDATES;
            case CURRENT -> Ov.HERO_ICON_OK;
            case NEVER -> Ov.HERO_ICON_NEVER;
            case LOADING, CHECKING -> Ov.HERO_ICON_CHECKING;
            case FAILED -> Ov.HERO_ICON_FAILED;
        };
        // All other icons are hidden before the chosen one is shown. Through memo, only the
        // toggles that changed since the last paint are sent.
        for (final String icon : List.of(
                Ov.HERO_ICON_UPDATES, Ov.HERO_ICON_OK, Ov.HERO_ICON_NEVER, Ov.HERO_ICON_CHECKING, Ov.HERO_ICON_FAILED)) {
            if (!icon.equals(iconShown)) {
                memo.visible(paint, ov(icon), false);
            }
        }
        memo.visible(paint, ov(iconShown), true);

        // Only the UPDATES state leads with a count; every other state paints
        // the plain title.
        final boolean counted = check == UpdateFacts.Check.UPDATES;
        final int updates = facts.updates().size();
        // A checkedAt of zero or less means no check time is known. UPDATES and CURRENT then
        // switch to their NoTime detail keys, while other states never use the time.
        final String ago = facts.checkedAt() > 0L ? texts.relative(facts.checkedAt(), context.now()) : null;

        final String title;
        final String detail;
        switch (check) {
            case UPDATES -> {
                // Exactly one update picks the singular titleOne key; for example, 3 updates use
                // the plural title key.
                title = texts.t(updates == 1 ? "ui.overview.hero.updates.titleOne" : "ui.overview.hero.updates.title");
                detail = ago == null
                        ? texts.t("ui.overview.hero.updates.detailNoTime")
                        : texts.t("ui.overview.hero.updates.detail", ago);
            }
            case CURRENT -> {
                title = texts.t("ui.overview.hero.uptodate.title");
                detail = ago == null
                        ? texts.t("ui.overview.hero.uptodate.detailNoTime")
                        : texts.t("ui.overview.hero.uptodate.detail", ago);
            }
            case NEVER -> {
                title = texts.t("ui.overview.hero.never.title");
                detail = texts.t("ui.overview.hero.never.detail");
            }
            case LOADING -> {
                title = texts.t("ui.overview.hero.loading.title");
                detail = texts.t("ui.overview.hero.loading.detail");
            }
            case CHECKING -> {
                title = texts.t("ui.overview.hero.checking.title");
                detail = texts.t("ui.overview.hero.checking.detail");
            }
            case FAILED -> {
                title = texts.t("ui.overview.hero.failed.title");
                detail = texts.t("ui.overview.hero.failed.detail");
            }
            // Throws for any Check constant not listed above, instead of painting a stale title.
            default -> throw new IllegalStateException(String.valueOf(check));
        }

        // The unused head is hidden before the used one is shown. With counted true, HEAD_PLAIN is
        // hidden and HEAD_COUNT is shown.
        memo.visible(paint, ov(counted ? Ov.HERO_HEAD_PLAIN : Ov.HERO_HEAD_COUNT), false);
        memo.visible(paint, ov(counted ? Ov.HERO_HEAD_COUNT : Ov.HERO_HEAD_PLAIN), true);
        // The count and title go only into the counted head; the plain head gets only the title.
        if (counted) {
            paint.text(ov(Ov.HERO_COUNT), texts.number(updates));
            paint.text(ov(Ov.HERO_TITLE), title);
        } else {
            paint.text(ov(Ov.HERO_TITLE_PLAIN), title);
        }
        paint.text(ov(Ov.HERO_DETAIL), detail);

        // Buttons show only when the state and the permissions allow them.
        final boolean idle = check != UpdateFacts.Check.CHECKING && check != UpdateFacts.Check.LOADING;
        final boolean secondary = idle && context.can("zallara.check");
        final boolean primary = check == UpdateFacts.Check.UPDATES && context.can("zallara.apply");
        // Both buttons' visibility goes through heroButtons rather than memo; their labels are
        // only painted when they are shown.
        heroButtons.apply(paint, secondary, primary);
        if (secondary) {
            paint.text(ov(Ov.HERO_SECONDARY),
                    texts.t(check == UpdateFacts.Check.FAILED ? "ui.overview.hero.retry" : "ui.overview.hero.check"));
        }
        if (primary) {
            paint.text(ov(Ov.HERO_PRIMARY), texts.t("ui.overview.hero.updates.primary"));
            // The primary button is disabled while a Busy.PREPARE job runs, so a second update-all
            // cannot be started over the first.
            paint.disabled(ov(Ov.HERO_PRIMARY), state.isBusy(Busy.PREPARE));
        }
    }

    // --- (2) KPI row.

    private void kpis(Paint paint, UpdateFacts facts, Health health) {
        final var texts = context.texts();
        // The attention count feeds both the attention tile value and its tone.
        final int attention = health.attention().size();
        kpi(paint, Ov.KPI_INSTALLED, "ui.overview.kpi.installed", texts.number(facts.installed()));
        // The identified tile shows identified and identifiable counts through one formatted key,
        // for example 12 of 15.
        kpi(
                paint,
                Ov.KPI_IDENTIFIED,
                "ui.overview.kpi.identified",
                texts.t(
                        "ui.overview.kpi.identifiedValue",
                        health.identified(),
                        health.identifiable()));
        kpi(paint, Ov.KPI_PREPARED, "ui.overview.kpi.prepared", texts.number(facts.prepared()));
        kpi(paint, Ov.KPI_ATTENTION, "ui.overview.kpi.attention", texts.number(attention));

        // Zero attention items paint the OK tone; one or more paint WARN on both the tone strip
        // and the icon.
        final var tone = attention == 0 ? Tone.OK : Tone.WARN;
        paint.background(ov(Ov.KPI_ATTENTION, Ov.KPI_TONE), tone);
        paint.background(ov(Ov.KPI_ATTENTION, Ov.KPI_ICON), tone);
    }

    /**
     * Paints a tile's caption from its key and its already formatted value.
     */
    private void kpi(Paint paint, String tile, String captionKey, String value) {
        paint.text(ov(tile, Ov.KPI_CAPTION), context.texts().t(captionKey));
        paint.text(ov(tile, Ov.KPI_VALUE), value);
    }

    // --- (3) "Updates available": up to ROWS rows + "View all (N)".

    private void updates(Paint paint, UpdateFacts facts) {
        final var texts = context.texts();
        final List<ModUpdate> all = facts.updates();
        final int total = all.size();
        // A view of the first ROWS updates. With 8 updates, 5 rows show and view-all carries 8;
        // with 3 updates, all 3 show.
        final List<ModUpdate> shown = all.subList(0, Math.min(ROWS, total));

        paint.text(ov(Ov.UPDATES_HEAD, Ov.HEAD_TITLE), texts.t("ui.overview.updates.title"));
        paint.text(ov(Ov.UPDATES_HEAD, Ov.HEAD_COUNT), texts.number(total));
        // View-all and the row list show only when there are updates; the empty panel shows only
        // when there are none.
        memo.visible(paint, ov(Ov.UPDATES_ALL), total > 0);
        if (total > 0) {
            paint.text(ov(Ov.UPDATES_ALL), texts.t("ui.overview.updates.all", total));
        }
        memo.visible(paint, ov(Ov.UPDATES_ROWS), total > 0);
        memo.visible(paint, ov(Ov.UPDATES_EMPTY), total == 0);
        if (total == 0) {
            // Never / checking / failed are not "up to date": one empty panel
            // would tell the user their pack is current when we hold no answer.
            final String variant = switch (facts.check()) {
                case NEVER -> "never";
                case LOADING, CHECKING -> "checking";
                case FAILED -> "failed";
                default -> "empty";
            };
            paint.text(ov(Ov.UPDATES_EMPTY, Ov.EMPTY_TITLE), texts.t(emptyTitleKey(variant)));
            paint.text(ov(Ov.UPDATES_EMPTY, Ov.EMPTY_BODY), texts.t(emptyBodyKey(variant)));
        }

        // Each shown row's fingerprint joins its catalog key, name, both versions, release type
        // and thumbnail with newlines; null fields become "".
        final var fingerprint = new ArrayList<String>();
        final var thumbnails = new ArrayList<String>();
        for (final var update : shown) {
            final String thumbnail = Thumbnails.of(context.catalog(), update.getInstalledMod());
            thumbnails.add(thumbnail);
            fingerprint.add(String.join(
                    "\n",
                    context.catalog().key(update.getInstalledMod()),
                    text(update.getModName()),
                    text(update.getCurrentVersion()),
                    text(update.getNewVersion()),
                    text(update.getReleaseType()),
                    text(thumbnail)));
        }
        // The comparison is ordered, so a reorder also rebuilds. An unchanged list returns before
        // any row or icon paint.
        if (fingerprint.equals(updatesShown)) {
            return;
        }
        updatesShown = fingerprint;
        // The list is cleared, then rows are appended in order, so row index i addresses the i-th
        // update in shown.
        paint.clear(ov(Ov.UPDATES_ROWS));
        final List<IconSlots.Item> icons = new ArrayList<>();
        for (int i = 0; i < shown.size(); i++) {
            // Thumbnail slots are collected here and handed to the icon service in one call after
            // the loop.
            icons.add(new IconSlots.Item(thumbnails.get(i), row(Ov.UPDATES_ROWS, i, Ov.ICON)));
            final var update = shown.get(i);
            paint.append(ov(Ov.UPDATES_ROWS), UPDATE_ROW);
            paint.text(row(Ov.UPDATES_ROWS, i, Ov.NAME), text(update.getModName()));
            paint.text(row(Ov.UPDATES_ROWS, i, Ov.FROM), version(update.getCurrentVersion()));
            paint.text(row(Ov.UPDATES_ROWS, i, Ov.TO), version(update.getNewVersion()));
            // Initials drawn from the mod name go into the same icon slot the thumbnail item
            // targets.
            Initials.show(paint, row(Ov.UPDATES_ROWS, i, Ov.ICON), text(update.getModName()));
            // Only the active channel pill is shown; the other two are hidden.
            final var channel = Channel.of(update.getReleaseType());
            // Rows are freshly appended, so pill visibility is set directly instead of through
            // memo.
            for (final var other : Channel.values()) {
                if (other != channel) {
                    paint.visible(row(Ov.UPDATES_ROWS, i, other.id), false);
                }
            }
            paint.text(row(Ov.UPDATES_ROWS, i, channel.id, Ov.LABEL), texts.t(channel.labelKey));
            paint.visible(row(Ov.UPDATES_ROWS, i, channel.id), true);
            // Open this update in Installed.
            paint.click(
                    row(Ov.UPDATES_ROWS, i, Ov.HIT),
                    Action.SELECT,
                    Section.INSTALLED.wire(),
                    context.catalog().key(update.getInstalledMod()));
        }
        // The icon list replaces this section's rows under the overview namespace; when the
        // fingerprint matches, this is skipped.
        context.icons().rows(ICONS, icons);
    }

    private static String text(@Nullable String value) {
        // Keeps labels and fingerprints non-null; null becomes "".
        return value == null ? "" : value;
    }

    /** A missing or blank version shows as "?". */
    private static String version(@Nullable String value) {
        // For example, null, "" and "  " all show "?", while "1.2" shows unchanged.
        return value == null || value.isBlank() ? "?" : value;
    }

    /**
     * Any unknown variant, including "empty", falls back to the up-to-date keys; emptyBodyKey
     * follows the same mapping.
     */
    private static String emptyTitleKey(String variant) {
        return switch (variant) {
            case "checking" -> "ui.overview.updates.checking.title";
            case "never" -> "ui.overview.updates.never.title";
            case "failed" -> "ui.overview.updates.failed.title";
            default -> "ui.overview.updates.empty.title";
        };
    }

    private static String emptyBodyKey(String variant) {
        return switch (variant) {
            case "checking" -> "ui.overview.updates.checking.body";
            case "never" -> "ui.overview.updates.never.body";
            case "failed" -> "ui.overview.updates.failed.body";
            default -> "ui.overview.updates.empty.body";
        };
    }

    // --- (4) "Needs attention".

    private void attention(Paint paint, UpdateFacts facts, Health health) {
        final var texts = context.texts();
        final List<Health.Item> all = health.attention();
        final int total = all.size();
        // Attention rows use the same cap: at most ROWS items are shown.
        final List<Health.Item> shown = all.subList(0, Math.min(ROWS, total));

        paint.text(ov(Ov.ATTENTION_HEAD, Ov.HEAD_TITLE), texts.t("ui.overview.attention.title"));
        paint.text(ov(Ov.ATTENTION_HEAD, Ov.HEAD_COUNT), texts.number(total));
        memo.visible(paint, ov(Ov.ATTENTION_ALL), total > 0);
        if (total > 0) {
            paint.text(ov(Ov.ATTENTION_ALL), texts.t("ui.overview.attention.all", total));
        }
        memo.visible(paint, ov(Ov.ATTENTION_ROWS), total > 0);
        memo.visible(paint, ov(Ov.ATTENTION_EMPTY), total == 0);
        // The attention empty panel has a single wording, because Health has no pending state
        // here.
        if (total == 0) {
            paint.text(ov(Ov.ATTENTION_EMPTY, Ov.EMPTY_TITLE), texts.t("ui.overview.attention.empty.title"));
            paint.text(ov(Ov.ATTENTION_EMPTY, Ov.EMPTY_BODY), texts.t("ui.overview.attention.empty.body"));
        }

        final var fingerprint = new ArrayList<String>();
        for (final var item : shown) {
            // The attention fingerprint is the item kind, its name and its artifact key, with a
            // null key written as "".
            fingerprint.add(String.join("\n", item.kind().name(), item.name(), text(item.artifactKey())));
        }
        // Unchanged attention items keep the existing rows and click wiring.
        if (fingerprint.equals(attentionShown)) {
            return;
        }
        attentionShown = fingerprint;
        paint.clear(ov(Ov.ATTENTION_ROWS));
        for (int i = 0; i < shown.size(); i++) {
            final var item = shown.get(i);
            paint.append(ov(Ov.ATTENTION_ROWS), ATTENTION_ROW);
            paint.text(row(Ov.ATTENTION_ROWS, i, Ov.NAME), item.name());
            paint.text(row(Ov.ATTENTION_ROWS, i, Ov.REASON), texts.t(item.kind().reasonKey()));
            // BAD kinds show the bad badge; every other tone, including info, shows the warn
            // badge, and the info badge is always hidden.
            final boolean bad = item.kind().tone() == Tone.BAD;
            // Show a single tone badge: bad or warn; info stays hidden.
            paint.visible(row(Ov.ATTENTION_ROWS, i, bad ? Ov.TONE_WARN : Ov.TONE_BAD), false);
            paint.visible(row(Ov.ATTENTION_ROWS, i, Ov.TONE_INFO), false);
            paint.visible(row(Ov.ATTENTION_ROWS, i, bad ? Ov.TONE_BAD : Ov.TONE_WARN), true);
            // Rows tied to an installed mod open it; the rest jump to the Updates section.
            if (item.artifactKey() == null) {
                paint.click(row(Ov.ATTENTION_ROWS, i, Ov.HIT), Action.NAV, Section.UPDATES.wire());
            } else {
                paint.click(
                        row(Ov.ATTENTION_ROWS, i, Ov.HIT),
                        Action.SELECT,
                        Section.INSTALLED.wire(),
                        item.artifactKey());
            }
        }
    }

    // --- (5) Restart panel.

    private void restart(Paint paint, UpdateFacts facts, InstallMode mode) {
        final var texts = context.texts();
        // The count of prepared updates drives the title wording: 0 uses the none key, 1 the one
        // key, and 4 the some key with 4.
        final int prepared = facts.prepared();

        // The title counts the prepared updates still waiting.
        paint.text(
                ov(Ov.RESTART_TITLE),
                prepared == 0
                        ? texts.t("ui.overview.restart.title.none")
                        : prepared == 1
                                ? texts.t("ui.overview.restart.title.one")
                                : texts.t("ui.overview.restart.title.some", prepared));
        // The body wording comes from the install mode derived from the catalog queue.
        paint.text(ov(Ov.RESTART_BODY), texts.t(mode.restartKey()));
        paint.text(ov(Ov.RESTART_QUEUE), texts.t("ui.overview.restart.queue"));
        // The scripts button shows only in MANUAL mode with zallara.apply; its label is painted
        // even while it is hidden.
        memo.visible(paint, ov(Ov.RESTART_SCRIPTS), mode == InstallMode.MANUAL && context.can("zallara.apply"));
        paint.text(ov(Ov.RESTART_SCRIPTS), texts.t("ui.overview.restart.scripts"));
    }
}
