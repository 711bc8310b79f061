/*
 * Serves, from a local HttpServer, one PNG that answers 503 on its first request and one path that
 * always answers 404, then loads both through IconLoader with two retries allowed. The assertions
 * check the hit counts, that a file URL gives null, that an icon already loaded is still returned
 * once the server stops, and that a shut-down loader gives null.
 */
package com.zallara.ui;

import com.sun.net.httpserver.HttpServer;
import com.zallara.logging.UpdateLogger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class IconLoaderTest {

    @TempDir
    Path dir;

    /**
     * loadIcon reports through a callback, so the callback completes a future and the test waits
     * at most 20 seconds; a loader that never calls back fails with TimeoutException.
     */
    private static byte[] load(IconLoader loader, String url) throws Exception {
        CompletableFuture<byte[]> done = new CompletableFuture<>();
        loader.loadIcon(url, done::complete);
        return done.get(20, TimeUnit.SECONDS);
    }

    @Test
    void loadsAfterARetryKeepsTheIconAndRefusesWhatCannotBeHad() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 2 by 2 PNG is enough, since only bytes are compared.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", png);
        byte[] icon = png.toByteArray();
        AtomicInteger iconHits = new AtomicInteger();
        AtomicInteger missingHits = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            boolean first = iconHits.incrementAndGet() == 1;
            // A length of -1 tells HttpServer there is no body, so the 503 goes out empty.
            exchange.sendResponseHeaders(first ? 503 : 200, first ? -1 : icon.length);
            if (!first) exchange.getResponseBody().write(icon);
            exchange.close();
        });
        server.createContext("/missing.png", exchange -> {
            missingHits.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        IconLoader loader = IconLoader.initialize(dir, new UpdateLogger("test", dir.toFile()));
        loader.setMaxRetries(2);
        try {
            assertArrayEquals(icon, load(loader, base + "/icon.png"));
            // The 503 followed by the retried 200 makes two hits.
            assertEquals(2, iconHits.get());
            assertNull(load(loader, base + "/missing.png"));
            // The 404 is requested once and not retried.
            assertEquals(1, missingHits.get());
            assertNull(load(loader, dir.resolve("icons").toUri().toString()));

            server.stop(0);
            // The server is down, so this icon can only come from what the loader kept from the
            // first load.
            assertArrayEquals(icon, load(loader, base + "/icon.png"));
        } finally {
            server.stop(0);
            loader.shutdown();
        }
        // After shutdown the loader still calls back, with null instead of the kept icon.
        assertNull(load(loader, base + "/icon.png"));
    }
}
