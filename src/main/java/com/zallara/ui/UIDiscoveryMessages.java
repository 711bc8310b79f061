package com.zallara.ui;

import com.zallara.service.ProjectDiscovery;
import com.zallara.ui.kit.Texts;

import java.util.Objects;

/** Explains a project discovery decision in a reader's language. */
public final class UIDiscoveryMessages {

    private UIDiscoveryMessages() {
    }

    /**
     * One sentence for the decision, plus a second one when some catalogue routes failed. Null
     * when there is no decision. The mapping cases depend on discovery's reason wording, as
     * DetailModel's do.
     */
    public static String explainDecision(ProjectDiscovery.Decision decision, String locale) {
        if (decision == null) {
            return null;
        }
        Texts texts = Texts.forLocale(locale);
        String reason = Objects.toString(decision.reason(), "");
        String text;
        if (decision.project() != null) {
            text = texts.t("ui.discovery.resolved",
                    Objects.toString(decision.project().name(), decision.project().slug()));
        } else {
            text = texts.t(reason.startsWith("Invalid explicit") ? "ui.discovery.mappingInvalid"
                    : reason.startsWith("Explicit project was not returned") ? "ui.discovery.mappingNotFound"
                    : decision.ambiguous() ? "ui.discovery.ambiguous"
                    : decision.ranking().isEmpty() ? "ui.discovery.noCandidates"
                    : "ui.discovery.insufficient");
        }
        // BulkUpdateService appends the routes that failed to the reason.
        return reason.contains("; Unavailable routes: ")
                ? text + " " + texts.t("ui.discovery.routesUnavailable") : text;
    }
}
