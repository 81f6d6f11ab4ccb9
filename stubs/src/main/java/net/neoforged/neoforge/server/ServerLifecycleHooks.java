// Stand-in for the loader's net.neoforged.neoforge.server.ServerLifecycleHooks (only what the mod and the host call).
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/** Keeps the running server and posts its lifecycle events; MinecraftServer calls these as it starts and stops. */
public final class ServerLifecycleHooks {
    private ServerLifecycleHooks() {}

    private static volatile MinecraftServer currentServer;

    /** The running server, or null before start and after stop. */
    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** Makes {@code server} the current server (before its commands and start events). */
    public static void handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
    }

    public static void handleServerStarting(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
    }

    public static void handleServerStarted(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    public static void handleServerStopping(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    public static void handleServerStopped(MinecraftServer server) {
        try {
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        } finally {
            if (currentServer == server) currentServer = null;
        }
    }
}
