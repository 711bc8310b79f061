/*
 * Checks installed mods for newer CurseForge releases and prepares their installation on a Hytale
 * server. setup() checks the server version, builds the logger, config, translations and a daemon
 * worker pool, hooks player events to the update HUD, and can place a copy of its own JAR among
 * the early plugins. start() builds the API clients, cache, scanner and update service, registers
 * /updates, schedules the periodic and startup checks, and reviews queued operations. All
 * background work shares one pool and is gated by the volatile isInitialized and isShuttingDown
 * flags, which shutdown() sets first before stopping services in order.
 */
package com.zallara;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Options;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zallara.api.ApiManager;
import com.zallara.api.CurseForgeFallback;
import com.zallara.api.NyoCFClient;
import com.zallara.cache.CacheConfig;
import com.zallara.cache.CacheService;
import com.zallara.command.CommandHandler;
import com.zallara.command.UpdatesCommand;
import com.zallara.config.PluginConfig;
import com.zallara.i18n.I18nService;
import com.zallara.i18n.LanguageInfo;
import com.zallara.logging.ConsoleStyle;
import com.zallara.logging.UpdateLogger;
import com.zallara.model.UpdateCheckResult;
import com.zallara.script.ScriptGenerator;
import com.zallara.service.CurseForgeApiService;
import com.zallara.service.GameCompatibilityPolicy;
import com.zallara.service.HytaleUpdateIntegration;
import com.zallara.service.ModScannerService;
import com.zallara.service.OwnPluginFiles;
import com.zallara.service.UpdateService;
import com.zallara.task.PeriodicUpdateCheckTask;
import com.zallara.task.StartupUpdateTask;
import com.zallara.ui.IconLoader;
import com.zallara.ui.UIManager;
import com.zallara.ui.UpdateHudService;
import com.zallara.ui.reactive.UIEventBus;
import com.zallara.ui.reactive.UIUpdateEvent;
import com.zallara.ui.reactive.UIUpdateListener;
import com.zallara.updater.SafeFiles;
import com.zallara.updater.UpdatePlan;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.annotation.Nonnull;

import joptsimple.OptionSet;

/**
 * ZallaRa Plugin.
 *
 * Plugin utama untuk ZallaRa dengan integrasi update CurseForge.
 *
 * Integrasi:
 * - Menggunakan ApiManager untuk CurseForge API (nyoCF client + CFWidget fallback)
 * - Menggunakan CacheService untuk metadata caching
 * - UIManager dan UpdateHudService untuk UI dan notifikasi pemain
 */
public class ZallaRaPlugin extends JavaPlugin {

    // ==================== Singleton Instance ====================

    private static volatile ZallaRaPlugin instance;

    // ==================== Core Services ====================

    private UpdateLogger updateLogger;
    /**
     * Loaded in initializeCore and read by almost every other step. Its change listener is set in
     * initializeServices and replaced with a no-op in shutdown.
     */
    private PluginConfig config;
    /**
     * The single shared scheduler for runAsync, periodic and startup checks, background API
     * initialization and the pending-queue review. It is sized in initializeCore and stopped with
     * shutdownNow in shutdown.
     */
    private ScheduledExecutorService threadPool;

    // ==================== Internationalization ====================

    private I18nService i18nService;

    // ==================== API & Cache Services ====================

    private ApiManager apiManager;
    /**
     * Stays null when CacheService construction fails. The bulk service may then receive null, and
     * the cache is saved at shutdown only when it is non-null.
     */
    private CacheService cacheService;

    // ==================== Script ====================

    private ScriptGenerator scriptGenerator;

    // ==================== Icon Loading ====================

    private IconLoader iconLoader;

    // ==================== CurseForge API ====================

    private CurseForgeApiService curseForgeApiService;

    /**
     * These services are created in initializeServices during start(), so they are null during
     * setup() and after a failed start.
     */
    private ModScannerService modScannerService;
    private UpdateService updateService;
    private HytaleUpdateIntegration hytaleUpdateIntegration;
    private CommandHandler commandHandler;
    private UpdatesCommand updatesCommand;

    // ==================== Scheduler ====================

    private PeriodicUpdateCheckTask periodicCheckTask;
    /**
     * The startup check runs once, 5 seconds after start; the periodic task runs every configured
     * number of hours. Both re-check the state flags before running.
     */
    private StartupUpdateTask startupUpdateTask;

    // Runtime startup snapshot
    private File runtimeModsFolder;
    /**
     * Filled on the first getModsRoots call and never rebuilt, so configured mod folders stay
     * fixed for the rest of the run.
     */
    private List<Path> runtimeModsRoots;
    /**
     * Filled once by getEarlyPluginRoots, following the same snapshot rule as the mods roots.
     */
    private List<Path> runtimeEarlyRoots;

    /**
     * Held so that shutdown can unregister this exact listener instance from the UIEventBus
     * singleton.
     */
    private UIUpdateListener checkListener;
    /**
     * Snapshot of the mods folder path, a pipe, and the string form of the additional folders,
     * taken when the roots were first computed. onConfigurationChanged compares it with the
     * current values to warn that a restart is needed.
     */
    private String runtimeRootConfiguration;
    /**
     * Handles used to cancel the pending checks on reschedule, on a config change and at shutdown.
     * Writes happen inside synchronized methods.
     */
    private ScheduledFuture<?> periodicFuture, startupFuture;

    // ==================== State ====================

    private volatile boolean isInitialized = false;
    /**
     * Set only by shutdown and never cleared. Every scheduled lambda and runAsync re-checks it, so
     * work queued before shutdown does nothing once it runs.
     */
    private volatile boolean isShuttingDown = false;


    // ==================== Constructor ====================

    /**
     * Membuat instance plugin baru.
     * Constructor minimal - hanya menyimpan reference.
     *
     * @param init Plugin initialization data from loader
     */
    public ZallaRaPlugin(@Nonnull JavaPluginInit init) {
        // The superclass constructor must run before any plugin API such as getLogger or
        // getDataDirectory is used.
        super(init);
        // The instance is published before setup(), so getInstance can return an object whose
        // services are still null. shutdown clears it only while it still points to this object.
        instance = this;
    }

    // ==================== Lifecycle Methods ====================

    /**
     * Setup plugin - dipanggil SEBELUM start().
     *
     * Tahap ini:
     * - Memeriksa kompatibilitas versi server
     * - Inisialisasi core services (logger, config, i18n, thread pool)
     * - Registrasi event lifecycle pemain
     * - Memasang early copy jika diaktifkan
     */
    @Override
    protected void setup() {
        try {
            // Compares the running server version with the range declared in the manifest. A null
            // manifest value becomes an empty string before evaluation.
            String current = GameCompatibilityPolicy.currentServerVersion();
            String supported = java.util.Objects.toString(getManifest().getServerVersion(), "");
            if (!GameCompatibilityPolicy.evaluateServerRange(supported, current).accepted()) {
                // Throwing inside the try sends control to the catch below, which logs, cleans up
                // and rethrows.
                throw new IllegalStateException("ZallaRa requires Hytale " + supported + "; detected " + current);
            }
            // Order matters: event registration and the early-copy check both need updateLogger
            // and config, which initializeCore creates.
            initializeCore();
            registerPlayerLifecycleEvents();
            // The early copy is installed only when enabled in the configuration just loaded.
            if (config.isEnableEarlyPlugin()) {
                autoInstallEarlyPlugin();
            }
        } catch (Exception e) {
            // Uses the platform logger because updateLogger may still be null if the failure
            // happened early in initializeCore.
            getLogger().at(java.util.logging.Level.SEVERE)
                    .log("ZallaRa could not start: %s", e.getMessage());
            try {
                // shutdown null-checks each field, so it can run on a partly built plugin. A
                // cleanup failure is attached as suppressed so that the original cause stays the
                // primary exception.
                shutdown();
            } catch (RuntimeException cleanup) {
                e.addSuppressed(cleanup);
            }
            throw new IllegalStateException("ZallaRa initialization failed", e);
        }
    }

    /**
     * Ringkasan startup - bahasa, mode pemasangan, dan jadwal.
     * Dipanggil sebagai langkah terakhir start() agar log utama tetap ringkas.
     */
    private void logStartupStatus() {
        // If i18n is not available, the raw configured language code is shown instead of the
        // display name and locale.
        LanguageInfo language = i18nService == null ? null : i18nService.getCurrentLanguageInfo();
        String languageName = language == null
                ? config.getLanguage()
                : language.displayName() + " (" + language.locale() + ")";
        // text(key, default, args) takes a message key, an English default with {n} placeholders,
        // and the arguments for those placeholders.
        updateLogger.info(ConsoleStyle.muted(updateLogger.text("plugin.startup.summary",
                "Language {0}  -  mods folder {1}",
                languageName,
                getModsFolder().getAbsolutePath())));

        // Modes are checked in priority order: singleplayer wins even when the early copy is
        // enabled, then early copy enabled and present, then enabled but missing, then manual
        // installation.
        if (isSingleplayer()) {
            updateLogger.info(updateLogger.text("plugin.mode.singleplayer",
                    "Singleplayer: prepared updates are installed with the game closed. See /updates setup."));
        } else if (config.isEnableEarlyPlugin() && isEarlyPluginInstalled(getEarlyPluginsFolder())) {
            updateLogger.info(ConsoleStyle.success(updateLogger.text("plugin.mode.auto",
                    "Automatic installation is on: prepared updates are installed at restart.")));
        } else if (config.isEnableEarlyPlugin()) {
            updateLogger.warn(updateLogger.text("plugin.mode.autoMissing",
                    "Automatic installation is on, but the early copy is missing from {0}. Run /updates enable.",
                    getEarlyPluginsFolder().getAbsolutePath()));
        } else {
            updateLogger.info(ConsoleStyle.commands(updateLogger.text("plugin.mode.manual",
                    "Manual installation: prepared updates are installed by a script while the server is stopped. See /updates setup.")));
        }

        // The message is chosen from the two settings. For example, startup checks on with hours =
        // 6 gives "First check in 5 s, then every 6 h", and startup off with hours = 0 gives
        // "Automatic checks are off". The 5 must match the delay used in runStartupUpdateCheck.
        long hours = config.getCheckIntervalHours();
        String schedule = config.isAutoUpdateOnStartup()
                ? (hours > 0
                        ? updateLogger.text("plugin.startup.schedule",
                                "First check in {0} s, then every {1} h.", 5, hours)
                        : updateLogger.text("plugin.startup.scheduleOnce",
                                "First check in {0} s; periodic checks are off.", 5))
                : (hours > 0
                        ? updateLogger.text("plugin.startup.schedulePeriodic",
                                "Startup check is off; checks every {0} h.", hours)
                        : updateLogger.text("plugin.startup.scheduleOff",
                                "Automatic checks are off."));
        // The schedule sentence and the command hint are joined on one console line.
        updateLogger.info(schedule + "  "
                + ConsoleStyle.commands(updateLogger.text("plugin.startup.commands", "Commands: /updates commands")));
    }

    /**
     * Start plugin - dipanggil SETELAH setup().
     *
     * Startup sequence:
     * 1. Initialize services
     * 2. Register commands
     * 3. Schedule periodic update check
     * 4. Review pending operations
     * 5. Startup update check (jika diaktifkan)
     * 6. Log startup summary
     */
    @Override
    protected void start() {
        // Once shutdown has begun, start does nothing at all.
        if (isShuttingDown) {
            updateLogger.debug("Start skipped: ZallaRa is stopping");
            return;
        }
        // The banner is written before any service is built, so it appears even when start later
        // fails.
        updateLogger.logStartupBanner();
        try {
            // Services must exist before registerCommands passes them to CommandHandler.
            initializeServices();
            registerCommands();
            // The flag is set before scheduling and the review, because runAsync, the scheduled
            // lambdas and reviewPendingQueue all refuse to run while it is false.
            isInitialized = true;
            // Passes the plugin to the UIManager singleton accessor. Elsewhere the no-argument
            // getInstance is used and its result is null-checked.
            UIManager.getInstance(this);
            scheduleTasks();
            // The review only queues a background task, so start is not delayed by it.
            reviewPendingQueue();
            if (config.isAutoUpdateOnStartup()) {
                runStartupUpdateCheck();
            }
            // The summary is logged last so that it reflects the final scheduling state.
            logStartupStatus();
        } catch (Exception e) {
            // Same cleanup path as setup: a partial shutdown, then rethrow with any cleanup error
            // suppressed.
            updateLogger.error("ZallaRa could not start: " + e.getMessage());
            try {
                shutdown();
            } catch (RuntimeException cleanup) {
                e.addSuppressed(cleanup);
            }
            throw new IllegalStateException("ZallaRa initialization failed", e);
        }
    }

    // ==================== Initialization Methods ====================

    /**
     * Inisialisasi services - directory, logger, config, worker, i18n.
     */
    private void initializeCore() {
        // The data directory must exist before the logger and config are built, since both are
        // given this folder.
        File dataFolder = getDataDirectory().toFile();
        try {
            Files.createDirectories(dataFolder.toPath());
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot create plugin data directory", ex);
        }

        // Initialize logger first for all logging
        updateLogger = new UpdateLogger("ZallaRa", dataFolder);
        // Debug output is discarded until the config is read, because the log level is raised only
        // afterwards.
        updateLogger.debug("Initializing %s", Version.FULL_NAME);

        // Initialize configuration
        config = new PluginConfig(dataFolder);
        // The log level is raised only when the loaded config asks for debug mode.
        // onConfigurationChanged updates it again later.
        if (config.isDebugMode()) {
            updateLogger.setLogLevel(UpdateLogger.LogLevel.DEBUG);
            updateLogger.debug("Debug mode enabled");
        }
        // Runs after the config is created, because the language is read from it. Any failure here
        // aborts setup.
        initializeI18n(dataFolder);
        // Wire reactive event bus to logger for diagnostics
        UIEventBus.getInstance().setLogger(updateLogger);

        // Initialize worker thread pool
        int threadCount = Math.max(2, config.getMaxConcurrentDownloads() + 2);
        // Pool size is max concurrent downloads plus two, with a minimum of two. For example, 3
        // downloads gives 5 threads, and 0 or a negative value gives 2.
        threadPool = Executors.newScheduledThreadPool(threadCount, r -> {
            Thread t = new Thread(r);
            // Daemon threads cannot keep the JVM alive. The thread id in the name tells workers
            // apart in logs and thread dumps.
            t.setName("ZallaRa-Worker-" + t.threadId());
            t.setDaemon(true);
            return t;
        });

        // Reached only when every core step above succeeded.
        updateLogger.debug("Core services ready");
    }

    /**
     * Register player lifecycle events for update notification.
     * Uses Hytale EventRegistry API:
     * - PlayerConnectEvent fires when player connects
     * - PlayerDisconnectEvent cleans up HUD and UI session
     * - PlayerReadyEvent fires after player is fully ready
     */
    private void registerPlayerLifecycleEvents() {
        // Any exception while registering only disables join notifications. setup continues
        // without rethrowing.
        try {
            // A single HUD service instance is captured by all three handlers.
            UpdateHudService hudService = UpdateHudService.getInstance(updateLogger);

            // Register player connect event
            getEventRegistry().register(
                    PlayerConnectEvent.class,
                    event -> {
                        // Both the PlayerRef and the Player are required. If either is null the
                        // HUD is not touched.
                        com.hypixel.hytale.server.core.universe.PlayerRef playerRef = event.getPlayerRef();
                        Player player = event.getPlayer();
                        if (playerRef == null || player == null) return;
                        hudService.onPlayerConnect(player, playerRef);
                    }
            );

            // Register player disconnect event for cleanup
            getEventRegistry().register(
                    PlayerDisconnectEvent.class,
                    event -> {
                        com.hypixel.hytale.server.core.universe.PlayerRef playerRef = event.getPlayerRef();
                        if (playerRef == null) return;

                        // The UUID string is the shared key for both the HUD and the UI session
                        // cleanup.
                        String playerId = playerRef.getUuid().toString();

                        // Clean up HUD
                        hudService.onPlayerDisconnect(playerId);

                        // Clean up UI session
                        UIManager uiManager = UIManager.getInstance();
                        // The UI manager may be absent, for example before start() has run, so it
                        // is null-checked.
                        if (uiManager != null) {
                            uiManager.closeUI(playerId);
                            updateLogger.debug("Cleaned up UI session for disconnected player %s", playerId);
                        }
                    }
            );

            // Register player ready event
            getEventRegistry().registerGlobal(
                    PlayerReadyEvent.class,
                    event -> {
                        // This event supplies an entity Ref rather than a PlayerRef. The PlayerRef
                        // component is read from the ref's store, and invalid refs are skipped.
                        Ref<EntityStore> ref = event.getPlayerRef();
                        if (ref == null || !ref.isValid()) return;
                        // A ref whose entity has no PlayerRef component is ignored.
                        PlayerRef playerRef = ref.getStore().getComponent(ref, PlayerRef.getComponentType());
                        if (playerRef == null) return;
                        hudService.onPlayerReady(event.getPlayer(), playerRef);
                    }
            );

            // Reached only if all three registrations succeeded.
            updateLogger.debug("Player lifecycle events registered");
        } catch (Exception e) {
            updateLogger.warn("Update notifications for joining players are unavailable: %s", e.getMessage());
        }
    }

    /**
     * Loads the configured language, or en-us when it is null or empty, then validates
     * completeness. Any exception is logged and rethrown, which makes setup fail.
     */
    private void initializeI18n(File dataFolder) {
        try {
            i18nService = I18nService.initialize(dataFolder, updateLogger);

            // Get configured language, default to "en-us"
            String language = config.getLanguage();
            // A null or empty language setting falls back to the en-us bundle.
            if (language != null && !language.isEmpty()) {
                i18nService.loadLanguage(language);
                updateLogger.debug("Language: %s", language);
            } else {
                i18nService.loadLanguage("en-us");
                updateLogger.debug("Using default language: en-us");
            }

            // Runs after loading so that the check applies to the language actually selected.
            i18nService.validateCompleteness();
        } catch (Exception e) {
            updateLogger.error("Bundled translations could not be loaded: %s", e.getMessage());
            throw new IllegalStateException("Cannot initialize bundled translations", e);
        }
    }

    /**
     * Auto-install plugin JAR ke EarlyPlugins folder.
     *
     * Menggunakan getFile() API dari PluginBase untuk mendapatkan
     * path ke JAR saat ini, kemudian memasang salinannya ke EarlyPlugins folder
     * jika belum ada.
     */
    private void autoInstallEarlyPlugin() {
        // Every failure inside is caught and reported as a warning, so a missing early copy never
        // stops setup.
        try {
            File earlyPluginsFolder = getEarlyPluginsFolder();

            // Gunakan getFile() API untuk mendapatkan path ke JAR/plugin file
            File sourceJar = getOwnJarFile();

            // getOwnJarFile returns null for a directory or symlinked source, such as a
            // development layout, and then nothing is installed.
            if (sourceJar == null || !sourceJar.exists()) {
                updateLogger.warn(updateLogger.text("plugin.earlyPlugin.cannotLocate",
                        "The ZallaRa JAR could not be located; the early copy was not installed."));
                return;
            }

            // Check if file sudah ada di EarlyPlugins folder
            if (isEarlyPluginInstalled(earlyPluginsFolder)) {
                // An existing copy is left untouched. Outdated copies are handled later by
                // stageOwnEarlyRepair in initializeServices.
                return;
            }

            // The third argument is the server's current working directory as an absolute path.
            File destJar = OwnPluginFiles.installEarlyCopy(
                    sourceJar.toPath(), earlyPluginsFolder.toPath(), Path.of("").toAbsolutePath()).toFile();
            // The message tells the operator that --accept-early-plugins is also needed for the
            // copy to be used.
            updateLogger.info(ConsoleStyle.commands(updateLogger.text("plugin.earlyPlugin.installed",
                    "Early copy installed in {0}. Add --accept-early-plugins to the start command to install updates at restart.",
                    destJar.getParentFile().getAbsolutePath())));

        } catch (Exception e) {
            // Only the exception message is shown. The stack trace is not logged.
            updateLogger.warn(updateLogger.text("plugin.earlyPlugin.installFailed",
                    "The early copy could not be installed: {0}", e.getMessage()));
        }
    }

    /**
     * Check apakah ZallaRa JAR sudah terinstall di EarlyPlugins folder.
     *
     * @param earlyPluginsFolder Path ke EarlyPlugins folder
     * @return True jika JAR sudah ada
     */
    private boolean isEarlyPluginInstalled(File earlyPluginsFolder) {
        // listFiles returns null for a missing folder or one that is not a directory, which counts
        // as not installed. Only files ending in .jar are checked with isOwnJar.
        File[] files = earlyPluginsFolder.listFiles();
        return files != null && Arrays.stream(files)
                .anyMatch(file -> file.getName().endsWith(".jar")
                        && OwnPluginFiles.isOwnJar(file.toPath()));
    }

    /**
     * Path resmi plugin ini ({@code getFile()}), bukan {@code CodeSource} atau
     * pemindaian classpath. Bisa kosong atau berupa direktori development.
     */
    public File getOwnJarFile() {
        // getFile may be null, a directory, or a symbolic link. With NOFOLLOW_LINKS a symlink is
        // not a regular file, so it also yields null.
        Path source = getFile();
        if (source == null || !Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) return null;
        return source.toFile();
    }

    // ==================== Service Initialization ====================

    /**
     * Initialize all services.
     * Called from start() after core initialization.
     */
    private void initializeServices() throws IOException {
        // Called from start() after setup has created the logger, config and pool that are used
        // here.
        updateLogger.debug("Initializing services...");

        // The same data directory setup created, used for the cache, scanner state and icons.
        File dataFolder = getDataDirectory().toFile();

        // Initialize cache service
        initializeCacheService(dataFolder);

        // Initialize API clients via ApiManager (nyoCF primary + CFWidget fallback)
        initializeApiManager();

        // Initialize CurseForge API service
        curseForgeApiService = new CurseForgeApiService(updateLogger, config);

        // Initialize ModScannerService
        modScannerService = new ModScannerService(getModsFolder(), dataFolder, updateLogger);
        // getModsRoots also freezes the root snapshot and runtimeRootConfiguration on its first
        // call.
        modScannerService.setAdditionalModsFolders(getModsRoots());
        // Initialize script services
        scriptGenerator = new ScriptGenerator(updateLogger);

        // Initialize IconLoader
        iconLoader = IconLoader.initialize(dataFolder.toPath(), updateLogger);
        // The retry limit comes from config and is re-applied in onConfigurationChanged.
        iconLoader.setMaxRetries(config.getIconMaxRetries());
        updateLogger.debug("IconLoader initialized");

        // Initialize Update Manager dengan Scanner
        updateService = new UpdateService(
                curseForgeApiService,
                modScannerService,
                config,
                updateLogger,
                threadPool
        );
        // The update service receives the frozen mod and early roots plus the normalized working
        // directory.
        updateService.configureRoots(getModsRoots(), getEarlyPluginRoots(), Path.of("").toAbsolutePath().normalize());
        // Null in a development layout. In that case no updater JAR is set and no early repair is
        // attempted.
        File updaterJar = getOwnJarFile();
        if (updaterJar != null) updateService.setUpdaterJar(updaterJar.toPath());
        if (config.isEnableEarlyPlugin() && updaterJar != null) {
            try {
                // Returns how many repairs were staged. A positive count means the early copy
                // differs and its replacement waits for the next restart.
                int repaired = updateService.stageOwnEarlyRepair(updaterJar.toPath());
                if (repaired > 0) {
                    updateLogger.info(updateLogger.text("logs.ownEarlyRepairQueued",
                            "The early copy is outdated; its update to {0} was prepared for the next restart.",
                            Version.VERSION));
                }
            } catch (IOException | RuntimeException failure) {
                // A failed repair only warns. Startup continues with the old early copy in place.
                updateLogger.warn(updateLogger.text("logs.ownEarlyRepairFailed",
                        "The outdated early copy could not be updated: {0}. Replace it while the server is stopped.",
                        failure.getMessage()));
            }
        }
        // Each config change runs refreshConfiguration. An IOException is wrapped in
        // IllegalStateException so that the caller of the listener sees the failure.
        config.setChangeListener(() -> {
            try {
                updateService.refreshConfiguration();
            } catch (IOException ex) {
                throw new IllegalStateException(
                        "Configuration saved, but early synchronization failed; automatic application is blocked", ex);
            }
        });

        // Initialize bulk update service
        initializeBulkUpdateService();

        // Initialize Hytale update monitor
        hytaleUpdateIntegration = new HytaleUpdateIntegration(updateLogger, config, updateService);
        // Created after updateService because the monitor is given it.
        hytaleUpdateIntegration.initialize();

        // Initialize tasks
        startupUpdateTask = new StartupUpdateTask(updateService, updateLogger, config);
        // Both tasks share the same update service and config as the command handler.
        periodicCheckTask = new PeriodicUpdateCheckTask(updateService, updateLogger, config);

        // Register listener for check results to update HUD badge
        checkListener = event -> {
            if (isShuttingDown) return;
            if (event.type() == UIUpdateEvent.Type.CHECK_COMPLETE) {
                if (event.data() instanceof UpdateCheckResult result && result.isSuccess()) {
                    UpdateHudService hud = UpdateHudService.getInstance();
                    if (hud != null) {
                        hud.setUpdateCount(result.getUpdatesAvailableCount());
                    }
                }
            }
        };
        // Registered on a global bus, so shutdown must unregister it.
        UIEventBus.getInstance().register(checkListener);

        // Reached only when every step above succeeded. An exception from any of them propagates
        // to start().
        updateLogger.debug("All services initialized");
    }

    /**
     * Initialize cache service.
     *
     * @param dataFolder Folder data plugin
     */
    private void initializeCacheService(File dataFolder) {
        // A cache failure is not fatal: cacheService stays null and CurseForge data is fetched on
        // every check.
        try {
            cacheService = new CacheService(dataFolder, updateLogger, CacheConfig.DEFAULT);
            updateLogger.debug("Cache service initialized");
        } catch (Exception e) {
            updateLogger.warn("Cache unavailable (%s); CurseForge data is fetched on every check", e.getMessage());
        }
    }

    /**
     * Initialize API clients via ApiManager.
     * Primary: NyoCFClient.
     * Fallback: CFWidget via CurseForgeFallback wrapper.
     * ApiManager.initialize() runs in the background.
     */
    private void initializeApiManager() {
        // If an exception is thrown after construction, apiManager keeps the instance configured
        // so far, and later code checks getPrimary for null.
        try {
            apiManager = new ApiManager(updateLogger);

            // Initialize primary: nyoCF client
            apiManager.setPrimary(new NyoCFClient(updateLogger, config));


            // Initialize fallback: CFWidget via CurseForgeFallback wrapper
            apiManager.setFallback(new CurseForgeFallback(new CurseForgeApiService(updateLogger, config), updateLogger));

            // Initialize API clients in background to prevent blocking
            ApiManager manager = apiManager;
            // Runs on the worker pool so client start-up does not block start(). A pool rejection
            // is caught by the surrounding catch.
            threadPool.execute(() -> {
                if (!isShuttingDown) manager.initialize();
            });

            updateLogger.debug("CurseForge clients ready (nyoCF with CFWidget fallback)");
        } catch (Exception e) {
            updateLogger.warn("nyoCF client unavailable (%s); CurseForge lookups use CFWidget only", e.getMessage());
        }
    }

    /**
     * Initialize bulk update service.
     * Only available when the primary client is a NyoCFClient.
     */
    private void initializeBulkUpdateService() {
        // Disabled in config means per-mod lookups are used, without a warning.
        if (!config.isEnableBulkApi()) {
            updateLogger.debug("Bulk lookups disabled in configuration; mods are checked one by one");
            return;
        }

        // A null manager or primary, for example after initializeApiManager failed, also falls
        // back to per-mod lookups.
        if (apiManager == null || apiManager.getPrimary() == null) {
            updateLogger.warn("Bulk lookups unavailable; mods are checked one by one");
            return;
        }

        try {
            // Only a NyoCFClient primary can drive the bulk service. Other client types skip it.
            if (apiManager.getPrimary() instanceof NyoCFClient nyoCFClient) {
                // cacheService may be null here if its creation failed.
                updateService.initializeBulkService(nyoCFClient, cacheService);
                updateLogger.debug("Bulk lookups enabled");
            } else {
                updateLogger.debug("Primary client does not support bulk lookups");
            }
        } catch (Exception e) {
            updateLogger.warn("Bulk lookups unavailable (%s); mods are checked one by one", e.getMessage());
        }
    }

    /**
     * Register commands.
     * Registers the /updates command.
     */
    private void registerCommands() {
        // Needs updateService and modScannerService, so it runs after initializeServices.
        updateLogger.debug("Registering commands...");

        // Create command handler with service dependencies + plugin reference
        commandHandler = new CommandHandler(
                updateService,
                modScannerService,
                config,
                updateLogger,
                this
        );

        // Create and register the /updates command
        updatesCommand = new UpdatesCommand(commandHandler);
        // The command's handler holds the plugin reference passed in above.
        getCommandRegistry().registerCommand(updatesCommand);

        updateLogger.debug("Commands registered: /updates");
    }

    /**
     * Schedule the periodic update check.
     * Membatalkan jadwal sebelumnya dan menjadwalkan ulang sesuai interval di config;
     * interval 0 atau kurang mematikan pemeriksaan berkala.
     */
    private synchronized void scheduleTasks() {
        // cancel(false) lets a check that is already running finish. The method is synchronized
        // with onConfigurationChanged and runStartupUpdateCheck.
        if (periodicFuture != null) periodicFuture.cancel(false);
        periodicFuture = null;
        // Zero or a negative value turns periodic checks off and leaves no future scheduled.
        long hours = config.getCheckIntervalHours();
        // No scheduling happens once shutdown has begun or the pool is stopped.
        if (isShuttingDown || threadPool == null || threadPool.isShutdown() || hours <= 0) return;
        try {
            // With fixed delay, the first run comes after hours, then each next run hours after
            // the previous one ends. For example, 6 gives a first run at 6 h, then 6 h after each
            // completion. The lambda re-checks the flags.
            periodicFuture = threadPool.scheduleWithFixedDelay(() -> {
                if (isInitialized && !isShuttingDown) periodicCheckTask.run();
            }, hours, hours, TimeUnit.HOURS);
        } catch (RejectedExecutionException stopping) {
            // Rejection while stopping is expected and ignored. Any other rejection is rethrown.
            if (!isShuttingDown)
                throw stopping;
        }
    }

    /**
     * Callback ketika config berubah.
     * Update log level, bahasa, HUD, dan reschedule jika needed.
     */
    public synchronized void onConfigurationChanged() {
        // Reapplies runtime settings after a config change. Mod roots are not rebuilt; only a
        // restart warning is logged.
        updateLogger.setLogLevel(
                config.isDebugMode() ? UpdateLogger.LogLevel.DEBUG : UpdateLogger.LogLevel.INFO
        );
        // The icon loader and translations exist only after setup or start, hence the null checks.
        if (iconLoader != null) iconLoader.setMaxRetries(config.getIconMaxRetries());
        if (i18nService != null) i18nService.loadLanguage(config.getLanguage());
        // HUD, update-service and scheduling changes apply only after start() has set
        // isInitialized.
        if (isInitialized) {
            UpdateHudService hud = UpdateHudService.getInstance();
            if (hud != null) hud.refreshAll();
            if (updateService != null) {
                // An IOException is rethrown as unchecked, so scheduling below is skipped when
                // synchronization fails.
                try { updateService.refreshConfiguration(); }
                catch (IOException ex) {
                    throw new IllegalStateException("Cannot synchronize early application policy", ex);
                }
            }
            // Picks up a changed interval. Zero or less cancels periodic checks.
            scheduleTasks();
            // Only cancels a pending startup check. Turning the setting back on does not schedule
            // a new one.
            if (!config.isAutoUpdateOnStartup() && startupFuture != null) startupFuture.cancel(false);
            // The string is rebuilt exactly as in getModsRoots. For example, a path "mods2"
            // instead of "" changes the leading part, so the strings differ and the warning is
            // logged.
            if (!Objects.equals(runtimeRootConfiguration, config.getModsFolderPath() + "|" + config.getAdditionalModsFolders())) {
                updateLogger.warn(updateLogger.text("logs.rootsRestart",
                        "Mod folder changes take effect after a restart."));
            }
        }
    }

    /**
     * Run task asynchronously in worker thread.
     *
     * @param task Task to run
     * @return CompletableFuture untuk tracking
     */
    public CompletableFuture<Void> runAsync(Runnable task) {
        // Fails fast with a failed future instead of throwing when the plugin is not running.
        if (isShuttingDown || !isInitialized)
            return CompletableFuture.failedFuture(new IllegalStateException("ZallaRa is unavailable"));
        try {
            return CompletableFuture.runAsync(() -> {
                // Re-checked on the worker, because shutdown may begin between submission and
                // execution. The exception completes the future exceptionally.
                if (isShuttingDown) throw new java.util.concurrent.CancellationException("ZallaRa is stopping");
                task.run();
            }, threadPool);
        } catch (RejectedExecutionException executorClosed) {
            // A rejection by a closed pool is returned as a failed future rather than thrown.
            return CompletableFuture.failedFuture(executorClosed);
        }
    }

    /**
     * Finds prepared operations that preflight reports as blocked and logs each with its plugin
     * name in bold. The work runs on the pool.
     */
    private void reviewPendingQueue() {
        if (threadPool == null || threadPool.isShutdown()) return;
        try {
            threadPool.execute(() -> {
        // start() queues this after setting isInitialized, so the check fails only if shutdown has
        // started.
        if (isShuttingDown || !isInitialized) return;
        try {
            // Only rows containing the " BLOCKED " marker are kept. The operation id is the text
            // before the first space.
            List<String> blocked = updateService.preflightPending().stream()
                    .filter(line -> line.contains(" BLOCKED ")).toList();
            if (blocked.isEmpty()) return;
            updateLogger.warn(updateLogger.text("logs.pendingBlocked",
                    "{0} prepared operation(s) cannot be installed yet:", blocked.size()));
            // Maps operation id to display name, used to find where the name ends in each detail.
            Map<String, String> names = new HashMap<>();
            for (UpdatePlan plan : updateService.listPendingOperations()) names.put(plan.id(), plan.name());
            for (String row : blocked) {
                // Example: the row "a1 install BLOCKED ModX: file locked" gives detail "ModX: file
                // locked" and id "a1".
                String detail = row.substring(row.indexOf(" BLOCKED ") + " BLOCKED ".length());
                String name = names.get(row.substring(0, row.indexOf(' ')));
                // A known name is used for its length so that names containing ": " split
                // correctly. Otherwise the first ": " is used. In the example, colon is 4, so
                // "ModX" is bolded and "file locked" follows. -1 prints the detail unchanged.
                int colon = name != null && detail.startsWith(name + ": ") ? name.length() : detail.indexOf(": ");
                updateLogger.warn("  %s", colon < 0
                        ? detail
                        : ConsoleStyle.bold(detail.substring(0, colon)) + ": " + detail.substring(colon + 2));
            }
            updateLogger.warn(updateLogger.text("logs.pendingBlockedHint",
                    "Resolve the reason shown, or run /updates apply to prepare the operation again."));
        } catch (IOException | RuntimeException failure) {
            // Review failures are only logged, never rethrown.
            updateLogger.warn("Unable to review pending operations: %s", SafeFiles.describe(failure));
        }
            });
        } catch (RejectedExecutionException stopping) {
            if (!isShuttingDown)
                throw stopping;
        }
    }

    /**
     * Run startup update check.
     * Dipanggil setelah services diinisialisasi.
     */
    private synchronized void runStartupUpdateCheck() {
        // Also called from start(). All preconditions must hold, otherwise nothing is scheduled.
        if (isShuttingDown || !isInitialized || !config.isAutoUpdateOnStartup()
                || threadPool == null || threadPool.isShutdown()) return;
        // A check that is still pending or running is not scheduled a second time.
        if (startupFuture != null && !startupFuture.isDone()) return;
        try {
            // The 5-second delay matches the text in logStartupStatus. The lambda re-checks the
            // flags and the setting at run time.
            startupFuture = threadPool.schedule(() -> {
                if (isInitialized && !isShuttingDown && config.isAutoUpdateOnStartup()) {
                    startupUpdateTask.run();
                }
            }, 5, TimeUnit.SECONDS);
        } catch (RejectedExecutionException stopping) {
            // Same rule as scheduleTasks: rejection is ignored only while stopping.
            if (!isShuttingDown)
                throw stopping;
        }
    }

    /**
     * Shutdown plugin gracefully.
     * Shutdown sequence:
     * 1. Set isShuttingDown flag to prevent new operations
     * 2. Unregister check listener and cancel scheduled tasks
     * 3. Stop Update Manager, API clients, UI and HUD
     * 4. Shutdown worker threads with timeout
     * 5. Save cache
     * 6. Shutdown IconLoader
     */
    @Override
    protected void shutdown() {
        // The flags are set first, so queued tasks, listeners and runAsync see the stop before any
        // service is closed.
        isShuttingDown = true;
        isInitialized = false;
        // The listener is unregistered before the HUD shuts down, so no badge update reaches a
        // stopped HUD.
        if (checkListener != null) {
            UIEventBus.getInstance().unregister(checkListener);
            checkListener = null;
        }

        // Cancel scheduled checks
        if (periodicFuture != null) periodicFuture.cancel(false);
        // Both cancels use false, so a check already in progress is not interrupted here. It is
        // interrupted later by shutdownNow.
        if (startupFuture != null) startupFuture.cancel(false);
        // A no-op listener stops config saves from reaching the update service during or after
        // shutdown.
        if (config != null) config.setChangeListener(() -> {});

        // Shutdown Update Manager
        if (updateService != null) updateService.beginShutdown();

        // Shutdown ApiManager
        if (apiManager != null) {
            // The API clients are closed before the pool stops, so tasks still running may see
            // closed clients.
            apiManager.close();
        }

        if (curseForgeApiService != null) {
            curseForgeApiService.close();
        }

        // The singletons are stopped via null-safe lookups, because setup may have failed before
        // they existed.
        UIManager manager = UIManager.getInstance();
        if (manager != null) manager.shutdown();
        UpdateHudService hud = UpdateHudService.getInstance();
        if (hud != null) hud.shutdown();

        // Created in initializeServices, so it may be null after an early failure.
        if (hytaleUpdateIntegration != null) {
            hytaleUpdateIntegration.shutdown();
        }

        // A null logger means initializeCore never got far enough to create the pool or services,
        // so only the singleton is cleared.
        if (updateLogger == null) {
            instance = null;
            return;
        }

        // Shutdown worker threads with timeout
        if (threadPool != null && !threadPool.isShutdown()) {
            // shutdownNow interrupts running tasks and drops queued ones, then waits up to 5
            // seconds for them to end.
            threadPool.shutdownNow();
            try {
                if (!threadPool.awaitTermination(5, TimeUnit.SECONDS)) {
                    updateLogger.debug("Background tasks did not stop within 5 s; interrupting them");
                    // A second shutdownNow after the timeout repeats the interrupt.
                    threadPool.shutdownNow();
                }
            } catch (InterruptedException e) {
                // If the wait is interrupted, the pool is stopped again and the thread's interrupt
                // status is restored.
                threadPool.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        // Shutdown services yang butuh cleanup
        if (updateService != null) updateService.shutdown();

        // Save cache before shutdown
        if (cacheService != null) {
            // The cache is saved after the pool has been told to stop and waited on. A save
            // failure only warns.
            try {
                cacheService.save();
                updateLogger.debug("Cache saved successfully");
            } catch (Exception e) {
                updateLogger.warn("The cache could not be saved: %s", e.getMessage());
            }
        }

        // Shutdown IconLoader
        if (iconLoader != null) {
            // The icon loader stops after the cache is saved. It exists only after a successful
            // initializeServices.
            iconLoader.shutdown();
            updateLogger.debug("IconLoader shutdown complete");
        }

        // Cleared only if no newer instance has replaced it.
        if (instance == this) instance = null;
        updateLogger.info(ConsoleStyle.muted(updateLogger.text("plugin.disabled", "ZallaRa stopped.")));
        // Translations are released last, after the final localized message.
        I18nService.shutdown();
    }

    // ==================== Getter Methods ====================

    /** Effective launch mods root. */
    public synchronized File getModsFolder() {
        // Computed once and cached. A blank setting, or a null config read as "", uses the
        // platform MODS_PATH. The result is absolute and normalized.
        if (runtimeModsFolder != null) return runtimeModsFolder;
        String custom = config == null ? "" : config.getModsFolderPath();
        // A custom path is resolved against the working directory.
        runtimeModsFolder = (custom.isBlank() ? PluginManager.MODS_PATH : Path.of(custom))
                .toAbsolutePath().normalize().toFile();
        return runtimeModsFolder;
    }

    /** Ordered unique launch-time mods scan roots. */
    public synchronized List<Path> getModsRoots() {
        // Root order: effective mods folder, platform mods path, command-line mod directories,
        // then configured extras. The LinkedHashSet keeps the first position of duplicates, so a
        // blank custom path yields a single entry for the first two. The list is immutable.
        if (runtimeModsRoots != null) return runtimeModsRoots;
        // This snapshot is what onConfigurationChanged compares against.
        runtimeRootConfiguration = config.getModsFolderPath() + "|" + config.getAdditionalModsFolders();
        LinkedHashSet<Path> roots = new LinkedHashSet<>();
        roots.add(getModsFolder().toPath());
        roots.add(PluginManager.MODS_PATH.toAbsolutePath().normalize());
        // With no command-line option set, only the config-based roots are used.
        OptionSet options = Options.getOptionSet();
        if (options != null) options.valuesOf(Options.MODS_DIRECTORIES).forEach(p ->
                roots.add(p.toAbsolutePath().normalize()));
        for (String path : config.getAdditionalModsFolders()) roots.add(Path.of(path).toAbsolutePath().normalize());
        runtimeModsRoots = List.copyOf(roots);
        return runtimeModsRoots;
    }

    /** Ordered unique launch-time early-plugin roots. */
    public synchronized List<Path> getEarlyPluginRoots() {
        // The earlyplugins folder under the working directory comes first, followed by any
        // command-line early-plugin directories. The result is frozen like the mods roots.
        if (runtimeEarlyRoots != null) return runtimeEarlyRoots;
        LinkedHashSet<Path> roots = new LinkedHashSet<>();
        // The first root is the one getEarlyPluginsFolder shows to users.
        roots.add(Path.of("earlyplugins").toAbsolutePath().normalize());
        OptionSet options = Options.getOptionSet();
        if (options != null) options.valuesOf(Options.EARLY_PLUGIN_DIRECTORIES).forEach(p ->
                roots.add(p.toAbsolutePath().normalize()));
        runtimeEarlyRoots = List.copyOf(roots);
        return runtimeEarlyRoots;
    }

    /** Primary early-plugin root for user-visible operational text. */
    public File getEarlyPluginsFolder() { return getEarlyPluginRoots().getFirst().toFile(); }

    /**
     * True only when the parsed launch options contain the singleplayer flag. No options means
     * server mode.
     */
    public boolean isSingleplayer() {
        OptionSet options = Options.getOptionSet();
        return options != null && options.has(Options.SINGLEPLAYER);
    }

    /**
     * A display label derived only from isSingleplayer.
     */
    public String getEnvironmentType() {
        return isSingleplayer() ? "Singleplayer" : "Server";
    }

    /**
     * Get plugin instance (singleton).
     *
     * @return Plugin instance atau null jika belum di-initialize
     */
    public static ZallaRaPlugin getInstance() {
        // Null before construction and after shutdown has cleared it.
        return instance;
    }

    /**
     * Get update logger instance.
     *
     * @return Logger instance
     */
    public UpdateLogger getPluginLogger() {
        // Null before setup has built the logger.
        return updateLogger;
    }

    /**
     * Get plugin configuration.
     *
     * @return Config instance
     */
    public PluginConfig getPluginConfig() {
        // Returns the same object as getConfig.
        return config;
    }

    /** Get plugin configuration. */
    public PluginConfig getConfig() { return config; }

    /**
     * Get update service instance.
     *
     * @return UpdateService instance, atau null jika belum diinisialisasi
     */
    public UpdateService getUpdateService() {
        // Null until start() has initialized services.
        return updateService;
    }

    /** Get mod scanner instance. */
    public ModScannerService getModScannerService() {
        // Null until start() has initialized services.
        return modScannerService;
    }

    /** Return effective mods path. */
    public Path getModsPath() { return getModsFolder().toPath(); }

    /**
     * The field instance, which is not the one wrapped by the fallback client.
     */
    public CurseForgeApiService getCurseForgeApiService() {
        return curseForgeApiService;
    }

    /**
     * Get API manager instance.
     *
     * @return ApiManager instance
     */
    public ApiManager getApiManager() {
        // May be null if ApiManager construction failed.
        return apiManager;
    }

    /**
     * Get cache service instance.
     *
     * @return CacheService instance
     */
    public CacheService getCacheService() {
        // Null if the cache could not be created.
        return cacheService;
    }

    /**
     * Get I18n service instance.
     *
     * @return I18nService instance
     */
    public I18nService getI18nService() {
        // Null before setup has loaded translations.
        return i18nService;
    }

    /**
     * Get script generator instance.
     *
     * @return ScriptGenerator instance
     */
    public ScriptGenerator getScriptGenerator() {
        // Null until start() has initialized services.
        return scriptGenerator;
    }

    /**
     * Get icon loader instance.
     *
     * @return IconLoader instance
     */
    public IconLoader getIconLoader() {
        // Null until start() has initialized services.
        return iconLoader;
    }

    /**
     * Check if plugin is initialized.
     *
     * @return true jika plugin sudah diinisialisasi
     */
    public boolean isPluginInitialized() {
        // True from start() until shutdown begins.
        return isInitialized;
    }

    // ==================== Public API Methods ====================

    /**
     * Trigger update check secara manual (non-blocking).
     * Berjalan di worker thread.
     */
    public void triggerUpdateCheck() {
        // Warns here because runAsync would only return a silently ignored failed future.
        if (!isInitialized) {
            updateLogger.warn("ZallaRa is not ready yet; update check skipped");
            return;
        }

        // The returned future is ignored. Errors inside the task are logged, but a runAsync
        // refusal during shutdown leaves no log entry.
        runAsync(() -> {
            try {
                // Exceptions are caught here so that they are logged rather than lost in the
                // ignored future.
                updateService.checkForUpdates(false);
            } catch (Exception e) {
                updateLogger.error("Update check failed", e);
            }
        });
    }

    /**
     * Trigger update untuk semua mod yang ada update tersedia.
     * Method ini non-blocking dan berjalan di worker thread.
     */
    public void triggerUpdateAll() {
        // Same readiness guard as triggerUpdateCheck.
        if (!isInitialized) {
            updateLogger.warn("ZallaRa is not ready yet; update preparation skipped");
            return;
        }

        // Runs on the shared pool. The future is ignored, so failures are visible only through the
        // log below.
        runAsync(() -> {
            try {
                updateService.updateAllMods();
            } catch (Exception e) {
                updateLogger.error("Updates could not be prepared", e);
            }
        });
    }
}
