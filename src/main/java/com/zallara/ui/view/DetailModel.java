/*
 * Turns the page context into immutable records that a project detail panel renders: header,
 * action buttons, tab flags, overview facts, a version list, project-link suggestions and
 * installed-file facts. subject() runs first and resolves the section's selection into a Subject.
 * Each later builder takes that Subject, or its installed mod and key, and reads from the Catalog,
 * the PageState busy flags, the permission checks and Texts. No state is kept between calls.
 * shownKeys reuses subject() for both sections to collect the artifact keys on screen.
 */
package com.zallara.ui.view;

import com.zallara.api.model.FileInfo;
import com.zallara.api.model.ModInfo;
import com.zallara.model.InstalledMod;
import com.zallara.service.DiscoveryRegistry;
import com.zallara.service.GameCompatibilityPolicy;
import com.zallara.service.ProjectDiscovery;
import com.zallara.ui.UIProjectApproval;
import com.zallara.ui.action.Catalog;
import com.zallara.ui.action.QueueSnapshot;
import com.zallara.ui.kit.Phrase;
import com.zallara.ui.kit.Texts;
import com.zallara.ui.kit.Tone;
import com.zallara.ui.page.Busy;
import com.zallara.ui.page.PageContext;
import com.zallara.ui.page.PageState;
import com.zallara.ui.page.Section;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Everything the project detail panel shows, computed from the page context:
 * header, actions, tabs and the bodies of each tab.
 */
final class DetailModel {
	/**
	 * Upper bound on the description length, counting the appended "..."; cut keeps limit - 3
	 * characters at most before adding it.
	 */
	static final int DESCRIPTION_LIMIT = 900;
	/**
	 * Caps how many distinct evidence labels one candidate shows.
	 */
	private static final int EVIDENCE_LINES = 4;

	/**
	 * Only static builders and nested types are used, so no instance is ever created.
	 */
	private DetailModel() {}

	// ---- subject resolution -------------------------------------------------------------

	/** What the panel is about: the installed mod, the project, or both. */
	record Subject(Section section, @Nullable InstalledMod mod, @Nullable String key,
				   @Nullable ModInfo project, @Nullable ModStates.ModState state, boolean ambiguous) {
		/**
		 * Returns 0 when there is no project, a value positive() never produces for a selection.
		 */
		int projectId() {
			return project == null ? 0 : project.id();
		}

		/**
		 * True whenever a local copy was resolved, in either section.
		 */
		boolean installed() {
			return mod != null;
		}
	}

	/**
	 * Resolves the current selection. Installed selects by artifact key, browse by
	 * numeric project id; an unknown selection yields null.
	 */
	static @Nullable Subject subject(PageContext ctx, Section section) {
		// Each section keeps its own selection string, so the same page can resolve different
		// subjects per section.
		PageState state = ctx.state();
		Catalog catalog = ctx.catalog();
		String selection = state.selection(section);
		if (selection == null) {
			return null;
		}
		// In the installed section the selection is the artifact key itself; the linked project
		// comes only from the cache and may be null.
		if (section == Section.INSTALLED) {
			InstalledMod mod = catalog.findMod(selection);
			if (mod == null) {
				return null;
			}
			return new Subject(section, mod, selection, catalog.cachedProject(mod),
				ModStates.of(catalog, mod), false);
		}
		// Browse selections must parse as a positive id; -1 skips the lookup and yields null.
		int id = positive(selection);
		ModInfo project = id < 0 ? null : catalog.findProject(id);
		if (project == null) {
			return null;
		}
		InstalledMod installed = null;
		boolean ambiguous = false;
		// The catalog throws when several installed copies match; the subject then carries no mod,
		// key or state, and actions() hides the install button.
		try {
			installed = catalog.findInstalledForProject(project);
		} catch (IllegalArgumentException twoCopies) {
			// More than one installed copy of the project: shown as ambiguous.
			ambiguous = true;
		}
		// Key and state are derived only when exactly one installed copy was found, so they are
		// null together with the mod.
		return new Subject(section, installed, installed == null ? null : catalog.key(installed),
			project, installed == null ? null : ModStates.of(catalog, installed), ambiguous);
	}

	/**
	 * A strictly positive int, or -1 for null, empty, non-digit, zero or
	 * out-of-range input.
	 */
	static int positive(@Nullable String raw) {
		// Ten digits is the most an int can need; longer input is rejected before parsing.
		// Examples: "42" gives 42, "007" gives 7, "0" and "-5" give -1.
		if (raw == null || raw.isEmpty() || raw.length() > 10) {
			return -1;
		}
		for (int i = 0; i < raw.length(); i++) {
			if (raw.charAt(i) < '0' || raw.charAt(i) > '9') {
				return -1;
			}
		}
		// At most ten ASCII digits always fit in a long, so parsing cannot throw; "9999999999"
		// parses and then fails the range check.
		long value = Long.parseLong(raw);
		return value > 0 && value <= Integer.MAX_VALUE ? (int) value : -1;
	}

	// ---- header -------------------------------------------------------------------------

	/** Localized header facts. */
	record Hero(String name, String author, String version, @Nullable ModStates.Channel channel,
				String downloads, @Nullable String iconUrl) {}

	/** Project facts fall back to the installed mod's metadata, then to the numeric id or "?". */
	static Hero hero(PageContext ctx, Subject subject) {
		Texts t = ctx.texts();
		Catalog catalog = ctx.catalog();
		ModInfo project = subject.project();
		InstalledMod mod = subject.mod();
		// Tries the project name, then the mod name, then the display file name, skipping blanks;
		// with none, the project id or "?" is used.
		String name = first(project == null ? null : project.name(),
			mod == null ? null : mod.getModName(), mod == null ? null : mod.getDisplayFileName());
		if (name == null) {
			name = project == null ? "?" : String.valueOf(project.id());
		}
		String author = first(project == null ? null : project.primaryAuthor(),
			mod == null ? null : mod.getModAuthor(), null);
		// The installed copy's version wins over the project's latest, because the header
		// describes what is on disk.
		String version;
		if (mod != null) {
			version = ModStates.version(mod);
		} else if (project != null && project.getLatestVersion() != null) {
			version = project.getLatestVersion();
		} else {
			version = "?";
		}
		// For a local copy the release channel comes from the file identified among the known
		// files, and stays null when none matches or there is no project; otherwise it comes from
		// the project's main file.
		ModStates.Channel channel = null;
		if (mod != null) {
			FileInfo file = project == null ? null : GameCompatibilityPolicy
				.identifyLocal(mod, knownFiles(catalog, project)).orElse(null);
			channel = file == null ? null : ModStates.Channel.of(file.releaseType());
		} else if (project != null && project.mainFile() != null) {
			channel = ModStates.Channel.of(project.mainFile().releaseType());
		}
		// A download count of zero or less reads as unknown rather than "0".
		String downloads = project != null && project.downloadCount() > 0
			? t.t("ui.detail.downloads", t.compact(project.downloadCount()))
			: t.t("ui.detail.downloadsUnknown");
		// Author and version are wrapped in localized templates; a missing author uses its own
		// unknown text.
		return new Hero(name, author == null ? t.t("ui.detail.authorUnknown")
			: t.t("ui.detail.author", author), t.t("ui.detail.version", version),
			channel, downloads, project == null ? null : project.logoThumbnailUrl());
	}

	/** Cached files, or else the main file followed by the distinct recent files. */
	private static List<FileInfo> knownFiles(Catalog catalog, ModInfo project) {
		// The catalog's cached list wins. Otherwise the main file goes first and recent files are
		// added once per id; main id 5 with recent ids [5, 7, 5] gives [5, 7]. overview() treats
		// the first entry as newest.
		List<FileInfo> cached = catalog.files(project.id());
		if (!cached.isEmpty()) {
			return cached;
		}
		List<FileInfo> files = new ArrayList<>();
		if (project.mainFile() != null) {
			files.add(project.mainFile());
		}
		for (FileInfo file : project.recentFiles()) {
			if (files.stream().noneMatch(known -> known.id() == file.id())) {
				files.add(file);
			}
		}
		return files;
	}

	/**
	 * Returns the first non-blank of a and b stripped; c is only checked for blankness and
	 * returned unstripped.
	 */
	private static @Nullable String first(@Nullable String a, @Nullable String b,
										  @Nullable String c) {
		if (a != null && !a.isBlank()) {
			return a.strip();
		}
		if (b != null && !b.isBlank()) {
			return b.strip();
		}
		return c == null || c.isBlank() ? null : c;
	}

	// ---- actions ------------------------------------------------------------------------

	enum PrimaryKind {NONE, UPDATE, INSTALL}

	/** The main action button with its busy text and enabled state. */
	record Primary(PrimaryKind kind, String text, boolean busy, String busyText, boolean disabled) {
		/**
		 * Shared value for "no primary action"; row() compares its kind against NONE.
		 */
		static final Primary NONE = new Primary(PrimaryKind.NONE, "", false, "", false);
	}

	record ToggleButton(boolean visible, String text, boolean disabled) {}

	enum IgnoreMode {NONE, IGNORE, UNIGNORE}

	record Actions(Primary primary, ToggleButton toggle, IgnoreMode ignore, boolean link,
				   boolean lock, String lockText) {
		/**
		 * Decides whether the action row is drawn; the lock notice is not counted.
		 */
		boolean row() {
			return primary.kind() != PrimaryKind.NONE || toggle.visible()
				|| ignore != IgnoreMode.NONE || link;
		}
	}

	/** Installed mods get update, toggle and ignore; projects without a local copy get install. */
	static Actions actions(PageContext ctx, Subject subject) {
		Texts t = ctx.texts();
		Catalog catalog = ctx.catalog();
		PageState page = ctx.state();
		boolean apply = ctx.can("zallara.apply");
		boolean ignore = ctx.can("zallara.ignore");
		InstalledMod mod = subject.mod();
		ModStates.ModState state = subject.state();
		Primary primary = Primary.NONE;
		ToggleButton toggle = new ToggleButton(false, "", false);
		IgnoreMode mode = IgnoreMode.NONE;
		// Installed branch: needs both a mod and its state, which subject() sets together.
		if (mod != null && state != null) {
			String key = subject.key();
			// A busy flag under the mod key marks the update as running and also disables the
			// toggle button.
			boolean applying = page.isBusy(Busy.mod(key));
			if (apply && state.canUpdate()) {
				// Shows "?" when the pending update carries no new version.
				String version = state.update().getNewVersion() == null ? "?"
					: state.update().getNewVersion();
				// In the installed section the update is always considered resolvable; in browse
				// it is disabled unless updateFile finds a file.
				boolean browse = subject.section() == Section.BROWSE;
				boolean resolved = !browse
					|| (subject.project() != null && updateFile(catalog, subject, state) != null);
				// An install job for the same project also counts as busy, and picks the
				// "installing" busy text over "preparing".
				boolean installing = subject.project() != null
					&& page.isBusy(Busy.install(subject.projectId()));
				primary = new Primary(PrimaryKind.UPDATE,
					t.t("ui.detail.action.update", version),
					applying || installing,
					t.t(installing ? "ui.detail.action.busyInstalling"
						: "ui.detail.action.busyPreparing"),
					!resolved);
			}
			// Read-only mods get no toggle button.
			if (apply && !mod.isReadOnly()) {
				QueueSnapshot.Pending pendingToggle = state.toggle();
				// The label names what the click does: cancel a pending toggle, or toggle.
				String label = pendingToggle != null
					? (pendingToggle.action().equals("DISABLE")
						? "ui.detail.action.cancelDisable" : "ui.detail.action.cancelEnable")
					: (mod.isDisabled() ? "ui.detail.action.enable"
						: "ui.detail.action.disable");
				toggle = new ToggleButton(true, t.t(label), applying);
			}
			// Generated mods cannot be ignored; otherwise the mode flips on the current ignored
			// state.
			if (ignore && !mod.isGenerated()) {
				mode = state.ignored() ? IgnoreMode.UNIGNORE : IgnoreMode.IGNORE;
			}
		} else if (subject.project() != null && apply) {
			int projectId = subject.projectId();
			boolean queued = page.isBusy(Busy.install(projectId));
			// A prepared install already recorded in the queue removes the button instead of
			// disabling it.
			boolean prepared = catalog.queue().pendingInstall(projectId) != null;
			// No install button once one is prepared or when the installed copy is ambiguous.
			if (!prepared && !subject.ambiguous()) {
				// The button stays visible but disabled when the catalog has no recommended file
				// to install.
				boolean resolved = catalog.recommendedFile(projectId, null) != null;
				primary = new Primary(PrimaryKind.INSTALL, t.t("ui.detail.action.install"),
					queued, t.t("ui.detail.action.busyInstalling"), !resolved);
			}
		}
		boolean link = link(ctx, subject) != null;
		// The lock notice appears only when the user has neither permission; its text speaks of
		// installing for browse entries without a local copy.
		boolean lock = !apply && !ignore;
		String lockText = t.t(mod == null && subject.section() == Section.BROWSE
			? "ui.detail.lock.install" : "ui.detail.lock.view");
		return new Actions(primary, toggle, mode, link, lock, lock ? lockText : "");
	}

	/** The file stored with the update when it is cached, else the catalog's recommendation. */
	static @Nullable FileInfo updateFile(Catalog catalog, Subject subject, ModStates.ModState state) {
		if (subject.project() == null) {
			return null;
		}
		int projectId = subject.projectId();
		if (state.update() != null) {
			int fileId = positive(state.update().getNewFileId());
			FileInfo stored = fileId < 0 ? null : catalog.findFile(projectId, fileId);
			if (stored != null) {
				return stored;
			}
		}
		return catalog.recommendedFile(projectId, subject.mod());
	}

	/** CurseForge URL of the installed mod, else of the project; null hides the button. */
	static @Nullable String link(PageContext ctx, Subject subject) {
		// The installed mod's own URL wins; the project id URL is used when the mod has none.
		if (subject.mod() != null) {
			String url = ctx.mods().curseForgeUrl(subject.mod());
			if (url != null) {
				return url;
			}
		}
		return subject.project() == null ? null : ctx.mods().curseForgeUrl(subject.projectId());
	}

	// ---- tabs ---------------------------------------------------------------------------

	/** Project and file tabs exist only for installed mods; otherwise Overview is selected. */
	record Tabs(PageState.DetailTab selected, boolean project, boolean file, String versionsCount) {}

	/**
	 * managed is true in the installed section or when a browse entry has a local copy; the
	 * project and file tabs both follow it.
	 */
	static Tabs tabs(PageContext ctx, Subject subject) {
		PageState page = ctx.state();
		boolean installed = subject.mod() != null;
		boolean managed = subject.section() == Section.INSTALLED || installed;
		// A requested project or file tab without a managed subject shows Overview; the stored tab
		// in the page state is left unchanged.
		PageState.DetailTab requested = page.tab(subject.section());
		boolean wantsManaged = requested == PageState.DetailTab.PROJECT
			|| requested == PageState.DetailTab.FILE;
		PageState.DetailTab selected = wantsManaged && !managed
			? PageState.DetailTab.OVERVIEW : requested;
		// The versions count is "-" until the project's files are cached.
		String count = subject.project() != null
			&& ctx.catalog().hasFiles(subject.projectId())
			? ctx.texts().number(ctx.catalog().files(subject.projectId()).size()) : "-";
		return new Tabs(selected, managed, managed, count);
	}

	// ---- overview -----------------------------------------------------------------------

	/** Localized overview facts; missing facts read as "unknown". */
	record Overview(Tone tone, String banner, String updated, String downloads,
					String game, String policy, String description) {}

	/**
	 * Builds the status banner and fact strings; missing facts read as the localized unknown text.
	 */
	static Overview overview(PageContext ctx, Subject subject) {
		Texts t = ctx.texts();
		Catalog catalog = ctx.catalog();
		ModInfo project = subject.project();
		InstalledMod mod = subject.mod();
		ModStates.Banner banner;
		// With a local copy, the banner comes from the mod state; the last flag tells ModStates
		// the panel is in browse.
		if (mod != null && subject.state() != null) {
			banner = ModStates.banner(catalog, mod, subject.state(),
				subject.section() == Section.BROWSE);
		} else {
			// Without an installed copy the project is either prepared for install or not installed.
			QueueSnapshot.Pending recorded = catalog.queue().pendingInstall(subject.projectId());
			banner = recorded != null
				? new ModStates.Banner(Tone.INFO, Phrase.of("ui.state.prepared",
				recorded.version() == null ? "?" : recorded.version()))
				: new ModStates.Banner(Tone.INFO, Phrase.of("ui.state.browse.notInstalled"));
		}
		String unknown = t.t("ui.detail.facts.unknown");
		// Uses the same known-file list as the header; its first entry is taken as the newest.
		List<FileInfo> files = project == null ? List.of() : knownFiles(catalog, project);
		FileInfo newest = files.isEmpty() ? null : files.getFirst();
		String updated = newest == null ? "" : t.date(newest.fileDate());
		// Falls back to the main file's date only when the newest file produced no date text.
		if (project != null && project.mainFile() != null && updated.isEmpty()) {
			updated = t.date(project.mainFile().fileDate());
		}
		String downloads = project != null && project.downloadCount() > 0
			? t.number(project.downloadCount()) : unknown;
		// The server version recorded on the local mod wins; otherwise the newest file's first
		// three game versions are joined, so ["1.2","1.3","1.4","1.5"] gives "1.2, 1.3, 1.4".
		String gameVersions = unknown;
		if (mod != null && mod.getServerVersion() != null && !mod.getServerVersion().isBlank()) {
			gameVersions = mod.getServerVersion();
		} else if (newest != null && !newest.gameVersions().isEmpty()) {
			gameVersions = String.join(", ", newest.gameVersions()
				.subList(0, Math.min(3, newest.gameVersions().size())));
		}
		// The selection key is the project id, else the mod's own id, and may be null when neither
		// exists.
		String projectId = project != null ? String.valueOf(project.id())
			: mod == null ? null : mod.getModId();
		Policy policy = Policy.of(catalog.selection(mod, projectId).projectPolicy());
		return new Overview(banner.tone(), t.t(banner.phrase()), updated.isEmpty() ? unknown : updated,
			downloads, gameVersions, t.t(policy.labelKey()), description(ctx, subject));
	}

	/**
	 * The fetched description, else the summary unless the description is still
	 * loading, cut to {@value DESCRIPTION_LIMIT} characters.
	 */
	static String description(PageContext ctx, Subject subject) {
		// The fetched description wins. While a fetch is busy it shows the loading text instead of
		// the summary. A blank summary gives the no-description text, and any other text is
		// normalized and cut.
		Texts t = ctx.texts();
		ModInfo project = subject.project();
		String cached = project == null ? null : ctx.catalog().description(project.id());
		if (cached == null || cached.isBlank()) {
			if (project != null && ctx.state().isBusy(Busy.description(project.id()))) {
				return t.t("ui.detail.descriptionLoading");
			}
			cached = project == null ? null : project.summary();
		}
		if (cached == null || cached.isBlank()) {
			return t.t("ui.detail.noDescription");
		}
		return cut(cached, DESCRIPTION_LIMIT);
	}

	/**
	 * Normalizes CRLF and lone CR to LF and collapses three or more newlines into one blank line
	 * before measuring.
	 */
	static String cut(String text, int limit) {
		String clean = text.strip().replace("\r\n", "\n").replace('\r', '\n')
			.replaceAll("\n{3,}", "\n\n");
		if (clean.length() <= limit) {
			return clean;
		}
		// Break at a nearby space and never split a surrogate pair.
		int end = limit - 3;
		int space = clean.lastIndexOf(' ', end);
		if (space > end - 60) {
			end = space;
		}
		// Stepping back one char keeps a high surrogate from being left without its low half.
		if (end > 0 && Character.isHighSurrogate(clean.charAt(end - 1))) {
			end--;
		}
		return clean.substring(0, end).stripTrailing() + "...";
	}

	// ---- files section ------------------------------------------------------------------

	/** Update policy of a project with its label and hint keys. */
	enum Policy {
		/**
		 * Each policy pairs a label key for the overview with a hint key for the file tab.
		 */
		AUTOMATIC("ui.detail.policy.auto", "ui.detail.file.policy.auto.hint"),
		MANUAL("ui.detail.policy.manual", "ui.detail.file.policy.manual.hint"),
		PINNED("ui.detail.policy.pinned", "ui.detail.file.policy.pinned.hint");

		private final String labelKey;
		private final String hintKey;

		Policy(String labelKey, String hintKey) {
			this.labelKey = labelKey;
			this.hintKey = hintKey;
		}

		String labelKey() {
			return labelKey;
		}

		String hintKey() {
			return hintKey;
		}

		/**
		 * Matches case-insensitively; null and any other value map to AUTOMATIC.
		 */
		static Policy of(@Nullable String value) {
			if ("pinned".equalsIgnoreCase(value)) {
				return PINNED;
			}
			if ("manual".equalsIgnoreCase(value)) {
				return MANUAL;
			}
			return AUTOMATIC;
		}
	}

	/** What the action column of a version row shows. */
	enum Slot {INSTALL, INSTALLED, PREPARED}

	/** Behaviour of the pin column. */
	enum Pin {NONE, PIN, UNPIN}

	record VersionRow(int fileId, String name, String date, @Nullable ModStates.Channel channel,
					  String channelLabel, ModStates.Compat compat, String compatLabel, Slot slot,
					  String button, boolean installDisabled, Pin pin, String pinTip,
					  boolean current) {}

	enum VersionsMode {NOTE, LOADING, FAILED, ROWS}

	record Versions(VersionsMode mode, String text, List<VersionRow> rows, String more) {
		/**
		 * Stores an unmodifiable copy, so later changes to the caller's list do not reach the
		 * view.
		 */
		Versions {
			rows = List.copyOf(rows);
		}
	}

	/**
	 * Rows for the cached files of the project; a note, loading or failed state
	 * while there are none to show.
	 */
	static Versions versions(PageContext ctx, Subject subject) {
		// Checks in order: no project gives a note, no cached files gives failed or loading, an
		// empty cached list gives an empty note, and otherwise rows are built.
		Texts t = ctx.texts();
		Catalog catalog = ctx.catalog();
		PageState page = ctx.state();
		ModInfo project = subject.project();
		InstalledMod mod = subject.mod();
		if (project == null) {
			String note = mod != null && catalog.isAwaitingCheck(mod)
				? t.t("ui.detail.versions.awaitingCheck")
				: t.t("ui.detail.versions.needsProject");
			return new Versions(VersionsMode.NOTE, note, List.of(), "");
		}
		int projectId = project.id();
		if (!catalog.hasFiles(projectId)) {
			// Failed is shown only while no refetch is busy; a retry in progress reads as loading.
			if (catalog.filesFailed(projectId) && !page.isBusy(Busy.files(projectId))) {
				return new Versions(VersionsMode.FAILED,
					t.t("ui.detail.versions.failed"), List.of(), "");
			}
			return new Versions(VersionsMode.LOADING,
				t.t("ui.detail.versions.loading"), List.of(), "");
		}
		List<FileInfo> files = catalog.files(projectId);
		if (files.isEmpty()) {
			return new Versions(VersionsMode.NOTE,
				t.t("ui.detail.versions.empty"), List.of(), "");
		}
		// The update selection supplies server version, patchline, release types, policy and pin
		// for every row's checks.
		var selection = catalog.selection(mod, String.valueOf(projectId));
		// Identifies the installed file among the cached files to mark the current row and judge
		// reverts.
		FileInfo installedFile = mod == null ? null
			: GameCompatibilityPolicy.identifyLocal(mod, files).orElse(null);
		// Pending operations are read for the mod, and the pending install only for projects
		// without a local copy.
		List<QueueSnapshot.Pending> mine = mod == null ? List.of() : catalog.pendingFor(mod);
		QueueSnapshot.Pending pendingInstall = mod == null
			? catalog.queue().pendingInstall(projectId) : null;
		boolean apply = ctx.can("zallara.apply");
		boolean ignore = ctx.can("zallara.ignore");
		boolean readOnly = mod != null && mod.isReadOnly();
		// Any running install or mod job disables every row's install button.
		boolean pageBusy = page.isBusy(Busy.install(projectId))
			|| (mod != null && subject.key() != null && page.isBusy(Busy.mod(subject.key())));
		// Only as many rows as the page asks to show are built; the rest are counted in more.
		int shown = Math.min(files.size(), page.versionsShown(subject.section()));
		List<VersionRow> rows = new ArrayList<>();
		for (int i = 0; i < shown; i++) {
			FileInfo file = files.get(i);
			boolean current = installedFile != null && installedFile.id() == file.id();
			// A non-current row is prepared when its version matches the pending install or a
			// pending UPDATE or VERSION operation of the mod.
			boolean pending = !current && ((pendingInstall != null && versionMatches(pendingInstall.version(), file))
				|| mine.stream().anyMatch(operation -> (operation.action().equals("UPDATE")
					|| operation.action().equals("VERSION")) && versionMatches(operation.version(), file)));
			Slot slot = current ? Slot.INSTALLED : pending ? Slot.PREPARED : Slot.INSTALL;
			// Files older than the installed one are offered as a revert.
			boolean rollback = installedFile != null
				&& GameCompatibilityPolicy.date(file).isBefore(GameCompatibilityPolicy.date(installedFile));
			// Installing is judged with the current pin, pinning without any pin.
			GameCompatibilityPolicy.SelectionContext acceptance =
				new GameCompatibilityPolicy.SelectionContext(
					selection.serverVersion(), selection.patchline(), selection.releaseTypes(),
					selection.projectPolicy(), selection.pinnedFileId(), true);
			boolean eligible = GameCompatibilityPolicy.validate(file, acceptance, true).accepted();
			// Dropping the pin id lets a file be offered for pinning even when the current pin
			// would reject it for install.
			GameCompatibilityPolicy.SelectionContext unpinned =
				new GameCompatibilityPolicy.SelectionContext(selection.serverVersion(), selection.patchline(),
					selection.releaseTypes(), selection.projectPolicy(), null, true);
			boolean pinEligible = ignore && !readOnly
				&& GameCompatibilityPolicy.validate(file, unpinned, true).accepted();
			// Pin ids are compared as strings against the file id's decimal text.
			boolean pinned = selection.pinnedFileId() != null
				&& selection.pinnedFileId().equals(String.valueOf(file.id()));
			// A pinned row always offers unpin, even when the file is no longer eligible; without
			// ignore permission or on read-only mods, the pin column stays empty.
			Pin pin = !ignore || readOnly ? Pin.NONE
				: pinned ? Pin.UNPIN : pinEligible ? Pin.PIN : Pin.NONE;
			ModStates.Channel channel = ModStates.Channel.of(file.releaseType());
			ModStates.Compat compat = ModStates.Compat.of(
				GameCompatibilityPolicy.evaluate(file, selection.serverVersion()).status());
			// The install button is disabled without apply permission, on read-only mods, while
			// the page is busy, or when the current selection rejects the file.
			rows.add(new VersionRow(file.id(), display(file), t.date(file.fileDate()),
				channel, channel == null ? "" : t.t(channel.labelKey()),
				compat, t.t(compat.labelKey()), slot,
				t.t(rollback ? "ui.detail.versions.revert" : "ui.detail.versions.install"),
				!apply || readOnly || pageBusy || !eligible, pin,
				pin == Pin.UNPIN ? t.t("ui.detail.versions.unpin.tooltip")
					: t.t("ui.detail.versions.pin.tooltip"), current));
		}
		// For example, 25 cached files with 10 shown gives a "more" text for 15.
		String more = files.size() > shown
			? t.t("ui.detail.versions.more", t.number(files.size() - shown)) : "";
		return new Versions(VersionsMode.ROWS, "", rows, more);
	}

	/** The display name, or the file name when it is blank. */
	static String display(FileInfo file) {
		return file.displayName() == null || file.displayName().isBlank()
			? file.fileName() : file.displayName();
	}

	/** Exact match against the display name, the extracted version or the file name. */
	static boolean versionMatches(@Nullable String target, FileInfo file) {
		// Exact, case-sensitive equality with any of the three names; a null or blank target never
		// matches.
		return target != null && !target.isBlank()
			&& (target.equals(display(file)) || target.equals(file.extractVersion())
				|| target.equals(file.fileName()));
	}

	// ---- identity (suggestions) ---------------------------------------------------------

	/** Tone of the project link status. */
	enum LinkTone {OK, WARN, BAD, INFO}

	/** One ranked project suggestion. */
	record Candidate(String artifactKey, int projectId, String name, String slug, String score,
					 List<String> evidence, boolean busy, boolean canConfirm) {
		/**
		 * Keeps an unmodifiable copy of the evidence labels.
		 */
		Candidate {
			evidence = List.copyOf(evidence);
		}
	}

	record Project(String key, LinkTone link, String linkText, String mapping,
				   String hint, boolean saveDisabled, String note, String candidatesCount,
				   List<Candidate> candidates) {
		/**
		 * Keeps an unmodifiable copy of the candidate list.
		 */
		Project {
			candidates = List.copyOf(candidates);
		}
	}

	/** Project tab: link status, mapping field and suggested candidates. */
	static Project project(PageContext ctx, InstalledMod mod, String key) {
		Texts t = ctx.texts();
		Catalog catalog = ctx.catalog();
		ModInfo linked = catalog.cachedProject(mod);
		ProjectDiscovery.Decision decision = DiscoveryRegistry.get(mod).orElse(null);
		// Suggestions are computed only for mods that are neither generated nor already linked.
		List<ProjectDiscovery.ScoredCandidate> ranked = mod.isGenerated() || linked != null
			? List.of() : UIProjectApproval.suggestions(decision);
		String raw = catalog.mapping(mod);
		LinkTone tone;
		String linkText;
		// Link status precedence is generated, then awaiting check, then linked, then a rejected
		// explicit mapping, and finally not linked.
		if (mod.isGenerated()) {
			tone = LinkTone.INFO;
			linkText = t.t("ui.detail.project.generated");
		} else if (catalog.isAwaitingCheck(mod)) {
			// The check has not rated this entry yet.
			tone = LinkTone.INFO;
			linkText = t.t("ui.detail.project.awaitingCheck", raw == null ? "?" : raw);
		} else if (linked != null) {
			tone = LinkTone.OK;
			linkText = t.t("ui.detail.project.linked",
				Objects.toString(linked.name(), linked.slug()), String.valueOf(linked.id()));
		} else if (decision != null && decision.project() == null && invalidMapping(decision)) {
			tone = LinkTone.BAD;
			linkText = t.t("ui.detail.project.invalid");
		} else {
			tone = LinkTone.WARN;
			linkText = t.t("ui.detail.project.notLinked");
		}
		// The mapping field shows the stored mapping, else the top suggestion's slug, else empty.
		String mapping = raw != null ? raw
			: ranked.isEmpty() ? "" : Objects.toString(ranked.getFirst().project().slug(), "");
		// The hint names the top suggestion and its author only when no mapping is stored.
		String hint = raw == null && !ranked.isEmpty()
			? t.t("ui.detail.project.mapping.suggested",
			Objects.toString(ranked.getFirst().project().name(),
				ranked.getFirst().project().slug()),
			ranked.getFirst().project().primaryAuthor() == null
				|| ranked.getFirst().project().primaryAuthor().isBlank()
				? t.t("ui.detail.authorUnknown") : ranked.getFirst().project().primaryAuthor())
			: t.t("ui.detail.project.mapping.hint");
		// At most one note explaining the candidates state.
		String note = "";
		// Linked mods get the linked note and generated mods none; entries awaiting the check get
		// no note at all.
		if (mod.isGenerated() || linked != null) {
			note = mod.isGenerated() ? "" : t.t("ui.detail.project.candidates.linked");
		} else if (!catalog.isAwaitingCheck(mod)) {
			if (decision != null && decision.ambiguous() && !ranked.isEmpty()) {
				note = t.t("ui.detail.project.candidates.ambiguous");
			} else if (!ranked.isEmpty()) {
				note = t.t("ui.detail.project.candidates.hint");
			} else if (decision == null) {
				note = t.t("ui.detail.project.candidates.unavailable");
			} else if (decision.project() == null && decision.ranking().isEmpty()) {
				note = t.t("ui.detail.project.candidates.none");
			} else if (decision.project() == null) {
				note = t.t("ui.detail.project.candidates.insufficient");
			}
		}
		List<Candidate> candidates = new ArrayList<>();
		PageState page = ctx.state();
		boolean approvalBusy = page.isBusy(Busy.approval(key));
		boolean canSave = ctx.can("zallara.mapping");
		for (ProjectDiscovery.ScoredCandidate scored : ranked) {
			ModInfo candidate = scored.project();
			// Each listed candidate is stored in the catalog while the tab is built, so building
			// this view changes the catalog.
			catalog.remember(List.of(candidate));
			String author = candidate.primaryAuthor();
			String slug = Objects.toString(candidate.slug(), "");
			String slugLine = author == null || author.isBlank()
				? slug : t.t("ui.detail.project.candidate.slug", slug, author);
			// A score of exactly 1 uses the singular text.
			String score = scored.score() == 1
				? t.t("ui.detail.project.candidate.score.one")
				: t.t("ui.detail.project.candidate.score.many", t.number(scored.score()));
			candidates.add(new Candidate(key, candidate.id(),
				Objects.toString(candidate.name(), slug), slugLine, score,
				evidenceLines(t, scored), approvalBusy, canSave));
		}
		// Saving a mapping needs mapping permission and is blocked while the mod key is busy.
		boolean saveDisabled = !canSave || page.isBusy(Busy.mod(key));
		return new Project(key, tone, linkText, mapping, hint,
			saveDisabled, note, t.number(candidates.size()), candidates);
	}

	/** Whether discovery rejected an explicit project mapping. */
	private static boolean invalidMapping(ProjectDiscovery.Decision decision) {
		// A null reason becomes empty and matches neither prefix.
		String reason = Objects.toString(decision.reason(), "");
		return reason.startsWith("Invalid explicit")
			|| reason.startsWith("Explicit project was not returned");
	}

	/** Distinct evidence kinds in order of appearance, at most {@value EVIDENCE_LINES}. */
	static List<String> evidenceLines(Texts t, ProjectDiscovery.ScoredCandidate scored) {
		// Labels are kept in order of first appearance. Kinds [name, name, author, other,
		// fingerprint, filename] become [name, author, other, fingerprint, filename], and the
		// first four are shown. No evidence at all still yields one "other" label.
		List<String> kinds = new ArrayList<>();
		for (String line : scored.evidence()) {
			String kind = evidenceKind(line);
			if (!kinds.contains(kind)) {
				kinds.add(kind);
			}
		}
		if (kinds.isEmpty()) {
			kinds.add("other");
		}
		List<String> out = new ArrayList<>();
		for (String kind : kinds.subList(0, Math.min(EVIDENCE_LINES, kinds.size()))) {
			out.add(t.t("ui.detail.project.evidence." + kind));
		}
		return out;
	}

	/** Maps an English evidence sentence from discovery to a key by its prefix. */
	static String evidenceKind(@Nullable String evidence) {
		// The first matching prefix wins, and the match is case-sensitive against discovery's
		// English sentences; null or unmatched text gives "other".
		String e = Objects.toString(evidence, "");
		if (e.startsWith("Unique exact installed artifact")) {
			return "artifact";
		}
		if (e.startsWith("Corroborating CurseForge fingerprint")) {
			return "fingerprint";
		}
		if (e.startsWith("Project title/slug matches")) {
			return "name";
		}
		if (e.startsWith("Partial project name overlap")) {
			return "partialName";
		}
		if (e.startsWith("Historical filename match")) {
			return "filename";
		}
		if (e.startsWith("Historical artifact name family")) {
			return "fileFamily";
		}
		if (e.startsWith("Exact author/namespace match")) {
			return "author";
		}
		if (e.startsWith("Controlled author/namespace alias")) {
			return "authorAlias";
		}
		if (e.startsWith("Namespace differs from provider owner")) {
			return "authorDifferent";
		}
		if (e.startsWith("Explicit project identity")) {
			return "explicit";
		}
		if (e.startsWith("Conflicts with explicit project identity")) {
			return "explicitConflict";
		}
		return "other";
	}

	// ---- file section -------------------------------------------------------------------

	/** Facts of the installed file tab. */
	record FileBody(String file, String folder, String source, String activation,
					ModStates.Compat compat, String compatText, Policy policy, String policyHint,
					String pinned, String note) {}

	/**
	 * Recomputes the mod state from the catalog instead of taking it from a Subject.
	 */
	static FileBody file(PageContext ctx, InstalledMod mod, @Nullable ModInfo project) {
		Texts t = ctx.texts();
		Catalog catalog = ctx.catalog();
		ModStates.ModState state = ModStates.of(catalog, mod);
		// Shows only the parent folder's name, or "-" when there is no parent or its name is
		// empty.
		File parentFile = mod.getFile().getParentFile();
		String folder = parentFile == null || parentFile.getName().isEmpty()
			? "-" : parentFile.getName();
		String source = mod.isGenerated() ? t.t("ui.detail.file.source.generated")
			: project != null
			? t.t("ui.detail.file.source.curseforge", String.valueOf(project.id()))
			: t.t("ui.detail.file.source.local");
		QueueSnapshot.Pending toggle = state.toggle();
		// A pending toggle is reported ahead of the current enabled or disabled state.
		String activation = t.t(toggle != null
			? toggle.action().equals("DISABLE")
			? "ui.detail.file.activation.pendingOff"
			: "ui.detail.file.activation.pendingOn"
			: mod.isDisabled()
			? "ui.detail.file.activation.disabled"
			: "ui.detail.file.activation.active");
		ModStates.Compat compat = ModStates.Compat.of(GameCompatibilityPolicy.evaluateInstalled(mod).status());
		
		// A missing or blank server version is shown as "?" in the OK and BAD texts.
		String serverVersion = GameCompatibilityPolicy.currentServerVersion();
		String effectiveServer = (serverVersion != null && !serverVersion.isBlank()) ? serverVersion : "?";
		
		// A switch expression over the enum with no default must cover every constant, so a new
		// Compat constant needs a branch here.
		String compatText = switch (compat) {
			case OK -> t.t("ui.detail.file.compat.ok", effectiveServer);
			case BAD -> t.t("ui.detail.file.compat.bad", effectiveServer);
			case UNKNOWN -> t.t("ui.detail.file.compat.unknown");
		};
		// The selection key is the project id when linked, else the mod's own id.
		var selection = catalog.selection(mod,
			project != null ? String.valueOf(project.id()) : mod.getModId());
		Policy policyValue = Policy.of(selection.projectPolicy());
		String pinnedFileLine = "";
		// Shows the pinned file's display name when the id parses and the file is cached, else the
		// raw stored id.
		if (selection.pinnedFileId() != null && !selection.pinnedFileId().isBlank()) {
			int pinnedId = positive(selection.pinnedFileId());
			FileInfo pinned = project == null || pinnedId < 0 ? null
				: catalog.findFile(project.id(), pinnedId);
			pinnedFileLine = t.t("ui.detail.file.pinned",
				pinned == null ? selection.pinnedFileId() : display(pinned));
		}
		String note = mod.isGenerated() ? t.t("ui.state.generated")
			: mod.isReadOnly() ? t.t("ui.state.readOnly") : "";
		return new FileBody(mod.getDisplayFileName(), folder, source, activation,
			compat, compatText, policyValue, t.t(policyValue.hintKey()), pinnedFileLine, note);
	}

	// ---- slot recycling support ---------------------------------------------------------

	/** Artifact keys of the subjects currently shown in the installed and browse sections. */
	static Set<String> shownKeys(PageContext ctx) {
		// Resolves both sections afresh; a browse subject adds a key only when it has a single
		// local copy, and the set keeps one entry when both sections show the same mod.
		Set<String> keys = new HashSet<>();
		Subject installed = subject(ctx, Section.INSTALLED);
		if (installed != null && installed.key() != null) {
			keys.add(installed.key());
		}
		Subject browse = subject(ctx, Section.BROWSE);
		if (browse != null && browse.key() != null) {
			keys.add(browse.key());
		}
		return keys;
	}
}
