// Stand-in for the game's net.minecraft.network.protocol.Packet (only what the mod and the host call).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A message of one protocol; its type picks its stream codec, handle applies it to a listener. */
public interface Packet<T extends PacketListener> {
    PacketType<? extends Packet<T>> type();

    void handle(T listener);
}
