/*
 * Enumerates the page actions, pairing each constant with a string name that parse looks up and a
 * flag saying whether the action must be confirmed first. parse maps a name back to its constant
 * by scanning every constant in declaration order, and yields null when nothing matches.
 * Confirmation's constructor rejects any action whose flag is false.
 */
package com.zallara.ui.page;

/** Interactive page actions, each with its wire name and whether it needs confirmation. */
public enum Action {
    CLOSE("Close", false),
    NAV("Nav", false),
    SELECT("Select", false),
    TAB("Tab", false),
    FILTER("Filter", false),
    CHIP("Chip", false),
    SORT("Sort", false),
    QUERY("Query", false),
    SEARCH("Search", false),
    PAGE("Page", false),
    SHOW_MORE("ShowMore", false),
    CATEGORY("Category", false),
    RETRY("Retry", false),
    RETRY_SEARCH("RetrySearch", false),
    RETRY_QUEUE("RetryQueue", false),
    LINK("Link", false),
    HELP("Help", false),
    DISMISS("Dismiss", false),
    PICK("Pick", false),
    PICK_ALL("PickAll", false),
    SETTINGS_GROUP("SettingsGroup", false),
    DISCARD_SETTINGS("DiscardSettings", false),
    TEST_PATH("TestPath", false),
    /**
     * The wire names here are "ConfirmAction" and "CancelAction", not the constant names, so
     * parse("Confirm") returns null.
     */
    CONFIRM("ConfirmAction", false),
    CANCEL("CancelAction", false),
    REFRESH("Refresh", false),
    UPDATE_ALL("UpdateAll", true),
    UPDATE_SELECTED("UpdateSelected", true),
    UPDATE_MOD("UpdateMod", true),
    INSTALL_FILE("InstallFile", true),
    TOGGLE_DISABLE("ToggleDisable", true),
    TOGGLE_IGNORE("ToggleIgnore", false),
    PIN_VERSION("PinVersion", true),
    UNPIN_VERSION("UnpinVersion", true),
    SET_PROJECT_POLICY("SetProjectPolicy", true),
    SAVE_MAPPING("SaveMapping", false),
    CONFIRM_PROJECT("ConfirmProject", true),
    CLEAR_CACHE("ClearCache", true),
    GENERATE_SCRIPTS("GenerateScripts", true),
    CANCEL_PENDING("CancelPending", true),
    ROLLBACK("Rollback", true),
    EDIT_SETTING("EditSetting", false),
    SAVE_SETTINGS("SaveSettings", true),
    ENABLE_AUTO_INSTALL("EnableAutoInstall", true),
    DISABLE_AUTO_INSTALL("DisableAutoInstall", true),
    ABOUT_LINK("AboutLink", false),
    REMOVE_IGNORED("RemoveIgnored", false),
    REMOVE_MAPPING("RemoveMapping", false),
    ADD_GENERATED("AddGenerated", false),
    REMOVE_GENERATED("RemoveGenerated", false);

    /**
     * parse compares this with exact, case-sensitive equals, so "close" does not match CLOSE; if
     * two constants shared a name, parse would return the first declared.
     */
    private final String wire;
    private final boolean confirm;

    Action(String wire, boolean confirm) {
        this.wire = wire;
        this.confirm = confirm;
    }

    public String wire() { return wire; }

    /**
     * When this is false, building a Confirmation for the action throws IllegalArgumentException.
     */
    public boolean needsConfirmation() { return confirm; }

    /** Returns null for a null or unknown wire value. */
    public static Action parse(String wire) {
        // A null name returns here; an unknown name such as "Unknown" runs through the whole loop
        // and also returns null, so callers must check for null.
        if (wire == null) return null;
        // values() returns a new array on each call, so each parse copies and scans all constants.
        for (Action action : values()) {
            if (action.wire.equals(wire)) return action;
        }
        return null;
    }
}
