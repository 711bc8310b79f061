/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** A connected player: identity, language, granted permissions, connection and entity. */
public class PlayerRef implements CommandSender {
    private static final ComponentType<EntityStore, PlayerRef> COMPONENT_TYPE = new ComponentType<>();

    public final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final UUID uuid;
    private final String username;
    private final PacketHandler packetHandler;
    private volatile String language;
    private volatile Ref<EntityStore> reference;
    private volatile boolean valid = true;

    public PlayerRef(UUID uuid, String username, String language, PacketHandler packetHandler) {
        this.uuid = uuid;
        this.username = username;
        this.language = language;
        this.packetHandler = packetHandler;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return COMPONENT_TYPE; }

    public UUID getUuid() { return uuid; }

    public String getUsername() { return username; }

    public String getLanguage() { return language; }

    public void setLanguage(String language) { this.language = language; }

    public Ref<EntityStore> getReference() { return reference; }

    public void setReference(Ref<EntityStore> reference) { this.reference = reference; }

    public boolean isValid() { return valid; }

    public void setValid(boolean valid) { this.valid = valid; }

    public PacketHandler getPacketHandler() { return packetHandler; }

    @Override
    public boolean hasPermission(String permission) { return permissions.contains(permission); }

    @Override
    public void sendMessage(Message message) {
        // Here a message is only added to the packet handler's sent list, or dropped when the
        // player has no handler, whereas the game server delivers it to the player's client.
        if (packetHandler != null) packetHandler.sent.add(message);
    }
}
