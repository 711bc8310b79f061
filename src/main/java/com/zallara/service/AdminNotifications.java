/*
 * Pushes on-screen notifications to administrators. The broadcast overloads walk a snapshot of
 * online players and keep those that are valid and hold both zallara.check and zallara.ui. The
 * sendTo overloads deliver to one player, translating keys into that player's language first, and
 * both broadcast paths end in the Message-based sendTo.
 */
package com.zallara.service;

import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.zallara.i18n.I18nService;
import com.zallara.i18n.TranslationKey;

import java.util.List;

/** Sends notifications to online players holding the check and UI permissions. */
public final class AdminNotifications {

    private AdminNotifications() {}

    public static void send(Message primary, Message secondary, NotificationStyle style) {
        var universe = Universe.get();
        if (universe == null) return;
        // Iterating a copy keeps players joining or leaving mid-loop from disturbing it; with no
        // universe nothing is sent.
        for (var player : List.copyOf(universe.getPlayers())) {
            if (player.isValid()
                    && player.hasPermission("zallara.check")
                    && player.hasPermission("zallara.ui")) {
                sendTo(player, primary, secondary, style);
            }
        }
    }

    public static void send(TranslationKey primary, TranslationKey secondary,
                            NotificationStyle style, Object... args) {
        var universe = Universe.get();
        if (universe == null) return;
        for (var player : List.copyOf(universe.getPlayers())) {
            if (player.isValid()
                    && player.hasPermission("zallara.check")
                    && player.hasPermission("zallara.ui")) {
                sendTo(player, primary, secondary, style, args);
            }
        }
    }

    public static void sendTo(PlayerRef player, TranslationKey primary,
                              TranslationKey secondary, NotificationStyle style, Object... args) {
        var i18n = I18nService.getInstance();
        // With no i18n service the notification is silently dropped; args fill only the primary
        // text, and the secondary is translated without them.
        if (i18n == null) return;
        sendTo(
                player,
                Message.raw(i18n.getForLocale(player.getLanguage(), primary, args)),
                Message.raw(i18n.getForLocale(player.getLanguage(), secondary)),
                style);
    }

    public static void sendTo(PlayerRef player, Message primary, Message secondary,
                              NotificationStyle style) {
        // Re-checked because callers can reach this overload directly; every notification passes
        // zallara:check as its last argument.
        if (player.isValid()) {
            NotificationUtil.sendNotification(
                    player.getPacketHandler(), primary, secondary, null, null,
                    style, "zallara:check");
        }
    }
}
