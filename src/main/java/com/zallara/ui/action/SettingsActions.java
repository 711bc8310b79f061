package com.zallara.ui.action;

import com.zallara.cache.CacheService;
import com.zallara.config.PluginConfig;
import com.zallara.i18n.I18nService;
import com.zallara.i18n.LanguageInfo;
import com.zallara.ui.kit.Phrase;
import com.zallara.ui.reactive.UIEventBus;
import com.zallara.ui.reactive.UIUpdateEvent;

import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Owns the Settings screen's fallible actions: the configuration save, the mods-folder test, cache
 * clearing, the early-jar integration and the editing of ignore, mapping and generated-pack lists.
 *
 * <p>Each action is prepared with a permission check and a confirmation, then committed on the
 * executor with the permission required again.
 */
public final class SettingsActions {

	/** An interface language for the selector: a locale code and its display name. */
	public record Language(String locale, String name) {}

	/** The install modes the Settings pane renders beside the mode switch. */
	public enum InstallMode { AUTOMATIC, WAITING, MANUAL, SINGLEPLAYER }

	/**
	 * The install-integration state the Settings pane renders, derived from the configuration switch
	 * and the early-loading copy.
	 *
	 * @param mode the derived mode that selects the copy rendered
	 * @param copy whether the early-loading copy is present
	 * @param enabled whether the early plugin is enabled in the configuration
	 */
	public record InstallState(InstallMode mode, boolean copy, boolean enabled) {}

	/** Windows device names, optionally with an extension. */
	private static final Pattern DEVICE =
		Pattern.compile("(?i)(con|prn|aux|nul|com[0-9]|lpt[0-9]|conin\\$|conout\\$)(\\..*)?");

	private final Services services;
	private final Catalog catalog;
	private final Access access;
	private final Executor executor;
	/** Whether the early-loading copy is present and waiting. */
	private volatile boolean copyWaiting;

	/** Creates the Settings actions. */
	public SettingsActions(Services services, Catalog catalog, Access access, Executor executor) {
		this.services = services;
		this.catalog = catalog;
		this.access = access;
		this.executor = executor;
	}

	/** Returns a fresh working copy of the live configuration. */
	public SettingsDraft draft() {
		// The draft is given the locale codes of the available languages. This list is empty
		// before I18nService is initialized.
		return SettingsDraft.of(
			services.config(),
			languages().stream().map(Language::locale).toList());
	}

	/** Returns the available interface languages, by display name. */
	public List<Language> languages() {
		// If the i18n service is not ready, the selector gets no choices instead of failing.
		if (!I18nService.isInitialized()) {
			return List.of();
		}
		List<Language> languages = new ArrayList<>();
		for (LanguageInfo info : I18nService.getInstance().getAvailableLanguages()) {
			languages.add(new Language(info.locale(), info.displayName()));
		}
		// Names are compared ignoring case. List.sort is stable, so names that compare equal keep
		// the order the service returned them in.
		languages.sort(Comparator.comparing(Language::name, String.CASE_INSENSITIVE_ORDER));
		return languages;
	}

	/**
	 * Checks a draft for saving and, when it may be saved, returns the confirmation naming exactly the
	 * fields changed.
	 *
	 * @param draft the operator's edits
	 * @return the prepared save, or the reason it was refused
	 */
	public Prepared<SettingsDraft> prepareSave(SettingsDraft draft) {
		// This check only decides whether to show the dialog. The commit requires the permission
		// again on the executor.
		if (!access.can("zallara.settings")) {
			return Prepared.refused(Result.error("ui.status.denied"));
		}
		if (draft.earlyPluginChanged()) {
			// The mode switch has its own confirmation flow; a save must not change it.
			return Prepared.refused(Result.warn("ui.status.unavailable"));
		}
		if (!draft.valid()) {
			return Prepared.refused(Result.warn("ui.status.settingsInvalid"));
		}
		Set<SettingField> changed = draft.changed();
		if (changed.isEmpty()) {
			return Prepared.refused(Result.info("ui.status.settingsUnchanged"));
		}
		// Each changed field is listed by its label, and a field that applies only on restart is
		// wrapped in the itemRestart phrase.
		List<Object> items = changed.stream()
			.map(field -> field.restart()
				? (Object) Phrase.of("ui.settings.itemRestart", Phrase.of(field.labelKey()))
				: Phrase.of(field.labelKey()))
			.toList();
		Dialog dialog = Dialog.of(
			Phrase.of("ui.dialog.saveSettings.title"),
			Phrase.of(draft.needsRestart() ? "ui.dialog.saveSettings.bodyRestart" : "ui.dialog.saveSettings.body"),
			items,
			Phrase.of("ui.dialog.saveSettings.confirm"));
		return Prepared.of(draft, dialog);
	}

	/**
	 * Commits the confirmed draft to the configuration and notifies the live services.
	 *
	 * @param draft the approved draft
	 * @return the settings status
	 */
	public CompletableFuture<Result> save(SettingsDraft draft) {
		return CompletableFuture.supplyAsync(() -> {
			access.require("zallara.settings");
			// The commit repeats the prepare checks and does not rely on prepareSave having run on
			// this draft.
			if (draft.earlyPluginChanged()) {
				return Result.warn("ui.status.unavailable");
			}
			if (!draft.valid()) {
				return Result.warn("ui.status.settingsInvalid");
			}
			// Captured before the write, so the status reflects the draft as it was confirmed.
			boolean needsRestart = draft.needsRestart();
			try {
				services.config().applyDraft(draft.config());
			} catch (IllegalStateException concurrent) {
				// A concurrent edit is recognised only by this message prefix, and a null message
				// counts as empty. Any other IllegalStateException is reported as a generic save
				// failure.
				return Objects.toString(concurrent.getMessage(), "").startsWith("Configuration changed concurrently")
					? Result.error("ui.status.settingsConflict")
					: Result.error("ui.status.settingsSaveFailed");
			} catch (IllegalArgumentException refused) {
				return Result.error("ui.status.settingsInvalid");
			}
			try {
				services.configurationChanged();
			} catch (RuntimeException applyFailed) {
				// The write is stored but the live services did not follow it.
				return Result.warn("ui.status.settingsNotApplied");
			}
			// The change event is sent only after the live services accepted the change. When the
			// save is stored but not applied, no event is sent.
			UIEventBus.getInstance().emit(new UIUpdateEvent(UIUpdateEvent.Type.CONFIG_CHANGED));
			return Result.success(needsRestart ? "ui.status.settingsSavedRestart" : "ui.status.settingsSaved");
		}, executor);
	}

	/**
	 * Tests the packs folder the draft names, or the configured one, confined to a local filesystem
	 * path. A UNC or device target is refused.
	 *
	 * @param candidate the draft value, or null or blank for the configured folder
	 * @return the reachability status carrying the mod count when readable
	 */
	public CompletableFuture<Result> testPath(String candidate) {
		return CompletableFuture.supplyAsync(() -> {
			access.require("zallara.settings");
			File target;
			// A null or blank value tests the configured folder, which skips the localFolder
			// checks.
			if (candidate == null || candidate.isBlank()) {
				target = services.modsFolder();
			} else {
				Path resolved = localFolder(candidate);
				if (resolved == null) {
					return Result.error("ui.settings.pathRefused");
				}
				target = resolved.toFile();
			}
			// modsFolder() may return null; that case is reported the same as a missing folder.
			if (target == null || !target.isDirectory()) {
				return Result.error("ui.settings.pathMissing");
			}
			// listFiles returns null on an I/O error, which is counted as 0. The suffix match is
			// case-sensitive, so "A.JAR" is not counted.
			File[] jars = target.listFiles((directory, name) -> name.endsWith(".jar") || name.endsWith(".zip"));
			return Result.success("ui.settings.pathFound", jars == null ? 0 : jars.length);
		}, executor);
	}

	/**
	 * Resolves a candidate to a normalized absolute local path, or refuses: an empty value, a remote
	 * share or a path containing a Windows device name yields {@code null}.
	 */
	@Nullable
	static Path localFolder(String candidate) {
		String text = candidate == null ? "" : candidate.strip();
		// Checked before parsing, because on Windows a UNC string would parse to a share root.
		if (text.isEmpty() || remote(text)) {
			return null;
		}
		Path resolved;
		try {
			// toAbsolutePath resolves a relative value against the working directory and can throw
			// IOError or SecurityException. normalize removes "." and "..", so the device scan
			// sees the components that are actually reached.
			resolved = Path.of(text).toAbsolutePath().normalize();
		} catch (InvalidPathException | IOError | SecurityException unusable) {
			return null;
		}
		// The value is checked again because a relative input can become a share path when the
		// working directory is on a share.
		if (remote(resolved.toString())) {
			return null;
		}
		// Iterating a Path yields name elements only, not the root. For example,
		// "C:\data\aux.log\mods" is refused at "aux.log", and so are "COM1" and "nul.txt".
		for (Path component : resolved) {
			if (DEVICE.matcher(component.toString().strip()).matches()) {
				return null;
			}
		}
		return resolved;
	}

	/** Returns true for a UNC path, with either slash. */
	private static boolean remote(String text) {
		// "//server/share" and "\\server\share" are both treated as remote.
		return text.replace('/', '\\').startsWith("\\\\");
	}

	/** Confirms clearing the caches. */
	public Prepared<Boolean> prepareClearCache() {
		if (!access.can("zallara.cache")) {
			return Prepared.refused(Result.error("ui.status.denied"));
		}
		return Prepared.of(Boolean.TRUE, Dialog.of(
			Phrase.of("ui.dialog.clearCache.title"),
			Phrase.of("ui.dialog.clearCache.body"),
			List.of(),
			Phrase.of("ui.dialog.clearCache.confirm")));
	}

	/** Clears the cache service and the catalog's caches. */
	public CompletableFuture<Result> clearCache() {
		return CompletableFuture.supplyAsync(() -> {
			access.require("zallara.cache");
			CacheService cache = services.cache();
			// Without a cache service nothing is cleared, including the catalog's caches.
			if (cache == null) {
				return Result.error("ui.status.unavailable");
			}
			cache.invalidateAll();
			catalog.clearCaches();
			// The event is sent only after both caches are cleared.
			UIEventBus.getInstance().emit(new UIUpdateEvent(UIUpdateEvent.Type.CACHE_CLEARED));
			return Result.success("ui.status.cacheCleared");
		}, executor);
	}

	/**
	 * The install integration as the stored queue snapshot and the configuration describe it.
	 *
	 * @return the derived install state
	 */
	public InstallState installState() {
		// Singleplayer overrides everything else and reports no copy and not enabled, whatever is
		// stored.
		if (services.singleplayer()) {
			return new InstallState(InstallMode.SINGLEPLAYER, false, false);
		}
		// Presence is read from the stored queue snapshot, which readInstall keeps current. The
		// disk is not checked here.
		boolean copy = catalog.queue().earlyJar();
		boolean enabled = services.config().isEnableEarlyPlugin();
		if (enabled && copy) {
			// WAITING additionally needs the waiting flag from the last readInstall.
			return new InstallState(copyWaiting ? InstallMode.WAITING : InstallMode.AUTOMATIC, true, true);
		}
		return new InstallState(InstallMode.MANUAL, copy, enabled);
	}

	/**
	 * Reads the installed early copy and stores the derived mode and copy presence on the queue
	 * snapshot when they changed.
	 */
	public void readInstall() {
		boolean copy = services.earlyPluginInstalled();
		// The waiting state is only queried when a copy is installed.
		copyWaiting = copy && services.earlyCopyWaiting();
		QueueSnapshot queue = catalog.queue();
		// The snapshot mode has no WAITING; that state is kept only in copyWaiting.
		QueueSnapshot.Mode mode = services.singleplayer()
			? QueueSnapshot.Mode.SINGLEPLAYER
			: services.config().isEnableEarlyPlugin() && copy
				? QueueSnapshot.Mode.AUTOMATIC
				: QueueSnapshot.Mode.MANUAL;
		// The snapshot is written only when presence or mode differs, and every other snapshot
		// field is carried over unchanged.
		if (queue.earlyJar() != copy || queue.mode() != mode) {
			catalog.storeQueue(new QueueSnapshot(queue.pending(), queue.history(), mode, copy, queue.failed(),
				queue.readAt()));
		}
	}

	/**
	 * Re-reads the install state on demand; the future completes with {@code null}.
	 */
	public CompletableFuture<Result> refreshInstall() {
		return CompletableFuture.supplyAsync(() -> {
			// Only the general UI permission is needed, and the future completes with null instead
			// of a Result.
			access.require("zallara.ui");
			readInstall();
			return null;
		}, executor);
	}

	/**
	 * Confirms enabling automatic install; refused in singleplayer.
	 */
	public Prepared<Boolean> prepareEnableAutoInstall() {
		if (!access.can("zallara.enable")) {
			return Prepared.refused(Result.error("ui.status.denied"));
		}
		if (services.singleplayer()) {
			return Prepared.refused(Result.warn("ui.status.autoInstallSingleplayer"));
		}
		return Prepared.of(Boolean.TRUE, Dialog.of(
			Phrase.of("ui.settings.confirm.modeOn.title"),
			Phrase.of("ui.settings.confirm.modeOn.body"),
			List.of(),
			Phrase.of("ui.settings.confirm.modeOn.confirm")));
	}

	/**
	 * Commits the mode switch to "on": installs the early copy, then enables it in the configuration.
	 *
	 * @return the resulting status
	 * @throws SecurityException when the operator lacks the enable capability, also when it was
	 *     revoked during the copy
	 */
	public CompletableFuture<Result> enableAutoInstall() {
		return CompletableFuture.supplyAsync(() -> {
			access.require("zallara.enable");
			if (services.singleplayer()) {
				// Re-checked here: a world may have been opened since the confirmation.
				return Result.warn("ui.status.autoInstallSingleplayer");
			}
			try {
				// The copy is installed first, so the configuration is switched on only after a
				// successful copy.
				Path installed = services.installEarlyCopy();
				// The capability may have been revoked during the copy.
				access.require("zallara.enable");
				services.config().setEnableEarlyPlugin(true);
				// The reported destination is the copy's folder, or the path itself when it has no
				// parent.
				return applyAutoInstall(installed.getParent() == null ? installed.toString() : installed.getParent().toString());
			} catch (SecurityException revoked) {
				throw revoked;
			} catch (IOException | RuntimeException failed) {
				// When the exception has no message, its simple class name is shown instead.
				return Result.error("ui.status.autoInstallFailed", Objects.toString(failed.getMessage(), failed.getClass().getSimpleName()));
			}
		}, executor);
	}

	/**
	 * Confirms turning automatic install off.
	 */
	public Prepared<Boolean> prepareDisableAutoInstall() {
		if (!access.can("zallara.disable")) {
			return Prepared.refused(Result.error("ui.status.denied"));
		}
		return Prepared.of(Boolean.TRUE, Dialog.of(
			Phrase.of("ui.settings.confirm.modeOff.title"),
			Phrase.of("ui.settings.confirm.modeOff.body"),
			List.of(),
			Phrase.of("ui.settings.confirm.modeOff.confirm")));
	}

	/**
	 * Commits the mode switch to "off" in the configuration.
	 *
	 * @return the resulting status
	 * @throws SecurityException when the operator lacks the disable capability
	 */
	public CompletableFuture<Result> disableAutoInstall() {
		return CompletableFuture.supplyAsync(() -> {
			access.require("zallara.disable");
			try {
				// Only the configuration flag changes here. The readInstall that follows reports
				// whatever copy is present.
				services.config().setEnableEarlyPlugin(false);
				return applyAutoInstall(null);
			} catch (SecurityException revoked) {
				throw revoked;
			} catch (RuntimeException failed) {
				return Result.error("ui.status.autoInstallFailed", Objects.toString(failed.getMessage(), failed.getClass().getSimpleName()));
			}
		}, executor);
	}

	/** Notifies the live services of the mode change, re-reads the install state and reports. */
	private Result applyAutoInstall(@Nullable String destination) {
		// The outcome is read back from the configuration and not assumed from the requested
		// direction.
		boolean enabled = services.config().isEnableEarlyPlugin();
		boolean applied = true;
		try {
			services.configurationChanged();
		} catch (RuntimeException applyFailed) {
			applied = false;
		}
		// The install state is re-read and the event is sent even when the live services failed to
		// apply the change.
		readInstall();
		UIEventBus.getInstance().emit(new UIUpdateEvent(UIUpdateEvent.Type.CONFIG_CHANGED));
		if (!applied) {
			return Result.warn("ui.status.settingsNotApplied");
		}
		return enabled
			? Result.success("ui.status.autoInstallOn", destination == null ? "" : destination)
			: Result.success("ui.status.autoInstallOff");
	}

	/** Returns true when the draft is outdated against the live configuration. */
	public boolean outdated(SettingsDraft draft) {
		// A null draft is never outdated.
		return draft != null && draft.outdated(services.config());
	}

	/** Returns the ignored mod identifiers. */
	public List<String> ignored() {
		return services.config().getIgnoredMods();
	}

	/** Returns the persisted CurseForge mapping, as key and spec. */
	public Map<String, String> mappings() {
		return services.config().getCurseforgeMapping();
	}

	/** Returns the persisted pack-creator name patterns. */
	public List<String> generated() {
		return services.config().getGeneratedPacks();
	}

	/**
	 * Removes one ignored mod identifier.
	 *
	 * @param identifier the entry, verbatim from {@link #ignored()}
	 * @return the status of the removal
	 */
	public CompletableFuture<Result> removeIgnored(String identifier) {
		return CompletableFuture.supplyAsync(() -> {
			access.require("zallara.ignore");
			PluginConfig config = services.config();
			// Presence is matched ignoring case. A null or absent identifier reports no change and
			// writes nothing.
			if (identifier == null || config.getIgnoredMods().stream().noneMatch(identifier::equalsIgnoreCase)) {
				return Result.info("ui.status.listUnchanged");
			}
			config.removeIgnoredMod(identifier);
			return Result.success("ui.status.ignoredRemoved", identifier);
		}, executor);
	}

	/**
	 * Removes one CurseForge mapping.
	 *
	 * @param key the mapping key, verbatim from {@link #mappings()}
	 * @return the status of the removal
	 */
	public CompletableFuture<Result> removeMapping(String key) {
		return CompletableFuture.supplyAsync(() -> {
			access.require("zallara.mapping");
			// A null result from the removal is taken to mean there was no such key.
			if (key == null || services.config().removeCurseforgeMapping(key) == null) {
				return Result.info("ui.status.listUnchanged");
			}
			return Result.success("ui.status.mappingRemoved", key);
		}, executor);
	}

	/**
	 * Adds one pack-creator name pattern and rescans. A rejected pattern and a duplicate are both
	 * reported.
	 *
	 * @param pattern the pattern entry
	 * @return the status of the addition
	 */
	public CompletableFuture<Result> addGenerated(String pattern) {
		return CompletableFuture.supplyAsync(() -> {
			access.require("zallara.ignore");
			// Null becomes "" and surrounding whitespace is stripped. addGeneratedPack signals a
			// rejected pattern with IllegalArgumentException.
			String value = pattern == null ? "" : pattern.strip();
			final boolean added;
			try {
				added = services.config().addGeneratedPack(value);
			} catch (IllegalArgumentException rejected) {
				return Result.error("ui.status.patternInvalid", value);
			}
			// The catalog is rescanned only when the list actually changed.
			if (!added) {
				return Result.info("ui.status.patternExists", value);
			}
			catalog.rescan();
			return Result.success("ui.status.patternAdded", value);
		}, executor);
	}

	/**
	 * Removes one pack-creator name pattern and rescans.
	 *
	 * @param pattern the entry, verbatim from {@link #generated()}
	 * @return the status of the removal
	 */
	public CompletableFuture<Result> removeGenerated(String pattern) {
		return CompletableFuture.supplyAsync(() -> {
			access.require("zallara.ignore");
			// The value is stripped the same way as on addition, so an entry added with
			// surrounding spaces can still be removed.
			String value = pattern == null ? "" : pattern.strip();
			if (!services.config().removeGeneratedPack(value)) {
				return Result.info("ui.status.listUnchanged");
			}
			catalog.rescan();
			return Result.success("ui.status.patternRemoved", value);
		}, executor);
	}
}
