// Stand-in for the game's net.minecraft.network.ProtocolInfo (only what the mod and the host call).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/** One phase in one direction: which packets may cross and the codec that writes and reads them. */
public interface ProtocolInfo<T extends PacketListener> {
    ConnectionProtocol id();

    PacketFlow flow();

    /** Writes a varint packet id then the packet's own stream codec; reads the same. */
    StreamCodec<ByteBuf, Packet<? super T>> codec();
}
