package com.zallara.ui.action;

import com.zallara.config.PluginConfig;

import java.util.Locale;

/**
 * Every control on the Settings screen mapped to the {@link com.zallara.config.PluginConfig}
 * key it edits, its {@link Group}, its {@link Kind} and the localization keys it renders with.
 * The mapper builds its field descriptor from these (label/hint/unit key, kind, bounds and channel
 * all live here), and a save is authorized field-by-field through {@link #configKey()}.
 *
 * <p>Several controls share a key: three channel toggles map {@code releaseTypesAllowed}, and a
 * toggle and a number both map {@code checkIntervalHours}. Numeric fields carry their
 * {@link PluginConfig#bounds(String) authoritative bounds}.
 *
 * <p>{@link #restart()} marks every field whose change takes effect only on restart.
 */
public enum SettingField {

	/** Startup update check — {@code autoUpdateOnStartup}. */
	AUTO_CHECK("autoUpdateOnStartup", Kind.TOGGLE, Group.CHECKS, false),
	/** Periodic re-check — {@code checkIntervalHours}. */
	PERIODIC_CHECK("checkIntervalHours", Kind.TOGGLE, Group.CHECKS, false),
	/** Hours between re-checks — {@code checkIntervalHours}, bounded by {@link PluginConfig#bounds}. */
	CHECK_INTERVAL("checkIntervalHours", Kind.NUMBER, Group.CHECKS, false),
	/** Notify on available updates — {@code notifyOnAvailableUpdates}. */
	NOTIFY("notifyOnAvailableUpdates", Kind.TOGGLE, Group.CHECKS, false),
	/** Automatic download — {@code autoDownloadUpdates}. */
	AUTO_DOWNLOAD("autoDownloadUpdates", Kind.TOGGLE, Group.CHECKS, false),

	/** Early auto-install — {@code enableEarlyPlugin}; the mode switch. */
	EARLY_PLUGIN("enableEarlyPlugin", Kind.TOGGLE, Group.INSTALL, false),
	/** Packs folder — {@code modsFolderPath}; takes effect on restart. */
	MODS_FOLDER("modsFolderPath", Kind.TEXT, Group.INSTALL, true),

	/** Stable channel — {@code releaseTypesAllowed}. */
	RELEASE("releaseTypesAllowed", Kind.CHANNEL, Group.CHANNELS, false),
	/** Beta channel — {@code releaseTypesAllowed}. */
	BETA("releaseTypesAllowed", Kind.CHANNEL, Group.CHANNELS, false),
	/** Alpha channel — {@code releaseTypesAllowed}. */
	ALPHA("releaseTypesAllowed", Kind.CHANNEL, Group.CHANNELS, false),
	/** Game-version filter — {@code gameVersionFilter}. */
	GAME_VERSION("gameVersionFilter", Kind.TEXT, Group.CHANNELS, false),

	/** Connection timeout — {@code connectionTimeoutSeconds}, bounded. */
	CONNECTION_TIMEOUT("connectionTimeoutSeconds", Kind.NUMBER, Group.NETWORK, false),
	/** Read timeout — {@code readTimeoutSeconds}, bounded. */
	READ_TIMEOUT("readTimeoutSeconds", Kind.NUMBER, Group.NETWORK, false),
	/** Retries — {@code maxRetries}, bounded. */
	MAX_RETRIES("maxRetries", Kind.NUMBER, Group.NETWORK, false),
	/** Concurrent downloads — {@code maxConcurrentDownloads}, bounded. */
	MAX_DOWNLOADS("maxConcurrentDownloads", Kind.NUMBER, Group.NETWORK, false),
	/** CurseForge bulk API — {@code enableBulkApi}; takes effect on restart. */
	BULK_API("enableBulkApi", Kind.TOGGLE, Group.NETWORK, true),
	/** Fallback resolution — {@code enableFallback}. */
	FALLBACK("enableFallback", Kind.TOGGLE, Group.NETWORK, false),

	/** Debug logging — {@code debugMode}. */
	DEBUG("debugMode", Kind.TOGGLE, Group.ADVANCED, false),
	/** Interface language — {@code language}; a selector over the available languages. */
	LANGUAGE("language", Kind.CHOICE, Group.ADVANCED, false);

	/** The configuration key every save authorizes against. */
	private final String configKey;
	/** The control kind the mapper renders. */
	private final Kind kind;
	/** The navigation group the field belongs to. */
	private final Group group;
	/** Whether the change takes effect only on restart. */
	private final boolean restart;

	SettingField(String configKey, Kind kind, Group group, boolean restart) {
		this.configKey = configKey;
		this.kind = kind;
		this.group = group;
		this.restart = restart;
	}

	/** Returns the configuration key every save authorizes against. */
	public String configKey() { return configKey; }

	/** Returns the control kind the mapper renders. */
	public Kind kind() { return kind; }

	/** Returns the navigation group the field belongs to. */
	public Group group() { return group; }

	/** Returns whether the change takes effect only on restart. */
	public boolean restart() { return restart; }

	/** Returns the wire field id (camelCase of the constant name) this field is addressed by. */
	public String wire() {
		// The id is the constant name lowercased, with underscores dropped and each following
		// letter uppercased. For example, CHECK_INTERVAL gives "checkInterval", MAX_DOWNLOADS
		// gives "maxDownloads" and DEBUG gives "debug".
		StringBuilder id = new StringBuilder();
		boolean upper = false;
		// Lowercasing with Locale.ROOT keeps the ids and the localization keys built from them the
		// same under any default locale, such as one with a dotless i.
		for (char c : name().toLowerCase(Locale.ROOT).toCharArray()) {
			// A run of underscores produces a single uppercase letter, and a trailing underscore
			// produces nothing.
			if (c == '_') {
				upper = true;
				continue;
			}
			id.append(upper ? Character.toUpperCase(c) : c);
			upper = false;
		}
		return id.toString();
	}

	/** Returns the label localization key the mapper renders. */
	public String labelKey() { return "ui.settings.label." + wire(); }

	/** Returns the hint localization key, whether or not the control carries one. */
	public String hintKey() { return "ui.settings.hint." + wire(); }

	/** Returns the unit localization key, whether or not the control carries one. */
	public String unitKey() { return "ui.settings.unit." + wire(); }

	/** Returns the release channel a CHANNEL field carries, or {@code null}. */
	public String channel() { return kind == Kind.CHANNEL ? name().toLowerCase(Locale.ROOT) : null; }

	/** Returns the authoritative bounds a NUMBER field is held to, or {@code null}. */
	public PluginConfig.Bounds bounds() {
		// Toggles, text, channels and choices have no bounds, so PERIODIC_CHECK returns null even
		// though it shares a key with CHECK_INTERVAL.
		if (kind != Kind.NUMBER) {
			return null;
		}
		// CHECK_INTERVAL raises the declared minimum to at least 1 and keeps the maximum. A
		// declared range of 0..168 becomes 1..168, while 3..168 stays 3..168.
		PluginConfig.Bounds declared = PluginConfig.bounds(configKey);
		// The interval never goes below one hour.
		return this == CHECK_INTERVAL ? new PluginConfig.Bounds(Math.max(1L, declared.min()), declared.max()) : declared;
	}

	/**
	 * Returns the permission required to set this field to {@code value}, or {@code null} when the
	 * field is ungated. The mode switch is gated in both directions.
	 */
	public String permissionFor(boolean value) {
		// Only the mode switch is gated, and each direction has its own permission. These are the
		// same permissions the enable and disable actions require.
		if (this == EARLY_PLUGIN) {
			return value ? "zallara.enable" : "zallara.disable";
		}
		return null;
	}

	/** Resolves a field by its wire id. */
	public static SettingField parse(String wire) {
		// Both null and an unknown id return null, so callers must treat null as "no such field".
		if (wire == null) {
			return null;
		}
		for (var field : values()) {
			if (field.wire().equals(wire)) {
				return field;
			}
		}
		return null;
	}

	/** The navigation group a field belongs to. */
	public enum Group {
		/**
		 * LISTS and ABOUT are navigation panes that no SettingField belongs to.
		 */
		CHECKS, INSTALL, CHANNELS, NETWORK, LISTS, ADVANCED, ABOUT;

		/** Returns the wire id a sidebar item carries. */
		public String wire() { return name().toLowerCase(Locale.ROOT); }

		/** Returns the title localization key a pane renders. */
		public String titleKey() { return "ui.settings.group." + wire(); }

		/** Resolves a group by its wire id. */
		public static Group parse(String wire) {
			// A null id matches no group and returns null, because equals(null) is false.
			for (var group : values()) {
				if (group.wire().equals(wire)) {
					return group;
				}
			}
			return null;
		}
	}

	/** The control kinds the mapper renders. */
	public enum Kind {
		/** A boolean switch. */
		TOGGLE,
		/** A number with a unit and bounds. */
		NUMBER,
		/** A free-text input. */
		TEXT,
		/** A release-channel choice affecting resolution. */
		CHANNEL,
		/** A selection among a bounded enumeration. */
		CHOICE
	}
}
