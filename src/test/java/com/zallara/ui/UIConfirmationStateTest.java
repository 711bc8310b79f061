/*
 * Drives UIConfirmationState with explicit millisecond clocks. Opening a ticket replaces the
 * pending one, a ticket lasts PageGate.CONFIRMATION_MILLIS, and take, expire and cancel each clear
 * it.
 */
package com.zallara.ui;

import com.zallara.ui.page.PageGate;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UIConfirmationStateTest {

    @Test
    void onlyTheRightTokenTakesTheTicketOnceInTime() {
        UIConfirmationState<String> state = new UIConfirmationState<>();
        UIConfirmationState.Ticket<String> old = state.open("old", 0);
        UIConfirmationState.Ticket<String> ticket = state.open("update", 1_000);
        assertNotEquals(old.token(), ticket.token());
        assertEquals(1_000 + PageGate.CONFIRMATION_MILLIS, ticket.expiresAt());

        // Opening the second ticket replaced the first, so the old token no longer matches; a
        // wrong token leaves the pending ticket in place.
        assertNull(state.take(old.token(), 2_000));
        assertNull(state.take("guess", 2_000));
        assertTrue(state.hasPending());
        // One millisecond before expiresAt the ticket is still valid, and a successful take
        // returns its data and clears it.
        assertEquals("update", state.take(ticket.token(), ticket.expiresAt() - 1).data());
        assertNull(state.take(ticket.token(), ticket.expiresAt() - 1));
        assertFalse(state.hasPending());
        // cancel returns false when nothing is pending.
        assertFalse(state.cancel());
    }

    @Test
    void anExpiredTicketIsDroppedAndCannotBeTaken() {
        UIConfirmationState<String> state = new UIConfirmationState<>();
        UIConfirmationState.Ticket<String> ticket = state.open("disable", 0);
        // expire acts only at or after expiresAt, and only for the pending token.
        assertFalse(state.expire(ticket.token(), ticket.expiresAt() - 1));
        assertFalse(state.expire("other", ticket.expiresAt()));
        assertTrue(state.expire(ticket.token(), ticket.expiresAt()));
        assertFalse(state.hasPending());

        ticket = state.open("disable", 0);
        // A take exactly at expiresAt is too late: it returns null and drops the ticket.
        assertNull(state.take(ticket.token(), ticket.expiresAt()));
        assertFalse(state.hasPending());
        state.open("again", 0);
        assertTrue(state.cancel());
        assertFalse(state.hasPending());
    }
}
