package com.zallara.ui.reactive;

import com.zallara.logging.UpdateLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/**
 * Process-wide UI state signal bus. Synchronous fan-out of {@link UIUpdateEvent}s to registered
 * {@link UIUpdateListener}s.
 *
 * <p>The listener list is a {@link CopyOnWriteArrayList}, so registering, unregistering and emitting
 * may happen from any thread.
 *
 * <p>{@code emit} never touches the UI itself; it only notifies listeners, on whatever thread called
 * it. Listeners that touch the page are responsible for getting onto the right thread themselves.
 */
public final class UIEventBus {

    private static final UIEventBus INSTANCE = new UIEventBus();

    /**
     * Emit walks a snapshot of this list, so a listener that registers or unregisters during emit
     * does not disturb the loop; the change takes effect from the next emit.
     */
    private final List<UIUpdateListener> listeners = new CopyOnWriteArrayList<>();
    /** Optional; only used to report a misbehaving listener. */
    private volatile UpdateLogger logger;

    private UIEventBus() {
    }

    public static @Nonnull UIEventBus getInstance() {
        return INSTANCE;
    }

    /** Wires a logger so a failing listener is reported rather than silently dropped. */
    public void setLogger(@Nonnull UpdateLogger logger) {
        this.logger = logger;
    }

    public void register(@Nonnull UIUpdateListener listener) {
        // Duplicates are kept: a listener registered twice is called twice per event.
        listeners.add(listener);
    }

    public void unregister(@Nonnull UIUpdateListener listener) {
        // Removes a single occurrence; a listener registered twice stays registered once.
        listeners.remove(listener);
    }

    /**
     * Delivers the event to every listener. A throwing listener is logged at {@code Debug} and
     * skipped; it never prevents delivery to the remaining listeners.
     */
    public void emit(@Nonnull UIUpdateEvent event) {
        for (UIUpdateListener listener : listeners) {
            try {
                // Only Exception is caught; an Error thrown by a listener escapes emit and the
                // remaining listeners are not called.
                listener.onUIUpdate(event);
            } catch (Exception e) {
                // The volatile field is read once, so the null check and the call use the same
                // logger.
                UpdateLogger log = logger;
                if (log != null) {
                    log.debug("Mod manager listener failed on %s: %s", event.type(), e.getMessage());
                }
            }
        }
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    public int listenerCount() {
        return listeners.size();
    }
}
