package com.zallara.ui.reactive;

import javax.annotation.Nonnull;

/**
 * Handler for mod-manager {@link UIUpdateEvent}s, called synchronously by {@link UIEventBus#emit}.
 */
@FunctionalInterface
public interface UIUpdateListener {

    /** Called on whichever thread emitted the event. */
    void onUIUpdate(@Nonnull UIUpdateEvent event);
}
