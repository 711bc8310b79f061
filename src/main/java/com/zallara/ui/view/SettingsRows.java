/*
 * Builds the ordered, unmodifiable list of rows that one settings group shows. Each setting field
 * is mapped to a row kind, and the kind names the markup document to load for that row. The
 * scripts and cache rows are field-less action rows placed by hand. The list depends on the draft:
 * the check-interval row appears only while the draft has periodic checks on, so the list has to
 * be rebuilt when that toggle changes.
 */
package com.zallara.ui.view;

import com.zallara.ui.action.SettingField;
import com.zallara.ui.action.SettingsDraft;

import java.util.ArrayList;
import java.util.List;

/// The rows each settings group shows
final class SettingsRows {

    private SettingsRows() {
    }

    /// Row kind and the markup document it loads
    enum Kind {

        /// toggle kind
        TOGGLE("ZallaRa/Rows/SettingToggle.ui"),
        /// number kind
        NUMBER("ZallaRa/Rows/SettingNumber.ui"),
        /// text kind
        TEXT("ZallaRa/Rows/SettingText.ui"),
        /// choice kind
        CHOICE("ZallaRa/Rows/SettingChoice.ui"),
        /// scripts kind
        SCRIPTS("ZallaRa/Rows/SettingAction.ui"),
        /// cache kind
        CACHE("ZallaRa/Rows/SettingAction.ui");

        /**
         * Markup path loaded for rows of this kind. SCRIPTS and CACHE share one action document,
         * so code that must tell them apart has to compare the kind, not the document.
         */
        private final String document;

        Kind(String document) {
            this.document = document;
        }

        String document() {
            return document;
        }
    }

    /// One settings row; action rows carry no field
    record Row(Kind kind, SettingField field) {

        /**
         * Only the SCRIPTS and CACHE rows count as actions; these are the rows built with a null
         * field.
         */
        boolean action() {
            return kind == Kind.SCRIPTS || kind == Kind.CACHE;
        }

        /// Whether the row is the mods folder field
        boolean testable() {
            return field == SettingField.MODS_FOLDER;
        }
    }

    /// Maps a field to its row
    private static Row of(SettingField field) {
        // CHANNEL fields reuse the toggle markup. The switch expression has no default, so adding
        // a field kind will not compile until it is mapped here.
        Kind kind = switch (field.kind()) {
            case TOGGLE, CHANNEL -> Kind.TOGGLE;
            case NUMBER -> Kind.NUMBER;
            case TEXT -> Kind.TEXT;
            case CHOICE -> Kind.CHOICE;
        };
        return new Row(kind, field);
    }

    /// The rows of `group`; groups without generic rows get none
    static List<Row> of(SettingField.Group group, SettingsDraft draft) {
        List<Row> rows = new ArrayList<>();
        switch (group) {
            case CHECKS -> {
                rows.add(of(SettingField.AUTO_CHECK));
                rows.add(of(SettingField.PERIODIC_CHECK));
                // CHECK_INTERVAL sits between the periodic toggle and NOTIFY only while the
                // draft's periodic check is on. Off gives four rows; on gives five.
                if (draft.on(SettingField.PERIODIC_CHECK)) {
                    rows.add(of(SettingField.CHECK_INTERVAL));
                }
                rows.add(of(SettingField.NOTIFY));
                rows.add(of(SettingField.AUTO_DOWNLOAD));
            }
            case INSTALL -> {
                // The scripts action row comes before the mods folder field, and that field is the
                // only row for which testable() is true.
                rows.add(new Row(Kind.SCRIPTS, null));
                rows.add(of(SettingField.MODS_FOLDER));
            }
            case CHANNELS -> {
                rows.add(of(SettingField.RELEASE));
                rows.add(of(SettingField.BETA));
                rows.add(of(SettingField.ALPHA));
                rows.add(of(SettingField.GAME_VERSION));
            }
            case NETWORK -> {
                rows.add(of(SettingField.CONNECTION_TIMEOUT));
                rows.add(of(SettingField.READ_TIMEOUT));
                rows.add(of(SettingField.MAX_RETRIES));
                rows.add(of(SettingField.MAX_DOWNLOADS));
                rows.add(of(SettingField.BULK_API));
                rows.add(of(SettingField.FALLBACK));
            }
            case ADVANCED -> {
                rows.add(of(SettingField.DEBUG));
                rows.add(new Row(Kind.CACHE, null));
                rows.add(of(SettingField.LANGUAGE));
            }
            // LISTS and ABOUT land here and get an empty list, which matches SettingsSel.rows
            // returning null for the same groups.
            default -> { }
        }
        // Callers receive an unmodifiable list and cannot add or remove rows.
        return List.copyOf(rows);
    }
}
