package com.zallara.ui.action;

@FunctionalInterface
public interface Access {

    /** True while the given authority is held. */
    boolean can(String authority);

    /** Requires an authority, throwing if it has been taken away. */
    default void require(String authority) {
        // Asked on every call, so an authority lost after construction fails the next require.
        if (!can(authority)) {
            throw new SecurityException("Permission revoked or page closed");
        }
    }

    /** Whether the base UI authority is currently available. */
    default boolean open() {
        return can("zallara.ui");
    }
}
