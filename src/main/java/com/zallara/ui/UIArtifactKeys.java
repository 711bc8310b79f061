package com.zallara.ui;

import com.zallara.model.InstalledMod;

/** Keys that name one installed mod file in rows, selections and approvals. */
public final class UIArtifactKeys {

    private UIArtifactKeys() {
    }

    /**
     * "artifact:" and the file's absolute normalized path, the value InstalledMod's equality uses;
     * the detail panel tells a mod key from a project id by that prefix. It does not change when
     * the mod's metadata or project link changes, and two files never share it.
     */
    public static String key(InstalledMod mod) {
        return "artifact:" + mod.getFile().toPath().toAbsolutePath().normalize();
    }
}
