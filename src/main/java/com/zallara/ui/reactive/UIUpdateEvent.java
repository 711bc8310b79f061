package com.zallara.ui.reactive;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Immutable mod-manager UI state-change signal: a type plus an optional payload. */
public record UIUpdateEvent(@Nonnull Type type, @Nullable Object data) {

    public enum Type {
        MOD_INSTALLED,
        MOD_UPDATED,
        MOD_REMOVED,
        CHECK_COMPLETE,
        CONFIG_CHANGED,
        CACHE_CLEARED
    }

    /** Payload-less signal. */
    public UIUpdateEvent(@Nonnull Type type) {
        // Listeners must accept a null payload from this constructor.
        this(type, null);
    }
}
