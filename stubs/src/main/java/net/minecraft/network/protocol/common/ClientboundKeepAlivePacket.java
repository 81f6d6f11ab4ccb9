// Stand-in for the game's net.minecraft.network.protocol.common.ClientboundKeepAlivePacket (only what the mod and the host call).
package net.minecraft.network.protocol.common;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;

/** Keep-alive id; the client echoes the server's id, the server measures the round trip. */
public record ClientboundKeepAlivePacket(long id) implements Packet<ClientCommonPacketListener> {
    public static final PacketType<ClientboundKeepAlivePacket> TYPE =
            new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("keep_alive"));
    public static final StreamCodec<FriendlyByteBuf, ClientboundKeepAlivePacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeLong(p.id), buf -> new ClientboundKeepAlivePacket(buf.readLong()));

    @Override
    public PacketType<ClientboundKeepAlivePacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientCommonPacketListener listener) {
        listener.handleKeepAlive(this);
    }
}
