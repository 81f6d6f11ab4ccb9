// Stand-in for the game's net.minecraft.network.protocol.common.ServerboundKeepAlivePacket (only what the mod and the host call).
package net.minecraft.network.protocol.common;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;

/** Keep-alive id; the client echoes the server's id, the server measures the round trip. */
public record ServerboundKeepAlivePacket(long id) implements Packet<ServerCommonPacketListener> {
    public static final PacketType<ServerboundKeepAlivePacket> TYPE =
            new PacketType<>(PacketFlow.SERVERBOUND, ResourceLocation.withDefaultNamespace("keep_alive"));
    public static final StreamCodec<FriendlyByteBuf, ServerboundKeepAlivePacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeLong(p.id), buf -> new ServerboundKeepAlivePacket(buf.readLong()));

    @Override
    public PacketType<ServerboundKeepAlivePacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ServerCommonPacketListener listener) {
        listener.handleKeepAlive(this);
    }
}
