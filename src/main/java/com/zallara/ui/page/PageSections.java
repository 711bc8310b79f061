/*
 * Builds the fixed list of seven section controllers for one page, all sharing the same context,
 * in the order listed; List.of makes the returned list unmodifiable.
 */
package com.zallara.ui.page;

import com.zallara.ui.view.BrowseController;
import com.zallara.ui.view.DetailController;
import com.zallara.ui.view.InstalledController;
import com.zallara.ui.view.OverviewController;
import com.zallara.ui.view.SettingsController;
import com.zallara.ui.view.ShellController;
import com.zallara.ui.view.UpdatesController;

import java.util.List;

final class PageSections {
    private PageSections() {
    }

    /**
     * Each call returns new controller instances.
     */
    static List<Controller> create(PageContext context) {
        return List.of(
                new ShellController(context),
                new OverviewController(context),
                new InstalledController(context),
                new DetailController(context),
                new UpdatesController(context),
                new BrowseController(context),
                new SettingsController(context));
    }
}
