package com.zallara.ui.page;

import java.util.EnumSet;
import java.util.Set;

/**
 * One self-contained piece of the page, repainted on its own when it is marked dirty.
 */
public enum Region {
    /** Nav active styling and the layer that is shown. */
    SHELL,
    /** The status line. */
    STATUS,
    /** The confirmation or notice dialog. */
    MODAL,
    /**
     * Each section repaints through one of these, named in Section.
     */
    OVERVIEW,
    INSTALLED,
    UPDATES,
    BROWSE,
    /** The detail panel of the selected row. */
    DETAIL,
    SETTINGS;

    /** Every region. */
    public static Set<Region> all() {
        // Returns a new mutable set on each call.
        return EnumSet.allOf(Region.class);
    }
}
