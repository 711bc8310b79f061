/*
 * Tracks every open HttpURLConnection in a concurrent set so that close() can disconnect all
 * in-flight requests at once; open registers each connection, and release removes and disconnects
 * it.
 */
package com.zallara.api;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** Owns HTTP requests so one cancellation can release every active request. */
public final class ApiRequestScope implements AutoCloseable {
    private final AtomicBoolean closed = new AtomicBoolean();
    private final Set<HttpURLConnection> requests = ConcurrentHashMap.newKeySet();

    public boolean isClosed() {
        return closed.get();
    }

    public HttpURLConnection open(URI uri) throws IOException {
        if (closed.get() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("API request cancelled");
        }
        var request = (HttpURLConnection) uri.toURL().openConnection();
        requests.add(request);
        // Checked again after registering, because a close() that ran between the first check and
        // add would have missed this connection in its sweep.
        if (closed.get()) {
            release(request);
            throw new InterruptedIOException("API client closed");
        }
        return request;
    }

    public void release(HttpURLConnection request) {
        if (request == null) {
            return;
        }
        requests.remove(request);
        request.disconnect();
    }

    @Override
    public void close() {
        // compareAndSet lets only the first close disconnect the connections, so later calls do
        // nothing.
        if (closed.compareAndSet(false, true)) {
            requests.forEach(HttpURLConnection::disconnect);
            requests.clear();
        }
    }
}
