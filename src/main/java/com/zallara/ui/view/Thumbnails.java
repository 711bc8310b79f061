/*
 * Looks up a mod's logo thumbnail address in the catalogue's cached project data, returning null
 * when no project is cached for that mod.
 */
package com.zallara.ui.view;

import com.zallara.api.model.ModInfo;
import com.zallara.model.InstalledMod;
import com.zallara.ui.action.Catalog;

import javax.annotation.Nullable;

/** Thumbnail lookup from the catalogue's cached project data. */
final class Thumbnails {

    private Thumbnails() {}

    @Nullable
    static String of(Catalog catalog, InstalledMod mod) {
        ModInfo project = catalog.cachedProject(mod);
        return project == null ? null : project.logoThumbnailUrl();
    }
}
