/*
 * Tracks which players receive the HUD badge, the current update count, and which players have
 * dismissed the badge for that count. Each change in count advances a generation number.
 * Acknowledging stores the current generation for the player, so shouldShow hides the badge for
 * that player until the count changes again. Every method synchronizes on the instance.
 */
package com.zallara.ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Small synchronized state core for HUD audience and visibility decisions. */
final class HudAudience<T> {
    private final Map<String, T> recipients = new HashMap<>();
    private final Map<String, Long> acknowledgments = new HashMap<>();
    private int count;
    private long generation;

    synchronized void register(String playerKey, T recipient) {
        final T previous = recipients.put(playerKey, Objects.requireNonNull(recipient));
        // Identity comparison: registering the same object again keeps the acknowledgment, while a
        // new recipient object resets it.
        if (previous != recipient) {
            acknowledgments.remove(playerKey);
        }
    }

    synchronized void remove(String playerKey) {
        recipients.remove(playerKey);
        acknowledgments.remove(playerKey);
    }

    synchronized T recipient(String playerKey) {
        return recipients.get(playerKey);
    }

    synchronized List<T> recipients() {
        return List.copyOf(recipients.values());
    }

    synchronized int count() {
        return count;
    }

    synchronized void setCount(int updateCount) {
        // Negative counts become 0. The generation advances only on a real change, so setting the
        // same count again keeps existing acknowledgments.
        final int clamped = Math.max(0, updateCount);
        if (clamped != count) {
            generation++;
        }
        count = clamped;
    }

    /** Acknowledges the current badge generation without changing HUD membership. */
    synchronized void acknowledge(String playerKey) {
        if (recipients.containsKey(playerKey)) {
            acknowledgments.put(playerKey, generation);
        }
    }

    synchronized boolean shouldShow(String playerKey, boolean eligible) {
        // An unacknowledged player defaults to -1, which differs from the generation as it starts
        // at 0 and only grows.
        return eligible && count > 0 && recipients.containsKey(playerKey)
                && acknowledgments.getOrDefault(playerKey, -1L) != generation;
    }

    synchronized void clear() {
        recipients.clear();
        acknowledgments.clear();
        count = 0;
        // With the count back at 0, shouldShow is false for every player until a new count is set.
        generation++;
    }
}
