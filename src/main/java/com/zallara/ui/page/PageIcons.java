/*
 * Loads remote images into icon slots and paints them onto the page. rows and icon record, per
 * group, which icon should show which URL. Each distinct URL becomes one Image under a hashed slot
 * and is queued once; images that no group references any more are dropped and their slots freed.
 * A self-rescheduling pump feeds queued images to source one at a time, and loaded bytes go
 * through sender. The returned path becomes paintable after a short delay, and then a scheduled
 * flush lets apply write it into a Paint. State is guarded by this object's lock; source, sender,
 * scheduler and flush are called outside it.
 */
package com.zallara.ui.page;

import com.zallara.ui.IconSlots;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import javax.annotation.Nullable;

final class PageIcons implements IconSlots, AutoCloseable {

    static final long APPLY_DELAY_MS = 250;
    static final long BATCH_MS = 350;
    static final long MIN_STAGGER_MS = 30;
    static final long MAX_STAGGER_MS = 500;
    static final long MIN_INITIAL_DELAY_MS = 100;
    static final long MAX_INITIAL_DELAY_MS = 2_000;
    /**
     * Upper bound on Settings.limit, the number of URLs one replace call will load.
     */
    static final int MAX_LIMIT = 60;

    @FunctionalInterface
    interface Source {
        /**
         * Failure is reported either by calling loaded with null or empty bytes or by throwing
         * from load.
         */
        void load(String url, Consumer<byte[]> loaded);
    }

    interface Sender extends AutoCloseable {
        /**
         * A null path or an exceptional completion marks the image failed. stillWanted turns false
         * once the image is swept or this object closes.
         */
        CompletableFuture<String> send(String slot, byte[] png, BooleanSupplier stillWanted);

        void free(String slot);

        @Override
        void close();
    }

    @FunctionalInterface
    interface Scheduler {
        void after(long delayMillis, Runnable task);
    }

    private static final String IMAGE = " #Img";
    private static final String INITIALS = " #Initials";

    private final Source source;
    private final Sender sender;
    private final Scheduler scheduler;
    private final Runnable flush;
    private final LongSupplier clock;
    private final Settings settings;

    PageIcons(Source source, Sender sender, Scheduler scheduler, Runnable flush, LongSupplier clock, Settings settings) {
        this.source = Objects.requireNonNull(source, "source");
        this.sender = Objects.requireNonNull(sender, "sender");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.flush = Objects.requireNonNull(flush, "flush");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.stagger = settings.staggerMs();
    }

    /**
     * Clamps each value into its range: limit 0 becomes 1, limit 100 becomes 60, and a stagger of
     * 5 becomes 30.
     */
    record Settings(long initialDelayMs, long staggerMs, int limit) {
        Settings {
            initialDelayMs = Math.max(MIN_INITIAL_DELAY_MS, Math.min(MAX_INITIAL_DELAY_MS, initialDelayMs));
            staggerMs = Math.max(MIN_STAGGER_MS, Math.min(MAX_STAGGER_MS, staggerMs));
            limit = Math.max(1, Math.min(MAX_LIMIT, limit));
        }
    }

    private enum Phase { QUEUED, LOADING, READY, FAILED }

    /**
     * One entry per distinct URL, shared by every place that shows it. live is read outside the
     * lock by send callbacks, and once false it stays false.
     */
    private static final class Image {
        final String url;
        final String slot;
        volatile boolean live = true;
        Phase phase = Phase.QUEUED;
        String path;
        long ripeAt;

        Image(String url, String slot) {
            this.url = url;
            this.slot = slot;
        }
    }

    /**
     * pending means apply still has work for this icon: painting a ready image, or settling a
     * place that has none.
     */
    private static final class Place {
        final String icon;
        final Image image;
        boolean pending;

        Place(String icon, Image image, boolean pending) {
            this.icon = icon;
            this.image = image;
            this.pending = pending;
        }
    }

    private final Map<String, Image> images = new HashMap<>();
    private final Map<String, List<Place>> groups = new HashMap<>();
    /**
     * Maps an icon id to the asset path painted there; an entry means the image element is
     * visible.
     */
    private final Map<String, String> shown = new HashMap<>();
    private final ArrayDeque<Image> queue = new ArrayDeque<>();
    private long stagger;
    private boolean pumping;
    private long scheduledAt;
    private long lastFlush;
    private boolean closed;

    @Override
    public void rows(String group, List<Item> items) {
        replace(group, items, true);
    }

    @Override
    public void icon(String group, @Nullable String url, String icon) {
        replace(group, List.of(new Item(url, icon)), false);
    }

    private void replace(String group, List<Item> items, boolean fresh) {
        List<String> freed;
        synchronized (this) {
            if (closed) {
                return;
            }
            List<Place> places = new ArrayList<>();
            int budget = settings.limit();
            for (Item item : items) {
                // rows forgets what was shown for each listed icon, so apply does not hide those
                // icons first and repaints them once their images are ready.
                if (fresh) {
                    shown.remove(item.icon());
                }
                Image image = null;
                // Only the first limit non-blank URLs get images: with limit 2 and three URLs, the
                // third icon gets a place with no image.
                if (item.url() != null && !item.url().isBlank() && budget > 0) {
                    budget--;
                    image = image(item.url());
                }
                // A rows place with no image starts settled, but an icon place always starts
                // pending, so apply can hide whatever that icon showed before.
                places.add(new Place(item.icon(), image, image != null || !fresh));
            }
            // An empty list removes the group, and the sweep then releases its images.
            if (places.isEmpty()) {
                groups.remove(group);
            } else {
                groups.put(group, places);
            }
            freed = sweep();
        }
        // Slots are freed and the queue started after the lock is released, so sender and
        // scheduler calls never run under it.
        for (String slot : freed) {
            sender.free(slot);
        }
        startQueue();
    }

    private Image image(String url) {
        String slot = slotOf(url);
        Image image = images.get(slot);
        if (image == null) {
            image = new Image(url, slot);
            images.put(slot, image);
            // Only a new image is queued. A reused image keeps its phase, so a failed URL is not
            // retried while any group still references it.
            queue.add(image);
        }
        return image;
    }

    /**
     * Marks dead and removes every image that no group references, and returns their slots for the
     * caller to free; pump skips dead images still in the queue.
     */
    private List<String> sweep() {
        Set<String> used = new HashSet<>();
        for (List<Place> places : groups.values()) {
            for (Place place : places) {
                if (place.image != null) {
                    used.add(place.image.slot);
                }
            }
        }
        List<String> freed = new ArrayList<>();
        Iterator<Image> each = images.values().iterator();
        while (each.hasNext()) {
            Image image = each.next();
            if (!used.contains(image.slot)) {
                image.live = false;
                each.remove();
                freed.add(image.slot);
            }
        }
        return freed;
    }

    /**
     * Hashes the UTF-8 URL with SHA-256 and keeps the first 8 bytes as 16 hex digits after "icon",
     * so a given URL always maps to the same slot.
     */
    static String slotOf(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(url.getBytes(StandardCharsets.UTF_8));
            return "icon" + HexFormat.of().formatHex(digest, 0, 8);
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException(unavailable);
        }
    }

    private void startQueue() {
        long delay;
        synchronized (this) {
            if (closed || pumping || queue.isEmpty()) {
                return;
            }
            pumping = true;
            delay = settings.initialDelayMs();
        }
        pumpAfter(delay);
    }

    private void pump() {
        Image next;
        long wait;
        synchronized (this) {
            if (closed) {
                pumping = false;
                return;
            }
            do {
                next = queue.poll();
            } while (next != null && !next.live);
            if (next == null) {
                pumping = false;
                return;
            }
            next.phase = Phase.LOADING;
            wait = stagger;
        }
        // The load starts outside the lock, and the next pump is scheduled at the stagger read
        // under it, without waiting for this load to finish.
        load(next);

        pumpAfter(wait);
    }

    /**
     * Schedules the next pump. A scheduler that refuses it ends the chain, so a later image starts
     * a new one.
     */
    private void pumpAfter(long delay) {
        if (!schedule(delay, this::pump)) {
            synchronized (this) {
                pumping = false;
            }
        }
    }

    private void load(Image image) {
        try {
            // If load throws, only this image fails; the pump chain still continues.
            source.load(image.url, bytes -> loaded(image, bytes));
        } catch (RuntimeException failure) {
            failed(image);
        }
    }

    private void loaded(Image image, @Nullable byte[] bytes) {
        if (!wanted(image)) {
            return;
        }
        if (bytes == null || bytes.length == 0) {
            failed(image);
            return;
        }
        CompletableFuture<String> sent;
        try {
            sent = sender.send(image.slot, bytes, () -> wanted(image));
        } catch (RuntimeException failure) {
            failed(image);
            return;
        }
        sent.whenComplete((path, failure) -> {
            if (failure != null || path == null) {
                failed(image);
            } else {
                ready(image, path);
            }
        });
    }

    private boolean wanted(Image image) {
        return image.live;
    }

    private void failed(Image image) {
        synchronized (this) {
            if (closed || !image.live) {
                return;
            }
            // With a stagger of 100, repeated failures give 150, 225, 337 and so on, up to 500.
            image.phase = Phase.FAILED;
            // Back off the delay between loads after a failure.
            stagger = Math.min(MAX_STAGGER_MS, stagger * 3 / 2);
        }
    }

    private void ready(Image image, String path) {
        synchronized (this) {
            if (closed || !image.live) {
                return;
            }
            image.phase = Phase.READY;
            image.path = path;
            // An image ready at 1000 ripens at 1250. Each success also cuts the stagger by 10,
            // down to a floor of 30.
            image.ripeAt = clock.getAsLong() + APPLY_DELAY_MS;
            // Speed loading back up after a success.
            stagger = Math.max(MIN_STAGGER_MS, stagger - 10);
        }
        requestFlush();
    }

    /**
     * Paints every pending place whose image is ready and ripe, and hides the image of places that
     * have none. It then requests another flush for places still waiting on ripeAt.
     */
    void apply(Paint paint) {
        synchronized (this) {
            if (closed || groups.isEmpty() && shown.isEmpty()) {
                return;
            }
            long now = clock.getAsLong();
            boolean painted = false;
            for (List<Place> places : groups.values()) {
                for (Place place : places) {
                    Image image = place.image;
                    String path = image != null && image.phase == Phase.READY ? image.path : null;
                    String current = shown.get(place.icon);
                    // A place with no ready path, or one already painted, gets no image paint;
                    // only a missing path can hide what is shown.
                    if (path == null || !place.pending) {
                        if (path == null) {
                            if (current != null) {
                                hide(paint, place.icon);
                                painted = true;
                            }
                            // A queued or loading image keeps the place pending so it is painted
                            // once ready; only a missing or failed image settles it.
                            if (image == null || image.phase == Phase.FAILED) {
                                place.pending = false;
                            }
                        }
                        continue;
                    }
                    // The image is ready but not yet ripe: anything shown is hidden now, and the
                    // place stays pending for a later apply.
                    if (now < image.ripeAt) {
                        if (current != null) {
                            hide(paint, place.icon);
                            painted = true;
                        }
                        continue;
                    }
                    paint.assetPath(place.icon + IMAGE, path)
                            .visible(place.icon + IMAGE, true)
                            .visible(place.icon + INITIALS, false);
                    shown.put(place.icon, path);
                    place.pending = false;
                    painted = true;
                }
            }
            if (painted) {
                lastFlush = now;
            }
        }
        requestFlush();
    }

    /**
     * Marks every place pending and forgets what was shown, so the next apply repaints each ready
     * image without hiding anything first.
     */
    void reset() {
        synchronized (this) {
            if (closed) {
                return;
            }
            shown.clear();
            for (List<Place> places : groups.values()) {
                for (Place place : places) {
                    place.pending = true;
                }
            }
        }
    }

    private void hide(Paint paint, String icon) {
        paint.assetPath(icon + IMAGE, "")
                .visible(icon + IMAGE, false)
                .visible(icon + INITIALS, true);
        shown.remove(icon);
    }

    private void requestFlush() {
        long at;
        long delay;
        synchronized (this) {
            if (closed) {
                return;
            }
            // Finds the earliest ripeAt among the places apply would actually paint; if there are
            // none, no flush is scheduled.
            long earliest = Long.MAX_VALUE;
            for (List<Place> places : groups.values()) {
                for (Place place : places) {
                    if (place.pending && place.image != null && place.image.phase == Phase.READY) {
                        earliest = Math.min(earliest, place.image.ripeAt);
                    }
                }
            }
            if (earliest == Long.MAX_VALUE) {
                return;
            }

            // Batch flushes: never sooner than BATCH_MS after the previous one.
            at = Math.max(earliest, lastFlush + BATCH_MS);
            // A flush already scheduled at or before this time covers it. A later one is replaced
            // by this earlier time, and its fire is then ignored.
            if (scheduledAt != 0 && scheduledAt <= at) {
                return;
            }
            scheduledAt = at;
            // With ripeAt 1250, lastFlush 1000 and now 1100, at is 1350 and the delay is 250; a
            // negative delay is clamped to 0.
            delay = Math.max(0, at - clock.getAsLong());
        }
        if (!schedule(delay, () -> fire(at))) {
            synchronized (this) {
                if (scheduledAt == at) {
                    scheduledAt = 0;
                }
            }
        }
    }

    private void fire(long at) {
        synchronized (this) {
            // Ignores stale timers, so only the most recently scheduled fire runs flush.
            if (closed || scheduledAt != at) {
                return;
            }
            scheduledAt = 0;
            lastFlush = clock.getAsLong();
        }
        flush.run();
    }

    /**
     * A throwing scheduler loses the task rather than failing the caller; false then lets the caller
     * clear its own state.
     */
    private boolean schedule(long delay, Runnable task) {
        try {
            scheduler.after(delay, task);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            for (Image image : images.values()) {
                image.live = false;
            }
            images.clear();
            groups.clear();
            shown.clear();
            queue.clear();
        }
        // The sender is closed outside the lock; slots of the images dropped here are not freed
        // one by one.
        sender.close();
    }
}
