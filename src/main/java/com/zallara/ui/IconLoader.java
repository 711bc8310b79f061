package com.zallara.ui;

import com.zallara.Version;
import com.zallara.logging.UpdateLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Fetches project icons by URL on two daemon threads and keeps each valid one under
 * {@code <data>/icons}, so it is downloaded once. The bytes are handed on as read; the image
 * service checks them before anything reaches a player.
 */
public final class IconLoader {

    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    private static final long RETRY_DELAY_MS = 500;

    private final Path cache;
    private final UpdateLogger logger;
    private final ScheduledExecutorService workers = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "ZallaRa-Icons");
        t.setDaemon(true);
        return t;
    });
    private volatile int maxRetries = 3;

    private IconLoader(Path cache, UpdateLogger logger) {
        this.cache = cache;
        this.logger = logger;
    }

    public static IconLoader initialize(Path dataDirectory, UpdateLogger logger) throws IOException {
        return new IconLoader(Files.createDirectories(dataDirectory.resolve("icons")), logger);
    }

    /** Retries after the first attempt; a negative count means none. */
    public void setMaxRetries(int retries) {
        maxRetries = Math.max(0, retries);
    }

    /**
     * Calls {@code done} once, on a worker thread, with the bytes or with null when the icon cannot
     * be had. After shutdown it answers null at once.
     */
    public void loadIcon(String url, Consumer<byte[]> done) {
        try {
            workers.execute(() -> attempt(url, done, 0));
        } catch (RejectedExecutionException shutDown) {
            done.accept(null);
        }
    }

    /** Only I/O failures and 429 or 5xx answers are retried, each a little later than the last. */
    private void attempt(String url, Consumer<byte[]> done, int attempt) {
        byte[] icon = null;
        try {
            icon = fetch(url);
        } catch (IOException | RuntimeException failure) {
            if (failure instanceof IOException && attempt < maxRetries) {
                try {
                    workers.schedule(() -> attempt(url, done, attempt + 1),
                            RETRY_DELAY_MS * (attempt + 1), TimeUnit.MILLISECONDS);
                    return;
                } catch (RejectedExecutionException shutDown) {
                    // Answered with null below.
                }
            }
            logger.debug("Icon not loaded from %s: %s", url, failure.getMessage());
        }
        done.accept(icon);
    }

    /** Null for a URL that is not http(s) and for answers other than 200, 429 and 5xx. */
    private byte[] fetch(String url) throws IOException {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException | NullPointerException invalid) {
            return null;
        }
        if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        Path cached = cache.resolve(name(url));
        if (Files.isRegularFile(cached)) {
            return Files.readAllBytes(cached);
        }
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("User-Agent", Version.USER_AGENT);
        try {
            int status = connection.getResponseCode();
            if (status == 429 || status >= 500) {
                throw new IOException("Icon HTTP " + status);
            }
            if (status != HttpURLConnection.HTTP_OK) {
                return null;
            }
            byte[] bytes;
            try (InputStream in = connection.getInputStream()) {
                bytes = IconImageValidator.readBounded(in);
            }
            // Only a valid icon is kept, so a bad answer is fetched again next time.
            if (IconImageValidator.isValid(bytes)) {
                store(cached, bytes);
            }
            return bytes;
        } finally {
            connection.disconnect();
        }
    }

    private void store(Path file, byte[] bytes) {
        try {
            Path temp = Files.createTempFile(cache, "icon", ".tmp");
            Files.write(temp, bytes);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException unwritable) {
            logger.debug("Icon not cached: %s", unwritable.getMessage());
        }
    }

    private static String name(String url) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(url.getBytes(StandardCharsets.UTF_8))) + ".png";
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException(unavailable);
        }
    }

    public void shutdown() {
        workers.shutdown();
    }
}
