/*
 * Holds module-registered info pages in a shared map sorted by id, and decides who counts as an
 * admin from the admin.level setting. Both isAdmin overloads read that setting on every call, so a
 * change made through TnSettings takes effect at once. notifyAdmins reuses the player check to
 * send one message to every online player who passes it.
 */
package com.dralevio.tnnet.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Generic operator/admin helpers. Admin access is gated by a single operator level
 * setting ({@code admin.level}, default 2).
 */
public final class TnAdmin {
    private TnAdmin() {}

    /** A read-only info page registered by a module, keyed by id. */
    public record Page(String id, String titleRu, Function<MinecraftServer, List<Component>> lines) {}

    /**
     * The skip-list map keeps pages ordered by id and allows concurrent registration. Adding the
     * same id again replaces the earlier page.
     */
    private static final Map<String, Page> PAGES = new ConcurrentSkipListMap<>();

    public static void addPage(String id, String titleRu, Function<MinecraftServer, List<Component>> lines) {
        PAGES.put(id, new Page(id, titleRu, lines));
    }

    /**
     * Returns the live registry map itself, not a copy.
     */
    public static Map<String, Page> pages() {
        return PAGES;
    }

    /** Operator level required for admin features. */
    private static final TnSetting LEVEL = TnSettings.register("admin.level",
            "Уровень оператора для админ-панели TN-Net", 1, 4, 2, 1);

    public static boolean isAdmin(CommandSourceStack src) {
        return src.hasPermission(LEVEL.getInt());
    }

    public static boolean isAdmin(ServerPlayer p) {
        return p.hasPermissions(LEVEL.getInt());
    }

    /** Notify all online admins. */
    public static void notifyAdmins(MinecraftServer server, Component msg) {
        if (server == null) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (isAdmin(p)) p.sendSystemMessage(msg);
        }
    }
}
