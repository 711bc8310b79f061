/*
 * Checks that an update download or response URL uses HTTPS on the default port and has no
 * credentials or fragment. It also requires the host to be exactly one of a fixed set of
 * CurseForge host names. Each failure raises SecurityException with its reason; isTrustedUrl turns
 * that into a boolean.
 */
package com.zallara.service;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

/**
 * Download source policy for update artifacts.
 */
public final class DownloadSecurityPolicy {

    private DownloadSecurityPolicy() {
    }

    /**
     * Hosts are matched exactly after lowercasing, so subdomains and parent domains of these
     * entries are rejected.
     */
    public static final Set<String> TRUSTED_DOWNLOAD_DOMAINS = Set.of(
            "edge.forgecdn.net",
            "mediafilez.forgecdn.net",
            "www.curseforge.com",
            "curseforge.com");

    /**
     * Blank input and URI parse errors both become SecurityException, so callers handle a single
     * exception type for every rejection.
     */
    public static void validateDownloadUrl(String rawUrl) {
        if (rawUrl == null || rawUrl.isBlank()) {
            throw new SecurityException("Download URL is null or empty");
        }

        URI downloadUri;
        try {
            downloadUri = URI.create(rawUrl);
        } catch (IllegalArgumentException exception) {
            throw new SecurityException("Malformed download URL");
        }

        validateUri(downloadUri);
    }

    /**
     * Applies the same host and scheme rules to the final URI a response reports, which can differ
     * from the requested one after redirects.
     */
    public static void validateResponseUrl(URI responseUri) {
        if (responseUri == null) {
            throw new SecurityException("Response URI is null");
        }
        validateUri(responseUri);
    }

    /**
     * Catches only SecurityException; validateDownloadUrl converts parse errors, so malformed or
     * null input returns false.
     */
    public static boolean isTrustedUrl(String rawUrl) {
        try {
            validateDownloadUrl(rawUrl);
            return true;
        } catch (SecurityException exception) {
            return false;
        }
    }

    private static void validateUri(URI downloadUri) {
        String scheme = downloadUri.getScheme();
        if (scheme == null || !scheme.equalsIgnoreCase("https")) {
            throw new SecurityException(
                    "Download blocked — HTTPS required, got scheme: " + scheme);
        }

        if (downloadUri.getUserInfo() != null) {
            throw new SecurityException("Download blocked: URL contains credentials");
        }

        // URI.getPort returns -1 when no port is written, which is allowed because HTTPS then uses
        // 443.
        if (downloadUri.getPort() != -1 && downloadUri.getPort() != 443) {
            throw new SecurityException("Download port must be 443");
        }

        if (downloadUri.getFragment() != null) {
            throw new SecurityException("Download URL must not contain a fragment");
        }

        String host = downloadUri.getHost();
        if (host == null) {
            throw new SecurityException("Download URL has no host");
        }

        // Locale.ROOT keeps lowercasing independent of the server's default locale, so host
        // comparison does not vary between machines.
        String normalizedHost = host.toLowerCase(Locale.ROOT);
        if (!TRUSTED_DOWNLOAD_DOMAINS.contains(normalizedHost)) {
            throw new SecurityException(
                    "Download blocked — untrusted domain: " + normalizedHost
                            + ". Only CurseForge CDN domains are allowed: "
                            + TRUSTED_DOWNLOAD_DOMAINS);
        }
    }
}
