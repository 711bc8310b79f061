/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;

public final class NotificationUtil {
    /** A toast as sent to the player. */
    public record Notification(Message primary, Message secondary, Object icon, Object item,
            NotificationStyle style, String id) {
    }

    private NotificationUtil() {
    }

    public static void sendNotification(PacketHandler handler, Message primary, Message secondary,
            Object icon, Object item, NotificationStyle style, String id) {
        handler.sent.add(new Notification(primary, secondary, icon, item, style, id));
    }
}
