// Stand-in for the game's net.minecraft.network.protocol.configuration.ServerboundFinishConfigurationPacket (only what the mod and the host call).
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;

/** The client acknowledges the end of configuration and enters play. */
public record ServerboundFinishConfigurationPacket() implements Packet<ServerConfigurationPacketListener> {
    public static final PacketType<ServerboundFinishConfigurationPacket> TYPE =
            new PacketType<>(PacketFlow.SERVERBOUND, ResourceLocation.withDefaultNamespace("finish_configuration"));
    /**
     * Writes and reads no bytes, as the game's packet does, but decoding builds a new record each
     * time, where the game reuses one shared instance.
     */
    public static final StreamCodec<FriendlyByteBuf, ServerboundFinishConfigurationPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { }, buf -> new ServerboundFinishConfigurationPacket());

    @Override
    public PacketType<ServerboundFinishConfigurationPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ServerConfigurationPacketListener listener) {
        listener.handleConfigurationFinished(this);
    }
}
