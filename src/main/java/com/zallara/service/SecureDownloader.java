/*
 * Streams an HTTP resource into a file that must not yet exist, following redirects itself so that
 * DownloadSecurityPolicy checks the first URL and every later hop. Each request runs through one
 * pass of a bounded loop: a redirect status resolves and revalidates the target and loops, a 200
 * response is copied in 64 KiB chunks, and any other status fails. The byte count is checked
 * against maxBytes, the caller's expected size and Content-Length. A cancellation check runs
 * before each request, after each chunk and once more after the stream ends. The destination file
 * is deleted whenever writing fails, the length is wrong or the download is cancelled.
 */
package com.zallara.service;

import com.zallara.updater.SafeFiles;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * Downloads only URLs accepted by {@link DownloadSecurityPolicy},
 * revalidating every redirect hop and enforcing an explicit ceiling.
 */
public final class SecureDownloader {
    private SecureDownloader() {}

    /** Downloads a validated URL into a new file. */
    public static void download(String url, Path destination, long expectedSize,
                                long maxBytes, int connectSeconds, int readSeconds,
                                BiConsumer<Long, Long> progress)
            throws IOException {
        // The supplier always answers true, so in this overload only thread interruption cancels.
        download(url, destination, expectedSize, maxBytes, connectSeconds, readSeconds,
                progress, () -> true);
    }

    /**
     * Downloads a validated URL into a new file, stopping when the active
     * predicate becomes false. Interruption is also treated as cancellation.
     */
    public static void download(String url, Path destination, long expectedSize,
                                long maxBytes, int connectSeconds, int readSeconds,
            BiConsumer<Long, Long> progress,
            BooleanSupplier active)
            throws IOException {
        // A zero or negative ceiling is rejected before any network or file work.
        if (maxBytes <= 0) throw new IOException("Invalid download limit");
        checkActive(active);
        // Escape the path before validation; existing percent escapes remain
        // intact and all redirect hops are still revalidated.
        String encoded = encodeUrl(url);
        URI current = validated(encoded);
        Files.createDirectories(destination.toAbsolutePath().getParent());
        SafeFiles.rejectLinks(destination);
        // The counter runs 0 to 5, so at most six requests are made: the first plus five redirect
        // hops.
        for (int redirects = 0; redirects <= 5; redirects++) {
            checkActive(active);
            current = validated(current.toString());
            HttpURLConnection connection = (HttpURLConnection) current.toURL().openConnection();
            // Automatic following is turned off so that each Location target passes validated()
            // before it is requested.
            connection.setInstanceFollowRedirects(false);
            // Non-positive timeouts are raised to one second, so 0 becomes 1000 ms rather than the
            // platform's "wait forever" meaning of zero.
            connection.setConnectTimeout(Math.max(1, connectSeconds) * 1000);
            connection.setReadTimeout(Math.max(1, readSeconds) * 1000);
            connection.setRequestProperty("User-Agent", "nyoUpdates/Update7");
            try {
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_SEE_OTHER
                        || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException("Redirect lacks Location");
                    }
                    try {
                        // Relative redirects are resolved against the current
                        // URL; the target is validated again below.
                        current = current.resolve(location);
                    } catch (IllegalArgumentException invalidLocation) {
                        throw new IOException("Invalid redirect target", invalidLocation);
                    }
                    current = validated(current.toString());
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Download HTTP " + status);
                }
                // This is -1 when the server sends no Content-Length, which lets the ceiling and
                // mismatch checks below pass and leaves enforcement to the streaming loop.
                long contentLength = connection.getContentLengthLong();
                if (expectedSize > maxBytes || contentLength > maxBytes) {
                    throw new IOException("Download exceeds configured size limit");
                }
                if (expectedSize > 0 && contentLength >= 0 && expectedSize != contentLength) {
                    throw new IOException("Content-Length differs from declared size");
                }
                long written = 0;
                boolean created = false;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = Files.newOutputStream(destination, StandardOpenOption.CREATE_NEW)) {
                    created = true;
                    byte[] buffer = new byte[65_536];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        checkActive(active);
                        written += read;
                        // Checked before the write, so bytes beyond the ceiling or the expected
                        // size never reach disk.
                        if (written > maxBytes || expectedSize > 0 && written > expectedSize) {
                            throw new IOException("Download exceeds declared/configured size");
                        }
                        out.write(buffer, 0, read);
                        if (progress != null) {
                            // The reported total is the expected size if one was given, otherwise
                            // Content-Length, which may be -1.
                            progress.accept(written, expectedSize > 0 ? expectedSize : contentLength);
                        }
                    }
                } catch (IOException | RuntimeException downloadError) {
                    if (created) Files.deleteIfExists(destination);
                    throw downloadError;
                }
                // Verify every declared length. A zero byte response is never
                // treated as acceptable.
                if (written == 0 || expectedSize > 0 && written != expectedSize
                        || contentLength >= 0 && written != contentLength) {
                    Files.deleteIfExists(destination);
                    throw new IOException("Truncated/empty download");
                }
                // A stream end caused by a stop request must remain a
                // cancellation, not be accepted as a complete download.
                try {
                    // This final check turns a stream end caused by a stop request into a
                    // cancellation and deletes the file.
                    checkActive(active);
                } catch (InterruptedIOException cancelled) {
                    Files.deleteIfExists(destination);
                    throw cancelled;
                }
                return;
            } finally {
                // Runs for redirects as well as for completed or failed downloads, so each hop's
                // connection is released.
                connection.disconnect();
            }
        }
        throw new IOException("Too many redirects");
    }

    private static void checkActive(BooleanSupplier active)
            throws InterruptedIOException {
        // Interruption is read without being cleared, so the thread's interrupt flag is still set
        // for the caller.
        if (Thread.currentThread().isInterrupted() || !active.getAsBoolean()) {
            throw new InterruptedIOException("Download cancelled");
        }
    }

    /**
     * Wraps policy rejections and URI.create syntax errors in one IOException, so callers handle a
     * single exception type.
     */
    private static URI validated(String url) throws IOException {
        try {
            DownloadSecurityPolicy.validateDownloadUrl(url);
            URI uri = URI.create(url);
            DownloadSecurityPolicy.validateResponseUrl(uri);
            return uri;
        } catch (SecurityException | IllegalArgumentException invalid) {
            throw new IOException("Download URL rejected by security policy", invalid);
        }
    }

    /** Percent-encodes a path while preserving query text and existing escapes. */
    public static String encodeUrl(String url) throws IOException {
        if (url == null || url.isBlank()) throw new IOException("Download URL missing");
        int authorityStart = url.indexOf("://");
        int pathStart = authorityStart < 0 ? -1 : url.indexOf('/', authorityStart + 3);
        // Without "://" or a slash after the authority there is no path to encode, and the URL is
        // returned unchanged.
        if (pathStart < 0) return url;
        int queryStart = url.indexOf('?', pathStart);
        String path = url.substring(pathStart, queryStart < 0 ? url.length() : queryStart);
        StringBuilder encoded = new StringBuilder(url.substring(0, pathStart));
        byte[] bytes = path.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            // A percent sign followed by two hex digits is copied as it is, so "%20" stays "%20"
            // and is not turned into "%2520".
            if (b == '%' && i + 2 < bytes.length
                    && Character.digit((char) bytes[i + 1], 16) >= 0
                    && Character.digit((char) bytes[i + 2], 16) >= 0) {
                encoded.append('%').append((char) bytes[++i]).append((char) bytes[++i]);
            } else if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z'
                    || b >= '0' && b <= '9' || "-._~/".indexOf(b) >= 0) {
                encoded.append((char) b);
            } else {
                // Other bytes of the UTF-8 form are escaped one by one: a space becomes "%20" and
                // "é" (C3 A9) becomes "%C3%A9".
                encoded.append('%').append(String.format("%02X", b));
            }
        }
        // The query and everything after it are appended without encoding.
        if (queryStart >= 0) encoded.append(url.substring(queryStart));
        return encoded.toString();
    }
}
