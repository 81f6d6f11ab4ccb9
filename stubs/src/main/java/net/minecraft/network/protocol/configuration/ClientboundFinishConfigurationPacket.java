// Stand-in for the game's net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket (only what the mod and the host call).
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;

/** The server has run every configuration task; the client answers and both enter play. */
public record ClientboundFinishConfigurationPacket() implements Packet<ClientConfigurationPacketListener> {
    public static final PacketType<ClientboundFinishConfigurationPacket> TYPE =
            new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("finish_configuration"));
    public static final StreamCodec<FriendlyByteBuf, ClientboundFinishConfigurationPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { }, buf -> new ClientboundFinishConfigurationPacket());

    @Override
    public PacketType<ClientboundFinishConfigurationPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientConfigurationPacketListener listener) {
        listener.handleConfigurationFinished(this);
    }
}
