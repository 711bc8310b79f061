/*
 * Drives the updates section of the page: the list of available mod updates with checkboxes, the
 * pending operation queue and the history of completed operations. The compose method binds the
 * fixed controls and resets every remembered painted value, and paint rebuilds each list only when
 * its row records differ from the ones last painted. Confirmed actions go through prepare and then
 * handle, which submits busy-tagged tasks whose results repaint the shared queue regions. Picks
 * live in the page state; the shown fields only mirror what was last pushed to the view, so
 * unchanged values are not sent again.
 */
package com.zallara.ui.view;

import com.zallara.model.InstalledMod;
import com.zallara.model.ModUpdate;
import com.zallara.ui.IconSlots;
import com.zallara.ui.action.Catalog;
import com.zallara.ui.action.ModActions;
import com.zallara.ui.action.Prepared;
import com.zallara.ui.action.QueueActions;
import com.zallara.ui.action.QueueSnapshot;
import com.zallara.ui.action.Result;
import com.zallara.ui.kit.Ids;
import com.zallara.ui.kit.Texts;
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

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Controller of the updates section: available updates, the pending queue
 * and the history of completed operations.
 */
public final class UpdatesController implements Controller {

	/** Row templates. */
	private static final String AVAILABLE_ROW = "ZallaRa/Rows/UpdateRow.ui";
	private static final String PENDING_ROW = "ZallaRa/Rows/PendingRow.ui";
	private static final String HISTORY_ROW = "ZallaRa/Rows/HistoryRow.ui";

	/** Icon batch name of the available rows. */
	static final String ICONS = "updates";

	/** Regions repainted after a queue change. */
	private static final Region[] QUEUE_REGIONS = {
			Region.UPDATES, Region.OVERVIEW, Region.INSTALLED, Region.DETAIL, Region.SHELL
	};

	/** Element selectors. */
	static final class Up {
		/**
		 * Head selectors are joined with TITLE or COUNT through in(), for example
		 * in(AVAILABLE_HEAD, COUNT) for the available count.
		 */
		static final String AVAILABLE_HEAD = "#UpAvailableHead";
		static final String PENDING_HEAD = "#UpPendingHead";
		static final String HISTORY_HEAD = "#UpHistoryHead";
		static final String TITLE = "#Title";
		static final String COUNT = "#Count";

		/**
		 * The actions bar is shown only when there is at least one available row and the apply
		 * permission is granted.
		 */
		static final String ACTIONS = "#UpActions";
		static final String SELECT_ALL = "#UpSelectAll";
		static final String SELECT_LABEL = "#UpSelectLabel";
		static final String PREPARE_SELECTED = "#UpPrepareSelected";
		static final String AVAILABLE_ROWS = "#UpRows";
		static final String AVAILABLE_EMPTY = "#UpAvailableEmpty";
		/** Queue mode badges. */
		static final String MODE_AUTO = "#UpModeAuto";
		/**
		 * At most one mode badge is visible at a time, matching the queue mode.
		 */
		static final String MODE_MANUAL = "#UpModeManual";
		static final String MODE_SINGLE = "#UpModeSingle";
		/**
		 * MODE_TEXT is the text inside each mode badge, so the same id is reused under all three
		 * badges.
		 */
		static final String MODE_TEXT = "#Text";
		static final String SCRIPTS = "#UpScripts";
		static final String PENDING_ROWS = "#PendingRows";
		static final String PENDING_EMPTY = "#UpPendingEmpty";
		/**
		 * PENDING_FAILED takes the place of PENDING_EMPTY when the queue read failed and there are
		 * no pending rows; it holds the retry button.
		 */
		static final String PENDING_FAILED = "#UpPendingFailed";
		static final String PENDING_RETRY = "#UpPendingRetry";
		static final String HISTORY_ROWS = "#HistoryRows";
		static final String HISTORY_EMPTY = "#UpHistoryEmpty";

		/** Empty-state texts. */
		static final String EMPTY_TITLE = "#Title";
		/**
		 * EMPTY_TITLE and EMPTY_BODY are looked up inside whichever empty or failed container is
		 * being filled, so one pair of ids serves all four of them.
		 */
		static final String EMPTY_BODY = "#Body";

		/** One update line. */
		static final String CHECK = "#Check";
		/**
		 * OPEN is bound per row to a SELECT action, either on the installed mod or on the project
		 * in the browse section.
		 */
		static final String OPEN = "#Open";
		static final String ICON = "#Icon";
		static final String NAME = "#Name";
		static final String OLD_VERSION = "#OldVersion";
		static final String NEW_VERSION = "#NewVersion";
		static final String DATE = "#Date";
		static final String PREPARE = "#Prepare";
		/**
		 * RULE is the separator under a row; it is hidden on the last row of each list.
		 */
		static final String RULE = "#Rule";

		static final String VERSION = "#Version";
		/**
		 * LABEL is always used nested, under a channel pill, a kind pill, a state badge or the
		 * history action.
		 */
		static final String LABEL = "#Label";
		/** Ready state and optional reason. */
		static final String STATE_READY = "#StateReady";
		static final String STATE_BLOCKED = "#StateBlocked";
		static final String REASON = "#Reason";
		static final String READINESS = "#Readiness";
		/**
		 * CANCEL_BOX is hidden for rows that cannot be cancelled, and only those rows get a click
		 * binding on CANCEL.
		 */
		static final String CANCEL_BOX = "#CancelBox";
		static final String CANCEL = "#Cancel";

		static final String ACTION = "#Action";
		static final String ROLLBACK_BOX = "#RollbackBox";
		static final String ROLLBACK = "#Rollback";

		private Up() {
		}

		/**
		 * Every Kind.pill value must appear here, since pendingRow shows only the entry equal to
		 * the row's pill; seven kinds share these five ids, because VERSION uses the update pill
		 * and ROLLBACK uses the sync pill.
		 */
		static final List<String> PENDING_PILLS = List.of(
				"#ActUpdate", "#ActInstall", "#ActDisable", "#ActEnable", "#ActSync"
		);
	}

	/** Release channels: release, beta, alpha. */
	enum Channel {
		/**
		 * The id is the pill selector inside an available row, and labelKey is the text key of
		 * that pill's label.
		 */
		RELEASE("#ChanRelease", "ui.updates.channel.release"),
		BETA("#ChanBeta", "ui.updates.channel.beta"),
		ALPHA("#ChanAlpha", "ui.updates.channel.alpha");

		final String id;
		final String labelKey;

		Channel(final String id, final String labelKey) {
			this.id = id;
			this.labelKey = labelKey;
		}

		/**
		 * Matching ignores case, so "BETA" gives BETA; null and any unknown value such as
		 * "snapshot" give RELEASE.
		 */
		static Channel of(final @Nullable String releaseType) {
			if (releaseType == null) {
				return RELEASE;
			}
			return switch (releaseType.toLowerCase(Locale.ROOT)) {
				case "beta" -> BETA;
				case "alpha" -> ALPHA;
				default -> RELEASE;
			};
		}
	}

	/** Kind of a pending operation. */
	enum Kind {
		/**
		 * The pill ids are not unique: UPDATE and VERSION show the same pill, and so do ROLLBACK
		 * and SYNC.
		 */
		UPDATE("#ActUpdate"),
		VERSION("#ActUpdate"),
		INSTALL("#ActInstall"),
		DISABLE("#ActDisable"),
		ENABLE("#ActEnable"),
		ROLLBACK("#ActSync"),
		SYNC("#ActSync");

		/** Pill shown for this kind. */
		final String pill;

		Kind(final String pill) {
			this.pill = pill;
		}

		/**
		 * Derived from the constant name, for example ROLLBACK gives "ui.pill.rollback" and
		 * VERSION gives "ui.pill.version".
		 */
		String labelKey() {
			return "ui.pill." + name().toLowerCase(Locale.ROOT);
		}

		/**
		 * VERSION borrows the update reason, giving "ui.updates.reason.update"; every other kind
		 * uses its lowercased name, for example SYNC gives "ui.updates.reason.sync".
		 */
		String reasonKey() {
			return "ui.updates.reason." + (this == VERSION ? "update"
					: this == ROLLBACK ? "rollback" : name().toLowerCase(Locale.ROOT));
		}

		/**
		 * The synchronization flag takes priority over the action string. The action is matched
		 * case-sensitively, and "UPDATE" or any unrecognised action falls to UPDATE.
		 */
		static Kind of(final QueueSnapshot.Pending operation) {
			if (operation.synchronization()) {
				return SYNC;
			}
			return switch (operation.action()) {
				case "VERSION" -> VERSION;
				case "INSTALL" -> INSTALL;
				case "DISABLE" -> DISABLE;
				case "ENABLE" -> ENABLE;
				case "ROLLBACK" -> ROLLBACK;
				default -> UPDATE;
			};
		}
	}

	/** One available update row. */
	record AvailableRow(
			String key,
			String name,
			String oldVersion,
			String newVersion,
			Channel channel,
			String date,
			@Nullable String iconUrl
	) {
	}

	/** One pending queue row. */
	record PendingRow(
			String id,
			Kind kind,
			String name,
			String version,
			boolean ready,
			String reason,
			boolean cancellable,
			@Nullable String openKey,
			int projectId
	) {
	}

	/** One history row. */
	record HistoryRow(
			String id,
			String date,
			String actionKey,
			String name,
			String version,
			boolean revertible
	) {
	}

	/**
	 * Supplies the page state, texts, catalog, mod and queue actions, permissions, icons and task
	 * submission used throughout.
	 */
	private final PageContext context;

	/**
	 * All visibility toggles of the section containers go through this memo; compose clears it
	 * together with the shown fields.
	 */
	private final PaintMemo memo = new PaintMemo();

	/** Last painted rows, to skip rebuilding unchanged lists. */
	private List<AvailableRow> shownAvailable;
	/**
	 * The shown lists are compared with equals against freshly built row records. A null value
	 * never equals a list, so it forces the next paint to rebuild that list.
	 */
	private List<PendingRow> shownPending;
	private List<HistoryRow> shownHistory;

	/** Keys whose checkbox was last painted as checked. */
	private final Set<String> shownPicked = new LinkedHashSet<>();

	/** Last painted states; null forces a repaint. */
	private Boolean shownSelectAll;
	/**
	 * Boxed so that null can mean "not pushed yet"; the paint methods then push the disabled flag
	 * on every relevant row button and store the value.
	 */
	private Boolean shownPrepareDisabled;
	private Boolean shownCancelDisabled;
	private Boolean shownRollbackDisabled;

	public UpdatesController(final PageContext context) {
		this.context = context;
	}

	@Override
	public Set<Action> actions() {
		// Only these actions reach prepare and handle; the row-level SELECT and UPDATE_MOD
		// bindings do not appear in this set.
		return EnumSet.of(
				Action.PICK, Action.PICK_ALL, Action.UPDATE_SELECTED,
				Action.CANCEL_PENDING, Action.ROLLBACK,
				Action.GENERATE_SCRIPTS, Action.RETRY_QUEUE
		);
	}

	// ── compose ───────────────────────────────────────────────────────────────

	@Override
	public void compose(final Paint paint) {
		// Compose starts from a fresh view, so every remembered value is dropped and the next
		// paint pushes the lists, checkboxes and disabled states again from scratch.
		this.memo.clear();
		this.shownAvailable = null;
		this.shownPending = null;
		this.shownHistory = null;
		this.shownPicked.clear();
		this.shownSelectAll = null;
		this.shownPrepareDisabled = null;
		this.shownCancelDisabled = null;
		this.shownRollbackDisabled = null;

		final Texts texts = this.context.texts();

		// Bindings and fixed texts.
		paint.checkbox(in(Up.SELECT_ALL), Action.PICK_ALL, null);
		// These click bindings and the texts below do not depend on data, so they are set once
		// here rather than on every paint.
		paint.click(in(Up.PREPARE_SELECTED), Action.UPDATE_SELECTED);
		paint.click(in(Up.SCRIPTS), Action.GENERATE_SCRIPTS);
		paint.click(in(Up.PENDING_RETRY), Action.RETRY_QUEUE);
		paint.text(in(Up.AVAILABLE_HEAD, Up.TITLE), texts.t("ui.updates.available.title"));
		paint.text(in(Up.PENDING_HEAD, Up.TITLE), texts.t("ui.updates.pending.title"));
		paint.text(in(Up.HISTORY_HEAD, Up.TITLE), texts.t("ui.updates.history.title"));
		paint.text(in(Up.SELECT_LABEL), texts.t("ui.updates.selectAll"));
		paint.text(in(Up.SCRIPTS), texts.t("ui.updates.scripts"));
		paint.text(in(Up.PENDING_RETRY), texts.t("ui.browse.error.retry"));

		// Only the badge texts are set here; which badge is visible is decided in paintPending.
		paint.text(in(Up.MODE_AUTO, Up.MODE_TEXT), texts.t("ui.updates.mode.auto"));
		paint.text(in(Up.MODE_MANUAL, Up.MODE_TEXT), texts.t("ui.updates.mode.manual"));
		paint.text(in(Up.MODE_SINGLE, Up.MODE_TEXT), texts.t("ui.updates.mode.single"));
	}

	@Override
	public void entered(final Section section) {
		// The queue can have changed while the section was not shown.
		if (section == Section.UPDATES) {
			// Silent refresh: it sets no success status, shows a warning only if the read fails,
			// and is skipped entirely if a queue read is already running.
			refreshQueue(false);
		}
	}

	// ── intents ───────────────────────────────────────────────────────────────

	@Override
	public Prepared<?> prepare(final Action action, final PageEvent event) {
		// Builds the request that the confirmation step will show. The update request receives
		// only picks that are still available, in the sorted order of the available list.
		return switch (action) {
			case UPDATE_SELECTED ->
					this.context.mods().prepareUpdateSelected(pickedAvailable(this.context.state()));
			case CANCEL_PENDING -> this.context.queue().prepareCancel(event.target());
			case ROLLBACK -> this.context.queue().prepareRollback(event.target());
			case GENERATE_SCRIPTS -> this.context.queue().prepareScripts();
			// Actions without a confirmation step are refused here.
			default -> Prepared.refused(Result.warn("ui.status.unavailable"));
		};
	}

	@Override
	public void handle(final Action action, final PageEvent event, final Confirmation confirmed) {
		// PICK, PICK_ALL and RETRY_QUEUE run immediately; the other four actions go through
		// confirmed() and need the request that prepare produced.
		final PageState state = this.context.state();

		switch (action) {
			case PICK -> pick(state, event);
			case PICK_ALL -> pickAll(state, event);
			case RETRY_QUEUE -> refreshQueue(true);
			case UPDATE_SELECTED, CANCEL_PENDING, ROLLBACK, GENERATE_SCRIPTS -> {
				// A null confirmation means the action arrived without passing through the
				// confirmation step, so the action is refused and only a status message is shown.
				if (confirmed == null) {
					// These actions only run with a confirmation.
					state.setStatus(Result.warn("ui.status.unavailable"), this.context.now());
					return;
				}
				confirmed(action, confirmed, state);
			}
			default -> {
			}
		}
	}

	// ── esecuzioni confermate ─────────────────────────────────────────────────

	/**
	 * Runs an action with its confirmed request.
	 */
	private void confirmed(final Action action, final Confirmation confirmed, final PageState state) {
		// Each branch reads the request type that the matching prepare branch produced and submits
		// it as a busy-tagged task; the regions listed are repainted when the task ends.
		switch (action) {
			case UPDATE_SELECTED -> {
				// The class passed to request must match the type that prepareUpdateSelected
				// returned for this action.
				final ModActions.UpdateRequest request = confirmed.request(ModActions.UpdateRequest.class);

				// Afterwards keep only the picks that are still available.
				this.context.submit(Busy.PREPARE,
						() -> this.context.mods().update(request),
						(after, result) -> after.keepPicked(pickableKeys(this.context.catalog())),
						QUEUE_REGIONS
				);
			}
			case CANCEL_PENDING -> {
				final QueueActions.CancelRequest request = confirmed.request(QueueActions.CancelRequest.class);

				// The busy tag is keyed by the operation id, so a cancel or rollback is tracked
				// per operation.
				this.context.submit(Busy.operation(request.id()),
						() -> this.context.queue().cancel(request),
						null,
						QUEUE_REGIONS
				);
			}
			case ROLLBACK -> {
				final QueueActions.RollbackRequest request = confirmed.request(QueueActions.RollbackRequest.class);

				this.context.submit(Busy.operation(request.id()),
						() -> this.context.queue().rollback(request),
						null,
						QUEUE_REGIONS
				);
			}
			case GENERATE_SCRIPTS -> {
				// The confirmed request for scripts is the target path itself.
				final Path script = confirmed.request(Path.class);

				// Script generation repaints the settings region instead of the full queue region
				// set.
				this.context.submit(Busy.SCRIPTS,
						() -> this.context.queue().scripts(script),
						null,
						Region.UPDATES, Region.OVERVIEW, Region.SETTINGS
				);
			}
			default -> {
			}
		}
	}

	// ── selection ─────────────────────────────────────────────────────────────

	private void pick(final PageState state, final PageEvent event) {
		// Events without a target key or without a checked value are ignored.
		final String key = event.target();
		if (key == null || event.checked() == null) {
			return;
		}

		// Only available updates can be picked; otherwise repaint the list.
		if (!pickableKeys(this.context.catalog()).contains(key)) {
			// The key is no longer an available update, so the cached list is dropped and the
			// region is invalidated to rebuild the rows and replace the stale checkbox.
			this.shownAvailable = null;
			state.invalidate(Region.UPDATES);
			return;
		}

		// checked() was tested for null above, so unboxing it here cannot throw.
		final boolean on = event.checked();

		// The clicked checkbox already shows the new state, so shownPicked is updated too and the
		// next paint does not push the same value back.
		state.pick(key, on);
		if (on) {
			this.shownPicked.add(key);
		} else {
			this.shownPicked.remove(key);
		}
	}

	private void pickAll(final PageState state, final PageEvent event) {
		// A null checked value counts as unchecking.
		final boolean on = Boolean.TRUE.equals(event.checked());
		final List<String> keys = pickableKeys(this.context.catalog());

		// Nothing to do when the selection already matches.
		if (on == allPicked(state, keys)) {
			return;
		}

		state.pickAll(keys, on);
		// The select-all box already shows what the user clicked, so it is recorded as painted.
		this.shownSelectAll = on;
	}

	private static boolean allPicked(final PageState state, final List<String> keys) {
		// An empty list is never "all picked", so the select-all box stays unchecked when nothing
		// is available; picks outside the list are ignored, so keys [a, b] with picks {a, b, c}
		// give true.
		return !keys.isEmpty() && state.picked().containsAll(keys);
	}

	// ── lettura ───────────────────────────────────────────────────────────────

	/**
	 * Reloads the queue unless a reload is already running.
	 */
	private void refreshQueue(final boolean asked) {
		// Called both when the section is entered (asked false) and from the retry button (asked
		// true).
		final PageState state = this.context.state();

		// Only an explicit retry reports the busy state; the silent refresh returns without a
		// message.
		if (state.isBusy(Busy.QUEUE)) {
			if (asked) {
				state.setStatus(Result.info("ui.status.busy"), this.context.now());
			}
			return;
		}

		this.context.submit(
				Busy.QUEUE,
				() -> this.context.queue().refresh().thenApply(snapshot -> {
					if (snapshot.failed()) {
						return Result.warn("ui.status.queueFailed");
					}
					return asked ? Result.success("ui.status.queueReloaded") : null;
				}),
				null,
				QUEUE_REGIONS
		);
	}

	// ── viste ─────────────────────────────────────────────────────────────────

	/**
	 * The available updates, sorted by display name regardless of case, then by key.
	 */
	public static List<ModUpdate> available(final Catalog catalog) {
		// Copied so that sorting never changes the list owned by the catalog.
		final List<ModUpdate> offered = new ArrayList<>(catalog.availableUpdates());

		// Names are compared lowercased, so "alpha" sorts before "Beta"; mods with equal names are
		// ordered by catalog key.
		offered.sort(Comparator
				.comparing((ModUpdate update) -> displayName(update.getInstalledMod()).toLowerCase(Locale.ROOT))
				.thenComparing(update -> catalog.key(update.getInstalledMod())));
		return offered;
	}

	private static List<String> pickableKeys(final Catalog catalog) {
		// The keys follow the same order as available(), so picks are checked and sent in display
		// order.
		return available(catalog).stream()
				.map(update -> catalog.key(update.getInstalledMod()))
				.toList();
	}

	private List<String> pickedAvailable(final PageState state) {
		// Keeps display order rather than pick order, and drops picks whose update is no longer
		// offered.
		return pickableKeys(this.context.catalog())
				.stream()
				.filter(state.picked()::contains)
				.toList();
	}

	/** The mod name, or the file name when the mod has none. */
	static String displayName(final InstalledMod mod) {
		final String name = mod.getModName();

		// A null or blank mod name falls back to the display file name.
		return name == null || name.isBlank() ? mod.getDisplayFileName() : name;
	}

	private static String versionText(final @Nullable String version) {
		// A missing or blank version shows as "?".
		return version == null || version.isBlank() ? "?" : version;
	}

	// ── pure views ──────────────────────────────────────────────────────────────

	/** Rows of the available updates. */
	static List<AvailableRow> availableRows(final Catalog catalog, final Texts texts) {
		final List<AvailableRow> rows = new ArrayList<>();

		for (final ModUpdate update : available(catalog)) {
			final InstalledMod mod = update.getInstalledMod();
			// Updates without a latest file get an empty date instead of a formatted one.
			final String date = update.latestFile() == null
					? ""
					: texts.date(update.latestFile().fileDate());

			// The key is the catalog key that PICK and the open and prepare bindings later receive
			// as their target.
			rows.add(new AvailableRow(
					catalog.key(mod),
					displayName(mod),
					versionText(update.getCurrentVersion()),
					versionText(update.getNewVersion()),
					Channel.of(update.getReleaseType()),
					date,
					Thumbnails.of(catalog, mod)
			));
		}
		return rows;
	}

	/**
	 * Rows of the pending queue. Blocked operations show the reason given by
	 * the queue, or a generic one when it gives none.
	 */
	static List<PendingRow> pendingRows(
			final Catalog catalog, final QueueSnapshot queue, final Texts texts, final boolean canCancel
	) {
		final List<PendingRow> rows = new ArrayList<>();

		// Rows keep the order of queue.pending().
		for (final QueueSnapshot.Pending operation : queue.pending()) {
			final Kind kind = Kind.of(operation);
			final String reason;

			// Ready rows show the generic text for their kind; blocked rows show the queue's
			// reason stripped of surrounding spaces, so "  missing file " becomes "missing file",
			// or the generic blocked text when the reason is null or blank.
			if (operation.ready()) {
				reason = texts.t(kind.reasonKey());
			} else if (operation.reason() == null || operation.reason().isBlank()) {
				reason = texts.t("ui.updates.reason.blocked");
			} else {
				reason = operation.reason().strip();
			}

			// A row is cancellable only when both the apply permission and the operation's own
			// flag allow it.
			rows.add(new PendingRow(
					operation.id(),
					kind,
					operation.name(),
					shownVersion(operation.version()),
					operation.ready(),
					reason,
					canCancel && operation.cancellable(),
					openKey(catalog, operation),
					projectId(operation)
			));
		}
		return rows;
	}

	/**
	 * Rows of the completed operations. Synchronizations cannot be rolled back.
	 */
	static List<HistoryRow> historyRows(final QueueSnapshot queue, final Texts texts, final boolean canRollback) {
		final List<HistoryRow> rows = new ArrayList<>();

		for (final QueueSnapshot.Completed operation : queue.history()) {
			final String action;
			// Synchronizations are labelled "synced" whatever their action; among the rest,
			// unknown actions read as "updated".
			if (operation.synchronization()) {
				action = "synced";
			} else {
				action = switch (operation.action()) {
					case "INSTALL" -> "installed";
					case "ENABLE" -> "enabled";
					case "DISABLE" -> "disabled";
					case "ROLLBACK" -> "reverted";
					default -> "updated";
				};
			}

			// The action is kept as a text key and translated only when the row is painted.
			rows.add(new HistoryRow(
					operation.id(),
					texts.dateTime(operation.createdAt()),
					"ui.updates.history.action." + action,
					operation.name(),
					shownVersion(operation.version()),
					canRollback && !operation.synchronization()
			));
		}
		return rows;
	}

	/**
	 * The version text, empty when blank or when it is the {@code rollback} marker.
	 */
	private static String shownVersion(final @Nullable String version) {
		// Besides null and blank, exactly "rollback" (case-sensitive) shows as empty, so rollback
		// entries display no version.
		return version == null || version.isBlank() || version.equals("rollback") ? "" : version;
	}

	/**
	 * Key of the installed mod whose file is one of the operation's sources.
	 */
	private static @Nullable String openKey(final Catalog catalog, final QueueSnapshot.Pending operation) {
		// Linear scan of installed mods; the first one whose absolute, normalized file path is
		// among the operation sources wins, and null means no installed mod matches.
		for (final InstalledMod mod : catalog.installed()) {
			final Path file = mod.getFile().toPath().toAbsolutePath().normalize();

			if (operation.sources().contains(file)) {
				return catalog.key(mod);
			}
		}
		return null;
	}

	/** Project id of an install keyed by project, otherwise 0. */
	private static int projectId(final QueueSnapshot.Pending operation) {
		final String key = operation.key();

		// Only INSTALL operations whose key starts with "project:" carry a project id. For
		// "project:1234" the text after the prefix is passed to DetailModel.positive, and any
		// negative result is clamped to 0.
		if (!operation.action().equals("INSTALL") || !key.startsWith("project:")) {
			return 0;
		}
		return Math.max(0, DetailModel.positive(key.substring("project:".length())));
	}

	// ── paint ─────────────────────────────────────────────────────────────────

	@Override
	public void paint(final Paint paint, final Set<Region> dirty) {
		// Nothing is painted unless the updates region is dirty; when it is, all three lists are
		// checked together.
		if (!dirty.contains(Region.UPDATES)) {
			return;
		}

		final PageState state = this.context.state();
		final Texts texts = this.context.texts();
		final Catalog catalog = this.context.catalog();
		final QueueSnapshot queue = catalog.queue();
		// The apply permission gates preparing, cancelling and scripts; the rollback permission
		// gates the history rollback buttons.
		final boolean canApply = this.context.can("zallara.apply");
		final boolean canRollback = this.context.can("zallara.rollback");

		// Row records are rebuilt on every paint, but the view lists are rebuilt only when these
		// records differ from the ones last shown.
		paintAvailable(paint, state, texts, availableRows(catalog, texts), canApply);
		paintPending(paint, state, texts, queue, pendingRows(catalog, queue, texts, canApply), canApply);
		paintHistory(paint, state, texts, queue, historyRows(queue, texts, canRollback));
	}

	// ── updates available ───────────────────────────────────────────────────────────

	private void paintAvailable(
			final Paint paint, final PageState state, final Texts texts,
			final List<AvailableRow> rows, final boolean canApply
	) {
		// The set of keys that are listed now; picks are intersected with it below.
		final Set<String> keys = new LinkedHashSet<>();

		for (final AvailableRow row : rows) {
			keys.add(row.key());
		}

		// Only picks that are still listed count.
		final Set<String> picked = new LinkedHashSet<>(state.picked());
		// Stale picks of updates that disappeared are left in the state but are not counted or
		// shown here.
		picked.retainAll(keys);

		// The header and row prepare buttons are blocked while a prepare task or any task tagged
		// "mod" is running.
		final boolean busy = state.isBusy(Busy.PREPARE) || state.isBusy("mod");

		// Bindings and fixed texts are set in compose.
		paint.text(in(Up.AVAILABLE_HEAD, Up.COUNT), texts.number(rows.size()));

		this.memo.visible(paint, in(Up.ACTIONS), !rows.isEmpty() && canApply);
		// The button label carries the count of valid picks, for example "2" when two listed
		// updates are checked.
		paint.text(in(Up.PREPARE_SELECTED), texts.t("ui.updates.prepareSelected", texts.number(picked.size())));
		// Disabled when nothing is picked, while busy, or without the apply permission.
		paint.disabled(in(Up.PREPARE_SELECTED), picked.isEmpty() || busy || !canApply);

		// With 3 listed keys and 3 valid picks the select-all box is checked; with no keys it is
		// never checked.
		final boolean all = !keys.isEmpty() && picked.size() == keys.size();
		// The value is pushed only when it changed since the last paint or after compose reset it.
		if (this.shownSelectAll == null || this.shownSelectAll != all) {
			paint.value(in(Up.SELECT_ALL), all);
			this.shownSelectAll = all;
		}

		// ── rows ─────────────────────────────────────────────────────────────

		final String list = in(Up.AVAILABLE_ROWS);

		// Record equality covers every field, including date and icon URL, so a change in any of
		// them rebuilds the whole list.
		if (!rows.equals(this.shownAvailable)) {
			paint.clear(list);

			for (int i = 0; i < rows.size(); i++) {
				paint.append(list, AVAILABLE_ROW);
				availableRow(paint, i, rows.get(i), texts, i == rows.size() - 1);
			}

			// The icon slots use the same row indexes as the rows just appended, so their order
			// must match the rows list.
			final List<IconSlots.Item> icons = new ArrayList<>();
			for (int i = 0; i < rows.size(); i++) {
				icons.add(new IconSlots.Item(rows.get(i).iconUrl(), row(Up.AVAILABLE_ROWS, i, Up.ICON)));
			}

			this.context.icons().rows(ICONS, icons);

			this.shownAvailable = rows;
			// The new checkboxes have not received a value yet, so clearing makes the loop below
			// push checked for every picked key; unpicked rows keep the template's own state.
			this.shownPicked.clear();
			// The rows are new: push their disabled state again.
			this.shownPrepareDisabled = null;
		}

		// Unlike the header button, the row prepare buttons do not depend on the picks, only on
		// busy state and permission.
		final boolean prepareDisabled = busy || !canApply;
		final boolean pushDisabled = this.shownPrepareDisabled == null
				|| this.shownPrepareDisabled != prepareDisabled;

		for (int i = 0; i < rows.size(); i++) {
			final String key = rows.get(i).key();
			final boolean on = picked.contains(key);

			// A checkbox value is pushed only when the pick differs from what was last painted.
			if (on != this.shownPicked.contains(key)) {
				paint.value(row(Up.AVAILABLE_ROWS, i, Up.CHECK), on);

				if (on) {
					this.shownPicked.add(key);
				} else {
					this.shownPicked.remove(key);
				}
			}

			// Pushed to every row at once, either after a rebuild or when the busy or permission
			// state flipped.
			if (pushDisabled) {
				paint.disabled(row(Up.AVAILABLE_ROWS, i, Up.PREPARE), prepareDisabled);
			}
		}
		this.shownPrepareDisabled = prepareDisabled;

		// ── Empty ────────────────────────────────────────────────────────────────

		this.memo.visible(paint, in(Up.AVAILABLE_EMPTY), rows.isEmpty());
		// The empty texts are filled only while the empty state is visible.
		if (rows.isEmpty()) {
			paint.text(in(Up.AVAILABLE_EMPTY, Up.EMPTY_TITLE), texts.t("ui.updates.empty.available.title"));
			paint.text(in(Up.AVAILABLE_EMPTY, Up.EMPTY_BODY), texts.t("ui.updates.empty.available.body"));
		}
	}

	/**
	 * One mod update line.
	 */
	private void availableRow(
			final Paint paint, final int index, final AvailableRow row,
			final Texts texts, final boolean last
	) {
		// The raw list id is used because row() adds the section root itself.
		final String list = Up.AVAILABLE_ROWS;

		// The checkbox sends PICK with the row key as target, which pick() checks against the
		// current available keys.
		paint.checkbox(row(list, index, Up.CHECK), Action.PICK, row.key());

		// Opening a row selects that mod in the installed section.
		paint.click(row(list, index, Up.OPEN), Action.SELECT, Section.INSTALLED.wire(), row.key());
		paint.click(row(list, index, Up.PREPARE), Action.UPDATE_MOD, row.key());

		Initials.show(paint, row(list, index, Up.ICON), row.name());
		paint.text(row(list, index, Up.NAME), row.name());
		paint.text(row(list, index, Up.OLD_VERSION), row.oldVersion());
		paint.text(row(list, index, Up.NEW_VERSION), row.newVersion());

		// Show only the pill of the row's channel.
		for (final Channel channel : Channel.values()) {
			// Exactly one channel pill stays visible, the one matching the row's channel.
			paint.visible(row(list, index, channel.id), channel == row.channel());
		}
		// The label is written inside the visible pill only.
		paint.text(row(list, index, row.channel().id, Up.LABEL), texts.t(row.channel().labelKey));

		paint.text(row(list, index, Up.DATE), row.date());
		paint.text(row(list, index, Up.PREPARE), texts.t("ui.updates.row.prepare"));

		if (last) {
			// The separator of the last row is hidden; earlier rows keep the template's own state.
			paint.visible(row(list, index, Up.RULE), false);
		}
	}

	// ── pending ─────────────────────────────────────────────────────────

	private void paintPending(
			final Paint paint, final PageState state, final Texts texts,
			final QueueSnapshot queue, final List<PendingRow> rows, final boolean canApply
	) {
		paint.text(in(Up.PENDING_HEAD, Up.COUNT), texts.number(rows.size()));

		// At most one badge is visible; a mode that matches none of these three hides all of them.
		this.memo.visible(paint, in(Up.MODE_AUTO), queue.mode() == QueueSnapshot.Mode.AUTOMATIC);
		this.memo.visible(paint, in(Up.MODE_MANUAL), queue.mode() == QueueSnapshot.Mode.MANUAL);
		this.memo.visible(paint, in(Up.MODE_SINGLE), queue.mode() == QueueSnapshot.Mode.SINGLEPLAYER);

		// Scripts are blocked while a scripts task runs or without the apply permission.
		paint.disabled(in(Up.SCRIPTS), state.isBusy(Busy.SCRIPTS) || !canApply);

		final String list = in(Up.PENDING_ROWS);

		// The list is rebuilt on any change in the row records, and the cancel state is then
		// pushed again.
		if (!rows.equals(this.shownPending)) {
			paint.clear(list);

			for (int i = 0; i < rows.size(); i++) {
				paint.append(list, PENDING_ROW);
				pendingRow(paint, i, rows.get(i), texts, i == rows.size() - 1);
			}

			this.shownPending = rows;
			this.shownCancelDisabled = null;
		}

		// Any running task tagged "operation" disables every cancel button.
		final boolean cancelDisabled = state.isBusy("operation") || !canApply;
		if (this.shownCancelDisabled == null || this.shownCancelDisabled != cancelDisabled) {
			for (int i = 0; i < rows.size(); i++) {
				// Only cancellable rows have a visible and bound cancel button to update.
				if (rows.get(i).cancellable()) {
					paint.disabled(row(Up.PENDING_ROWS, i, Up.CANCEL), cancelDisabled);
				}
			}

			this.shownCancelDisabled = cancelDisabled;
		}

		// A failed read with no rows shows the retry state instead of the empty one.
		final boolean failed = rows.isEmpty() && queue.failed();

		// The empty and failed states are mutually exclusive, and neither is shown while there are
		// pending rows.
		this.memo.visible(paint, in(Up.PENDING_EMPTY), rows.isEmpty() && !failed);
		this.memo.visible(paint, in(Up.PENDING_FAILED), failed);

		if (failed) {
			paint.text(in(Up.PENDING_FAILED, Up.EMPTY_TITLE), texts.t("ui.updates.empty.failed.title"));
			paint.text(in(Up.PENDING_FAILED, Up.EMPTY_BODY), texts.t("ui.updates.empty.failed.body"));
			// Retry is disabled while a queue read is running, matching the busy check in
			// refreshQueue.
			paint.disabled(in(Up.PENDING_RETRY), state.isBusy(Busy.QUEUE));
		} else if (rows.isEmpty()) {
			paint.text(in(Up.PENDING_EMPTY, Up.EMPTY_TITLE), texts.t("ui.updates.empty.pending.title"));
			paint.text(in(Up.PENDING_EMPTY, Up.EMPTY_BODY), texts.t("ui.updates.empty.pending.body"));
		}
	}

	private void pendingRow(
			final Paint paint, final int index, final PendingRow row,
			final Texts texts, final boolean last
	) {
		final String list = Up.PENDING_ROWS;

		// Show only the pill of the row's kind.
		for (final String pill : Up.PENDING_PILLS) {
			// Hides all pills except the one equal to the kind's pill; two kinds can share the
			// same visible pill.
			paint.visible(row(list, index, pill), pill.equals(row.kind().pill));
		}
		// The label text comes from the kind, so VERSION and UPDATE share a pill but get different
		// label keys.
		paint.text(row(list, index, row.kind().pill, Up.LABEL), texts.t(row.kind().labelKey()));

		paint.text(row(list, index, Up.NAME), row.name());
		paint.text(row(list, index, Up.VERSION), row.version());

		// Ready/blocking status and reason.
		paint.visible(row(list, index, Up.STATE_READY), row.ready());
		// Exactly one of the ready and blocked badges is visible, and only that one gets its
		// label.
		paint.visible(row(list, index, Up.STATE_BLOCKED), !row.ready());
		paint.text(
				row(list, index, row.ready() ? Up.STATE_READY : Up.STATE_BLOCKED, Up.LABEL),
				texts.t(row.ready() ? "ui.updates.state.ready" : "ui.updates.state.blocked")
		);

		// The reason text is always shown; blocked rows also get it as a tooltip on the readiness
		// area.
		paint.text(row(list, index, Up.REASON), row.reason());
		if (!row.ready()) {
			// Tooltip with the blocking reason.
			paint.tooltip(row(list, index, Up.READINESS), row.reason());
		}

		// Cancel text and binding are set only when the box is visible.
		paint.visible(row(list, index, Up.CANCEL_BOX), row.cancellable());
		if (row.cancellable()) {
			paint.text(row(list, index, Up.CANCEL), texts.t("ui.updates.pending.cancel"));
			paint.click(row(list, index, Up.CANCEL), Action.CANCEL_PENDING, row.id());
		}

		// Open the installed mod, or the project page for installs.
		if (row.openKey() != null) {
			// An installed mod match takes priority; otherwise an install with a positive project
			// id opens that project in browse, and with neither the open element gets no binding.
			paint.click(row(list, index, Up.OPEN), Action.SELECT, Section.INSTALLED.wire(), row.openKey());
		} else if (row.projectId() > 0) {
			paint.click(row(list, index, Up.OPEN), Action.SELECT, Section.BROWSE.wire(), String.valueOf(row.projectId()));
		}

		if (last) {
			paint.visible(row(list, index, Up.RULE), false);
		}
	}

	// ── history ──────────────────────────────────────────────────────

	private void paintHistory(
			final Paint paint, final PageState state, final Texts texts,
			final QueueSnapshot queue, final List<HistoryRow> rows
	) {
		// History rows are shown in the order of queue.history().
		paint.text(in(Up.HISTORY_HEAD, Up.COUNT), texts.number(rows.size()));

		final String list = in(Up.HISTORY_ROWS);

		// Any change in the history records rebuilds the list and pushes the rollback state again.
		if (!rows.equals(this.shownHistory)) {
			paint.clear(list);

			for (int i = 0; i < rows.size(); i++) {
				paint.append(list, HISTORY_ROW);
				historyRow(paint, i, rows.get(i), texts, i == rows.size() - 1);
			}

			this.shownHistory = rows;
			this.shownRollbackDisabled = null;
		}

		// Only the busy state matters here, because revertible rows already require the rollback
		// permission.
		final boolean rollbackDisabled = state.isBusy("operation");
		if (this.shownRollbackDisabled == null || this.shownRollbackDisabled != rollbackDisabled) {
			for (int i = 0; i < rows.size(); i++) {
				// Rows without a rollback button are skipped.
				if (rows.get(i).revertible()) {
					paint.disabled(row(Up.HISTORY_ROWS, i, Up.ROLLBACK), rollbackDisabled);
				}
			}

			this.shownRollbackDisabled = rollbackDisabled;
		}

		this.memo.visible(paint, in(Up.HISTORY_EMPTY), rows.isEmpty());
		if (rows.isEmpty()) {
			// When the queue read failed, the empty history shows the failure texts instead of the
			// plain empty ones.
			final String kind = queue.failed() ? "failed" : "history";

			paint.text(in(Up.HISTORY_EMPTY, Up.EMPTY_TITLE), texts.t("ui.updates.empty." + kind + ".title"));
			paint.text(in(Up.HISTORY_EMPTY, Up.EMPTY_BODY), texts.t("ui.updates.empty." + kind + ".body"));
		}
	}

	/**
	 * One history line; the rollback button only for revertible rows.
	 */
	private void historyRow(
			final Paint paint, final int index, final HistoryRow row,
			final Texts texts, final boolean last
	) {
		// Same row layout conventions as the other lists: raw list id, values then bindings, rule
		// hidden on the last row.
		final String list = Up.HISTORY_ROWS;

		paint.text(row(list, index, Up.DATE), row.date());
		paint.text(row(list, index, Up.ACTION, Up.LABEL), texts.t(row.actionKey()));
		paint.text(row(list, index, Up.NAME), row.name());
		paint.text(row(list, index, Up.VERSION), row.version());

		// Rollback sends the history entry id as target, which prepareRollback receives.
		paint.visible(row(list, index, Up.ROLLBACK_BOX), row.revertible());
		if (row.revertible()) {
			paint.text(row(list, index, Up.ROLLBACK), texts.t("ui.updates.history.rollback"));
			paint.click(row(list, index, Up.ROLLBACK), Action.ROLLBACK, row.id());
		}

		if (last) {
			paint.visible(row(list, index, Up.RULE), false);
		}
	}

	private static String in(final String... ids) {
		// Every section selector is scoped under the "#Updates" root.
		return Ids.in("#Updates", ids);
	}

	private static String row(final String list, final int index, final String... ids) {
		// Builds root, then the list item at the index, then each id as a further space-separated
		// descendant; for example row(HISTORY_ROWS, 2, ACTION, LABEL) ends in " #Action #Label"
		// after the third item of #HistoryRows.
		final StringBuilder selector = new StringBuilder(Ids.in("#Updates")).append(' ').append(Ids.item(list, index));
		for (final String id : ids) {
			selector.append(' ').append(id);
		}
		return selector.toString();
	}
}
