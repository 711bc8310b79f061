package com.zallara.ui;

import com.zallara.ui.page.PageGate;

import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Holds at most one pending confirmation. Opening another replaces it. A ticket is taken once,
 * with its exact token and before it expires. Tokens are 32 random bytes in hex, so they cannot
 * be guessed.
 */
public final class UIConfirmationState<T> {

    public record Ticket<T>(String token, long expiresAt, T data) {
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private Ticket<T> pending;

    /** The ticket expires {@link PageGate#CONFIRMATION_MILLIS} after {@code now}. */
    public synchronized Ticket<T> open(T data, long now) {
        byte[] token = new byte[32];
        RANDOM.nextBytes(token);
        pending = new Ticket<>(HexFormat.of().formatHex(token), now + PageGate.CONFIRMATION_MILLIS, data);
        return pending;
    }

    /**
     * A wrong token changes nothing and gives null. The right token after expiry drops the ticket
     * and gives null as well.
     */
    public synchronized Ticket<T> take(String token, long now) {
        if (pending == null || !pending.token().equals(token)) {
            return null;
        }
        Ticket<T> ticket = pending;
        pending = null;
        return now < ticket.expiresAt() ? ticket : null;
    }

    /** Whether a ticket was pending. */
    public synchronized boolean cancel() {
        boolean had = pending != null;
        pending = null;
        return had;
    }

    public synchronized boolean hasPending() {
        return pending != null;
    }

    /** Drops the pending ticket only when it holds this token and has expired by {@code now}. */
    public synchronized boolean expire(String token, long now) {
        if (pending == null || !pending.token().equals(token) || now < pending.expiresAt()) {
            return false;
        }
        pending = null;
        return true;
    }
}
