// Stand-in for the game's net.minecraft.network.protocol.PacketUtils (only what the mod and the host call).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.RunningOnDifferentThreadException;
import net.minecraft.server.level.ServerLevel;

public final class PacketUtils {
    private PacketUtils() {}

    /** Off the server thread: queues the packet's handling there and ends this call with RunningOnDifferentThreadException. */
    public static <T extends PacketListener> void ensureRunningOnSameThread(Packet<T> packet, T listener, ServerLevel level) {
        MinecraftServer server = level.getServer();
        if (server.isSameThread()) return;
        server.execute(() -> {
            if (listener.isAcceptingMessages()) packet.handle(listener);
        });
        throw RunningOnDifferentThreadException.RUNNING_ON_DIFFERENT_THREAD;
    }
}
