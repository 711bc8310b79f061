package com.zallara.ui;

import com.zallara.model.InstalledMod;

/** Keys that name one installed mod file in rows, selections and approvals. */
public final class UIArtifactKeys {

    private UIArtifactKeys() {
    }

    /**
     * The file's absolute normalized path, the same value InstalledMod's equality uses. It does not
     * change when the mod's metadata or project link changes, and two files never share it.
     */
    public static String key(InstalledMod mod) {
        return mod.getFile().toPath().toAbsolutePath().normalize().toString();
    }
}
