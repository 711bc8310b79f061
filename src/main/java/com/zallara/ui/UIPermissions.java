/*
 * Maps UI action names to permission nodes and decides whether a player, or a permission
 * predicate, allows them. Every check first requires VIEW. can then accepts a null or VIEW request
 * outright and otherwise needs the specific node. authorizeAction uses ACTIONS for mutating
 * actions and falls back to the READ_ACTIONS whitelist, so a name found in neither is refused.
 */
package com.zallara.ui;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** Central action-to-permission policy. Unknown mutating actions fail closed. */
public final class UIPermissions {

    public static final String VIEW = "zallara.ui";
    public static final String CHECK = "zallara.check";
    public static final String APPLY = "zallara.apply";
    public static final String SETTINGS = "zallara.settings";
    public static final String CACHE = "zallara.cache";
    public static final String MAPPING = "zallara.mapping";
    public static final String IGNORE = "zallara.ignore";
    public static final String ROLLBACK = "zallara.rollback";
    public static final String ENABLE = "zallara.enable";
    public static final String DISABLE = "zallara.disable";

    /**
     * Map.ofEntries builds an immutable map and throws at class initialization if a key appears
     * twice.
     */
    private static final Map<String, String> ACTIONS = Map.ofEntries(
            Map.entry("Refresh", CHECK),
            Map.entry("UpdateAll", APPLY), Map.entry("UpdateSelected", APPLY), Map.entry("UpdateMod", APPLY),
            Map.entry("InstallFile", APPLY), Map.entry("ToggleDisable", APPLY),
            Map.entry("GenerateScripts", APPLY), Map.entry("CancelPending", APPLY),
            Map.entry("Rollback", ROLLBACK),
            Map.entry("SaveSettings", SETTINGS), Map.entry("EditSetting", SETTINGS),
            Map.entry("TestPath", SETTINGS),
            Map.entry("EnableAutoInstall", ENABLE), Map.entry("DisableAutoInstall", DISABLE),
            Map.entry("ClearCache", CACHE),
            Map.entry("SaveMapping", MAPPING), Map.entry("ConfirmProject", MAPPING),
            Map.entry("RemoveMapping", MAPPING),
            Map.entry("ToggleIgnore", IGNORE), Map.entry("PinVersion", IGNORE), Map.entry("UnpinVersion", IGNORE),
            Map.entry("SetProjectPolicy", IGNORE), Map.entry("RemoveIgnored", IGNORE),
            Map.entry("AddGenerated", IGNORE), Map.entry("RemoveGenerated", IGNORE));

    /**
     * These actions need only VIEW; Set.of likewise rejects duplicate names.
     */
    private static final Set<String> READ_ACTIONS = Set.of(
            "Close", "Nav", "Select", "Tab", "Filter", "Chip", "Sort", "Query", "Search", "Page",
            "ShowMore", "Category", "Retry", "RetrySearch", "RetryQueue", "Link", "Help", "Dismiss",
            "Pick", "PickAll", "SettingsGroup", "DiscardSettings", "AboutLink",
            "ConfirmAction", "CancelAction");

    private UIPermissions() {}

    public static boolean can(PlayerRef player, String permission) {
        // Example: can(p, "zallara.apply") needs both zallara.ui and zallara.apply, while can(p,
        // null) needs only zallara.ui.
        return player != null && player.isValid() && player.hasPermission(VIEW)
                && (permission == null || VIEW.equals(permission) || player.hasPermission(permission));
    }

    /**
     * Returns null for read-only or unknown actions.
     */
    public static String permissionFor(String action) { return ACTIONS.get(action); }

    public static boolean isReadAction(String action) { return READ_ACTIONS.contains(action); }

    public static boolean authorizeAction(Predicate<String> permissions, String action) {
        if (action == null || !permissions.test(VIEW)) return false;
        String required = permissionFor(action);
        // Examples: "Rollback" tests zallara.rollback; "Sort" has no mapping but is a read action,
        // so true; an unlisted "Foo" gives false.
        return required != null ? permissions.test(required) : READ_ACTIONS.contains(action);
    }
}
