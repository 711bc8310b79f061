/*
 * Drives the detail panel beside the installed list and the browse results: it binds the static
 * labels and clicks, turns detail actions into prepared mod operations, handles navigation events
 * itself, and repaints the panel part by part. compose writes every label, tooltip and click
 * binding for both panels and resets their caches and the visibility memo, so the next paint pass
 * redraws everything. For mod actions, prepare resolves the mod key, project or file from the
 * event or the panel subject and may refuse; handle then reads the confirmed request of the
 * matching class and submits the work with a busy marker and the regions to invalidate. paint
 * derives DetailModel parts for the current section's panel only and compares each with the
 * Panel's cached copy. The controller also keeps the set of shown mod keys for running
 * confirmations, the projects whose description was already requested, and two counters that stop
 * a late project load from opening its project.
 */
package com.zallara.ui.view;

import static com.zallara.ui.view.DetailController.Id.*;

import com.zallara.api.model.FileInfo;
import com.zallara.api.model.ModInfo;
import com.zallara.model.InstalledMod;
import com.zallara.ui.action.Catalog;
import com.zallara.ui.action.ModActions;
import com.zallara.ui.action.Prepared;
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

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;

import javax.annotation.Nullable;

/**
 * The detail panel shown beside the installed list and the browse results for whatever is
 * selected there. Its contents are derived by {@link DetailModel}; the selection and the open tab
 * live in {@link PageState}. Each part is repainted only when its derived model changed.
 */
public final class DetailController implements Controller {

    /**
     * Source of the page state, catalog, mod actions, texts, icons, chat and background submission
     * used by every method below.
     */
    private final PageContext context;

    /**
     * The detail area of one section: its root selector, the sibling flows of its visibility
     * groups, and the models painted last, so unchanged parts are skipped.
     */
    private static final class Panel {
        /**
         * Decides which panel paint draws: only the panel whose section is current. Its wire
         * string is also the target of the clicks bound in compose.
         */
        final Section section;
        /**
         * Prefix of every selector in this panel; at() and flow() both build on it.
         */
        final String root;
        /**
         * Each flow takes one boolean per id in the listed order, both as a default and in apply
         * calls. For example, paintPanel passes (true, false) here when a subject exists.
         */
        final SiblingFlow frame;      // #DetailBody, #DetailEmpty
        final SiblingFlow column;     // #ActionRow, #LockLine, #Tabs, #Content
        final SiblingFlow buttons;    // #PrimarySlot, #Toggle, #IgnoreSlot, #Link
        final SiblingFlow tabs;       // #TabOverview, #TabVersions, #TabProject, #TabFile
        final SiblingFlow bodies;     // #BodyOverview, #BodyVersions, #BodyProject, #BodyFile
        final SiblingFlow banners;    // #StateAccent, #StateInfo, #StateOk, #StateWarn, #StateBad
        final SiblingFlow versionParts; // #VersionsLoading, #VersionsFailed, #VersionsNote, #VersionRows, #VersionsMore
        final SiblingFlow links;      // #LinkOk, #LinkWarn, #LinkBad, #LinkInfo
        final SiblingFlow discovery;  // #DiscoveryNote, #Candidates, #ConsoleHint
        final SiblingFlow fileTail;   // #PinnedLine, #FileNote
        final SiblingFlow compat;     // #CompatOk, #CompatBad, #CompatUnknown

        // The models painted last; a part is repainted only when its new model differs.
        DetailModel.Hero hero;
        DetailModel.Actions actions;
        DetailModel.Tabs tabState;
        /**
         * Kept apart from tabState so the body visibility changes only when the selected tab
         * changes, not when another tab field such as the versions count changes.
         */
        PageState.DetailTab shownTab;
        DetailModel.Overview overview;
        DetailModel.Versions versions;
        /**
         * Compared on its own, apart from versions, so a change to the versions model that leaves
         * the rows equal does not clear and rebuild the row list.
         */
        List<DetailModel.VersionRow> versionRows;
        DetailModel.Project project;
        /**
         * Compared on its own, apart from project, so a project change such as a new hint does not
         * rebuild the candidate cards.
         */
        List<DetailModel.Candidate> candidates;
        DetailModel.FileBody file;

        // The mapping field's last written key and value; the field is rewritten only when these
        // change, so text being typed is not overwritten by an unrelated repaint.
        String mappingKey;
        String mappingValue;

        /**
         * Every flow addresses its ids directly under root except compat, whose prefix puts its
         * badges under the file body. For example, "#CompatOk" becomes root, "#BodyFile",
         * "#CompatOk".
         */
        Panel(Section section, String root) {
            this.section = section;
            this.root = root;
            // Frame, column, buttons and the rest each get exactly one default per id; the
            // defaults of the optional flows, such as banners and links, are all false.
            frame = flow(new String[0], new String[]{DETAIL_BODY, EMPTY}, true, false);
            column = flow(new String[0], new String[]{ACTION_ROW, LOCK_LINE, Id.TABS, CONTENT}, true, false,
                true, true);
            buttons = flow(new String[0], new String[]{PRIMARY_SLOT, TOGGLE, IGNORE_SLOT, LINK}, true, true,
                true, true);
            tabs = flow(new String[0], TAB_IDS, true, true, true, true);
            bodies = flow(new String[0], new String[]{BODY_OVERVIEW, BODY_VERSIONS, BODY_PROJECT, BODY_FILE},
                true, false, false, false);
            banners = flow(new String[0], BANNER_IDS, false, false, false, false, false);
            versionParts = flow(new String[0],
                new String[]{VERSIONS_LOADING, VERSIONS_FAILED, VERSIONS_NOTE, VERSION_ROWS, VERSIONS_MORE},
                false, false, false, true, false);
            links = flow(new String[0], LINK_IDS, false, false, false, false);
            discovery = flow(new String[0], new String[]{DISCOVERY_NOTE, CANDIDATES, CONSOLE_HINT}, false, true,
                true);
            fileTail = flow(new String[0], new String[]{PINNED_LINE, FILE_NOTE}, false, false);
            // The only flow with a prefix; its badge ids are written inline rather than as Id
            // constants.
            compat = flow(new String[]{BODY_FILE}, new String[]{"#CompatOk", "#CompatBad", "#CompatUnknown"}, false,
                false, false);
        }

        /** A flow over the given ids under this panel's root, each behind the same prefix path. */
        private SiblingFlow flow(String[] prefix, String[] ids, boolean... defaults) {
            String[] selectors = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                // copyOf pads the path with one empty slot, which the next line fills with the id.
                // For example, prefix {"#BodyFile"} and id "#CompatOk" give {"#BodyFile",
                // "#CompatOk"}.
                String[] path = Arrays.copyOf(prefix, prefix.length + 1);
                path[prefix.length] = ids[i];
                selectors[i] = Ids.in(root, path);
            }
            // The defaults are passed through as given; every caller in the constructor supplies
            // as many as there are ids.
            return new SiblingFlow(selectors, defaults);
        }

        /** Clears every flow, cached model and mapping value, so the next pass paints everything. */
        void reset() {
            // Every flow is reset, including flows of tabs not currently shown, so a later switch
            // to any tab repaints it.
            for (SiblingFlow flow : List.of(frame, column, buttons, tabs, bodies, banners, versionParts, links,
                    discovery, fileTail, compat)) {
                flow.reset();
            }
            hero = null;
            actions = null;
            tabState = null;
            shownTab = null;
            overview = null;
            versions = null;
            versionRows = null;
            project = null;
            candidates = null;
            file = null;
            mappingKey = null;
            mappingValue = null;
        }
    }

    /**
     * The two panels differ only in section and root; the click bindings and primary action still
     * depend on the section.
     */
    private final Panel installed = new Panel(Section.INSTALLED, Ids.in("#Installed", "#InstDetail"));
    private final Panel browse = new Panel(Section.BROWSE, Ids.in("#Browse", "#BrDetail"));
    /**
     * compose and paint walk the panels in this order; paint skips the panel whose section is not
     * current.
     */
    private final List<Panel> panels = List.of(installed, browse);

    /** Projects whose description was already requested, so it is fetched automatically at most
     *  once until a retry. */
    private final Set<Integer> descriptionsTried = new HashSet<>();
    // Remembers written visibilities so repeated writes are skipped; cleared on compose.
    private final PaintMemo memo = new PaintMemo();

    /** Mod keys shown in the detail as of the last update; read by a running project
     *  confirmation. */
    private volatile Set<String> shownMods = Set.of();

    /** Counts project loads; a load that completes after a newer one does not open its project. */
    private long projectLoads;
    /** Counts section entries; a load that completes after a navigation does not open its project. */
    private long moves;

    public DetailController(PageContext context) {
        this.context = context;
    }

    @Override
    public Set<Action> actions() {
        return ACTIONS;
    }

    /** A selector below the panel's root. */
    private static String at(Panel panel, String... ids) {
        return Ids.in(panel.root, ids);
    }

    @Override
    public void compose(Paint paint) {
        Texts texts = context.texts();
        memo.clear();
        for (Panel panel : panels) {
            panel.reset();
            // The section's wire string is the event target of most clicks bound below, which
            // subjectOf, modKey and Section.parse read back when the event arrives.
            String wire = panel.section.wire();
            paint.text(at(panel, EMPTY, TITLE), texts.t("ui.detail.empty.title"))
                .text(at(panel, EMPTY, BODY), texts.t("ui.detail.empty.body"));

            paint.tooltip(at(panel, IGNORE), texts.t("ui.detail.action.ignore.tooltip"));
            paint.tooltip(at(panel, UNIGNORE), texts.t("ui.detail.action.unignore.tooltip"));
            paint.tooltip(at(panel, LINK), texts.t("ui.detail.action.link.tooltip"));

            // Hero channel pills; paintHero shows the one matching the subject.
            for (ModStates.Channel channel : CHANNELS) {
                paint.text(at(panel, HERO, channel.id(), LABEL), texts.t(channel.labelKey()));
            }

            for (int i = 0; i < TAB_IDS.length; i++) {
                String label = texts.t(TAB_TEXT[i]);
                paint.text(at(panel, TAB_IDS[i], LABEL), label)
                    .text(at(panel, TAB_IDS[i], LABEL_ON), label);
                // TABS[i] pairs with TAB_IDS[i] by index, so the enum order of DetailTab must
                // match the id order. The click carries the section as target and the tab's wire
                // as argument, which the TAB case in handle parses.
                paint.click(at(panel, TAB_IDS[i], BUTTON), Action.TAB, wire, TABS[i].wire());
            }

            // The installed panel's primary button updates the mod and the browse panel's installs
            // a file. Neither binding carries a mod or file id, so prepare resolves them from the
            // panel subject, and an install with a negative file id takes the implicit-file path.
            paint.click(at(panel, PRIMARY), panel.section == Section.INSTALLED ? Action.UPDATE_MOD : Action.INSTALL_FILE, wire);
            paint.click(at(panel, TOGGLE), Action.TOGGLE_DISABLE, wire);
            // Ignore and Unignore send the same toggle action; paintActions shows at most one of
            // them.
            paint.click(at(panel, IGNORE), Action.TOGGLE_IGNORE, wire);
            paint.click(at(panel, UNIGNORE), Action.TOGGLE_IGNORE, wire);
            paint.click(at(panel, LINK), Action.LINK, wire);

            // Overview: static labels; the values are painted per subject.
            paint.text(at(panel, BODY_OVERVIEW, ABOUT_TITLE, TITLE), texts.t("ui.detail.about"));
            paint.text(at(panel, BODY_OVERVIEW, FACT_UPDATED, TITLE), texts.t("ui.detail.facts.updated"));
            paint.text(at(panel, BODY_OVERVIEW, FACT_DOWNLOADS, TITLE), texts.t("ui.detail.facts.downloads"));
            paint.text(at(panel, BODY_OVERVIEW, FACT_GAME, TITLE), texts.t("ui.detail.facts.game"));
            paint.text(at(panel, BODY_OVERVIEW, FACT_POLICY, TITLE), texts.t("ui.detail.facts.policy"));

            // Versions: the failure note carries the retry action.
            paint.text(at(panel, BODY_VERSIONS, VERSIONS_RETRY), texts.t("ui.detail.versions.retry"));
            // The target marks a files retry and the argument is the section wire. retry first
            // tries the argument as a project id and, when that is negative, uses the subject of
            // the named section.
            paint.click(at(panel, BODY_VERSIONS, VERSIONS_RETRY), Action.RETRY, RETRY_FILES, wire);

            paint.click(at(panel, BODY_VERSIONS, VERSIONS_MORE), Action.SHOW_MORE, wire);

            // Project: the mapping input and its save button both submit the field's value.
            String mapping = at(panel, BODY_PROJECT, MAPPING);
            paint.text(at(panel, BODY_PROJECT, MAPPING_TITLE, TITLE), texts.t("ui.detail.project.mapping.title"));
            paint.placeholder(mapping, texts.t("ui.detail.project.mapping.placeholder"));
            paint.text(at(panel, BODY_PROJECT, MAPPING_SAVE), texts.t("ui.detail.project.mapping.save"));
            // Submitting the mapping input sends its current value with the action, so handle sees
            // it as event.value().
            paint.validating(mapping, Action.SAVE_MAPPING, wire, Paint.Read.VALUE);
            // The save button reads the value of the mapping input named by the last argument, so
            // both routes deliver the same text to SAVE_MAPPING.
            paint.click(at(panel, BODY_PROJECT, MAPPING_SAVE), Action.SAVE_MAPPING, wire, Paint.Read.VALUE, mapping);

            paint.text(at(panel, BODY_PROJECT, CANDIDATES_TITLE, TITLE), texts.t("ui.detail.project.candidates.title"));
            paint.text(at(panel, BODY_PROJECT, CONSOLE_HINT), texts.t("ui.detail.project.console"));

            // File: the row keys and the compatibility labels are static.
            paint.text(at(panel, BODY_FILE, ROW_FILE, KEY), texts.t("ui.detail.file.file"));
            paint.text(at(panel, BODY_FILE, ROW_FOLDER, KEY), texts.t("ui.detail.file.folder"));
            paint.text(at(panel, BODY_FILE, ROW_SOURCE, KEY), texts.t("ui.detail.file.source.label"));
            paint.text(at(panel, BODY_FILE, ROW_ACTIVATION, KEY), texts.t("ui.detail.file.activation.label"));
            paint.text(at(panel, BODY_FILE, COMPAT_KEY), texts.t("ui.detail.file.compat.label"));
            for (ModStates.Compat compat : COMPATS) {
                paint.text(at(panel, BODY_FILE, compat.id(), LABEL), texts.t(compat.labelKey()));
            }

            paint.text(at(panel, BODY_FILE, POLICY_TITLE, TITLE), texts.t("ui.detail.file.policy.title"));
            for (int i = 0; i < POLICY_IDS.length; i++) {
                String label = texts.t(POLICY_TEXT[i]);
                paint.text(at(panel, BODY_FILE, POLICY_IDS[i], LABEL), label)
                    .text(at(panel, BODY_FILE, POLICY_IDS[i], LABEL_ON), label);
            }
            // Automatic unpins, Manual sets the manual policy, and Pinned opens the versions tab
            // where a file can be pinned.
            paint.click(at(panel, BODY_FILE, POLICY_AUTO, BUTTON), Action.UNPIN_VERSION, wire);
            paint.click(at(panel, BODY_FILE, POLICY_MANUAL, BUTTON), Action.SET_PROJECT_POLICY, wire);
            // The Pinned tile sends no policy action; it reuses the tab switch, with the versions
            // tab as argument.
            paint.click(at(panel, BODY_FILE, POLICY_PINNED, BUTTON), Action.TAB, wire, PageState.DetailTab.VERSIONS.wire());
        }
    }

    /**
     * Runs on every section entry, including sections without a panel; only the counter changes.
     */
    @Override
    public void entered(Section section) {
        // Any project load still running from before this move must not open its project.
        moves++;
    }

    /* ================================================================================================= */
    /* Subject and prepared-action resolution.                                                           */
    /* ================================================================================================= */

    /** The subject of the panel the event's target section names, or null for other sections. */
    @Nullable
    private DetailModel.Subject subjectOf(PageEvent event) {
        // Sections other than installed and browse, such as settings, have no panel and yield
        // null.
        Section from = Section.parse(event.target());
        if (from != Section.INSTALLED && from != Section.BROWSE) return null;
        return DetailModel.subject(context, from);
    }

    /**
     * Returns the artifact key whole, with its "artifact:" prefix, or null when the target is
     * neither an artifact key nor a panel section, or when that panel has no subject.
     */
    @Nullable
    private String modKey(PageEvent event) {
        // An artifact key in the target names the mod directly; otherwise the panel's subject does.
        String artifact = event.target();
        if (artifact != null && artifact.startsWith("artifact:")) return artifact;
        DetailModel.Subject subject = subjectOf(event);
        return subject == null ? null : subject.key();
    }

    /** The project named by the event's target id, else the panel subject's project, else -1. */
    private int projectId(PageEvent event) {
        // A positive target id wins over the subject. A subject project id of 0 or less becomes
        // -1, so callers need only test for a negative value.
        if (event.targetId() > 0) return event.targetId();
        DetailModel.Subject subject = subjectOf(event);
        return subject == null || subject.projectId() <= 0 ? -1 : subject.projectId();
    }

    /**
     * Resolves an action into a Prepared before confirmation. The prepared request is later read
     * back in handle by class, for example UpdateRequest for UPDATE_MOD. Missing inputs are
     * refused with a status key instead of being passed on, and any action without a case here is
     * refused as unavailable.
     */
    @Override
    public Prepared<?> prepare(Action action, PageEvent event) {
        ModActions mods = context.mods();
        switch (action) {
            case UPDATE_MOD -> {
                String key = modKey(event);
                // The key is null when the mod left the detail between painting and clicking, so
                // the action is refused rather than run on nothing.
                return key == null ? Prepared.refused(Result.warn("ui.status.modGone")) : mods.prepareUpdate(key);
            }
            case TOGGLE_DISABLE -> {
                String key = modKey(event);
                return key == null ? Prepared.refused(Result.warn("ui.status.modGone")) : mods.prepareToggle(key);
            }
            case INSTALL_FILE -> {
                int projectId = projectId(event);
                if (projectId < 0) return Prepared.refused(Result.warn("ui.status.projectUnavailable"));
                // A version row's install button sends an explicit file id; the action-row primary
                // button sends none and falls through to the implicit file.
                int fileId = event.argId();
                if (fileId < 0) {
                    // No explicit file: install the recommended one, or refuse when there is none.
                    FileInfo recommended = implicitFile(event, projectId);
                    if (recommended == null) return Prepared.refused(Result.warn("ui.status.fileUnavailable"));
                    fileId = recommended.id();
                }
                return mods.prepareInstall(projectId, fileId);
            }
            case PIN_VERSION -> {
                int projectId = projectId(event);
                // Pinning needs both the project and the file, unlike unpinning, so a missing file
                // also gives the file-unavailable warning.
                if (projectId < 0 || event.argId() < 0) return Prepared.refused(Result.warn("ui.status.fileUnavailable"));
                return mods.preparePin(projectId, event.argId());
            }
            // Refused when the project already has the wanted policy.
            case UNPIN_VERSION, SET_PROJECT_POLICY -> {
                int projectId = projectId(event);
                if (projectId < 0) return Prepared.refused(Result.warn("ui.status.projectUnavailable"));
                DetailModel.Policy wanted = action == Action.UNPIN_VERSION
                    ? DetailModel.Policy.AUTOMATIC : DetailModel.Policy.MANUAL;
                // For example, UNPIN_VERSION on a project whose policy is already AUTOMATIC is
                // refused with the info status instead of submitting a change that does nothing.
                if (policyOf(projectId) == wanted) return Prepared.refused(Result.info("ui.status.policyUnchanged"));
                return action == Action.UNPIN_VERSION ? mods.prepareUnpin(projectId) : mods.prepareManual(projectId);
            }
            // Assigns a project to the artifact named in the target.
            case CONFIRM_PROJECT -> {
                String target = event.target();
                // Only candidate cards bind this action, with the card's artifact key as target
                // and its project id as argument; anything else means the suggestion is no longer
                // valid.
                if (target == null || !target.startsWith("artifact:") || event.argId() < 0) {
                    return Prepared.refused(Result.warn("ui.status.suggestionGone"));
                }
                return mods.prepareProjectApproval(target, event.argId());
            }
            default -> {
                return Prepared.refused(Result.warn("ui.status.unavailable"));
            }
        }
    }

    /** The file an install without an explicit file resolves to: the subject's update file when the
     *  subject belongs to this project, else the catalog's recommendation for the project. Null
     *  when several installed mods belong to the project. */
    @Nullable
    private FileInfo implicitFile(PageEvent event, int projectId) {
        Catalog catalog = context.catalog();
        DetailModel.Subject subject = subjectOf(event);
        // The subject's own update file is used only when a mod is installed, its state is known
        // and it belongs to the same project; otherwise the catalog is asked.
        if (subject != null && subject.mod() != null && subject.state() != null
                && subject.projectId() == projectId) {
            return DetailModel.updateFile(catalog, subject, subject.state());
        }
        ModInfo wanted = catalog.findProject(projectId);
        InstalledMod adopted;
        try {
            // An unknown project gives no installed mod, and the recommendation is then asked with
            // null.
            adopted = wanted == null ? null : catalog.findInstalledForProject(wanted);
        } catch (IllegalArgumentException several) {
            return null;
        }
        return catalog.recommendedFile(projectId, adopted);
    }

    /** The project's current update policy. */
    private DetailModel.Policy policyOf(int projectId) {
        // Same lookup as implicitFile, except that several matching mods give a null mod here
        // instead of ending the lookup, so a policy is still returned.
        Catalog catalog = context.catalog();
        ModInfo project = catalog.findProject(projectId);
        InstalledMod mod;
        try {
            mod = project == null ? null : catalog.findInstalledForProject(project);
        } catch (IllegalArgumentException several) {
            mod = null;
        }
        return DetailModel.Policy.of(
            catalog.selection(mod, String.valueOf(projectId)).projectPolicy());
    }

    /* ================================================================================================= */
    /* Handling.                                                                                          */
    /* ================================================================================================= */

    /** Every region a mod action can change. */
    private static final Region[] MOD_REGIONS =
        {Region.SHELL, Region.OVERVIEW, Region.INSTALLED, Region.UPDATES, Region.BROWSE, Region.DETAIL};

    /**
     * Returned by actions(); membership decides which events reach prepare and handle here.
     */
    private static final Set<Action> ACTIONS =
        EnumSet.of(Action.SELECT, Action.TAB, Action.SHOW_MORE, Action.LINK, Action.RETRY,
            Action.TOGGLE_IGNORE, Action.TOGGLE_DISABLE, Action.UPDATE_MOD, Action.INSTALL_FILE,
            Action.PIN_VERSION, Action.UNPIN_VERSION, Action.SET_PROJECT_POLICY,
            Action.SAVE_MAPPING, Action.CONFIRM_PROJECT);

    @Override
    public void handle(Action action, PageEvent event, Confirmation confirmed) {
        PageState state = context.state();
        ModActions mods = context.mods();
        switch (action) {
            case UPDATE_MOD -> {
                ModActions.UpdateRequest request = confirmed.request(ModActions.UpdateRequest.class);
                // A single update is busy on its mod; several use the shared prepare marker.
                Busy busy = request.updates().size() == 1
                    ? Busy.mod(context.catalog().key(request.updates().getFirst().getInstalledMod()))
                    : Busy.PREPARE;
                context.submit(busy, () -> mods.update(request), null, MOD_REGIONS);
            }
            case TOGGLE_DISABLE -> {
                ModActions.ToggleRequest request = confirmed.request(ModActions.ToggleRequest.class);
                context.submit(Busy.mod(request.artifactKey()), () -> mods.toggle(request), null, MOD_REGIONS);
            }
            case INSTALL_FILE -> {
                ModActions.InstallRequest request = confirmed.request(ModActions.InstallRequest.class);
                context.submit(Busy.install(request.project().id()), () -> mods.install(request), null, MOD_REGIONS);
            }
            case PIN_VERSION, UNPIN_VERSION, SET_PROJECT_POLICY -> {
                ModActions.PolicyRequest change = confirmed.request(ModActions.PolicyRequest.class);
                context.submit(Busy.policy(change.projectId()), () -> mods.applyPolicy(change), null, MOD_REGIONS);
            }
            case CONFIRM_PROJECT -> {
                ModActions.ApprovalRequest request = confirmed.request(ModActions.ApprovalRequest.class);
                String artifactKey = request.approval().artifactKey();
                context.submit(Busy.approval(artifactKey),
                    () -> mods.confirmProject(request, () -> shownMods.contains(artifactKey)),
                    null, MOD_REGIONS);
            }
            case SELECT -> select(event);
            case TAB -> {
                Section section = Section.parse(event.target());
                PageState.DetailTab tab = PageState.DetailTab.parse(event.arg());
                // The tab is parsed before the section check, but nothing changes for a section
                // without a panel.
                if (section != Section.INSTALLED && section != Section.BROWSE) break;
                state.setTab(section, tab);
            }
            case SHOW_MORE -> {
                Section section = Section.parse(event.target());
                if (section != Section.INSTALLED && section != Section.BROWSE) break;
                state.showMoreVersions(section);
            }
            case LINK -> link(event);
            case RETRY -> retry(event);
            case TOGGLE_IGNORE -> {
                String key = modKey(event);
                // A missing mod is reported in the status line instead of submitting work.
                if (key == null) { state.setStatus(Result.warn("ui.status.modGone"), context.now()); break; }
                context.submit(Busy.mod(key), () -> mods.toggleIgnore(key), null, MOD_REGIONS);
            }
            case SAVE_MAPPING -> {
                String key = modKey(event);
                // A missing value becomes the empty string, so saveMapping never receives null.
                String query = event.value() == null ? "" : event.value();
                if (key == null) { state.setStatus(Result.warn("ui.status.modGone"), context.now()); break; }
                context.submit(Busy.mod(key), () -> mods.saveMapping(key, query), null, MOD_REGIONS);
            }
            default -> { }
        }
        // Recomputed here as well as in paint, because an action can change what the detail shows
        // before the next paint.
        shownMods = DetailModel.shownKeys(context);
    }

    /** Selecting a mod reveals it in the installed list and opens it; selecting a browse result
     *  opens that project. A vanished mod is reported. */
    private void select(PageEvent event) {
        PageState state = context.state();
        Catalog catalog = context.catalog();
        Section from = Section.parse(event.target());
        String id = event.arg();
        // A click that lacks either a section or an id is ignored without a status.
        if (from == null || id == null) return;
        if (from == Section.BROWSE) {
            // A browse result's id is parsed as a positive project id; a bad id gives a
            // non-positive number, which selectProject reports as unavailable.
            selectProject(DetailModel.positive(id));
        } else if (from != Section.SETTINGS) {
            if (catalog.findMod(id) == null) {
                state.setStatus(Result.warn("ui.status.modGone"), context.now());
                return;
            }
            // The mod is revealed in the installed list before it is opened, so the opened mod is
            // visible in the list.
            InstalledList.reveal(catalog, state, id);
            state.openMod(id);
        }
    }

    /** Opens a project: directly when the catalog knows it, otherwise, from another section, after
     *  loading it. */
    private void selectProject(int projectId) {
        PageState state = context.state();
        String id = String.valueOf(projectId);
        // True when the selection arrives while another section than browse is current, for
        // example from a candidate link in the installed detail.
        boolean foreign = state.section() != Section.BROWSE;
        if (projectId > 0 && context.catalog().findProject(projectId) != null) {
            if (foreign) {
                // From another section the project is opened, which navigates; within browse only
                // the row selection changes.
                state.openProject(id);
            } else {
                state.select(Section.BROWSE, id);
            }
        } else if (projectId > 0 && foreign) {
            // Load the unknown project and open it once it arrives.
            long load = ++projectLoads;
            // Snapshot of the counters and section at submit time; the completion compares them
            // with the live values.
            long movesThen = moves;
            Section from = state.section();
            context.submit(Busy.project(projectId),
                () -> context.browse().loadProject(projectId).handle((project, error) ->
                    project == null && !cancelled(error) ? Result.warn("ui.status.projectUnavailable") : null),
                (after, result) -> {
                    // Open only if no newer load started, no section was entered since, and the
                    // page is still on the section the selection came from.
                    boolean current = load == projectLoads
                        && movesThen == moves
                        && after.section() == from;
                    // A null result covers cancellation as well, so the catalog lookup also
                    // confirms that the project really arrived before it is opened.
                    if (result == null && current && context.catalog().findProject(projectId) != null) {
                        after.openProject(id);
                    }
                }, Region.BROWSE, Region.DETAIL);
        } else {
            state.setStatus(Result.warn("ui.status.projectUnavailable"), context.now());
        }
    }

    /** Whether the failure is a cancellation, directly or wrapped in a {@link CompletionException}. */
    private static boolean cancelled(@Nullable Throwable error) {
        // The && binds tighter than ||, so this reads as "a CancellationException, or a
        // CompletionException whose cause is one".
        return error instanceof CancellationException
            || error instanceof CompletionException c && c.getCause() instanceof CancellationException;
    }

    /** Sends the CurseForge link of the mod, project or panel subject to chat, or reports that
     *  there is none. */
    private void link(PageEvent event) {
        // The argument decides the source: an artifact key names an installed mod, a positive
        // number names a project, such as a candidate card's view button, and anything else falls
        // back to the panel subject.
        PageState state = context.state();
        Catalog catalog = context.catalog();
        ModActions mods = context.mods();
        String url = null;
        String what = null;
        String id = event.arg();
        if (id != null && id.startsWith("artifact:")) {
            InstalledMod mod = catalog.findMod(id);
            url = mods.curseForgeUrl(mod);
            // The mod name is used when present, else the display file name; an unknown mod leaves
            // the name null.
            what = mod == null ? null : Objects.toString(mod.getModName(), mod.getDisplayFileName());
        } else if (DetailModel.positive(id) > 0) {
            int projectId = DetailModel.positive(id);
            ModInfo project = catalog.findProject(projectId);
            url = mods.curseForgeUrl(projectId);
            what = project == null ? null : project.name();
        } else {
            DetailModel.Subject detailSubject = subjectOf(event);
            if (detailSubject != null) {
                url = DetailModel.link(context, detailSubject);
                // For the subject, the project name comes first, then the mod name, then the mod's
                // file name.
                what = detailSubject.project() != null && detailSubject.project().name() != null
                    ? detailSubject.project().name()
                    : detailSubject.mod() == null ? null
                    : Objects.toString(detailSubject.mod().getModName(), detailSubject.mod().getDisplayFileName());
            }
        }
        if (url == null) {
            state.setStatus(Result.warn("ui.status.linkUnavailable"), context.now());
            return;
        }
        // Without a name, the chat line uses "CurseForge" as the label.
        context.chat(Phrase.of("ui.detail.link.chat", what == null ? "CurseForge" : what, url));
        state.setStatus(Result.success("ui.status.linkSent"), context.now());
    }

    /** Re-runs a failed request: the description when the target says so, otherwise the file
     *  list. The project comes from the argument, or from the subject of the section it names. */
    private void retry(PageEvent event) {
        // The argument is either a project id or a section wire; the target chooses between the
        // description and the file list.
        Catalog catalog = context.catalog();
        int id = DetailModel.positive(event.arg());
        if (id < 0) {
            Section from = Section.parse(event.arg());
            DetailModel.Subject subject = from != Section.INSTALLED && from != Section.BROWSE
                ? null : DetailModel.subject(context, from);
            // A subject without a positive project id gives -1, which the project check below
            // reports as unavailable.
            id = subject == null ? -1 : subject.projectId() > 0 ? subject.projectId() : -1;
        }
        ModInfo project = id < 0 ? null : catalog.findProject(id);
        if (project == null) {
            context.state().setStatus(Result.warn("ui.status.projectUnavailable"), context.now());
            return;
        }
        if (RETRY_DESCRIPTION.equals(event.target())) {
            // startDescription adds the id back unless a description load is already busy. In that
            // case the id stays out of the set, so a later ensureLoaded may request the
            // description again.
            descriptionsTried.remove(id);
            startDescription(project);
        } else {
            // The browse side is told of the retry before a new files request is started.
            context.browse().retryFiles(id);
            startFiles(project);
        }
        // Invalidates the detail so it repaints, for example to show the loading state at once.
        context.state().invalidate(Region.DETAIL);
    }

    private void startFiles(ModInfo project) {
        int id = project.id();
        // The busy check prevents a second request for the same project's files while one is
        // running.
        if (context.state().isBusy(Busy.files(id))) return;
        // The result is ignored here; completion repaints the detail.
        context.submit(Busy.files(id),
            () -> context.browse().files(project).handle((files, failed) -> null),
            null, Region.DETAIL);
    }

    private void startDescription(ModInfo project) {
        // The busy check prevents a duplicate request; the id is marked as tried only when a
        // request actually starts.
        int id = project.id();
        if (context.state().isBusy(Busy.description(id))) return;
        // Marked before submitting, so a failed description is not requested again automatically;
        // only a description retry clears the mark.
        descriptionsTried.add(id);
        context.submit(Busy.description(id),
            () -> context.browse().description(project).handle((description, failed) -> null),
            null, Region.DETAIL);
    }

    /** Starts loading the subject project's files and description when they are neither known nor
     *  already loading; the description is requested automatically only once. */
    private void ensureLoaded(DetailModel.Subject subject) {
        ModInfo project = subject.project();
        if (project == null) return;
        Catalog catalog = context.catalog();
        PageState state = context.state();
        int id = project.id();
        // Files are requested only when they are neither loaded, failed nor loading. A failure is
        // therefore not retried automatically; only the retry action requests them again.
        if (!catalog.hasFiles(id) && !catalog.filesFailed(id) && !state.isBusy(Busy.files(id))) {
            startFiles(project);
        }
        // The description needs three checks: not known, not yet requested automatically, and not
        // loading.
        if (catalog.description(id) == null
                && !descriptionsTried.contains(id)
                && !state.isBusy(Busy.description(id))) {
            startDescription(project);
        }
    }

    /* ================================================================================================= */
    /* Painting.                                                                                          */
    /* ================================================================================================= */

    @Override
    public void paint(Paint paint, Set<Region> dirty) {
        if (!dirty.contains(Region.DETAIL)) return;
        Section current = context.state().section();
        for (Panel panel : panels) {
            if (panel.section == current) paintPanel(paint, panel);
        }
        // Refreshed only on a detail repaint, after the panel reflects the current subject.
        shownMods = DetailModel.shownKeys(context);
    }

    private void paintPanel(Paint paint, Panel panel) {
        DetailModel.Subject subject = DetailModel.subject(context, panel.section);
        if (subject == null) {
            // Nothing selected: only the empty state shows.
            panel.frame.apply(paint, false, true);
            return;
        }
        panel.frame.apply(paint, true, false);

        // Called on every paint with a subject; its own checks keep it from starting duplicate
        // loads.
        ensureLoaded(subject);

        DetailModel.Hero hero = DetailModel.hero(context, subject);

        if (!hero.equals(panel.hero)) {
            paintHero(paint, panel, hero);
            panel.hero = hero;
        }

        DetailModel.Actions actions = DetailModel.actions(context, subject);
        if (!actions.equals(panel.actions)) {
            paintActions(paint, panel, actions);
            panel.actions = actions;
        }

        DetailModel.Tabs tabs = DetailModel.tabs(context, subject);
        if (!tabs.equals(panel.tabState)) {
            paintTabs(paint, panel, tabs);
            panel.tabState = tabs;
        }
        // Show only the selected tab's body.
        if (tabs.selected() != panel.shownTab) {
            panel.bodies.apply(paint, tabs.selected() == PageState.DetailTab.OVERVIEW,
                tabs.selected() == PageState.DetailTab.VERSIONS, tabs.selected() == PageState.DetailTab.PROJECT,
                tabs.selected() == PageState.DetailTab.FILE);
            panel.shownTab = tabs.selected();
        }
        // Only the selected tab's body is derived and painted.
        switch (tabs.selected()) {
            case OVERVIEW -> {
                DetailModel.Overview overview = DetailModel.overview(context, subject);
                if (!overview.equals(panel.overview)) {
                    paintOverview(paint, panel, overview);
                    panel.overview = overview;
                }
            }
            case VERSIONS -> {
                DetailModel.Versions versions = DetailModel.versions(context, subject);
                if (!versions.equals(panel.versions)) {
                    paintVersions(paint, panel, subject, versions);
                    panel.versions = versions;
                }
            }
            case PROJECT -> {
                // Without an installed mod and its key there is no project body to derive, and the
                // previous content stays.
                if (subject.mod() != null && subject.key() != null) {
                    DetailModel.Project project = DetailModel.project(context, subject.mod(), subject.key());
                    if (!project.equals(panel.project)) {
                        paintProject(paint, panel, subject, project);
                        panel.project = project;
                    }
                }
            }
            case FILE -> {
                // This break leaves the inner switch only; nothing follows it in the method.
                if (subject.mod() == null) break;
                DetailModel.FileBody file = DetailModel.file(context, subject.mod(), subject.project());
                if (!file.equals(panel.file)) {
                    paintFile(paint, panel, file);
                    panel.file = file;
                }
            }
        }
    }

    /* ---- Header. ---------------------------------------------------------------------------------- */

    private void paintHero(Paint paint, Panel panel, DetailModel.Hero hero) {
        // Every hero field is written whenever any part of the Hero model changed.
        paint.text(at(panel, HERO, NAME), hero.name());
        paint.text(at(panel, HERO, AUTHOR), hero.author());
        paint.text(at(panel, HERO, PILL_VERSION, LABEL), hero.version());
        paint.text(at(panel, HERO, DOWNLOADS), hero.downloads());
        // Initials show until the icon is loaded.
        Initials.show(paint, at(panel, HERO, HERO_ICON), hero.name());
        // The icon slot is named "hero-" plus the section wire, giving one slot per panel, and the
        // icon targets the same element that the initials just filled.
        context.icons().icon(ICONS + panel.section.wire(), hero.iconUrl(), at(panel, HERO, HERO_ICON));
        for (ModStates.Channel channel : CHANNELS) {
            // Only the pill whose channel equals the hero's shows; a channel not listed hides them
            // all.
            memo.visible(paint, at(panel, HERO, channel.id()), channel == hero.channel());
        }
    }

    /* ---- Action row. ------------------------------------------------------------------------------ */

    private void paintActions(Paint paint, Panel panel, DetailModel.Actions actions) {
        DetailModel.Primary primary = actions.primary();
        // Busy counts only when there is a primary action at all.
        boolean working = primary.kind() != DetailModel.PrimaryKind.NONE && primary.busy();
        if (primary.kind() != DetailModel.PrimaryKind.NONE) {
            paint.text(at(panel, PRIMARY), primary.text()).disabled(at(panel, PRIMARY), primary.disabled());
            // The busy label is written only while it will be shown.
            if (working) paint.text(at(panel, PRIMARY_BUSY, BUSY_LABEL), primary.busyText());
        }
        // Either the primary button or its busy indicator, never both.
        memo.visible(paint, at(panel, PRIMARY), primary.kind() != DetailModel.PrimaryKind.NONE && !working);
        memo.visible(paint, at(panel, PRIMARY_BUSY), working);

        // Text and disabled state are written only for a visible toggle; a hidden one keeps its
        // old text.
        if (actions.toggle().visible()) {
            paint.text(at(panel, TOGGLE), actions.toggle().text()).disabled(at(panel, TOGGLE), actions.toggle().disabled());
        }
        memo.visible(paint, at(panel, IGNORE), actions.ignore() == DetailModel.IgnoreMode.IGNORE);
        memo.visible(paint, at(panel, UNIGNORE), actions.ignore() == DetailModel.IgnoreMode.UNIGNORE);

        // The arguments follow PRIMARY_SLOT, TOGGLE, IGNORE_SLOT and LINK, so the ignore slot
        // shows for either ignore mode.
        panel.buttons.apply(paint, primary.kind() != DetailModel.PrimaryKind.NONE,
            actions.toggle().visible(), actions.ignore() != DetailModel.IgnoreMode.NONE, actions.link());
        if (actions.lock()) paint.text(at(panel, LOCK_LINE, LOCK_TEXT), actions.lockText());
        // The arguments follow ACTION_ROW, LOCK_LINE, TABS and CONTENT; the tabs and content
        // always show once there is a subject.
        panel.column.apply(paint, actions.row(), actions.lock(), true, true);
    }

    /* ---- Tabs. ------------------------------------------------------------------------------------ */

    private void paintTabs(Paint paint, Panel panel, DetailModel.Tabs tabs) {
        // Overview and Versions always show; Project and File only when the model offers them.
        panel.tabs.apply(paint, true, true, tabs.project(), tabs.file());
        // Each tab has an off look and an on look; exactly the selected tab shows its on look.
        for (int i = 0; i < TAB_IDS.length; i++) {
            boolean selected = TABS[i] == tabs.selected();
            memo.visible(paint, at(panel, TAB_IDS[i], OFF), !selected);
            memo.visible(paint, at(panel, TAB_IDS[i], ON), selected);
        }
        // The Versions tab's count, in both its normal and selected look.
        paint.text(at(panel, TAB_IDS[1], COUNT), tabs.versionsCount())
            .text(at(panel, TAB_IDS[1], COUNT_ON), tabs.versionsCount());
    }

    /* ---- Overview. -------------------------------------------------------------------------------- */

    private void paintOverview(Paint paint, Panel panel, DetailModel.Overview overview) {
        // Only the banner matching the overview's tone shows.
        boolean[] bannerShown = new boolean[BANNER_IDS.length];
        for (int i = 0; i < BANNER_IDS.length; i++) {
            // The banner is chosen by index in BANNER_TONES. For example, WARN is index 3, so
            // "#StateWarn" gets the text, and a tone not in the table hides every banner.
            bannerShown[i] = BANNER_TONES[i] == overview.tone();
            if (bannerShown[i]) paint.text(at(panel, BODY_OVERVIEW, BANNER_IDS[i], TEXT), overview.banner());
        }
        panel.banners.apply(paint, bannerShown);
        paint.text(at(panel, BODY_OVERVIEW, FACT_UPDATED, VALUE), overview.updated());
        paint.text(at(panel, BODY_OVERVIEW, FACT_DOWNLOADS, VALUE), overview.downloads());
        paint.text(at(panel, BODY_OVERVIEW, FACT_GAME, VALUE), overview.game());
        paint.text(at(panel, BODY_OVERVIEW, FACT_POLICY, VALUE), overview.policy());
        paint.text(at(panel, BODY_OVERVIEW, DESCRIPTION), overview.description());
    }

    /* ---- Versions. -------------------------------------------------------------------------------- */

    private void paintVersions(Paint paint, Panel panel, DetailModel.Subject subject, DetailModel.Versions versions) {
        // The status text is written only for the mode that shows it; ROWS mode writes none.
        DetailModel.VersionsMode mode = versions.mode();
        switch (mode) {
            case LOADING -> paint.text(at(panel, BODY_VERSIONS, VERSIONS_LOADING, LOADING_LABEL), versions.text());
            case FAILED -> paint.text(at(panel, BODY_VERSIONS, VERSIONS_FAILED, TEXT), versions.text());
            case NOTE -> paint.text(at(panel, BODY_VERSIONS, VERSIONS_NOTE, TEXT), versions.text());
            default -> { /* rows carry the content */ }
        }
        // Rows are compared on their own, so a change to the mode or text alone leaves the list
        // intact.
        if (!versions.rows().equals(panel.versionRows)) {
            rebuildVersionRows(paint, panel, subject, versions.rows());
            panel.versionRows = versions.rows();
        }
        // The button text is written only when non-empty, which is also when it can show.
        if (!versions.more().isEmpty()) {
            paint.text(at(panel, BODY_VERSIONS, VERSIONS_MORE), versions.more());
        }
        // The row list always shows; the "more" button only in row mode with text.
        panel.versionParts.apply(paint, mode == DetailModel.VersionsMode.LOADING,
            mode == DetailModel.VersionsMode.FAILED, mode == DetailModel.VersionsMode.NOTE, true,
            mode == DetailModel.VersionsMode.ROWS && !versions.more().isEmpty());
    }

    /** Clears the version list and appends one row per version, with its install and pin
     *  actions carrying the project and file ids. */
    private void rebuildVersionRows(Paint paint, Panel panel, DetailModel.Subject subject, List<DetailModel.VersionRow> rows) {
        Texts texts = context.texts();
        String list = at(panel, BODY_VERSIONS, VERSION_ROWS);
        // Clearing first makes list positions match row indexes: the row appended at step i is the
        // element Ids.item(VERSION_ROWS, i) addresses, so the third row is item 2.
        paint.clear(list);
        // The subject's project id becomes the target of both the install and pin clicks, which
        // prepare reads back with projectId().
        String projectId = String.valueOf(subject.projectId());
        for (int i = 0; i < rows.size(); i++) {
            DetailModel.VersionRow row = rows.get(i);
            String item = Ids.item(VERSION_ROWS, i);
            String fileId = String.valueOf(row.fileId());
            paint.append(list, VERSION_DOCUMENT);
            paint.text(at(panel, BODY_VERSIONS, item, NAME), row.name())
                .text(at(panel, BODY_VERSIONS, item, DATE), row.date());
            // The channel pill is optional; the compatibility pill below is always shown.
            if (row.channel() != null) {
                paint.text(at(panel, BODY_VERSIONS, item, row.channel().id(), LABEL), row.channelLabel());
                paint.visible(at(panel, BODY_VERSIONS, item, row.channel().id()), true);
            }
            paint.text(at(panel, BODY_VERSIONS, item, row.compat().id(), LABEL), row.compatLabel());
            paint.visible(at(panel, BODY_VERSIONS, item, row.compat().id()), true);
            switch (row.slot()) {
                case INSTALL -> {
                    paint.text(at(panel, BODY_VERSIONS, item, INSTALL), row.button())
                        .disabled(at(panel, BODY_VERSIONS, item, INSTALL), row.installDisabled());
                    // The project id is the target and the file id the argument, the positions
                    // prepare's INSTALL_FILE case reads with targetId() and argId(), so an
                    // explicit file skips the implicit lookup.
                    paint.click(at(panel, BODY_VERSIONS, item, INSTALL), Action.INSTALL_FILE, projectId, fileId);
                }
                case INSTALLED -> {
                    // Installed and prepared rows hide the install button and show a pill in its
                    // place.
                    paint.visible(at(panel, BODY_VERSIONS, item, INSTALL), false);
                    paint.text(at(panel, BODY_VERSIONS, item, PILL_INSTALLED, LABEL), texts.t("ui.pill.file.installed"));
                    paint.visible(at(panel, BODY_VERSIONS, item, PILL_INSTALLED), true);
                }
                case PREPARED -> {
                    paint.visible(at(panel, BODY_VERSIONS, item, INSTALL), false);
                    paint.text(at(panel, BODY_VERSIONS, item, PILL_PREPARED, LABEL), texts.t("ui.pill.file.prepared"));
                    paint.visible(at(panel, BODY_VERSIONS, item, PILL_PREPARED), true);
                }
                default -> { }
            }
            switch (row.pin()) {
                case PIN -> {
                    paint.visible(at(panel, BODY_VERSIONS, item, UNPIN), false)
                        .tooltip(at(panel, BODY_VERSIONS, item, PIN), row.pinTip());
                    paint.click(at(panel, BODY_VERSIONS, item, PIN), Action.PIN_VERSION, projectId, fileId);
                }
                case UNPIN -> {
                    paint.visible(at(panel, BODY_VERSIONS, item, PIN), false)
                        .tooltip(at(panel, BODY_VERSIONS, item, UNPIN), row.pinTip());
                    paint.visible(at(panel, BODY_VERSIONS, item, UNPIN), true);
                    // Unpinning carries only the project, since prepare's UNPIN_VERSION path needs
                    // no file.
                    paint.click(at(panel, BODY_VERSIONS, item, UNPIN), Action.UNPIN_VERSION, projectId);
                }
                case NONE -> paint.visible(at(panel, BODY_VERSIONS, item, PIN), false)
                    .visible(at(panel, BODY_VERSIONS, item, UNPIN), false);
                default -> { }
            }
            // Only the current row is marked; the marker is never hidden here.
            if (row.current()) paint.visible(at(panel, BODY_VERSIONS, item, CURRENT), true);
        }
    }

    /* ---- Project. --------------------------------------------------------------------------------- */

    private void paintProject(Paint paint, Panel panel, DetailModel.Subject subject, DetailModel.Project project) {
        boolean[] linkShown = new boolean[LINK_IDS.length];
        // The switch covers the four link states and maps each to its index in LINK_IDS. For
        // example, BAD gives 2, "#LinkBad".
        int shown = switch (project.link()) {
            case OK -> 0;
            case WARN -> 1;
            case BAD -> 2;
            case INFO -> 3;
        };
        // Exactly one link line is flagged, and only it receives the text.
        linkShown[shown] = true;
        paint.text(at(panel, BODY_PROJECT, LINK_IDS[shown], TEXT), project.linkText());
        panel.links.apply(paint, linkShown);

        // Rewrite the mapping field only when its key or value changed.
        if (!Objects.equals(project.key(), panel.mappingKey) || !Objects.equals(project.mapping(), panel.mappingValue)) {
            paint.value(at(panel, BODY_PROJECT, MAPPING), project.mapping());
            panel.mappingKey = project.key();
            panel.mappingValue = project.mapping();
        }
        // The hint and the save button's disabled state are written on every project change,
        // unlike the mapping field above.
        paint.text(at(panel, BODY_PROJECT, MAPPING_HINT), project.hint());
        paint.disabled(at(panel, BODY_PROJECT, MAPPING_SAVE), project.saveDisabled());

        paint.text(at(panel, BODY_PROJECT, CANDIDATES_TITLE, COUNT), project.candidatesCount());
        // The note text is written only when it will be shown.
        if (!project.note().isEmpty()) {
            paint.text(at(panel, BODY_PROJECT, DISCOVERY_NOTE, TEXT), project.note());
        }
        if (!project.candidates().equals(panel.candidates)) {
            rebuildCandidates(paint, panel, subject, project);
            panel.candidates = project.candidates();
        }
        // The arguments follow DISCOVERY_NOTE, CANDIDATES and CONSOLE_HINT; the candidate list and
        // console hint always show.
        panel.discovery.apply(paint, !project.note().isEmpty(), true, true);
    }

    /** Clears the candidate list and appends one card per suggested project. */
    private void rebuildCandidates(Paint paint, Panel panel, DetailModel.Subject subject, DetailModel.Project project) {
        Texts texts = context.texts();
        String list = at(panel, BODY_PROJECT, CANDIDATES);
        // As with the version rows, clearing first makes card i the element Ids.item(CANDIDATES,
        // i) addresses.
        paint.clear(list);
        for (int i = 0; i < project.candidates().size(); i++) {
            DetailModel.Candidate card = project.candidates().get(i);
            String item = Ids.item(CANDIDATES, i);
            paint.append(list, CANDIDATE_DOCUMENT);
            paint.text(at(panel, BODY_PROJECT, item, NAME), card.name())
                .text(at(panel, BODY_PROJECT, item, SLUG), card.slug());
            paint.text(at(panel, BODY_PROJECT, item, PILL_SCORE, LABEL), card.score());
            // Evidence line n fills EVIDENCE_TEXT_IDS[n] and shows EVIDENCE_IDS[n].
            for (int line = 0; line < card.evidence().size(); line++) {
                paint.text(at(panel, BODY_PROJECT, item, EVIDENCE_TEXT_IDS[line]), card.evidence().get(line));
                paint.visible(at(panel, BODY_PROJECT, item, EVIDENCE_IDS[line]), true);
            }

            paint.text(at(panel, BODY_PROJECT, item, VIEW), texts.t("ui.detail.project.candidate.view"));
            // The view click sends the section as target and the project id as argument, so link()
            // takes its project-id branch and posts that project's link.
            paint.click(at(panel, BODY_PROJECT, item, VIEW), Action.LINK, panel.section.wire(), String.valueOf(card.projectId()));

            // While busy, the confirm button is replaced by a busy indicator.
            if (card.busy()) {
                paint.visible(at(panel, BODY_PROJECT, item, CONFIRM), false);
                paint.text(at(panel, BODY_PROJECT, item, CONFIRM_BUSY, BUSY_LABEL), texts.t("ui.detail.project.candidate.busy"));
                paint.visible(at(panel, BODY_PROJECT, item, CONFIRM_BUSY), true);
            } else {
                paint.text(at(panel, BODY_PROJECT, item, CONFIRM), texts.t("ui.detail.project.candidate.confirm"));
                paint.disabled(at(panel, BODY_PROJECT, item, CONFIRM), !card.canConfirm());
                // The artifact key goes in the target and the project id in the argument, matching
                // what prepare's CONFIRM_PROJECT case checks.
                paint.click(at(panel, BODY_PROJECT, item, CONFIRM), Action.CONFIRM_PROJECT,
                    card.artifactKey(), String.valueOf(card.projectId()));
            }
        }
    }

    /* ---- File. ------------------------------------------------------------------------------------ */

    private void paintFile(Paint paint, Panel panel, DetailModel.FileBody file) {
        paint.text(at(panel, BODY_FILE, ROW_FILE, VALUE), file.file());
        paint.text(at(panel, BODY_FILE, ROW_FOLDER, VALUE), file.folder());
        paint.text(at(panel, BODY_FILE, ROW_SOURCE, VALUE), file.source());
        paint.text(at(panel, BODY_FILE, ROW_ACTIVATION, VALUE), file.activation());
        // Only the badge matching the file's compatibility shows.
        boolean[] badgeShown = new boolean[COMPATS.length];
        for (int i = 0; i < COMPATS.length; i++) {
            // The badge is chosen by identity against the compat table. For example, the second
            // Compat value shows "#CompatBad", the flow's second id.
            badgeShown[i] = COMPATS[i] == file.compat();
        }
        panel.compat.apply(paint, badgeShown);
        paint.text(at(panel, BODY_FILE, COMPAT_TEXT), file.compatText());

        // Policy tiles: the selected one shows its "on" look, the others their "off" look.
        DetailModel.Policy[] tilePolicies = {DetailModel.Policy.AUTOMATIC, DetailModel.Policy.MANUAL, DetailModel.Policy.PINNED};
        // tilePolicies[i] pairs with POLICY_IDS[i]. A policy outside these three leaves every tile in its
        // off look.
        for (int i = 0; i < tilePolicies.length; i++) {
            boolean chosen = tilePolicies[i] == file.policy();
            memo.visible(paint, at(panel, BODY_FILE, POLICY_IDS[i], OFF), !chosen);
            memo.visible(paint, at(panel, BODY_FILE, POLICY_IDS[i], ON), chosen);
        }
        paint.text(at(panel, BODY_FILE, POLICY_HINT), file.policyHint());

        // The pinned line and the note show only when they have text.
        if (!file.pinned().isEmpty()) paint.text(at(panel, BODY_FILE, PINNED_LINE, PINNED_TEXT), file.pinned());
        if (!file.note().isEmpty()) paint.text(at(panel, BODY_FILE, FILE_NOTE, TEXT), file.note());
        // The arguments follow PINNED_LINE and FILE_NOTE.
        panel.fileTail.apply(paint, !file.pinned().isEmpty(), !file.note().isEmpty());
    }

    /* ================================================================================================= */
    /* Documents, ids and tables.                                                                         */
    /* ================================================================================================= */

    // Row documents appended into the version and candidate lists.
    static final String VERSION_DOCUMENT = "ZallaRa/Rows/VersionRow.ui";
    static final String CANDIDATE_DOCUMENT = "ZallaRa/Rows/CandidateCard.ui";

    // Element ids used below a panel's root.
    static final class Id {
        static final String DETAIL_BODY = "#DetailBody";
        static final String EMPTY = "#DetailEmpty";
        static final String TITLE = "#Title";
        static final String BODY = "#Body";

        static final String TEXT = "#Text";
        static final String VALUE = "#Value";
        static final String KEY = "#Key";

        static final String LABEL = "#Label";
        static final String LABEL_ON = "#LabelOn";
        static final String COUNT = "#Count";
        static final String COUNT_ON = "#CountOn";
        static final String BUTTON = "#Button";
        static final String ON = "#On";
        static final String OFF = "#Off";
        static final String HERO = "#Hero";
        static final String HERO_ICON = "#HeroIcon";
        static final String NAME = "#Name";
        static final String AUTHOR = "#Author";
        static final String PILL_VERSION = "#PillVersion";
        static final String DOWNLOADS = "#Downloads";
        static final String ACTION_ROW = "#ActionRow";
        static final String PRIMARY_SLOT = "#PrimarySlot";
        static final String PRIMARY = "#Primary";
        static final String PRIMARY_BUSY = "#PrimaryBusy";
        static final String BUSY_LABEL = "#BusyLabel";
        static final String TOGGLE = "#Toggle";
        static final String IGNORE_SLOT = "#IgnoreSlot";
        static final String IGNORE = "#Ignore";
        static final String UNIGNORE = "#Unignore";
        static final String LINK = "#Link";
        static final String LOCK_LINE = "#LockLine";
        static final String LOCK_TEXT = "#LockText";
        static final String TABS = "#Tabs";
        static final String CONTENT = "#Content";
        static final String BODY_OVERVIEW = "#BodyOverview";
        static final String BODY_VERSIONS = "#BodyVersions";
        static final String BODY_PROJECT = "#BodyProject";
        static final String BODY_FILE = "#BodyFile";
        static final String ABOUT_TITLE = "#AboutTitle";
        static final String DESCRIPTION = "#Description";
        static final String FACT_UPDATED = "#FactUpdated";
        static final String FACT_DOWNLOADS = "#FactDownloads";
        static final String FACT_GAME = "#FactGame";
        static final String FACT_POLICY = "#FactPolicy";
        static final String VERSIONS_LOADING = "#VersionsLoading";
        static final String LOADING_LABEL = "#LoadingLabel";
        static final String VERSIONS_FAILED = "#VersionsFailed";
        static final String VERSIONS_RETRY = "#VersionsRetry";
        static final String VERSIONS_NOTE = "#VersionsNote";
        static final String VERSION_ROWS = "#VersionRows";
        static final String VERSIONS_MORE = "#VersionsMore";
        static final String MAPPING_TITLE = "#MappingTitle";
        static final String MAPPING = "#Mapping";
        static final String MAPPING_SAVE = "#MappingSave";
        static final String MAPPING_HINT = "#MappingHint";
        static final String CANDIDATES_TITLE = "#CandidatesTitle";
        static final String DISCOVERY_NOTE = "#DiscoveryNote";
        static final String CANDIDATES = "#Candidates";
        static final String CONSOLE_HINT = "#ConsoleHint";
        static final String ROW_FILE = "#RowFile";
        static final String ROW_FOLDER = "#RowFolder";
        static final String ROW_SOURCE = "#RowSource";
        static final String ROW_ACTIVATION = "#RowActivation";
        static final String COMPAT_KEY = "#CompatKey";
        static final String COMPAT_TEXT = "#CompatText";
        static final String POLICY_TITLE = "#PolicyTitle";
        static final String POLICY_AUTO = "#PolicyAuto";
        static final String POLICY_MANUAL = "#PolicyManual";
        static final String POLICY_PINNED = "#PolicyPinned";
        static final String POLICY_HINT = "#PolicyHint";
        static final String PINNED_LINE = "#PinnedLine";
        static final String PINNED_TEXT = "#PinnedText";
        static final String FILE_NOTE = "#FileNote";
        static final String INSTALL = "#Install";
        static final String PILL_INSTALLED = "#PillInstalled";
        static final String PILL_PREPARED = "#PillPrepared";
        static final String PIN = "#Pin";
        static final String UNPIN = "#Unpin";
        static final String CURRENT = "#Current";
        static final String DATE = "#Date";
        static final String SLUG = "#Slug";
        static final String PILL_SCORE = "#PillScore";
        static final String VIEW = "#View";
        static final String CONFIRM = "#Confirm";
        static final String CONFIRM_BUSY = "#ConfirmBusy";

        /**
         * Not instantiable; the static import at the top brings these constants into the
         * controller.
         */
        private Id() {}
    }

    /**
     * The installed section's wire string as a constant.
     */
    static final String INSTALLED_TARGET = Section.INSTALLED.wire();

    static final String BROWSE_TARGET = Section.BROWSE.wire();

    /**
     * Target of the versions retry click; retry treats any target other than RETRY_DESCRIPTION as
     * a files retry.
     */
    static final String RETRY_FILES = "files";

    /** Retry target that re-runs the description request instead of the file list. */
    static final String RETRY_DESCRIPTION = "description";

    /** Prefix of the hero icon's slot name, followed by the section. */
    static final String ICONS = "hero-";

    /**
     * Indexed in parallel with TAB_IDS and TAB_TEXT, so the enum's declaration order decides which
     * tab each id stands for.
     */
    private static final PageState.DetailTab[] TABS = PageState.DetailTab.values();

    private static final String[] TAB_IDS = {"#TabOverview", "#TabVersions", "#TabProject", "#TabFile"};

    /**
     * Text keys for the tab labels, in TAB_IDS order.
     */
    private static final String[] TAB_TEXT = {
        "ui.detail.tab.overview", "ui.detail.tab.versions", "ui.detail.tab.project", "ui.detail.tab.file"
    };

    /**
     * compose labels every channel pill and paintHero shows the one matching the hero, both
     * walking this same table.
     */
    private static final ModStates.Channel[] CHANNELS = ModStates.Channel.values();

    private static final ModStates.Compat[] COMPATS = ModStates.Compat.values();

    /** Overview banners, in the order of {@link #BANNER_TONES}. */
    private static final String[] BANNER_IDS = {"#StateAccent", "#StateInfo", "#StateOk", "#StateWarn", "#StateBad"};

    /**
     * Parallel to BANNER_IDS; paintOverview matches the overview tone against it by index.
     */
    private static final Tone[] BANNER_TONES = {Tone.ACCENT, Tone.INFO, Tone.OK, Tone.WARN, Tone.BAD};

    /**
     * Order matches the link switch in paintProject: OK 0, WARN 1, BAD 2, INFO 3.
     */
    private static final String[] LINK_IDS = {"#LinkOk", "#LinkWarn", "#LinkBad", "#LinkInfo"};

    /**
     * Index n pairs with EVIDENCE_TEXT_IDS[n] for the nth evidence line of a candidate card.
     */
    private static final String[] EVIDENCE_IDS = {"#Ev0", "#Ev1", "#Ev2", "#Ev3"};

    private static final String[] EVIDENCE_TEXT_IDS = {"#EvText0", "#EvText1", "#EvText2", "#EvText3"};

    /**
     * Order matches tilePolicies in paintFile and POLICY_TEXT, so index i names the same tile in
     * all three.
     */
    private static final String[] POLICY_IDS = {POLICY_AUTO, POLICY_MANUAL, POLICY_PINNED};

    private static final String[] POLICY_TEXT = {
        "ui.detail.policy.auto", "ui.detail.policy.manual", "ui.detail.policy.pinned"
    };
}
