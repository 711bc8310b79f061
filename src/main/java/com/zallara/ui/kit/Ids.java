/*
 * Holds the layout's element ids as string constants, each a '#'-prefixed name, and builds
 * compound selectors from them. The in method joins a scope and nested ids with spaces, item
 * appends a bracketed row index, and the three-argument item adds a child inside that row. Every
 * piece passes through the private id check before it is joined, so a malformed id fails with
 * IllegalArgumentException when the selector is built rather than producing a bad selector. The
 * class holds no state, and all its members are static.
 */
package com.zallara.ui.kit;

/**
 * Element identifiers used from both the layout and the code that addresses it.
 *
 * <p>Kept in one place so that renaming an element is a single edit, and so
 * that selectors are assembled and checked in one place rather than inline.
 */
public final class Ids {

    /**
     * Private so the class is never instantiated; it only serves static constants and methods.
     */
    private Ids() {}

    // --- Shell --------------------------------------------------------------
    public static final String ROOT = "#Root";
    public static final String BACKDROP = "#Backdrop";
    public static final String SHELL = "#Shell";

    // --- Sidebar ------------------------------------------------------------
    public static final String SIDEBAR = "#Sidebar";
    public static final String BRAND = "#Brand";
    public static final String BRAND_NAME = "#BrandName";
    public static final String BRAND_CAPTION = "#BrandCaption";
    public static final String NAV_OVERVIEW = "#NavOverview";
    public static final String NAV_INSTALLED = "#NavInstalled";
    public static final String NAV_UPDATES = "#NavUpdates";
    public static final String NAV_BROWSE = "#NavBrowse";
    public static final String NAV_SETTINGS = "#NavSettings";
    public static final String MODE_CARD = "#ModeCard";
    public static final String MODE_DOT = "#ModeDot";
    public static final String MODE_TITLE = "#ModeTitle";
    public static final String MODE_TEXT = "#ModeText";
    public static final String MODE_HELP = "#ModeHelp";
    public static final String VERSION = "#Version";

    // --- Content ------------------------------------------------------------
    public static final String MAIN = "#Main";
    public static final String HEADER = "#Header";
    public static final String SECTION_TITLE = "#SectionTitle";
    public static final String SECTION_SUBTITLE = "#SectionSubtitle";

    public static final String HEADER_ACTIONS = "#HeaderActions";

    public static final String ACT_CHECK_WRAP = "#ActCheckWrap";
    public static final String ACT_CHECK = "#ActCheck";
    public static final String ACT_CHECK_ICON = "#ActCheckIcon";
    public static final String ACT_CHECK_BUSY = "#ActCheckBusy";

    public static final String ACT_UPDATE_ALL_WRAP = "#ActUpdateAllWrap";
    public static final String ACT_UPDATE_ALL = "#ActUpdateAllBtn";
    public static final String ACT_UPDATE_ALL_ICON = "#ActUpdateAllIcon";

    public static final String CLOSE_BUTTON = "#CloseButton";

    public static final String SECTIONS = "#Sections";
    public static final String OVERVIEW = "#Overview";
    public static final String INSTALLED = "#Installed";
    public static final String UPDATES = "#Updates";
    public static final String BROWSE = "#Browse";
    public static final String SETTINGS = "#Settings";

    // --- Status rail --------------------------------------------------------
    public static final String STATUS_BAR = "#StatusBar";
    public static final String STATUS_ICONS = "#StatusIcons";
    public static final String STATUS_ICON_INFO = "#StatusIconInfo";
    public static final String STATUS_ICON_OK = "#StatusIconOk";
    public static final String STATUS_ICON_WARN = "#StatusIconWarn";
    public static final String STATUS_ICON_BAD = "#StatusIconBad";
    public static final String STATUS_ICON_BUSY = "#StatusIconBusy";
    public static final String STATUS_TEXT = "#StatusText";
    public static final String STATUS_HINT = "#StatusHint";

    // --- Navigation entry ---------------------------------------------------
    public static final String NAV_BUTTON = "#Button";
    public static final String NAV_OFF = "#Off";
    public static final String NAV_ON = "#On";
    public static final String NAV_LABEL = "#Label";
    public static final String NAV_LABEL_ON = "#LabelOn";
    public static final String NAV_COUNT = "#Count";
    public static final String NAV_COUNT_ON = "#CountOn";
    /** The count enclosed in a pill. */
    public static final String NAV_COUNT_PILL = "#CountPill";
    public static final String NAV_COUNT_PILL_ON = "#CountPillOn";

    // --- Modal --------------------------------------------------------------
    public static final String MODAL = "#Modal";
    public static final String MODAL_SCRIM = "#ModalScrim";
    public static final String DIALOG = "#Dialog";
    public static final String DIALOG_TONE_ACCENT = "#DialogToneAccent";
    public static final String DIALOG_TONE_INFO = "#DialogToneInfo";
    public static final String DIALOG_TONE_OK = "#DialogToneOk";
    public static final String DIALOG_TONE_WARN = "#DialogToneWarn";
    public static final String DIALOG_TONE_BAD = "#DialogToneBad";
    public static final String DIALOG_TITLE = "#DialogTitle";
    public static final String DIALOG_BODY = "#DialogBody";
    public static final String DIALOG_LIST = "#DialogList";
    public static final String DIALOG_MORE = "#DialogMore";
    public static final String DIALOG_CANCEL = "#DialogCancel";
    public static final String DIALOG_ACTIONS = "#DialogActions";
    public static final String DIALOG_CONFIRM = "#DialogConfirm";

    // ----------------------------------------------------------- compound selectors

    /**
     * Selector for the given ids nested inside {@code scope}: each id selects an
     * element and a space descends.
     */
    public static String in(String scope, String... ids) {
        // The scope is checked first, so a bad scope throws before any nested id is looked at;
        // with no ids the result is just the scope.
        StringBuilder selector = new StringBuilder(id(scope));
        for (String id : ids) {
            // Each nested id is checked and joined by one space, which descends: in("#Modal",
            // "#Dialog", "#DialogTitle") gives "#Modal #Dialog #DialogTitle".
            selector.append(' ').append(id(id));
        }
        return selector.toString();
    }

    /** Selector for row {@code index} of a collection. */
    public static String item(String list, int index) {
        // The index is tested before the list id, so a negative index throws even when the list id
        // is also bad; zero is accepted.
        if (index < 0) {
            throw new IllegalArgumentException("Negative list index");
        }
        // item("#DialogList", 2) gives "#DialogList[2]"; the result still starts with '#' and has
        // no '.' or '_', so it can itself be passed as a scope to in.
        return id(list) + "[" + index + "]";
    }

    /** Selector for {@code element} inside row {@code index} of a collection. */
    public static String item(String list, int index, String child) {
        // Both the list and the child are checked: item("#DialogList", 0, "#Label") gives
        // "#DialogList[0] #Label".
        return item(list, index) + " " + id(child);
    }

    /**
     * Validates that {@code value} is a plain element id: it starts with
     * {@code #} and contains neither {@code .} nor {@code _}.
     */
    private static String id(String value) {
        // Null and blank are tested before charAt, so an empty string is rejected with
        // IllegalArgumentException rather than an index exception. Only a leading '#', '.' and '_'
        // are screened, so spaces and brackets pass, which lets a compound selector built here be
        // reused as a scope.
        if (value == null || value.isBlank() || value.charAt(0) != '#' || value.indexOf('.') >= 0
                || value.indexOf('_') >= 0) {
            throw new IllegalArgumentException("Not an element selector: " + value);
        }
        // The value is returned unchanged so a caller can validate and append in one expression.
        return value;
    }
}
