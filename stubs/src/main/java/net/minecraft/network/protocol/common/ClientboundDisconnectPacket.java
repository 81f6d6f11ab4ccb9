// Stand-in for the game's net.minecraft.network.protocol.common.ClientboundDisconnectPacket (only what the mod and the host call).
package net.minecraft.network.protocol.common;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;

/** The server closes the connection; the reason crosses as its flattened text. */
public record ClientboundDisconnectPacket(Component reason) implements Packet<ClientCommonPacketListener> {
    public static final PacketType<ClientboundDisconnectPacket> TYPE =
            new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("disconnect"));
    public static final StreamCodec<FriendlyByteBuf, ClientboundDisconnectPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeUtf(p.reason.getString(), 262144),
            buf -> new ClientboundDisconnectPacket(Component.literal(buf.readUtf(262144))));

    @Override
    public PacketType<ClientboundDisconnectPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientCommonPacketListener listener) {
        listener.handleDisconnect(this);
    }
}
