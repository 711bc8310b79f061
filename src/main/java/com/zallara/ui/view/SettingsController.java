package com.zallara.ui.view;

import com.zallara.Version;
import com.zallara.ui.action.Prepared;
import com.zallara.ui.action.Result;
import com.zallara.ui.action.SettingField;
import com.zallara.ui.action.SettingsActions;
import com.zallara.ui.action.SettingsDraft;
import com.zallara.ui.kit.Ids;
import com.zallara.ui.kit.Phrase;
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

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Settings section: groups of setting rows edited into a draft, the install mode surface,
 * the settings lists and the About card. Every property write goes through a
 * {@link PaintMemo}, so unchanged values are not re-sent.
 *
 * <p>Owns settings action availability, authority failures, and status.
 */
public final class SettingsController implements Controller {

  /** One row of a settings list: its remove key, its shown name, and an optional detail. */
  record Entry(String key, String name, String detail) {}
  /** Busy marker for an auto-install mode change. */
  static final Busy MODE = new Busy("mode", "");
  /** Intent: the installation-state read, not a write. */
  static final Busy INSTALL_READ = new Busy("installstate", "");

  private static final String ABOUT_URL = "https://mods.example/updater";
  private static final String ENTRY_DOCUMENT = "ZallaRa/Rows/ListEntry.ui";
  /**
   * Regions repainted after any list change.
   */
  private static final Region[] LIST_REGIONS = {Region.SETTINGS, Region.SHELL,
      Region.OVERVIEW, Region.INSTALLED, Region.UPDATES, Region.DETAIL};
  /** The statuses that mean the draft was written: adopt the settings written back. */
  private static final Set<String> SAVED = Set.of(
      "ui.status.settingsSaved", "ui.status.settingsSavedRestart", "ui.status.settingsNotApplied");
  /** A real mod id or configured pattern fits this every time; anything longer is hostile input. */
  private static final int MAX_KEY = 2048;
  /** No real mods-folder path approaches this; longer is hostile input. */
  private static final int MAX_PATH = 1024;
  /** Bounds a generated-pack pattern sent by the client. */
  private static final int MAX_PATTERN = 400;
  /**
   * The groups column's width and gap, applied only while unlocked.
   */
  private static final int NAV_WIDTH = 220;
  private static final int NAV_GAP = 16;

  private final PageContext context;
  /**
   * Holds the last value sent or seeded per selector and property; forgetting one forces the next
   * paint to re-send it.
   */
  private final PaintMemo memo = new PaintMemo();
  /** The two-state mode surface's buttons. */
  private final SiblingFlow modeButtons = new SiblingFlow(
      new String[] {"#ModeEnable", "#ModeDisable"}, new boolean[] {false, false});

  /** The rows each group was last built with. */
  private final Map<SettingField.Group, List<SettingsRows.Row>> built = new EnumMap<>(
      SettingField.Group.class);
  /** The settings lists' displayed entries, so a refresh re-appends only real changes. */
  private final Map<String, List<Entry>> builtLists = new HashMap<>();
  /** A refused toggle's reason, shown on its row until another edit in its group. */
  private final Map<SettingField, Phrase> toggleErrors = new EnumMap<>(SettingField.class);

  /** The exact instance last expanded into rows, compared against the current one. */
  private SettingsDraft paintedDraft;
  /** Group shown at the last paint, so switching groups resets the scroll. */
  private SettingField.Group shownGroup;
  /** The list add control's state from the last action that touched it. */
  private Phrase addError;
  /**
   * Set by a successful add; the next paint empties the add field.
   */
  private boolean clearAdd;

  public SettingsController(PageContext context) {
    this.context = context;
    seedDefaults();
  }

  @Override
  public Set<Action> actions() {
    return EnumSet.of(Action.SETTINGS_GROUP, Action.DISCARD_SETTINGS, Action.TEST_PATH,
        Action.EDIT_SETTING, Action.SAVE_SETTINGS, Action.CLEAR_CACHE, Action.REMOVE_IGNORED,
        Action.REMOVE_MAPPING, Action.ADD_GENERATED, Action.REMOVE_GENERATED,
        Action.ENABLE_AUTO_INSTALL, Action.DISABLE_AUTO_INSTALL, Action.ABOUT_LINK);
  }

  private void seedDefaults() {
    seed("#SetNav", "Visible", true);
    seed("#SetNavWrap", "Anchor", false);
    seed("#SetScroll", "Visible", true);
    seed("#SetLocked", "Visible", false);
    seed("#SetDirty", "Visible", false);
    seed("#SetSave", "Disabled", false);
    // The mode surface's every state, so a newly-offered state gets a value to change from.
    seed("#ModeAuto", "Visible", false);
    seed("#ModeCopy", "Visible", false);
    seed("#ModeInactive", "Visible", true);
    seed("#ModeSingle", "Visible", false);
    seed("#ModeEnable", "Disabled", false);
    seed("#ModeDisable", "Disabled", false);
    seed("#PathResult", "Visible", false);
    seed("#PathOk", "Visible", true);
    seed("#PathBad", "Visible", false);
    seed("#SetIgnoredEmpty", "Visible", false);
    seed("#SetMappingEmpty", "Visible", false);
    seed("#SetPackEmpty", "Visible", false);
    seed("#ListAddError", "Visible", false);
    seed("#ListAdd", "Disabled", false);
    // The documents ship the first group shown, so a matching compose never re-sends it.
    for (SettingField.Group group : SettingField.Group.values()) {
      // CHECKS is the group the documents show first.
      boolean first = group == SettingField.Group.CHECKS;
      seed(SettingsSel.card(group), "Visible", first);
      seed(Ids.in(SettingsSel.nav(group), "#Off"), "Visible", !first);
      seed(Ids.in(SettingsSel.nav(group), "#On"), "Visible", first);
      seed(Ids.in(SettingsSel.nav(group), "#Dot"), "Visible", false);
    }
  }

  private void seed(String selector, String property, Object value) {
    memo.seed(PaintMemo.key(selector, property), value);
  }

  @Override
  public void compose(Paint paint) {
    // Composing starts over: every remembered property, built row and built list is dropped, and
    // the memo is re-seeded with the documents' defaults.
    memo.clear();
    seedDefaults();
    modeButtons.reset();
    built.clear();
    builtLists.clear();
    // Null forces the next paint to treat the draft as new, clearing built rows and toggle
    // warnings.
    paintedDraft = null;
    // Null so the first paint after composing does not scroll.
    shownGroup = null;
    for (SettingField.Group group : SettingField.Group.values()) {
      // The group's wire id is the click target; group() parses it back.
      paint.click(Ids.in(SettingsSel.nav(group), "#Button"), Action.SETTINGS_GROUP, group.wire());
    }
    paint.click("#ModeEnable", Action.ENABLE_AUTO_INSTALL).click("#ModeDisable",
            Action.DISABLE_AUTO_INSTALL)
        // The add control: the button and the field both submit the field's value.
        .click("#ListAdd", Action.ADD_GENERATED, null, Paint.Read.VALUE, "#ListAddInput")
        .validating("#ListAddInput", Action.ADD_GENERATED, null, Paint.Read.VALUE)
        .click("#AboutLink", Action.ABOUT_LINK).click("#SetDiscard", Action.DISCARD_SETTINGS).click(
            "#SetSave", Action.SAVE_SETTINGS);
    // A draft is created only for a viewer who may edit settings.
    if (this.context.can("zallara.settings")) {
      draft();
    }
  }

  @Override
  public void entered(Section section) {
    if (section != Section.SETTINGS) {
      return;
    }
    var state = context.state();
    if (this.context.can("zallara.settings")) {
      draft();
    }
    // One installation-state read at a time; re-entering while one runs does not queue another.
    if (!state.isBusy(INSTALL_READ)) {
      this.context.submit(INSTALL_READ, () -> this.context.settings().refreshInstall(), null,
          Region.SETTINGS);
    }
  }

  /**
   * The working draft: created when missing, and re-seeded when the stored settings moved on
   * while no save runs and nothing is edited.
   */
  private SettingsDraft draft() {
    var state = context.state();
    var actions = context.settings();
    var current = state.draft();
    // Never replaced while a save runs or while edited: the save's callback adopts the fresh draft
    // itself, and an edited draft holds the user's unsaved changes.
    if (current == null || (!state.isBusy(Busy.SETTINGS) && !current.dirty()
        && actions.outdated(current))) {
      current = actions.draft();
      state.setDraft(current);
    }
    return current;
  }

  @Override
  public Prepared<?> prepare(Action action, PageEvent event) {
    var state = context.state();
    var actions = context.settings();
    return switch (action) {
      case SAVE_SETTINGS -> {
        var current = state.draft();
        // No draft means nothing to confirm a save for.
        yield current == null ? Prepared.refused(Result.warn("ui.status.unavailable"))
            : actions.prepareSave(current);
      }
      case CLEAR_CACHE -> actions.prepareClearCache();
      case ENABLE_AUTO_INSTALL -> actions.prepareEnableAutoInstall();
      case DISABLE_AUTO_INSTALL -> actions.prepareDisableAutoInstall();
      default -> Prepared.refused(Result.warn("ui.status.unavailable"));
    };
  }

  @Override
  public void handle(Action action, PageEvent event, Confirmation confirmed) {
    var state = context.state();
    var actions = context.settings();
    // A destructive request with no confirmation is a forged call, not a user action.
    if (action.needsConfirmation() && confirmed == null) {
      state.setStatus(Result.warn("ui.status.unavailable"), context.now());
      return;
    }
    switch (action) {
      // Saves the draft the confirmation carries.
      case SAVE_SETTINGS -> save(confirmed);
      case CLEAR_CACHE -> context.submit(Busy.CACHE, actions::clearCache, null, Region.SETTINGS,
          Region.DETAIL);
      case ENABLE_AUTO_INSTALL -> context.submit(MODE, actions::enableAutoInstall, null,
          Region.SETTINGS, Region.SHELL);
      case DISABLE_AUTO_INSTALL -> context.submit(MODE, actions::disableAutoInstall, null,
          Region.SETTINGS, Region.SHELL);
      case SETTINGS_GROUP -> group(event);
      case DISCARD_SETTINGS -> discard();
      case TEST_PATH -> testPath();
      case EDIT_SETTING -> edit(event);
      case REMOVE_IGNORED -> remove(event, actions::removeIgnored);
      case REMOVE_MAPPING -> remove(event, actions::removeMapping);
      case REMOVE_GENERATED -> remove(event, actions::removeGenerated);
      case ADD_GENERATED -> add(event);
      case ABOUT_LINK -> {
        context.chat(Phrase.of("ui.settings.about.chat", ABOUT_URL));
        state.setStatus(Result.success("ui.settings.about.linkSent"), context.now());
      }
      default -> state.setStatus(Result.warn("ui.status.unavailable"), context.now());
    }
  }

  private void group(PageEvent event) {
    var group = SettingField.Group.parse(event.target());
    if (group != null) { // a forged id names no group and moves nothing
      context.state().setSettingsGroup(group);
    }
  }

  private void discard() {
    var state = context.state();
    // A save in flight works on the draft this would discard: refuse until it lands.
    if (state.isBusy(Busy.SETTINGS)) {
      state.setStatus(Result.info("ui.status.busy"), context.now());
      return;
    }
    toggleErrors.clear();
    // A new draft instance, so the next paint rebuilds every group's rows.
    state.setDraft(context.settings().draft());
    state.setStatus(Result.info("ui.settings.status.discarded"), context.now());
  }

  /**
   * Writes the draft the confirmation froze, and adopts a fresh draft only when the save
   * reports the settings as written.
   */
  private void save(Confirmation confirmed) {
    // The save writes the draft frozen in the confirmation, not whatever the state holds when the
    // worker runs.
    var frozen = confirmed.request(SettingsDraft.class);
    this.context.submit(Busy.SETTINGS, () -> this.context.settings().save(frozen), (state, result) -> {
      // "settingsNotApplied" still counts as written: the draft reached storage even if it did not
      // take effect.
      if (result == null || !SAVED.contains(result.phrase().key())) {
        return; // a refusal says nothing about the draft: it stays
      }
      toggleErrors.clear();
      // A new instance, so the next paint rebuilds every group's rows.
      state.setDraft(this.context.settings().draft());
    }, Region.SETTINGS, Region.SHELL, Region.OVERVIEW);
  }

  /**
   * Probes the folder on the worker and records the verdict against the exact path asked
   * about: a verdict is adopted only for the path the field still shows, so a probe that
   * lost the race to an edit cannot badge a path the user never asked about.
   */
  private void testPath() {
    var state = context.state();
    var draft = state.draft();
    if (draft == null) {
      state.setStatus(Result.warn("ui.status.unavailable"), context.now());
      return;
    }
    String tested = folderText(draft);
    // The worker's future completes with null; the real verdict is parked here and read by the
    // callback, which runs against the state at the time it lands rather than the state at submit
    // time.
    var outcome = new AtomicReference<Result>();
    context.submit(Busy.PATH, () -> this.context.settings().testPath(tested).thenApply(result -> {
      outcome.set(result);
      return null; // adoption happens in the callback below, not on the worker
    }), (s, ignored) -> {
      var result = outcome.get();
      if (result == null // the probe never answered
          || s.draft() == null || !tested.equals(folderText(s.draft()))) {
        return; // raced an edit: the field no longer shows what was asked about
      }
      // Recorded with the path it was probed for; paintPath checks it against the field again.
      s.setPathCheck(tested, result);
      s.setStatus(result, context.now());
    }, Region.SETTINGS);
  }

  /** The field text a probe concerns: bounded, as every probe comparison requires. */
  private static String folderText(SettingsDraft draft) {
    String path = draft.text(SettingField.MODS_FOLDER);
    // Example: a 1500-character path becomes its first 1024 characters, so two paths that differ
    // only after character 1024 count as the same folder.
    return path.length() > MAX_PATH ? path.substring(0, MAX_PATH) : path;
  }

  private void edit(PageEvent event) {
    var state = context.state();
    var field = SettingField.parse(event.target());
    // A forged edit of the hidden early-plugin flag, or of nothing at all, changes nothing.
    if (field == null || field == SettingField.EARLY_PLUGIN) {
      state.setStatus(Result.warn("ui.status.unavailable"), context.now());
      return;
    }
    if (!context.can("zallara.settings")) {
      // Permissions can be revoked between a repaint and this edit.
      state.setStatus(Result.error("ui.status.denied"), context.now());
      return;
    }
    var draft = draft();
    int index = rowIndex(field);
    if (index < 0) {
      return; // the field's row is not built
    }
    // The repaint restoring the control's own value must skip itself.
    String valueKey = PaintMemo.key(control(field, index), "Value");
    // While a save runs the edit is refused and the control is restored from the draft.
    if (state.isBusy(Busy.SETTINGS)) {
      state.setStatus(Result.info("ui.status.busy"), context.now());
      // Forgetting the remembered value makes the next paint send the draft's value, even though
      // the client already shows the refused one.
      memo.forget(valueKey);
      state.invalidate(Region.SETTINGS);
      return;
    }
    switch (field.kind()) {
      case TOGGLE, CHANNEL -> {
        Boolean on = event.checked();
        if (on == null) {
          return; // a forged entry carrying no state changes nothing
        }
        // The toggle may refuse per field, using the viewer's permissions.
        var result = draft.toggle(field, on, context::can);
        if (result.failed()) {
          toggleErrors.put(field, result.phrase()); // superseded by the next valid edit
          state.setStatus(result, context.now());
          memo.forget(valueKey); // restore the control to the draft's value
        } else {
          // A valid toggle clears the warnings standing in its group.
          toggleErrors.keySet().removeIf(other -> other.group() == field.group());
          // Records the value the client already shows, so the repaint below does not echo it back
          // into the control being edited.
          memo.known(valueKey, on);
        }
      }
      case NUMBER -> {
        Double number = event.number();
        if (number == null) {
          return;
        }
        draft.edit(field, numberText(number));
        // A number edit clears the warnings standing in its group.
        toggleErrors.keySet().removeIf(other -> other.group() == field.group());
        if (Double.isFinite(number)) {
          memo.known(valueKey, number);
        } else {
          // A non-finite number is not echoed: the control is restored from the draft.
          memo.forget(valueKey);
        }
      }
      case TEXT, CHOICE -> {
        String value = event.value();
        if (value == null) {
          return;
        }
        draft.edit(field, value);
        // The memo records what the control shows, the raw edit; the draft holds what the
        // edit policy KEPT, so the repaint sets the control to that where the two differ.
        memo.known(valueKey, value);
      }
      default -> {
      }
    }
    // A draft edit voids the path verdict: the field may now show another folder.
    if (field == SettingField.MODS_FOLDER) {
      // The verdict is cleared on every folder edit, even one that leaves the bounded text
      // unchanged.
      state.setPathCheck(null, null);
    }
    state.invalidate(Region.SETTINGS);
  }

  private void remove(PageEvent event, java.util.function.Function<String, CompletableFuture<Result>> remove) {
    String key = event.target();
    // A real key is a mod id or a file path: anything blank or longer than this is refused.
    if (key == null || key.isBlank() || key.length() > MAX_KEY) {
      context.state().setStatus(Result.warn("ui.status.unavailable"), context.now());
      return;
    }
    // The key is the one bound into the row at build time, so the removal names an entry, never a
    // row position.
    context.submit(Busy.LISTS, () -> remove.apply(key), null, LIST_REGIONS);
  }

  private void add(PageEvent event) {
    var state = context.state();
    // A missing value is treated as empty and shows the add error without a request.
    var pattern = event.value() == null ? "" : event.value().strip();
    if (pattern.isEmpty()) {
      addError = Phrase.of("ui.settings.lists.add.error");
      state.invalidate(Region.SETTINGS);
      return;
    }
    // A forged packet can carry anything: the pattern is bounded before it is stored.
    String entry = pattern.length() > MAX_PATTERN ? pattern.substring(0, MAX_PATTERN) : pattern;
    addError = null;
    context.submit(Busy.LISTS, () -> context.settings().addGenerated(entry), (s, result) -> {
      if (result == null) {
        return;
      }
      if (result.kind() == Result.Kind.SUCCESS) {
        // Consumed by paintLists, which empties the field once and resets the flag.
        clearAdd = true; // the field is emptied on the next paint
        addError = null;
      } else if (result.failed()) {
        // An invalid pattern shows the add control's own wording; any other failure shows the
        // phrase returned.
        addError = result.phrase().key().equals("ui.status.patternInvalid")
            ? Phrase.of("ui.settings.lists.add.error") : result.phrase();
      }
    }, LIST_REGIONS);
  }

  /** A number edit's control text: whole values without the float noise, pass-through otherwise. */
  static String numberText(double number) {
    // Examples: 5.0 gives "5", -3.0 gives "-3", 2.5 gives "2.5", 1e15 gives "1.0E15", NaN gives
    // "NaN". Below 1e15 every whole double casts to long exactly.
    return Double.isFinite(number) && number == Math.rint(number) && Math.abs(number) < 1e15
        ? Long.toString((long) number) : Double.toString(number);
  }

  // -- Paint --

  @Override
  public void paint(Paint paint, Set<Region> dirty) {
    // Paints only when the settings region is dirty and the settings section is the one shown.
    if (!(dirty.contains(Region.SETTINGS)
        && context.state().section() == Section.SETTINGS)) {
      return;
    }
    boolean lock = !context.can("zallara.settings");
    paintLock(paint, lock);
    if (lock) {
      return;
    }
    var draft = draft();
    // An adopt swapped the draft instance underneath the rows: rebuild them all.
    if (draft != paintedDraft) {
      built.clear();
      toggleErrors.clear();
      paintedDraft = draft;
    }
    paintGroups(paint, draft);
    for (SettingField.Group group : SettingField.Group.values()) {
      // Groups without a rows list have no rows to build.
      if (SettingsSel.rows(group) != null) {
        paintRows(paint, group, draft);
      }
    }
    paintMode(paint);
    paintPath(paint, draft);
    paintLists(paint);
    paintAbout(paint);
    paintDirty(paint, draft);
  }

  private void paintLock(Paint paint, boolean lock) {
    var t = context.texts();
    if (lock) {
      text(paint, Ids.in("#SetLocked", "#Title"), t.t("ui.settings.locked.title"));
      text(paint, Ids.in("#SetLocked", "#Body"), t.t("ui.settings.locked.body"));
      // The unsaved-changes bar is hidden while denied.
      visible(paint, "#SetDirty", false);
    }
    visible(paint, "#SetNav", !lock);
    // The right column fills the window only while the groups column is hidden.
    if (memo.changed(PaintMemo.key("#SetNavWrap", "Anchor"), lock)) {
      paint.anchor("#SetNavWrap", null, null, lock ? 0 : NAV_GAP, null,
          lock ? 0 : NAV_WIDTH, null);
    }
    visible(paint, "#SetScroll", !lock);
    visible(paint, "#SetLocked", lock);
  }

  private void paintGroups(Paint paint, SettingsDraft draft) {
    var state = context.state();
    var t = context.texts();
    var selected = state.settingsGroup();
    // Invalid fields count as edited too, so a group's dot shows for them.
    var edited = draft.changed();
    edited.addAll(draft.invalid().keySet());
    for (SettingField.Group group : SettingField.Group.values()) {
      if (group != selected) {
        paintGroup(paint, group, false, t, edited);
      }
    }
    // Last, so a single flush applies the deselects before the selection.
    paintGroup(paint, selected, true, t, edited);
    // Switching groups shows the new content from its top: the scroll position does not travel.
    if (shownGroup != null && shownGroup != selected) {
      paint.scrollTo("#SetScroll", 0);
    }
    shownGroup = selected;
  }

  private void paintGroup(Paint paint, SettingField.Group group, boolean selected,
      com.zallara.ui.kit.Texts t, Set<SettingField> edited) {
    String nav = SettingsSel.nav(group);
    text(paint, Ids.in(nav, "#Label"), t.t(group.titleKey()));
    text(paint, Ids.in(nav, "#LabelOn"), t.t(group.titleKey()));
    visible(paint, Ids.in(nav, "#Off"), !selected);
    visible(paint, Ids.in(nav, "#On"), selected);
    visible(paint, Ids.in(nav, "#Dot"),
        edited.stream().anyMatch(f -> f.group() == group));
    visible(paint, SettingsSel.card(group), selected);
    text(paint, Ids.in(SettingsSel.head(group), "#Title"),
        t.t("ui.settings." + group.wire() + ".title"));
    text(paint, Ids.in(SettingsSel.head(group), "#Intro"),
        t.t("ui.settings." + group.wire() + ".intro"));
  }

  /** One group's rows: rebuilt when they changed, painted in place otherwise. */
  private void paintRows(Paint paint, SettingField.Group group, SettingsDraft draft) {
    var rows = SettingsRows.of(group, draft);
    String list = SettingsSel.rows(group);
    // A rebuild appends fresh documents, so everything remembered under the list's selector is
    // forgotten and re-seeded with those documents' defaults before any row is painted.
    if (!rows.equals(built.get(group))) {
      paint.clear(list);
      memo.forgetPrefix(list);
      for (int i = 0; i < rows.size(); i++) {
        var row = rows.get(i);
        paint.append(list, row.kind().document());
        bind(paint, list, i, row);
        // Seeded after appending, matching the document each new row starts from.
        seedRow(list, i, row);
      }
      built.put(group, rows);
    }
    // Painted every time; the memo keeps unchanged properties from being re-sent.
    for (int i = 0; i < rows.size(); i++) {
      paintRow(paint, list, i, rows.get(i), draft);
    }
  }

  /** Binds a freshly appended row's controls to their actions. */
  private void bind(Paint paint, String list, int i, SettingsRows.Row row) {
    var field = row.field();
    String target = field == null ? null : field.wire();
    String input = Ids.item(list, i, "#Input");
    switch (row.kind()) {
      case TOGGLE -> paint.checkbox(Ids.item(list, i, "#Switch"), Action.EDIT_SETTING, target);
      case NUMBER -> paint.valueChanged(input, Action.EDIT_SETTING, target, Paint.Read.NUMBER)
          .validating(input, Action.EDIT_SETTING, target, Paint.Read.NUMBER);
      case TEXT -> {
        paint.valueChanged(input, Action.EDIT_SETTING, target, Paint.Read.VALUE)
            .validating(input, Action.EDIT_SETTING, target, Paint.Read.VALUE);
        if (row.testable()) {
          paint.click(Ids.item(list, i, "#Action"), Action.TEST_PATH);
        }
      }
      case CHOICE -> paint.valueChanged(input, Action.EDIT_SETTING, target, Paint.Read.VALUE);
      case SCRIPTS -> paint.click(Ids.item(list, i, "#Action"), Action.GENERATE_SCRIPTS);
      case CACHE -> paint.click(Ids.item(list, i, "#Action"), Action.CLEAR_CACHE);
      default -> {
      }
    }
  }

  private void seedRow(String list, int i, SettingsRows.Row row) {
    // A freshly appended row starts from its document's defaults.
    seed(Ids.item(list, i, "#Description"), "Visible", true);
    seed(Ids.item(list, i, "#Error"), "Visible", false);
    seed(Ids.item(list, i, "#Invalid"), "Visible", false);
    seed(Ids.item(list, i, "#Restart"), "Visible", false);
    seed(Ids.item(list, i, "#Action"), "Disabled", false);
    // The action button's initial visibility follows whether the row has an action.
    seed(Ids.item(list, i, "#Action"), "Visible", row.action());
  }

  private void paintRow(Paint paint, String list, int i, SettingsRows.Row row, SettingsDraft draft) {
    var t = context.texts();
    var state = context.state();
    var field = row.field();
    String action = Ids.item(list, i, "#Action");
    switch (row.kind()) {
      case SCRIPTS -> {
        boolean singleplayer = context.settings()
            .installState().mode() == SettingsActions.InstallMode.SINGLEPLAYER;
        actionRow(paint, list, i, t.t("ui.settings.install.scripts.label"),
            t.t(singleplayer ? "ui.settings.install.scripts.descSingle"
                : "ui.settings.install.scripts.desc"), t.t("ui.settings.install.scripts.action"),
            state.isBusy(Busy.SCRIPTS), context.can("zallara.apply"));
      }
      case CACHE -> actionRow(paint, list, i, t.t("ui.settings.advanced.cache.label"),
          t.t("ui.settings.advanced.cache.desc"), t.t("ui.settings.advanced.cache.action"),
          state.isBusy(Busy.CACHE), context.can("zallara.cache"));
      default -> {
        String description = Ids.item(list, i, "#Description");
        String error = Ids.item(list, i, "#Error");
        String input = Ids.item(list, i, "#Input");
        // A value-validation failure outranks a toggle warning: a row shows one problem.
        var problem = draft.problem(field) != null ? draft.problem(field)
            : toggleErrors.get(field);
        boolean invalid = problem != null;
        text(paint, Ids.item(list, i, "#Label"), t.t(field.labelKey()));
        text(paint, description, hint(field));
        if (field.restart()) {
          visible(paint, Ids.item(list, i, "#Restart"), true);
          text(paint, Ids.item(list, i, "#Restart") + " #Label", t.t("ui.settings.restart"));
        }
        // The error text is set only while invalid; otherwise the stale text is merely hidden.
        if (invalid) {
          text(paint, error, t.t(problem));
        }
        visible(paint, error, invalid);
        visible(paint, description, !invalid);
        switch (row.kind()) {
          case TOGGLE -> value(paint, Ids.item(list, i, "#Switch"), draft.on(field));
          case NUMBER -> {
            text(paint, Ids.item(list, i, "#Unit"), t.t(field.unitKey()));
            double number = number(draft.text(field));
            // An unparseable draft leaves the control as it is.
            if (Double.isFinite(number)) {
              value(paint, input, number);
            }
            visible(paint, Ids.item(list, i, "#Invalid"), invalid);
          }
          case TEXT -> {
            placeholder(paint, input, placeholderKey(field));
            value(paint, input, draft.text(field));
            visible(paint, Ids.item(list, i, "#Invalid"), invalid);
            if (row.testable()) {
              text(paint, action, t.t("ui.settings.install.path.action"));
              visible(paint, action, true);
              disabled(paint, action, state.isBusy(Busy.PATH));
            }
          }
          case CHOICE -> {
            // The stored tag leads when the offered list lacks it: the dropdown then offers
            // the raw tag rather than silently displaying a different language.
            String current = draft.text(field);
            var options = new java.util.ArrayList<Paint.Choice>();
            for (SettingsActions.Language language : context.settings().languages()) {
              options.add(new Paint.Choice(language.locale(), language.name()));
            }
            var display = options.stream().filter(choice -> choice.value()
                .equalsIgnoreCase(current)).findFirst().orElse(null);
            if (display == null) {
              display = new Paint.Choice(current, current);
              options.add(display);
            }
            // The option list is sent only when it changed.
            if (memo.changed(PaintMemo.key(input, "Entries"), options)) {
              paint.entries(input, options);
            }
            value(paint, input, display.value());
          }
          default -> {
          }
        }
      }
    }
  }

  private void actionRow(Paint paint, String list, int i, String label, String description,
      String button, boolean busy, boolean allowed) {
    // A missing capability hides the action; a running one disables it.
    String action = Ids.item(list, i, "#Action");
    text(paint, Ids.item(list, i, "#Label"), label);
    text(paint, Ids.item(list, i, "#Description"), description);
    text(paint, action, button);
    visible(paint, action, allowed);
    disabled(paint, action, busy);
  }

  /** A number row's hint carries the accepted range. */
  private String hint(SettingField field) {
    var t = context.texts();
    return field.kind() != SettingField.Kind.NUMBER ? t.t(field.hintKey())
        : t.t(field.hintKey(), String.valueOf(field.bounds().min()),
            String.valueOf(field.bounds().max()));
  }

  /** Each text row's own placeholder key. */
  private static String placeholderKey(SettingField field) {
    return field == SettingField.MODS_FOLDER ? "ui.settings.install.path.placeholder"
        : "ui.settings.channels.gameVersion.placeholder";
  }

  private static double number(String text) {
    try {
      return Double.parseDouble(text.strip());
    } catch (NumberFormatException unreadable) {
      return Double.NaN;
    }
  }

  /** The list index of a field's row, or -1 while its group isn't built. */
  private int rowIndex(SettingField field) {
    var rows = built.get(field.group());
    if (rows == null) {
      return -1;
    }
    for (int i = 0; i < rows.size(); i++) {
      if (rows.get(i).field() == field) {
        return i;
      }
    }
    return -1;
  }

  /** The selector whose VALUE a field's echo must not re-send. */
  private String control(SettingField field, int index) {
    // A channel field sits on a switch like a toggle.
    boolean toggle = field.kind() == SettingField.Kind.TOGGLE
        || field.kind() == SettingField.Kind.CHANNEL;
    return Ids.item(SettingsSel.rows(field.group()), index, toggle ? "#Switch" : "#Input");
  }

  /** The mode surface: exactly one shown variant, plus the enable and disable buttons. */
  private void paintMode(Paint paint) {
    var t = context.texts();
    var state = context.state();
    var snapshot = context.settings().installState();
    String variant;
    String key;
    switch (snapshot.mode()) {
      case SINGLEPLAYER -> {
        variant = "#ModeSingle";
        key = "single";
      }
      case AUTOMATIC -> {
        variant = "#ModeAuto";
        key = "auto";
      }
      case WAITING -> {
        variant = "#ModeCopy";
        key = "copy";
      }
      default -> {
        variant = "#ModeInactive";
        key = "inactive";
      }
    }
    // Hidden first, so at most one variant is ever shown.
    for (String other : java.util.List.of("#ModeAuto", "#ModeCopy", "#ModeInactive", "#ModeSingle")) {
      if (!other.equals(variant)) {
        visible(paint, other, false);
      }
    }
    visible(paint, variant, true);
    text(paint, Ids.in(variant, "#Pill", "#Label"), t.t("ui.settings.mode." + key + ".pill"));
    text(paint, Ids.in(variant, "#Title"), t.t("ui.settings.mode." + key + ".title"));
    text(paint, Ids.in(variant, "#Steps"), t.t("ui.settings.mode." + key + ".steps"));
    boolean busy = state.isBusy(MODE);
    // Enable is offered only in manual mode.
    boolean enableVisible = snapshot.mode() == SettingsActions.InstallMode.MANUAL
        && this.context.can("zallara.enable");
    // Disable is offered whenever auto-install is enabled, in any mode.
    boolean disableVisible = snapshot.enabled() && this.context.can("zallara.disable");
    text(paint, "#ModeEnable", t.t("ui.settings.mode.enable"));
    text(paint, "#ModeDisable", t.t("ui.settings.mode.disable"));
    modeButtons.apply(paint, enableVisible, disableVisible);
    disabled(paint, "#ModeEnable", busy);
    disabled(paint, "#ModeDisable", busy);
  }

  /**
   * The folder verdict. A result describes the path it was probed for, not the path
   * currently in the field: once the field shows another path, the verdict is withheld.
   */
  private void paintPath(Paint paint, SettingsDraft draft) {
    var state = context.state();
    var t = context.texts();
    var result = state.pathCheck();
    // A verdict for a different path than the field now shows is treated as absent.
    if (result != null && !folderText(draft).equals(state.pathChecked())) {
      result = null;
    }
    boolean testing = state.isBusy(Busy.PATH);
    // Shown while a probe runs or while a verdict for the current path stands.
    visible(paint, "#PathResult", testing || result != null);
    // While testing: the neutral line, not the failure one.
    if (testing) {
      text(paint, "#PathText", t.t("ui.settings.install.path.testing"));
      visible(paint, "#PathOk", true);
      visible(paint, "#PathBad", false);
    } else if (result != null) {
      boolean ok = result.kind() == Result.Kind.SUCCESS;
      text(paint, "#PathText", t.t(result.phrase()));
      visible(paint, "#PathOk", ok);
      visible(paint, "#PathBad", !ok);
    }
  }

  /** The three settings lists, rebuilt only where their entries changed. */
  private void paintLists(Paint paint) {
    var t = context.texts();
    var state = context.state();
    var actions = context.settings();
    // Every entry removes by its own key, whatever name it shows.
    var ignored = new java.util.ArrayList<Entry>();
    for (String id : actions.ignored()) {
      ignored.add(new Entry(id, id, null));
    }
    var mappings = new java.util.ArrayList<Entry>();
    for (var mapping : actions.mappings().entrySet()) {
      mappings.add(new Entry(mapping.getKey(), fileName(mapping.getKey()),
          t.t("ui.settings.lists.mapping.detail", mapping.getValue())));
    }
    // The installed mods answer what each pattern catches right now.
    var installed = context.catalog().installed();
    var packs = new java.util.ArrayList<Entry>();
    for (String pattern : actions.generated()) {
      packs.add(new Entry(pattern, pattern, packDetail(t, pattern, installed)));
    }
    paintList(paint, "#SetIgnoredHead", "#SetIgnoredRows", "#SetIgnoredEmpty", "ignored",
        Action.REMOVE_IGNORED, ignored);
    paintList(paint, "#SetMappingHead", "#SetMappingRows", "#SetMappingEmpty", "mapping",
        Action.REMOVE_MAPPING, mappings);
    paintList(paint, "#SetPackHead", "#SetPackRows", "#SetPackEmpty", "packs",
        Action.REMOVE_GENERATED, packs);
    placeholder(paint, "#ListAddInput", "ui.settings.lists.add.placeholder");
    text(paint, "#ListAdd", t.t("ui.settings.lists.add.button"));
    // One list change at a time.
    disabled(paint, "#ListAdd", state.isBusy(Busy.LISTS));
    if (addError != null) {
      text(paint, "#ListAddError", t.t(addError));
    }
    visible(paint, "#ListAddError", addError != null);
    if (clearAdd) {
      paint.value("#ListAddInput", "");
      clearAdd = false;
    }
  }

  private void paintList(Paint paint, String head, String rows, String empty, String name,
      Action remove, List<Entry> entries) {
    var t = context.texts();
    text(paint, Ids.in(head, "#Title"), t.t("ui.settings.lists." + name + ".title"));
    text(paint, Ids.in(head, "#Count"), t.number(entries.size()));
    // Entries are records, so equality covers key, name and detail; any difference rebuilds the
    // whole list.
    if (!entries.equals(builtLists.get(rows))) {
      paint.clear(rows);
      for (int i = 0; i < entries.size(); i++) {
        var entry = entries.get(i);
        paint.append(rows, ENTRY_DOCUMENT);
        paint.text(Ids.item(rows, i, "#Name"), entry.name());
        if (entry.detail() == null) {
          // Every rebuild appends new documents, so nothing carries over from an earlier entry at
          // this index.
          paint.visible(Ids.item(rows, i, "#Detail"), false);
        } else {
          paint.text(Ids.item(rows, i, "#Detail"), entry.detail());
        }
        paint.tooltip(Ids.item(rows, i, "#Remove"), t.t("ui.settings.lists.remove"));
        // The entry's own key in the value slot: a removal never acts on a row's position.
        paint.click(Ids.item(rows, i, "#Remove"), remove, entry.key());
      }
      // An unmodifiable copy, compared against the next paint's freshly built list.
      builtLists.put(rows, List.copyOf(entries));
    }
    text(paint, empty, t.t("ui.settings.lists." + name + ".empty"));
    visible(paint, empty, entries.isEmpty());
  }

  /** The last path segment, so a list entry shows a name instead of a whole path. */
  static String fileName(String path) {
    // Examples: "mods/a/foo.jar" gives "foo.jar", "C:\\mods\\x.jar" gives "x.jar", "foo.jar" and
    // "mods/" come back whole.
    int cut = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    return cut < 0 || cut == path.length() - 1 ? path : path.substring(cut + 1);
  }

  /** What a pattern catches right now among the installed mods. */
  private static String packDetail(
      com.zallara.ui.kit.Texts t, String pattern, List<com.zallara.model.InstalledMod> installed) {
    com.zallara.updater.GeneratedPacks generated;
    try {
      // Each pattern is compiled on its own, so one invalid pattern loses only its own detail.
      generated = com.zallara.updater.GeneratedPacks.of(List.of(pattern));
    } catch (IllegalArgumentException invalid) {
      return null; // an unusable pattern gets no detail
    }
    // A mod without a file and folder cannot be matched.
    long caught = installed.stream().filter(mod -> mod.getFile() != null
        && mod.getFile().getParentFile() != null && generated.matchesConfigured(
            mod.getFile().getParentFile().toPath(), mod.getFile().toPath())).count();
    if (caught == 0) {
      return t.t("ui.settings.lists.packs.detailNone");
    }
    // Zero, one and many get their own wording; only the last carries the count.
    return caught == 1 ? t.t("ui.settings.lists.packs.detailOne")
        : t.t("ui.settings.lists.packs.detailMany", caught);
  }

  private void paintAbout(Paint paint) {
    var t = context.texts();
    text(paint, "#AboutName", t.t("ui.settings.about.name"));
    text(paint, "#AboutVersion", t.t("ui.settings.about.version", Version.VERSION));
    text(paint, "#AboutTagline", t.t("ui.settings.about.tagline"));
    text(paint, "#AboutLink", t.t("ui.settings.about.link"));
    tooltip(paint, "#AboutLink", t.t("ui.settings.about.linkTooltip"));
    text(paint, "#AboutCredits", t.t("ui.settings.about.credits"));
  }

  /** The unsaved-changes bar: the change count, an invalid note, and the save controls. */
  private void paintDirty(Paint paint, SettingsDraft draft) {
    var t = context.texts();
    boolean dirty = draft.dirty();
    visible(paint, "#SetDirty", dirty);
    if (!dirty) {
      return;
    }
    int count = draft.changes();
    boolean valid = draft.valid();
    // Exactly one change takes the singular wording.
    String countText = count == 1 ? t.t("ui.settings.dirty.one")
        : t.t("ui.settings.dirty.many", count);
    String warning = valid ? "" : t.t("ui.settings.dirty.invalid");
    // Memoized on the span texts, so unchanged spans are not re-sent.
    if (memo.changed(PaintMemo.key("#SetDirtyText", "TextSpans"), countText + "|" + warning)) {
      if (valid) {
        paint.spans("#SetDirtyText", Paint.Span.of(countText, Tone.TEXT));
      } else {
        paint.spans("#SetDirtyText", Paint.Span.of(countText, Tone.TEXT),
            Paint.Span.of("   " + warning, Tone.BAD));
      }
    }
    text(paint, "#SetDiscard", t.t("ui.settings.dirty.discard"));
    text(paint, "#SetSave", t.t("ui.settings.dirty.save"));
    // Saving needs a valid draft and no save already in flight.
    disabled(paint, "#SetSave", !valid || context.state().isBusy(Busy.SETTINGS));
  }

  /**
   * Each helper sends a property only when it differs from the value last sent or seeded.
   */
  private void text(Paint paint, String selector, String value) {
    if (memo.changed(PaintMemo.key(selector, "Text"), value)) {
      paint.text(selector, value);
    }
  }

  private void visible(Paint paint, String selector, boolean value) {
    if (memo.changed(PaintMemo.key(selector, "Visible"), value)) {
      paint.visible(selector, value);
    }
  }

  private void disabled(Paint paint, String selector, boolean value) {
    if (memo.changed(PaintMemo.key(selector, "Disabled"), value)) {
      paint.disabled(selector, value);
    }
  }

  private void value(Paint paint, String selector, String value) {
    if (memo.changed(PaintMemo.key(selector, "Value"), value)) {
      paint.value(selector, value);
    }
  }

  private void value(Paint paint, String selector, boolean value) {
    if (memo.changed(PaintMemo.key(selector, "Value"), value)) {
      paint.value(selector, value);
    }
  }

  private void value(Paint paint, String selector, double value) {
    if (memo.changed(PaintMemo.key(selector, "Value"), value)) {
      paint.value(selector, value);
    }
  }

  private void tooltip(Paint paint, String selector, String value) {
    if (memo.changed(PaintMemo.key(selector, "TooltipText"), value)) {
      paint.tooltip(selector, value);
    }
  }

  private void placeholder(Paint paint, String selector, String key) {
    // Memoized on the text key, not the translated text.
    if (memo.changed(PaintMemo.key(selector, "PlaceholderText"), key)) {
      paint.placeholder(selector, context.texts().t(key));
    }
  }
}
