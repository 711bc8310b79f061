/*
 * Holds the element selectors that the settings view uses, so that code and markup agree on a
 * single spelling for each id. The fixed constants fall into two sets. Page-level ids address
 * single elements of the settings document. Row field names are looked up inside a loaded row's
 * markup. Per-group ids come from four switches over SettingField.Group, and every group selector
 * starts with "#Set".
 */
package com.zallara.ui.view;

import com.zallara.ui.action.SettingField;

/// Element selectors of the settings page
final class SettingsSel {

    /**
     * The navigation list and its wrapper, the scrolling area, the locked overlay and the dirty
     * bar with its discard and save buttons are single elements of the page.
     */
    static final String NAV = "#SetNav";
    static final String NAV_WRAP = "#SetNavWrap";
    static final String SCROLL = "#SetScroll";
    static final String LOCKED = "#SetLocked";
    static final String DIRTY = "#SetDirty";
    static final String DIRTY_TEXT = "#SetDirtyText";
    static final String DISCARD = "#SetDiscard";
    static final String SAVE = "#SetSave";
    /**
     * Six install-mode option elements, each with its own id.
     */
    static final String MODE_AUTO = "#ModeAuto";
    static final String MODE_COPY = "#ModeCopy";
    static final String MODE_INACTIVE = "#ModeInactive";
    static final String MODE_SINGLE = "#ModeSingle";
    static final String MODE_ENABLE = "#ModeEnable";
    static final String MODE_DISABLE = "#ModeDisable";
    /**
     * The path check result area, with a text element and separate ok and bad elements, so the
     * view can show one state and hide the other.
     */
    static final String PATH_RESULT = "#PathResult";
    static final String PATH_TEXT = "#PathText";
    static final String PATH_OK = "#PathOk";
    static final String PATH_BAD = "#PathBad";
    /**
     * The three editable lists each follow a head, rows and empty pattern. The view can show
     * either the rows container or the empty placeholder under the head.
     */
    static final String IGNORED_HEAD = "#SetIgnoredHead";
    static final String IGNORED_ROWS = "#SetIgnoredRows";
    static final String IGNORED_EMPTY = "#SetIgnoredEmpty";
    static final String MAPPING_HEAD = "#SetMappingHead";
    static final String MAPPING_ROWS = "#SetMappingRows";
    static final String MAPPING_EMPTY = "#SetMappingEmpty";
    static final String PACK_HEAD = "#SetPackHead";
    static final String PACK_ROWS = "#SetPackRows";
    static final String PACK_EMPTY = "#SetPackEmpty";
    /**
     * One add input, one add button and one error element serve list additions. None of these ids
     * names a particular list.
     */
    static final String ADD_INPUT = "#ListAddInput";
    static final String ADD = "#ListAdd";
    static final String ADD_ERROR = "#ListAddError";
    /// About card
    static final String ABOUT_NAME = "#AboutName";
    static final String ABOUT_VERSION = "#AboutVersion";
    static final String ABOUT_TAGLINE = "#AboutTagline";
    static final String ABOUT_LINK = "#AboutLink";
    static final String ABOUT_CREDITS = "#AboutCredits";
    /// Field names inside row markup
    static final String LABEL = "#Label";
    static final String LABEL_ON = "#LabelOn";
    static final String OFF = "#Off";
    static final String ON = "#On";
    static final String DOT = "#Dot";
    static final String BUTTON = "#Button";
    static final String TITLE = "#Title";
    static final String INTRO = "#Intro";
    static final String BODY = "#Body";
    static final String COUNT = "#Count";
    static final String PILL = "#Pill";
    static final String STEPS = "#Steps";
    static final String DESCRIPTION = "#Description";
    static final String ERROR = "#Error";
    static final String RESTART = "#Restart";
    static final String SWITCH = "#Switch";
    static final String INPUT = "#Input";
    static final String INVALID = "#Invalid";
    static final String UNIT = "#Unit";
    static final String ACTION = "#Action";
    static final String NAME = "#Name";
    static final String DETAIL = "#Detail";
    static final String REMOVE = "#Remove";

    /**
     * Holds only constants and static lookups and is never instantiated.
     */
    private SettingsSel() {
    }

    /// Group navigation entry
    static String nav(SettingField.Group group) {
        // Each of the four switches lists every group with no default, so adding a group will not
        // compile until nav, card, head and rows all map it.
        return switch (group) {
            case CHECKS -> "#SetGroupChecks";
            case INSTALL -> "#SetGroupInstall";
            case CHANNELS -> "#SetGroupChannels";
            case NETWORK -> "#SetGroupNetwork";
            case LISTS -> "#SetGroupLists";
            case ADVANCED -> "#SetGroupAdvanced";
            case ABOUT -> "#SetGroupAbout";
        };
    }

    /// Group card
    static String card(SettingField.Group group) {
        // The card id is the group name after "#Set", for example CHECKS gives "#SetChecks". The
        // head and rows ids add a suffix to that same stem.
        return switch (group) {
            case CHECKS -> "#SetChecks";
            case INSTALL -> "#SetInstall";
            case CHANNELS -> "#SetChannels";
            case NETWORK -> "#SetNetwork";
            case LISTS -> "#SetLists";
            case ADVANCED -> "#SetAdvanced";
            case ABOUT -> "#SetAbout";
        };
    }

    /// Group card header
    static String head(SettingField.Group group) {
        return switch (group) {
            case CHECKS -> "#SetChecksHead";
            case INSTALL -> "#SetInstallHead";
            case CHANNELS -> "#SetChannelsHead";
            case NETWORK -> "#SetNetworkHead";
            case LISTS -> "#SetListsHead";
            case ADVANCED -> "#SetAdvancedHead";
            case ABOUT -> "#SetAboutHead";
        };
    }

    /// Group card rows
    static String rows(SettingField.Group group) {
        // This lookup can return null. Callers must check for null before appending rows, because
        // LISTS and ABOUT build their content without the generic row list.
        return switch (group) {
            case CHECKS -> "#SetChecksRows";
            case INSTALL -> "#SetInstallRows";
            case CHANNELS -> "#SetChannelsRows";
            case NETWORK -> "#SetNetworkRows";
            case ADVANCED -> "#SetAdvancedRows";
            // LISTS and ABOUT have no generic rows container
            case LISTS, ABOUT -> null;
        };
    }

}
