/*
 * Runs one player's mod manager page: it builds the document, turns client events into state
 * changes, and sends back only the regions those changes dirtied. The constructor wires a private
 * two-thread executor, the action objects, the picture lane and the section controllers, then
 * checks the action route table and joins the UI event bus. Client events pass through the gate
 * under `lock`, go to the page itself or to the one controller that owns the action, and are
 * painted and sent on the same call. Off-thread reads and submitted work come back through
 * `repaint`, which re-enters `lock` on the player's world thread before painting. Once `disposed`
 * is set, every entry point stops scheduling, painting or sending, and `dispose` tears everything
 * down once.
 */
package com.zallara.ui.page;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zallara.ZallaRaPlugin;
import com.zallara.command.Reply;
import com.zallara.config.PluginConfig;
import com.zallara.logging.UpdateLogger;
import com.zallara.model.UpdateCheckResult;
import com.zallara.service.UpdateService;
import com.zallara.ui.DynamicImageService;
import com.zallara.ui.IconLoader;
import com.zallara.ui.IconSlots;
import com.zallara.ui.UIManager;
import com.zallara.ui.UIPermissions;
import com.zallara.ui.action.Access;
import com.zallara.ui.action.BrowseActions;
import com.zallara.ui.action.Catalog;
import com.zallara.ui.action.Lane;
import com.zallara.ui.action.ModActions;
import com.zallara.ui.action.Prepared;
import com.zallara.ui.action.QueueActions;
import com.zallara.ui.action.Result;
import com.zallara.ui.action.Services;
import com.zallara.ui.action.SettingsActions;
import com.zallara.ui.kit.Phrase;
import com.zallara.ui.kit.Texts;
import com.zallara.ui.reactive.UIEventBus;
import com.zallara.ui.reactive.UIUpdateEvent;
import com.zallara.ui.reactive.UIUpdateListener;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * The mod manager page.
 *
 * {@link PageState} holds the mutable interface state, {@link PageGate} admits events, and the
 * controllers compose, paint and handle their actions. {@link PageContext} is the surface between
 * the controllers and this page.
 */
public final class ManagerPage extends InteractiveCustomUIPage<PageEvent> implements UIUpdateListener {

    /**
     * The UI document appended first in every `build`, before any controller composes into it.
     */
    public static final String DOCUMENT = "ZallaRa/Manager.ui";

    /** Actions the page handles itself; no controller may claim them. */
    private static final Set<Action> PAGE_ACTIONS =
            EnumSet.of(Action.CLOSE, Action.NAV, Action.CONFIRM, Action.CANCEL, Action.DISMISS);

    /** Work the page keeps outstanding; past it, a submission fails fast rather than queues. */
    private static final int MAX_QUEUED = 64;

    private final UpdateLogger logger;
    /**
     * Monitor guarding `state`, the gate, the icons and controller calls; `build`,
     * `handleDataEvent`, `repaint`, `load` and the event-bus handler take it before they read or
     * change page state.
     */
    private final Object lock = new Object();
    /**
     * One-way flag set only by `dispose`; late callbacks check it and become no-ops instead of
     * touching a closed page.
     */
    private final AtomicBoolean disposed = new AtomicBoolean();
    /**
     * Shared by off-thread loads, the services, browse timers, icon scheduling and confirmation
     * expiry; `dispose` shuts it down.
     */
    private final ScheduledThreadPoolExecutor executor;
    private final PageState state = new PageState();
    private final PageGate gate = new PageGate(System::currentTimeMillis);
    private final Texts texts;
    private final Catalog catalog;
    private final ModActions mods;
    private final QueueActions queue;
    private final SettingsActions settings;
    private final BrowseActions browse;
    private final PageIcons icons;

    private final Context context = new Context();
    private final List<Controller> controllers;
    /**
     * Maps each controller-owned action to its single owner; the page's own actions are never in
     * it.
     */
    private final Map<Action, Controller> routes;

    public ManagerPage(@Nonnull PlayerRef playerRef, @Nonnull ZallaRaPlugin plugin) {
        super(playerRef, CustomPageLifetime.CanDismiss, PageEvent.CODEC);
        this.logger = plugin.getPluginLogger();

        // For example, a UUID string starting "123e4567-" gives threads named
        // "ZallaRa-Page-123e4567".
        String suffix = playerRef.getUuid().toString().substring(0, 8);
        this.executor = new ScheduledThreadPoolExecutor(2, task -> {
            Thread thread = new Thread(task, "ZallaRa-Page-" + suffix);
            // Daemon threads do not hold the JVM open if a page is never disposed.
            thread.setDaemon(true);
            return thread;
        });
        // Cancelled scheduled tasks leave the queue at once, so they do not count toward the
        // `MAX_QUEUED` check in `execute`.
        this.executor.setRemoveOnCancelPolicy(true);

        // Action objects submit through `execute`, so their work is refused once the page is
        // closed or its queue is full.
        Executor work = this::execute;
        Access access = this::permitted;
        Services services = Services.of(plugin, executor);
        this.texts = Texts.forPlayer(playerRef);
        this.catalog = new Catalog(services);
        this.queue = new QueueActions(services, catalog, access, work);
        this.mods = new ModActions(services, catalog, access, work, queue);
        this.settings = new SettingsActions(services, catalog, access, work);
        // Browse timers are refused with the same exception after disposal; before that they run
        // on the page executor after `delay` milliseconds.
        Lane.Timer timer = (delay, task) -> {
            if (disposed.get()) {
                throw new RejectedExecutionException("Mod manager closed");
            }
            executor.schedule(task, delay, TimeUnit.MILLISECONDS);
        };
        this.browse = new BrowseActions(services, catalog, access, work, timer, BrowseActions.SEARCH_SETTLE_MS);
        this.icons = icons(plugin);

        UpdateService updates = plugin.getUpdateService();
        // The catalogue starts from the last known check result, or from null when the plugin has
        // no update service.
        catalog.seed(updates == null ? null : updates.getLastCheckResult());
        // Record the last check time together with whether that check failed outright.
        if (updates != null && updates.getLastCheckTime() > 0L) {
            state.recordCheck(updates.getLastCheckTime(), failedOutright(updates.getLastCheckResult()));
        }

        // The immutable list keeps the order in which controllers compose, paint and are told of
        // section changes.
        this.controllers = List.copyOf(PageSections.create(context));
        // A bad route table throws `IllegalStateException` here, so the page is never built with
        // an ambiguous action.
        this.routes = routes(controllers);
        // Registration comes last, so `onUIUpdate` never sees a page whose fields are still unset.
        UIEventBus.getInstance().register(this);
    }

    /**
     * The page's picture lane, bounded to this player's UI. Icons close before the executor shuts
     * down when the page is disposed.
     */
    private PageIcons icons(ZallaRaPlugin plugin) {
        PluginConfig config = plugin.getConfig();
        // Without a config the lane uses a 400 ms initial delay, a 100 ms stagger and at most 24
        // visible icons.
        PageIcons.Settings settings = config == null
                ? new PageIcons.Settings(400L, 100L, 24)
                : new PageIcons.Settings(config.getIconInitialDelayMs(),
                        config.getIconStaggerDelayMs(), config.getMaxVisibleIcons());

        DynamicImageService images = new DynamicImageService(logger);
        // The loader is looked up on each request; with none available the callback gets null.
        PageIcons.Source source = (url, done) -> {
            IconLoader loader = plugin.getIconLoader();
            if (loader == null) {
                done.accept(null);
                return;
            }
            loader.loadIcon(url, done);
        };
        // Binds the image service to this player: `send` pushes one PNG into a slot, `free`
        // releases one slot, and `close` releases the player's slots, drops the player and closes
        // the service.
        PageIcons.Sender sender = new PageIcons.Sender() {
            @Override
            public CompletableFuture<String> send(String slot, byte[] png, BooleanSupplier wanted) {
                return images.sendImageAsync(playerRef, slot, png, wanted);
            }

            @Override
            public void free(String slot) {
                images.releaseSlots(playerRef, slot);
            }

            @Override
            public void close() {
                images.releaseSlots(playerRef, "");
                images.playerDisconnected(playerRef);
                images.close();
            }
        };
        // Icon timers run on the page executor; the redraw hook calls `repaint` with no change and
        // no regions, so only what is already dirty plus pictures is painted.
        return new PageIcons(source, sender,
                (delay, task) -> executor.schedule(task, delay, TimeUnit.MILLISECONDS),
                () -> repaint(null),
                System::currentTimeMillis, settings);
    }

    /** Route table, with the invariant that no controller claims a page action and none collide. */
    static Map<Action, Controller> routes(List<Controller> controllers) {
        // `EnumMap` keeps lookups by action cheap and ordered by the enum.
        Map<Action, Controller> routes = new EnumMap<>(Action.class);
        for (Controller controller : controllers) {
            for (Action action : controller.actions()) {
                // Routing a page action to a controller would shadow the page's own handling in
                // `proceed`.
                if (PAGE_ACTIONS.contains(action)) {
                    throw new IllegalStateException(action + " is handled by the page");
                }
                // `putIfAbsent` returns the earlier owner, so if two controllers list the same
                // action the second one throws.
                if (routes.putIfAbsent(action, controller) != null) {
                    throw new IllegalStateException(action + " is claimed twice");
                }
            }
        }
        return routes;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commands,
            @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        // This paint writes straight into the builders the client will receive for the full build.
        Paint paint = new Paint(commands, events);
        paint.append(DOCUMENT);

        synchronized (lock) {
            // The icon lane is reset before controllers compose, so picture slots start over with
            // the fresh document.
            icons.reset();
            for (Controller controller : controllers) {
                controller.compose(paint);
            }
            // Every region is marked dirty so the freshly composed document is fully painted in
            // the same build.
            state.invalidateAll();
            paintDirty(paint);
        }

        // The catalogue and the queue are read off the world thread; their sections repaint once
        // the data lands. The catalogue is only rescanned when it has not been loaded yet.
        if (!catalog.loaded()) {
            load(Busy.INVENTORY, catalog::rescan, Region.SHELL, Region.OVERVIEW, Region.INSTALLED,
                    Region.UPDATES, Region.DETAIL);
        }
        // The queue is re-read on every build; `load` skips it if a queue read is already marked
        // busy.
        load(Busy.QUEUE, queue::read, Region.SHELL, Region.OVERVIEW, Region.INSTALLED,
                Region.UPDATES, Region.DETAIL, Region.SETTINGS);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
            @Nonnull PageEvent event) {
        // Events that reach a disposed page are ignored and nothing is sent.
        if (disposed.get()) {
            return;
        }

        // A builder-less paint collects only the changes this event causes.
        Paint paint = new Paint();
        boolean close = false;
        try {
            synchronized (lock) {
                close = admit(event);
                if (!close) {
                    paintDirty(paint);
                }
            }
        } catch (RuntimeException failure) {
            logger.warn("Mod manager event %s failed: %s", event, failure.toString());
            paint = statusPaint(Result.of(failure));
        } finally {
            // A close request disposes before asking the world thread to close the page; otherwise
            // the collected paint is sent unless the page was disposed meanwhile.
            if (close) {
                closeSession();
            } else if (!disposed.get()) {
                send(paint, (commands, events) -> sendUpdate(commands, events, false));
            }
        }
    }

    /** Send a paint only when it carries something. */
    static boolean send(Paint paint, BiConsumer<UICommandBuilder, UIEventBuilder> sender) {
        // An empty paint sends nothing; the return value tells whether the sender ran.
        if (paint.isEmpty()) {
            return false;
        }
        sender.accept(paint.commands(), paint.events());
        return true;
    }

    /** Admit one event. Returns true when the page must close; callers hold {@code lock}. */
    private boolean admit(PageEvent event) {
        // The gate decides the verdict, checking permissions through `permitted`, which is always
        // false after disposal.
        PageGate.Admission admission = gate.admit(event, this::permitted);

        // Once the gate holds no pending confirmation, the shown one closes too.
        if (!gate.pending() && state.confirmation() != null) {
            state.closeConfirmation();
        }

        switch (admission.verdict()) {
            case CLOSE -> {
                return true;
            }
            // DROP changes nothing except that a dropped CANCEL still closes the notice; DENY,
            // STALE and CANCELLED only update status or the confirmation.
            case DROP -> dropped(state, admission.action());
            case DENY -> state.setStatus(Result.error("ui.status.denied"), now());
            case STALE -> stale(state, gate.pending(), now());
            case CANCELLED -> state.closeConfirmation();
            // CONFIRM does not act yet: the owning controller prepares the request and a
            // confirmation dialog opens.
            case CONFIRM -> prepare(admission.action(), admission.event());
            // Only PROCEED and CLOSE can end with the page closing.
            case PROCEED -> {
                return proceed(admission);
            }
            default -> {
            }
        }
        return false;
    }

    /** A dropped cancel still closes the notice. */
    static void dropped(PageState state, Action action) {
        if (action == Action.CANCEL) {
            state.closeNotice();
        }
    }

    /**
     * A stale click while a confirmation is still pending changes nothing; otherwise the
     * confirmation closes as expired.
     */
    static void stale(PageState state, boolean pending, long now) {
        if (pending) {
            return;
        }
        state.closeConfirmation();
        state.setStatus(Result.warn("ui.status.confirmExpired"), now);
    }

    /** Ask the owning controller to prepare the action and open its confirmation. */
    private void prepare(Action action, PageEvent event) {
        // An action with no owner is refused with an "unavailable" warning instead of failing.
        Controller controller = routes.get(action);
        Prepared<?> prepared = controller == null
                ? Prepared.refused(Result.warn("ui.status.unavailable"))
                : controller.prepare(action, event);

        // A null preparation shows a generic failure; a refused one shows the controller's own
        // refusal, and no confirmation opens in either case.
        if (prepared == null || !prepared.accepted()) {
            state.setStatus(prepared == null ? Result.error("ui.status.failed") : prepared.refusal(), now());
            return;
        }
        Confirmation confirmation = new Confirmation(action, event, prepared.request(), prepared.dialog());

        // The gate issues the token and deadline; the state shows the same token so expiry can
        // later match it.
        PageGate.Opened opened = gate.open(confirmation);
        state.openConfirmation(opened.token(), confirmation, opened.expiresAt());
        scheduleExpiry(opened);
    }

    /** Handle an admitted event. Returns true when the page must close; callers hold {@code lock}. */
    private boolean proceed(PageGate.Admission admission) {
        Action action = admission.action();
        PageEvent event = admission.event();

        // A non-null confirmed request means this event answered a confirmation, so the dialog
        // closes before the action runs.
        if (admission.confirmed() != null) {
            state.closeConfirmation();
        }

        switch (action) {
            case CLOSE -> {
                return true;
            }
            case NAV -> {
                // An unknown target parses to null and is ignored; controllers are told only when
                // `navigate` reports a change.
                Section section = Section.parse(event.target());
                if (section != null && state.navigate(section)) {
                    for (Controller controller : controllers) {
                        controller.entered(section);
                    }
                }
            }
            case DISMISS -> state.closeNotice();
            default -> {
                Controller controller = routes.get(action);
                if (controller == null) {
                    state.setStatus(Result.warn("ui.status.unavailable"), now());
                    break;
                }
                // The section is taken before the handler runs so a handler that navigates still
                // notifies the other controllers.
                Section before = state.section();
                controller.handle(action, event, admission.confirmed());
                entered(before);
            }
        }
        return false;
    }

    /** Tell controllers a section was entered, whatever navigated there. */
    private void entered(Section before) {
        Section current = state.section();
        // Controllers hear of the section only when it really changed, so repeated calls with the
        // same section are silent.
        if (current != before) {
            for (Controller controller : controllers) {
                controller.entered(current);
            }
        }
    }

    private void scheduleExpiry(PageGate.Opened opened) {
        try {
            // Expiry fires 50 ms after the deadline and never sooner than 50 ms; a deadline 30000
            // ms away schedules at 30050 ms.
            executor.schedule(() -> {
                // Nothing is repainted unless the gate still held this token and expired it, so a
                // confirmation already answered is left alone.
                if (gate.expire(opened.token())) {
                    repaint(s -> {
                        // Only the confirmation with this token closes; a newer one opened since
                        // stays shown while the status still reports expiry.
                        if (opened.token().equals(s.confirmationToken())) {
                            s.closeConfirmation();
                        }
                        s.setStatus(Result.info("ui.status.confirmExpired"), now());
                    }, Region.MODAL);
                }
            }, Math.max(0L, opened.expiresAt() - now()) + 50L, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException closed) {
            logger.debug("Confirmation expiry not scheduled: page closed");
        }
    }

    /** Paint whatever is dirty and its pictures. Callers hold {@code lock}. */
    private void paintDirty(Paint paint) {
        // Draining empties the dirty set, so a region is painted once per change, not on every
        // later paint.
        Set<Region> dirty = state.drainDirty();
        if (!dirty.isEmpty()) {
            for (Controller controller : controllers) {
                // Each controller paints in its own guard, so one failing region does not stop the
                // others.
                try {
                    controller.paint(paint, dirty);
                } catch (RuntimeException failure) {
                    logger.warn("Mod manager region paint failed: %s", failure.toString());
                }
            }
        }
        try {
            // Pictures are applied even when no region was dirty, as the icon lane redraws through
            // a region-less `repaint`.
            icons.apply(paint);
        } catch (RuntimeException failure) {
            logger.warn("Mod manager pictures failed: %s", failure.toString());
        }
    }

    /**
     * Paints a failure status for `handleDataEvent`; if even that throws, an empty paint is
     * returned and nothing is sent.
     */
    private Paint statusPaint(Result result) {
        Paint paint = new Paint();
        try {
            synchronized (lock) {
                state.setStatus(result, now());
                paintDirty(paint);
            }
        } catch (RuntimeException failure) {
            logger.warn("Mod manager status paint failed: %s", failure.toString());
            return new Paint();
        }
        return paint;
    }

    /**
     * On the world thread: mutate state, mark the given regions dirty, then paint whatever is
     * dirty.
     */
    void repaint(Consumer<PageState> change, Region... regions) {
        if (disposed.get()) {
            return;
        }
        // Without a valid world the repaint is dropped; the state change in `change` is not
        // applied.
        World world = world();
        if (world == null) {
            return;
        }
        try {
            // The change runs on the world thread, where client builds and events are handled.
            world.execute(() -> {
                // Disposal and the UI permission are checked again here, as either can change
                // between queuing and running.
                if (disposed.get() || !permitted("zallara.ui")) {
                    return;
                }
                Paint paint = new Paint();
                try {
                    synchronized (lock) {
                        Section before = state.section();
                        if (change != null) {
                            change.accept(state);
                        }
                        // A change that switched the section notifies controllers just as a
                        // navigation event would.
                        entered(before);
                        // The named regions are marked dirty after the change, so they paint even
                        // when the change itself marked nothing.
                        state.invalidate(regions);
                        paintDirty(paint);
                    }
                } catch (RuntimeException failure) {
                    logger.warn("Mod manager repaint failed: %s", failure.toString());
                    return;
                }
                send(paint, (commands, events) -> sendUpdate(commands, events, false));
            });
        } catch (RuntimeException rejected) {
            logger.debug("Mod manager repaint skipped: %s", rejected.toString());
        }
    }

    /** The page's one load path: claim the busy state, read off-thread, repaint, release. */
    private void load(Busy busy, Runnable blocking, Region... regions) {
        synchronized (lock) {
            // A false answer means the same load is already running, so a second `build` does not
            // start a duplicate read.
            if (!state.markBusy(busy)) {
                return;
            }
        }
        try {
            // Success or failure, completion clears the busy mark through a repaint, so the marker
            // cannot stay set after the read ends.
            CompletableFuture.runAsync(blocking, this::execute)
                    .whenComplete((ignored, failure) -> {
                        if (failure != null) {
                            logger.debug("Mod manager load failed: %s", failure.toString());
                        }
                        repaint(s -> s.clearBusy(busy), regions);
                    });
        } catch (RuntimeException rejected) {
            synchronized (lock) {
                state.clearBusy(busy);
            }
        }
    }

    private void execute(Runnable task) {
        if (disposed.get()) {
            throw new RejectedExecutionException("Mod manager closed");
        }
        // The queue holds both waiting and scheduled tasks; at 64 or more, new work is refused
        // rather than queued.
        if (executor.getQueue().size() >= MAX_QUEUED) {
            throw new RejectedExecutionException("Mod manager busy");
        }
        executor.execute(task);
    }

    private boolean permitted(String permission) {
        // Every permission check fails once the page is disposed, regardless of the player's real
        // rights.
        return !disposed.get() && UIPermissions.can(playerRef, permission);
    }

    private long now() {
        return System.currentTimeMillis();
    }

    /**
     * Returns null when the player's entity is gone or invalid, or when its world cannot be
     * reached.
     */
    private World world() {
        Ref<EntityStore> entity = playerRef.getReference();
        if (entity == null || !entity.isValid()) {
            return null;
        }
        try {
            return entity.getStore().getExternalData().getWorld();
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    private static boolean failedOutright(UpdateCheckResult result) {
        // Only a failed check that scanned no mods counts as an outright failure; a failed check
        // with scanned mods does not.
        return result != null && !result.isSuccess() && result.getScannedMods().isEmpty();
    }

    @Override
    public void onUIUpdate(@Nonnull UIUpdateEvent event) {
        if (disposed.get()) {
            return;
        }
        switch (event.type()) {
            case CHECK_COMPLETE -> {
                // The catalogue always takes the new result; the repaint is skipped while this
                // page's own check is running.
                if (event.data() instanceof UpdateCheckResult result) {
                    // The catalogue takes the new result even when the repaint is skipped.
                    catalog.apply(result);
                }
                boolean own;
                synchronized (lock) {
                    // The busy check reads state, so it takes `lock` like every other state read
                    // outside the world thread.
                    own = state.isBusy(Busy.CHECK);
                }
                if (!own) {
                    repaint(s -> {
                        // Record the check time together with its verdict.
                        if (event.data() instanceof UpdateCheckResult result) {
                            s.recordCheck(System.currentTimeMillis(), failedOutright(result));
                        }
                    }, Region.SHELL, Region.OVERVIEW, Region.INSTALLED, Region.UPDATES, Region.DETAIL);
                }
            }
            case CONFIG_CHANGED -> {
                boolean own;
                synchronized (lock) {
                    own = state.isBusy(Busy.SETTINGS);
                }
                if (!own) {
                    // A config change from this page's own settings work is skipped here, as that
                    // work repaints on completion.
                    repaint(null, Region.SHELL, Region.SETTINGS, Region.DETAIL);
                }
            }
            // Clearing caches repaints nothing; new data shows on the next paint.
            case CACHE_CLEARED -> catalog.clearCaches();
            default -> {
            }
        }
    }

    @Override
    protected void sendUpdate(UICommandBuilder commands, UIEventBuilder events, boolean clear) {
        // Every incremental update passes here, so nothing reaches a client that lost the UI
        // permission or a disposed page.
        if (!disposed.get() && permitted("zallara.ui")) {
            super.sendUpdate(commands, events, clear);
        }
    }

    public boolean isSessionAuthorized() {
        return permitted("zallara.ui");
    }

    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        super.onDismiss(ref, store);
        // The page is disposed after the base dismissal runs.
        dispose();
    }

    private void closeSession() {
        // Disposing first stops all callbacks before the world thread closes the page.
        dispose();
        closeManagedPage();
    }

    public void dispose() {
        // The compare-and-set lets exactly one caller run the teardown, however many paths call
        // `dispose`.
        if (!disposed.compareAndSet(false, true)) {
            return;
        }
        // A pending confirmation is cancelled so it cannot be answered after closing.
        gate.cancel();

        UIManager manager = UIManager.getInstance();
        if (manager != null) {
            manager.dismissed(playerRef.getUuid().toString(), this);
        }
        UIEventBus.getInstance().unregister(this);
        // Icons close before the executor stops, so their slots are freed while scheduling still
        // works.
        icons.close();
        // `shutdownNow` interrupts running tasks and drops queued ones, including pending expiry
        // and icon timers.
        executor.shutdownNow();
    }

    /** Close the page on the player's world thread if it is still the player's open page. */
    public void closeManagedPage() {
        Ref<EntityStore> entity = playerRef.getReference();
        if (entity == null || !entity.isValid()) {
            return;
        }
        try {
            entity.getStore().getExternalData().getWorld().execute(() -> {
                if (entity.isValid()) {
                    Player player = entity.getStore().getComponent(entity, Player.getComponentType());
                    // The page closes only if it is still the player's open custom page, so a
                    // newer page is never closed by an old one.
                    if (player != null && player.getPageManager().getCustomPage() == this) {
                        close();
                    }
                }
            });
        } catch (RuntimeException e) {
            logger.debug("Page close skipped: %s", e.getMessage());
        }
    }

    /** What controllers and the composer are allowed to touch of this page. */
    private final class Context implements PageContext {
        @Override
        public PageState state() {
            return state;
        }

        @Override
        public Texts texts() {
            return texts;
        }

        @Override
        public boolean can(String permission) {
            return permitted(permission);
        }

        @Override
        public Catalog catalog() {
            return catalog;
        }

        @Override
        public ModActions mods() {
            return mods;
        }

        @Override
        public QueueActions queue() {
            return queue;
        }

        @Override
        public SettingsActions settings() {
            return settings;
        }

        @Override
        public BrowseActions browse() {
            return browse;
        }

        @Override
        public long now() {
            return ManagerPage.this.now();
        }

        @Override
        public IconSlots icons() {
            return icons;
        }

        @Override
        public void submit(Busy busy, Supplier<CompletableFuture<Result>> work,
                BiConsumer<PageState, Result> done, Region... regions) {
            // A second submission with the same busy marker is refused with a "busy" status
            // instead of running twice.
            if (!state.markBusy(busy)) {
                state.setStatus(Result.info("ui.status.busy"), now());
                return;
            }

            final CompletableFuture<Result> future;
            try {
                // A null future or a throw from the supplier clears the busy mark and shows the
                // failure as the status.
                future = Objects.requireNonNull(work.get(), "work");
            } catch (RuntimeException failure) {
                state.clearBusy(busy);
                state.setStatus(Result.of(failure), now());
                logger.debug("Mod manager action not started: %s", failure.toString());
                return;
            }
            // The named regions paint once in the current pass, showing the busy state at once.
            state.invalidate(regions);
            // Already-completed work finishes here without a world-thread hop.
            if (future.isDone()) {
                // Synchronous completion takes the same state transition as asynchronous work.
                finish(state, busy, outcome(future), done);
                return;
            }

            // Completion also repaints the status region; for example `[INSTALLED]` becomes
            // `[INSTALLED, STATUS]`.
            Region[] after = Arrays.copyOf(regions, regions.length + 1);
            after[regions.length] = Region.STATUS;
            future.whenComplete((result, failure) -> {
                if (failure != null) {
                    logger.warn("Mod manager action failed: %s", failure.toString());
                }
                // A failed future is turned into a failure result, so the status always reflects
                // how the work ended.
                Result shown = failure != null ? Result.of(failure) : result;
                repaint(s -> finish(s, busy, shown, done), after);
            });
        }

        /**
         * Clears the busy mark first, so the callback can start new work under the same marker; a
         * null result keeps the current status.
         */
        private void finish(PageState s, Busy busy, Result shown, BiConsumer<PageState, Result> done) {
            s.clearBusy(busy);
            if (shown != null) {
                s.setStatus(shown, now());
            }
            if (done != null) {
                done.accept(s, shown);
            }
        }

        private Result outcome(CompletableFuture<Result> done) {
            try {
                // `join` wraps a failure in `CompletionException` or throws
                // `CancellationException`, both runtime exceptions turned into a status result.
                return done.join();
            } catch (RuntimeException failure) {
                return Result.of(failure);
            }
        }

        @Override
        public void repaint(Consumer<PageState> change, Region... regions) {
            ManagerPage.this.repaint(change, regions);
        }

        @Override
        public void chat(Phrase phrase) {
            // Chat lines are sent only while the player still holds the UI permission and the page
            // is not disposed.
            if (permitted("zallara.ui")) {
                playerRef.sendMessage(Reply.line(Reply.Tone.TEXT, texts.t(phrase)));
            }
        }
    }
}
