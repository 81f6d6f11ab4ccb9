// Stand-in for the game's net.minecraft.server.network.ServerPlayerConnection (only what the mod and the host call).
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** A playing player's connection, as entity trackers see it. */
public interface ServerPlayerConnection {
    ServerPlayer getPlayer();

    void send(Packet<?> packet);
}
