package com.zallara.ui;

import java.util.List;

import javax.annotation.Nullable;

/** Named places that show a project's icon, filled by URL. */
public interface IconSlots {

    /** Ignores everything; for a context that has no page. */
    IconSlots NONE = new IconSlots() {
        @Override
        public void rows(String group, List<Item> items) {
        }

        @Override
        public void icon(String group, @Nullable String url, String icon) {
        }
    };

    /** One icon place and the URL of its picture; a null or blank URL shows none. */
    record Item(@Nullable String url, String icon) {
    }

    /** Replaces the icons of a group of rows. */
    void rows(String group, List<Item> items);

    /** Replaces a group with a single icon place. */
    void icon(String group, @Nullable String url, String icon);
}
