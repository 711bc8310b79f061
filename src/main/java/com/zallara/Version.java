package com.zallara;

/**
 * Version information for ZallaRa.
 *
 * <p>Single source of truth for the application version.</p>
 */
public final class Version {

    /** Current application version. */
    public static final String VERSION = "3.2.0";

    /** Application name. */
    public static final String NAME = "ZallaRa";

    /** Full application name with version. */
    public static final String FULL_NAME = NAME + " v" + VERSION;

    /** HTTP User-Agent for API requests. */
    public static final String USER_AGENT = NAME + "/" + VERSION;

    /**
     * Holds only constants and static accessors, so it is never instantiated.
     */
    private Version() {
        // Prevent instantiation
    }

    /**
     * Gets the version string.
     *
     * @return the version (e.g., "3.2.0")
     */
    public static String get() {
        // FULL_NAME and USER_AGENT are built from this constant, so editing VERSION changes all
        // three.
        return VERSION;
    }

    /**
     * Gets the full application name with version.
     *
     * @return the full name (e.g., "ZallaRa v3.2.0")
     */
    public static String getFullName() {
        return FULL_NAME;
    }
}
