/*
 * Sends validated PNG images to a player's client as custom UI assets, each at one of 250 numbered
 * slot paths per player session. A caller first claims a new revision for its source key under the
 * service lock. A single daemon sender thread then reuses or picks a slot, skips the write when
 * the bytes' hash matches the last one sent, throttles, and writes the initialize, part and
 * finalize packets. A request completes with null once it is stale: a newer request for the same
 * source, a page change, a disconnect or close. releaseSlots, clearSlotCache and
 * playerDisconnected drop per-player state so slots can be reused or images sent again.
 */
package com.zallara.ui;

import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.packets.setup.AssetFinalize;
import com.hypixel.hytale.protocol.packets.setup.AssetInitialize;
import com.hypixel.hytale.protocol.packets.setup.AssetPart;
import com.hypixel.hytale.server.core.asset.common.CommonAsset;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.zallara.logging.UpdateLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

/** Delivers PNG bytes into dedicated DynamicImageN custom slots. */
public final class DynamicImageService implements AutoCloseable {
    /**
     * The slot bitset and the send-time array are sized to this, and a source that finds no free
     * slot gets null.
     */
    static final int MAX_SLOTS = 250;
    private final UpdateLogger logger;
    /**
     * A single thread with a 512-entry bounded queue serializes all sends. When the queue is full,
     * execute throws RejectedExecutionException, which sendImageAsync turns into a null result.
     */
    private final ThreadPoolExecutor sender = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(512), r -> {
                Thread t = new Thread(r, "ZallaRa-Images");
                t.setDaemon(true);
                return t;
            });
    /**
     * Guarded by this object's monitor rather than being a concurrent map, so every access sits in
     * a synchronized block or method.
     */
    private final Map<UUID, Slots> sessions = new HashMap<>();
    /**
     * Volatile so the unsynchronized check at the start of sendImageAsync sees close without
     * taking the lock.
     */
    private volatile boolean closed;
    /**
     * Holds futures not yet completed, so close can complete them all with null and unblock
     * callers waiting in sendImage.
     */
    private final Set<CompletableFuture<String>> pending = ConcurrentHashMap.newKeySet();

    public DynamicImageService(UpdateLogger logger) {
        this.logger = logger;
    }

    /**
     * Per-player state. assigned maps source to slot index, hashes holds the last hash sent per
     * source, and revisions holds the newest requested revision per source. used marks taken
     * slots, sent holds each slot's last send time in ms, and globalSent holds the last send time
     * of any slot.
     */
    private static final class Slots {
        final Map<String, Integer> assigned = new HashMap<>();
        final Map<String, String> hashes = new HashMap<>();
        final Map<String, Long> revisions = new HashMap<>();
        final BitSet used = new BitSet(MAX_SLOTS);
        final long[] sent = new long[MAX_SLOTS];
        long globalSent;
        long nextRevision;
    }

    /**
     * Slots count from zero but file names from one: slot 0 gives DynamicImage1.png and slot 249
     * gives DynamicImage250.png.
     */
    static String path(int slot) {
        return "UI/Custom/Pages/Elements/DynamicImage" + (slot + 1) + ".png";
    }

    @Nullable
    public synchronized String getAssignedPath(PlayerRef player, String source) {
        Slots slots = player == null ? null : sessions.get(player.getUuid());
        Integer slot = slots == null ? null : slots.assigned.get(source);
        // A path is returned only once an image has been sent for the source. After clearSlotCache
        // this returns null even though the slot stays assigned.
        return slot != null && slots.hashes.containsKey(source) ? path(slot) : null;
    }

    public synchronized void releaseSlots(PlayerRef player, String sourcePrefix) {
        if (player == null || sourcePrefix == null) {
            return;
        }
        Slots slots = sessions.get(player.getUuid());
        if (slots == null) {
            return;
        }
        // Iterates over a copy because entries are removed inside the loop. Removing the revision
        // also makes any queued send for that source stale.
        for (String source : new ArrayList<>(slots.revisions.keySet())) {
            if (!source.startsWith(sourcePrefix)) {
                continue;
            }
            slots.revisions.remove(source);
            Integer slot = slots.assigned.remove(source);
            if (slot != null) {
                // Clearing the bit lets nextClearBit hand this slot to another source later.
                slots.used.clear(slot);
            }
            slots.hashes.remove(source);
        }
    }

    public synchronized void clearSlotCache(PlayerRef player, String source) {
        Slots slots = player == null ? null : sessions.get(player.getUuid());
        if (slots != null) {
            // Forgetting the hash makes the next send of identical bytes write packets again
            // instead of returning the path at once.
            slots.hashes.remove(source);
        }
    }

    public CompletableFuture<String> sendImageAsync(PlayerRef player, String source, byte[] png,
            BooleanSupplier currentPage) {
        // A rejected image or a closed service gets an already-completed null future, and
        // per-player state is left untouched.
        if (player == null || source == null || png == null
                || !IconImageValidator.isValid(png) || closed) {
            return CompletableFuture.completedFuture(null);
        }
        final Slots slots;
        final long revision;
        synchronized (this) {
            if (closed) {
                return CompletableFuture.completedFuture(null);
            }
            slots = sessions.computeIfAbsent(player.getUuid(), ignored -> new Slots());
            // Revisions count per player. Storing this one makes every earlier queued call for the
            // same source stale. Example: calls A (revision 3) and B (revision 4) for one source;
            // when A runs, revisions holds 4, so A completes with null and only B sends.
            revision = slots.nextRevision + 1;
            slots.nextRevision = revision;
            slots.revisions.put(source, revision);
        }
        // Copied so that later changes to the caller's array cannot alter what is hashed and sent.
        byte[] data = png.clone();
        CompletableFuture<String> result = new CompletableFuture<>();
        pending.add(result);
        // Any completion, including the null ones from close, removes the future from pending.
        result.whenComplete((ignored, error) -> pending.remove(result));
        try {
            sender.execute(() -> {
            try {
                synchronized (this) {
                    if (!current(player, source, slots, revision, currentPage)) {
                        result.complete(null);
                        return;
                    }
                    // An existing slot for the source is reused; otherwise the lowest free slot is
                    // taken.
                    int slot = slots.assigned.getOrDefault(source, -1);
                    if (slot < 0) {
                        slot = slots.used.nextClearBit(0);
                        if (slot >= MAX_SLOTS) {
                            result.complete(null);
                            return;
                        }
                        slots.used.set(slot);
                        slots.assigned.put(source, slot);
                    }
                    // A hash equal to the last one sent means the client already holds these bytes
                    // at this path, so no packets are written.
                    String hash = CommonAsset.hash(data);
                    if (hash.equals(slots.hashes.get(source))) {
                        result.complete(path(slot));
                        return;
                    }
                    // Throttle: at least 30 ms between any sends, 200 ms between sends to the same slot
                    long delay = Math.max(30 - (System.currentTimeMillis() - slots.globalSent),
                            200 - (System.currentTimeMillis() - slots.sent[slot]));
                    // Example: global send 10 ms ago and slot send 50 ms ago gives max(20, 150) =
                    // 150 ms. wait releases the monitor so other calls can proceed meanwhile, and
                    // close's notifyAll wakes it early. The loop recomputes the delay because wait
                    // can return sooner than asked.
                    while (delay > 0 && current(player, source, slots, revision, currentPage)) {
                        this.wait(delay);
                        delay = Math.max(30 - (System.currentTimeMillis() - slots.globalSent),
                                200 - (System.currentTimeMillis() - slots.sent[slot]));
                    }
                    // While waiting, the request may have gone stale, or the slot may have been
                    // released and handed to another source, so both are rechecked before writing.
                    if (!current(player, source, slots, revision, currentPage)
                            || !java.util.Objects.equals(slots.assigned.get(source), slot)) {
                        result.complete(null);
                        return;
                    }
                    CommonAsset asset = new RawAsset(path(slot), hash, data);
                    PacketHandler handler = player.getPacketHandler();
                    if (handler == null) {
                        result.complete(null);
                        return;
                    }
                    // Locking the handler keeps the initialize, part and finalize packets together
                    // with respect to other code that locks the same handler.
                    synchronized (handler) {
                        handler.write(buildPackets(asset, data));
                    }
                    slots.hashes.put(source, hash);
                    // Both timestamps get the same instant, which feeds the throttle for the next
                    // send.
                    slots.sent[slot] = slots.globalSent = System.currentTimeMillis();
                    result.complete(path(slot));
                }
            } catch (InterruptedException ignored) {
                // Interruption, such as from shutdownNow in close, restores the flag and completes
                // with null.
                Thread.currentThread().interrupt();
                result.complete(null);
            } catch (RuntimeException e) {
                logger.debug("Dynamic image rejected: %s", e.getMessage());
                result.complete(null);
            } finally {
                synchronized (this) {
                    if (!slots.assigned.containsKey(source)) {
                        // A source that never got a slot keeps no revision entry. The two-argument
                        // remove deletes it only if it still equals this revision, so a newer
                        // request's revision survives.
                        slots.revisions.remove(source, revision);
                    }
                }
            }
            });
        } catch (RejectedExecutionException rejected) {
            // Same cleanup as in the task's finally block, for when the queue is full or the
            // executor is shut down.
            synchronized (this) {
                if (!slots.assigned.containsKey(source)) {
                    slots.revisions.remove(source, revision);
                }
            }
            result.complete(null);
        }
        return result;
    }

    private boolean current(PlayerRef player, String source, Slots slots, long revision,
            BooleanSupplier currentPage) {
        // Stale if the service is closed, the player is invalid, the caller's page check fails,
        // the session was replaced by a new Slots, or a newer revision exists for the source.
        return !closed && player.isValid() && currentPage.getAsBoolean()
                && sessions.get(player.getUuid()) == slots
                && slots.revisions.getOrDefault(source, -1L) == revision;
    }

    @Nullable
    public String sendImage(PlayerRef player, String sourceKey, byte[] png) {
        // Blocks the caller until the send finishes, with the page check always true; close
        // completes the future with null, which ends the wait.
        return sendImageAsync(player, sourceKey, png, () -> true).join();
    }

    public synchronized void playerDisconnected(PlayerRef player) {
        if (player != null) {
            // Once its Slots object is dropped, every queued request for this player fails the
            // session check in current. A later send starts with fresh slots and hashes.
            sessions.remove(player.getUuid());
        }
    }

    @Override
    public synchronized void close() {
        // The flag is set first so new calls return at once. notifyAll then wakes a sender waiting
        // in the throttle loop, pending futures are completed, and finally the sender thread is
        // interrupted.
        closed = true;
        sessions.clear();
        this.notifyAll();
        pending.forEach(future -> future.complete(null));
        pending.clear();
        sender.shutdownNow();
    }

    private ToClientPacket[] buildPackets(CommonAsset asset, byte[] data) {
        // The smaller value, 2621440 bytes, is used. Example: a 600000-byte image needs (600000 +
        // 2621439) / 2621440 = 1 part, so the array holds 3 packets.
        int partSize = Math.min(4096006, 2621440);
        int parts = (data.length + partSize - 1) / partSize;
        var packets = new ToClientPacket[parts + 2];
        packets[0] = new AssetInitialize(asset.toPacket(), data.length);
        for (int i = 0; i < parts; i++) {
            packets[i + 1] = new AssetPart(Arrays.copyOfRange(data, i * partSize,
                    Math.min(data.length, (i + 1) * partSize)));
        }
        packets[packets.length - 1] = new AssetFinalize();
        return packets;
    }

    /**
     * Serves the blob straight from the given bytes.
     */
    private static final class RawAsset extends CommonAsset {
        private final byte[] bytes;
        RawAsset(String path, String hash, byte[] bytes) {
            super(path, hash, bytes);
            this.bytes = bytes;
        }
        @Override protected CompletableFuture<byte[]> getBlob0() {
            return CompletableFuture.completedFuture(bytes);
        }
    }
}
