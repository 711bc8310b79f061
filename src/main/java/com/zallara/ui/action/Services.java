/*
 * Defines the narrow set of plugin calls the management view needs, with nullable getters for
 * services that may be absent. of() supplies the live implementation, which delegates to the
 * running plugin instance. The install service is built lazily on first use and then cached. The
 * early-plugin checks scan each early plugin root for one of ZallaRa's own jars. installEarlyCopy
 * and earlyCopyWaiting default to failing and to false, so other implementations need not support
 * them.
 */
package com.zallara.ui.action;

import com.zallara.ZallaRaPlugin;
import com.zallara.api.ApiManager;
import com.zallara.cache.CacheService;
import com.zallara.config.PluginConfig;
import com.zallara.service.ModInstallService;
import com.zallara.service.ModScannerService;
import com.zallara.service.OwnPluginFiles;
import com.zallara.service.UpdateService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * The plugin services behind the management view, reduced to the calls it actually needs.
 * Production wraps the plugin's services.
 */
public interface Services {

    PluginConfig config();

    @Nullable UpdateService updates();

    @Nullable ModScannerService scanner();

    @Nullable CacheService cache();

    @Nullable ApiManager api();

    /** The install service, created on demand. */
    @Nullable ModInstallService installer();

    /** The configuration was changed in the view. */
    void configurationChanged();

    /** The game runs in singleplayer mode. */
    boolean singleplayer();

    /** The mods folder. */
    File modsFolder();

    /** Where the update script is written, {@code null} when it cannot be resolved */
    @Nullable Path updateScript();

    /** Whether a copy of the ZallaRa jar is present in one of the early plugin folders. */
    boolean earlyPluginInstalled();

    /** Copies ZallaRa itself into the configured early plugins folder. */
    default Path installEarlyCopy() throws IOException {
        // Without an override, every call fails with this IOException.
        throw new IOException("Automatic installation is unavailable");
    }

    /** Whether an early copy is present whose file was modified after this game process started. */
    default boolean earlyCopyWaiting() {
        return false;
    }

    /** Live services of the running plugin instance. */
    static Services of(com.zallara.ZallaRaPlugin plugin, ExecutorService executor) {
        return new Services() {
            // Being volatile lets the unlocked fast path in installer() see a fully built
            // instance.
            private volatile @Nullable ModInstallService installer;

            @Override
            public PluginConfig config() {
                return plugin.getConfig();
            }

            @Override
            public @Nullable UpdateService updates() {
                return plugin.getUpdateService();
            }

            @Override
            public @Nullable ModScannerService scanner() {
                return plugin.getModScannerService();
            }

            @Override
            public @Nullable CacheService cache() {
                return plugin.getCacheService();
            }

            @Override
            public @Nullable ApiManager api() {
                return plugin.getApiManager();
            }

            @Override
            public @Nullable ModInstallService installer() {
                // Double-checked locking: a read without the lock returns an already-built
                // service, and only the first caller builds one under the instance lock.
                var existing = installer;
                if (existing != null) {
                    return existing;
                }
                synchronized (this) {
                    if (installer == null) {
                        // While the mods path or the scanner is missing, nothing is cached and
                        // null is returned, so a later call tries again.
                        if (plugin.getModsPath() == null || plugin.getModScannerService() == null) {
                            return null;
                        }
                        var service = new ModInstallService(plugin.getModsPath().toFile(),
                                plugin.getModScannerService(), plugin.getCacheService(), plugin.getConfig(),
                                plugin.getPluginLogger(), executor);
                        // The update service is read once, when the installer is built, and
                        // attached after construction.
                        service.setUpdateService(plugin.getUpdateService());
                        installer = service;
                    }
                    return installer;
                }
            }

            @Override
            public void configurationChanged() {
                plugin.onConfigurationChanged();
            }

            @Override
            public boolean singleplayer() {
                return plugin.isSingleplayer();
            }

            @Override
            public File modsFolder() {
                return plugin.getModsFolder();
            }

            @Override
            public @Nullable Path updateScript() {
                var updates = plugin.getUpdateService();
                if (updates == null || updates.getUpdatesFolder() == null || plugin.getScriptGenerator() == null) {
                    return null;
                }
                // The script path is the generator's file name inside the updates folder, made
                // absolute.
                return updates.getUpdatesFolder().toPath()
                        .resolve(plugin.getScriptGenerator().getScriptFileName())
                        .toAbsolutePath();
            }

            @Override
            public boolean earlyPluginInstalled() {
                // True when any early plugin root lists a .jar that OwnPluginFiles recognises as
                // ZallaRa's own. The scan stops at the first match, and an unreadable root counts
                // as having none.
                return plugin.getEarlyPluginRoots().stream().anyMatch(root -> {
                    try (Stream<Path> files = Files.list(root)) {
                        return files.anyMatch(file -> file.getFileName().toString().endsWith(".jar")
                                && OwnPluginFiles.isOwnJar(file));
                    } catch (IOException | UncheckedIOException unreadable) {
                        return false;
                    }
                });
            }

            @Override
            public Path installEarlyCopy() throws IOException {
                var source = plugin.getOwnJarFile();
                // The plugin's own jar is the copy source. Without it, the install fails with an
                // IOException.
                if (source == null) {
                    throw new IOException("The ZallaRa plugin file could not be located");
                }
                // The third argument is the process working directory, made absolute.
                return OwnPluginFiles.installEarlyCopy(source.toPath(),
                        plugin.getEarlyPluginsFolder().toPath(),
                        Path.of("").toAbsolutePath());
            }

            @Override
            public boolean earlyCopyWaiting() {
                // Without a known process start time there is nothing to compare, so the method
                // reports false.
                Instant started = ProcessHandle.current().info().startInstant().orElse(null);
                if (started == null) {
                    return false;
                }
                return plugin.getEarlyPluginRoots().stream().anyMatch(root -> {
                    try (Stream<Path> files = Files.list(root)) {
                        // Uses the same scan as earlyPluginInstalled, but a jar counts only if it
                        // was modified after this process started.
                        return files.anyMatch(file -> file.getFileName().toString().endsWith(".jar")
                                && OwnPluginFiles.isOwnJar(file)
                                && modified(file).isAfter(started));
                    } catch (IOException | UncheckedIOException unreadable) {
                        return false;
                    }
                });
            }

            private Instant modified(Path file) {
                try {
                    return Files.getLastModifiedTime(file).toInstant();
                } catch (IOException unreadable) {
                    // An unreadable timestamp becomes Instant.MIN, which is never after the start
                    // time, so that jar is ignored.
                    return Instant.MIN;
                }
            }
        };
    }
}
