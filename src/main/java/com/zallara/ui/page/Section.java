package com.zallara.ui.page;

import java.util.Locale;

/**
 * The five sections of the page, each with its nav button, its layer and its region.
 */
public enum Section {

    /**
     * Each entry holds the nav button selector, the layer selector and the region; both selectors
     * must pass Paint's checks: a leading '#', with no '.' and no '_'.
     */
    OVERVIEW("#NavOverview", "#Overview", Region.OVERVIEW),
    INSTALLED("#NavInstalled", "#Installed", Region.INSTALLED),
    UPDATES("#NavUpdates", "#Updates", Region.UPDATES),
    BROWSE("#NavBrowse", "#Browse", Region.BROWSE),
    SETTINGS("#NavSettings", "#Settings", Region.SETTINGS);

    private final String nav;
    private final String layer;
    private final Region region;

    Section(String nav, String layer, Region region) {
        this.nav = nav;
        this.layer = layer;
        this.region = region;
    }

    public String nav() {
        return nav;
    }

    /** The element holding this section's layout. */
    public String layer() {
        return layer;
    }

    /** The region that repaints this section. */
    public Region region() {
        return region;
    }

    public String wire() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String titleKey() {
        // BROWSE gives "ui.nav.browse".
        return "ui.nav." + wire();
    }

    public static Section parse(String wire) {
        // Null or an unrecognised wire returns null, as the other parse methods do.
        if (wire == null) {
            return null;
        }
        for (Section section : values()) {
            if (section.wire().equals(wire)) {
                return section;
            }
        }
        return null;
    }
}
