/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A page shown to one player; client events arrive as JSON and are decoded with the codec into T. */
public abstract class InteractiveCustomUIPage<T> {
    /** A page batch as sent to the player; clear means the page was rebuilt from scratch. */
    public record Update(InteractiveCustomUIPage<?> page, boolean clear, UICommandBuilder commands,
            UIEventBuilder events) {
    }

    protected final PlayerRef playerRef;
    private final BuilderCodec<T> codec;
    volatile PageManager manager;

    protected InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> codec) {
        this.playerRef = playerRef;
        this.codec = codec;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder commands, UIEventBuilder events,
            Store<EntityStore> store);

    public abstract void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data);

    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
    }

    protected void sendUpdate(UICommandBuilder commands, UIEventBuilder events, boolean clear) {
        PacketHandler handler = playerRef.getPacketHandler();
        if (handler != null) handler.sent.add(new Update(this, clear, commands, events));
    }

    /** Closes this page if it is still the one open. */
    protected void close() {
        PageManager owner = manager;
        if (owner != null && owner.getCustomPage() == this) owner.closeCustomPage();
    }

    void open(Ref<EntityStore> ref, Store<EntityStore> store) {
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        build(ref, commands, events, store);
        sendUpdate(commands, events, true);
    }

    void receive(Ref<EntityStore> ref, Store<EntityStore> store, String json) {
        handleDataEvent(ref, store, codec.decodeJson(json));
    }
}
