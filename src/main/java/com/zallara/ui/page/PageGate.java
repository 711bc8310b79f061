/*
 * Decides what the page does with each incoming event, and the order of the checks matters: base
 * permission, then confirmation expiry, then a block on ordinary actions while a confirmation is
 * pending, then the action's own permission. An action that needs confirmation returns CONFIRM. A
 * ticket opened with open yields a token, and a later CONFIRM event carrying that token returns
 * the stored action and event as PROCEED. The injected clock stamps both the opening and the
 * taking of tickets.
 */
package com.zallara.ui.page;

import com.zallara.ui.UIConfirmationState;
import com.zallara.ui.UIPermissions;

import java.util.Objects;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

public final class PageGate {
    public static final long CONFIRMATION_MILLIS = 120_000;

    public enum Verdict { CLOSE, DROP, DENY, STALE, CANCELLED, CONFIRM, PROCEED }

    /**
     * confirmed is set only when a CONFIRM event redeems a ticket; action and event then come from
     * the ticket, not from the incoming event.
     */
    public record Admission(Verdict verdict, Action action, PageEvent event, Confirmation confirmed) {
        static Admission of(Verdict verdict, Action action, PageEvent event) {
            return new Admission(verdict, action, event, null);
        }
    }

    private final UIConfirmationState<Confirmation> confirmations = new UIConfirmationState<>();
    private final LongSupplier clock;
    /**
     * Only the latest ticket's token is kept, so the no-argument expire checks that ticket alone.
     */
    private volatile String openToken;

    public PageGate(LongSupplier clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public Admission admit(PageEvent event, Predicate<String> permissions) {
        if (event == null || !permissions.test("zallara.ui")) {
            return Admission.of(Verdict.CLOSE, null, event);
        }
        Action action = event.command();

        // CONFIRM, CANCEL and CLOSE still pass while a confirmation is pending, so a pending
        // confirmation can be answered or left.
        boolean control = action == Action.CONFIRM || action == Action.CANCEL || action == Action.CLOSE;
        // Expiry runs before the pending check, so a confirmation is tested against the clock
        // before it can block this event.
        expire();
        if (pending() && !control) {
            return Admission.of(Verdict.DROP, action, event);
        }

        if (action == null || !UIPermissions.authorizeAction(permissions, action.wire())) {
            return Admission.of(Verdict.DENY, action, event);
        }
        if (action == Action.CANCEL) {
            // A CANCEL with nothing to cancel reports DROP, not CANCELLED.
            return Admission.of(confirmations.cancel() ? Verdict.CANCELLED : Verdict.DROP, action, event);
        }
        if (action == Action.CONFIRM) {
            UIConfirmationState.Ticket<Confirmation> ticket = event.token() == null
                    ? null : confirmations.take(event.token(), clock.getAsLong());
            if (ticket == null) {
                return Admission.of(Verdict.STALE, action, event);
            }
            Confirmation confirmed = ticket.data();
            // Permission is checked again for the stored action, which may no longer be allowed by
            // the time it is confirmed; a denial reports the stored action and event.
            if (!UIPermissions.authorizeAction(permissions, confirmed.action().wire())) {
                return Admission.of(Verdict.DENY, confirmed.action(), confirmed.event());
            }
            return new Admission(Verdict.PROCEED, confirmed.action(), confirmed.event(), confirmed);
        }
        if (action.needsConfirmation()) {
            return Admission.of(Verdict.CONFIRM, action, event);
        }
        return Admission.of(Verdict.PROCEED, action, event);
    }

    public record Opened(String token, long expiresAt) {
    }

    public Opened open(Confirmation confirmation) {
        UIConfirmationState.Ticket<Confirmation> ticket = confirmations.open(Objects.requireNonNull(confirmation, "confirmation"), clock.getAsLong());
        openToken = ticket.token();
        return new Opened(ticket.token(), ticket.expiresAt());
    }

    public boolean pending() {
        return confirmations.hasPending();
    }

    public boolean expire() {
        String token = openToken;
        return token != null && confirmations.expire(token, clock.getAsLong());
    }

    public boolean expire(String token) {
        return token != null && confirmations.expire(token, clock.getAsLong());
    }

    public void cancel() {
        confirmations.cancel();
    }
}
