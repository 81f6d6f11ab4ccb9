// Stand-in for the game's net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket (only what the mod and the host call).
package net.minecraft.network.protocol.common;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** A mod payload to the server: its id, then its registered stream codec. */
public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<ServerCommonPacketListener> {
    public static final PacketType<ServerboundCustomPayloadPacket> TYPE =
            new PacketType<>(PacketFlow.SERVERBOUND, ResourceLocation.withDefaultNamespace("custom_payload"));

    public static StreamCodec<FriendlyByteBuf, ServerboundCustomPayloadPacket> codec(ConnectionProtocol protocol) {
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> payloads = NetworkRegistry.payloadCodec(protocol, PacketFlow.SERVERBOUND);
        return payloads.map(ServerboundCustomPayloadPacket::new, ServerboundCustomPayloadPacket::payload);
    }

    @Override
    public PacketType<ServerboundCustomPayloadPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ServerCommonPacketListener listener) {
        listener.handleCustomPayload(this);
    }
}
