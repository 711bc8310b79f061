/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A player's entity component: its open page and its HUDs. */
public class Player {
    private static final ComponentType<EntityStore, Player> COMPONENT_TYPE = new ComponentType<>();
    private final PageManager pageManager = new PageManager();
    private final HudManager hudManager = new HudManager();

    public static ComponentType<EntityStore, Player> getComponentType() { return COMPONENT_TYPE; }

    public PageManager getPageManager() { return pageManager; }

    public HudManager getHudManager() { return hudManager; }
}
