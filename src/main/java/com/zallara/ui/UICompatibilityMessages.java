package com.zallara.ui;

import com.zallara.service.GameCompatibilityPolicy;

import java.util.Locale;

/** Translation keys for the reasons GameCompatibilityPolicy gives. */
public final class UICompatibilityMessages {

    private UICompatibilityMessages() {
    }

    /**
     * Keyed by the policy's reason text. A reason not listed here falls back to its status, so a
     * null result reads as unknown.
     */
    public static String reasonKey(GameCompatibilityPolicy.Result result) {
        if (result == null) {
            return "ui.compat.reason.unknown";
        }
        String reason = result.reason() == null ? "" : result.reason();
        return "ui.compat.reason." + switch (reason) {
            case "Missing candidate", "Missing candidate/context" -> "missing";
            case "Invalid artifact identity or size" -> "invalidFile";
            case "Release channel is not allowed" -> "channel";
            case "Project is pinned to another file" -> "pinned";
            case "Automatic updates disabled by project policy" -> "policy";
            case "Configured game filter differs from running server version" -> "filterConflict";
            case "Server version unavailable" -> "serverUnknown";
            case "Provider has no game compatibility metadata" -> "noGameVersions";
            case "Candidate does not declare this game version" -> "otherGameVersion";
            case "Provider labels do not identify a game version" -> "unclearGameVersion";
            default -> result.status() == null ? "unknown" : result.status().name().toLowerCase(Locale.ROOT);
        };
    }
}
