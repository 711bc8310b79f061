package com.zallara.ui.view;

import com.zallara.ui.action.QueueSnapshot;
import com.zallara.ui.kit.Tone;

/// The behavior of an install as the Overview explains it, derived from the
/// live queue.
enum InstallMode {
    /// Automatic mode with no job waiting for synchronization.
    AUTOMATIC(Tone.OK, "ui.shell.mode.auto.title", "ui.shell.mode.auto.text",
            "ui.shell.help.auto", "ui.overview.restart.body.auto"),

    /// Automatic mode with at least one pending job waiting for synchronization.
    WAITING(Tone.WARN, "ui.shell.mode.waiting.title", "ui.shell.mode.waiting.text",
            "ui.shell.help.waiting", "ui.overview.restart.body.waiting"),

    /// The queue runs in manual mode.
    MANUAL(Tone.INFO, "ui.shell.mode.manual.title", "ui.shell.mode.manual.text",
            "ui.shell.help.manual", "ui.overview.restart.body.manual"),

    /// The queue runs in singleplayer mode.
    SINGLEPLAYER(Tone.INFO, "ui.shell.mode.singleplayer.title", "ui.shell.mode.singleplayer.text",
            "ui.shell.help.singleplayer", "ui.overview.restart.body.singleplayer");

    private final Tone tone;
    private final String titleKey;
    private final String textKey;
    private final String helpKey;
    private final String restartKey;

    /**
     * The arguments come in the order title, text, help, restart, which is not the order of the
     * accessors below. Keep each constant's keys in this order.
     */
    InstallMode(Tone tone, String titleKey, String textKey, String helpKey, String restartKey) {
        this.tone = tone;
        this.titleKey = titleKey;
        this.textKey = textKey;
        this.helpKey = helpKey;
        this.restartKey = restartKey;
    }

    /// The indicator's tone.
    Tone tone() { return tone; }

    /// The translation key of the mode's title.
    String titleKey() { return titleKey; }

    /// The translation key of the mode's longer text.
    String textKey() { return textKey; }

    /// The translation key of the restart explanation for this mode.
    String restartKey() { return restartKey; }

    /// The translation key of the help text for this mode.
    String helpKey() { return helpKey; }

    /// Reads the mode out of the live queue.
    static InstallMode of(QueueSnapshot queue) {
        return switch (queue.mode()) {
            case SINGLEPLAYER -> SINGLEPLAYER;
            case MANUAL -> MANUAL;
            // Only automatic mode looks at the pending jobs. One job with synchronization set is
            // enough for WAITING, and an empty pending list gives AUTOMATIC. Manual and
            // singleplayer ignore pending jobs.
            case AUTOMATIC -> queue.pending().stream().anyMatch(QueueSnapshot.Pending::synchronization)
                    ? WAITING : AUTOMATIC;
        };
    }
}
