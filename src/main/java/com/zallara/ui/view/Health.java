package com.zallara.ui.view;

import com.zallara.cache.ModCacheEntry;
import com.zallara.model.InstalledMod;
import com.zallara.service.GameCompatibilityPolicy;
import com.zallara.service.ModCheckStatus;
import com.zallara.ui.action.Catalog;
import com.zallara.ui.action.QueueSnapshot;
import com.zallara.ui.kit.Tone;
import com.zallara.ui.page.PageContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

/** Snapshot of the local collection status the Overview reports. */
final class Health {

    /** The problem kinds the Overview can report, in risk order, each with its tone and reason text key. */
    enum Kind {
        /**
         * The declaration order is the sort order of the alerts; reordering these constants
         * reorders the Overview list.
         */
        OPERATION(Tone.BAD, "ui.overview.reason.operation"),
        INCOMPATIBLE(Tone.BAD, "ui.overview.reason.incompatible"),
        FAILED(Tone.BAD, "ui.overview.reason.failed"),
        BLOCKED(Tone.WARN, "ui.overview.reason.blocked"),
        UNIDENTIFIED(Tone.WARN, "ui.overview.reason.unidentified");

        private final Tone tone;
        private final String reasonKey;

        Kind(Tone tone, String reasonKey) {
            this.tone = tone;
            this.reasonKey = reasonKey;
        }

        Tone tone() {
            return tone;
        }

        String reasonKey() {
            return reasonKey;
        }
    }

    /** One alert row: its problem kind, the name shown in it, and (mod-backed only) the mod's {@link Catalog#key}. */
    record Item(Kind kind, String name, @Nullable String artifactKey) {
    }

    private final int identified;
    private final int identifiable;
    private final List<Item> attention;

    private Health(int identified, int identifiable, List<Item> attention) {
        this.identified = identified;
        this.identifiable = identifiable;
        this.attention = attention;
    }

    /** Snapshots the queue and installed mods: unready operations, identification counts and mods needing attention. */
    static Health of(PageContext context) {
        Catalog catalog = context.catalog();
        int identified = 0;
        int identifiable = 0;
        List<Item> attention = new ArrayList<>();
        for (QueueSnapshot.Pending operation : catalog.queue().pending()) {
            if (!operation.ready()) {
                // Operation alerts have no artifact key, because they are not backed by an
                // installed mod.
                attention.add(new Item(Kind.OPERATION, text(operation.name()), null));
            }
        }
        for (InstalledMod mod : catalog.installed()) {
            // Bundle early plugins, generated mods and read-only mods are left out of both counts
            // and of the alerts.
            if (mod.isBundleEarlyPlugin() || mod.isGenerated() || mod.isReadOnly()) {
                continue;
            }
            // Counted before the disabled and ignored skip, so those mods still count toward
            // identification.
            identifiable++;
            ModStates.ModState state = ModStates.of(catalog, mod);
            if (identified(catalog, mod, state.check())) {
                identified++;
            }
            if (mod.isDisabled() || state.ignored()) {
                continue; // disabled and ignored mods are not flagged
            }
            String name = text(mod.getModName() != null && !mod.getModName().isBlank()
                    ? mod.getModName()
                    : mod.getFileName());
            Kind kind = null;
            // Incompatibility outranks any pill state; a mod gets at most one alert.
            if (GameCompatibilityPolicy.evaluateInstalled(mod).status() == GameCompatibilityPolicy.Status.INCOMPATIBLE) {
                kind = Kind.INCOMPATIBLE;
            } else if (state.pill() == ModStates.Pill.FAILED) {
                kind = Kind.FAILED;
            } else if (state.pill() == ModStates.Pill.BLOCKED) {
                kind = Kind.BLOCKED;
            } else if (state.pill() == ModStates.Pill.UNIDENTIFIED) {
                kind = Kind.UNIDENTIFIED;
            }
            if (kind != null) {
                attention.add(new Item(kind, name, catalog.key(mod)));
            }
        }
        // Sorted by kind order, then by name ignoring case; the sort is stable, so equal entries
        // keep their insertion order.
        attention.sort(Comparator.<Item, Integer>comparing(item -> item.kind().ordinal())
                .thenComparing(Item::name, String.CASE_INSENSITIVE_ORDER));
        // The list is returned as an unmodifiable copy, and attention() hands it out directly.
        return new Health(identified, identifiable, List.copyOf(attention));
    }

    /** Whether this mod is identified: a resolved check verdict, CurseForge data, or a cached entry that isn't only a suggestion. */
    private static boolean identified(Catalog catalog, InstalledMod mod, ModCheckStatus.State check) {
        // UNRESOLVED counts as unidentified even when CurseForge data or a cache entry exists.
        if (check == ModCheckStatus.State.UNRESOLVED) {
            return false;
        }
        if (check == ModCheckStatus.State.CURRENT || check == ModCheckStatus.State.UPDATE_AVAILABLE
                || check == ModCheckStatus.State.BLOCKED || check == ModCheckStatus.State.UNKNOWN) {
            return true;
        }
        // Any other check state falls through to the local evidence.
        if (mod.hasCurseForgeData()) {
            return true;
        }
        ModCacheEntry entry = catalog.cachedEntry(mod);
        return entry != null && !Catalog.isSuggested(entry);
    }

    private static String text(@Nullable String name) {
        // Null names become empty so the case-insensitive comparator never receives null.
        return name == null ? "" : name;
    }

    int identified() {
        return identified;
    }

    int identifiable() {
        return identifiable;
    }

    /** Unready operations and mods needing attention, sorted by kind then name. */
    List<Item> attention() {
        return attention;
    }
}
