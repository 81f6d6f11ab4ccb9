// Stand-in for the game's net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket (only what the mod and the host call).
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

/** A mod payload to the client: its id, then its registered stream codec. */
public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<ClientCommonPacketListener> {
    public static final PacketType<ClientboundCustomPayloadPacket> TYPE =
            new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("custom_payload"));

    /** The codec of one phase: payload codecs are looked up in the payload registry of that phase. */
    public static StreamCodec<FriendlyByteBuf, ClientboundCustomPayloadPacket> codec(ConnectionProtocol protocol) {
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> payloads = NetworkRegistry.payloadCodec(protocol, PacketFlow.CLIENTBOUND);
        return payloads.map(ClientboundCustomPayloadPacket::new, ClientboundCustomPayloadPacket::payload);
    }

    @Override
    public PacketType<ClientboundCustomPayloadPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientCommonPacketListener listener) {
        listener.handleCustomPayload(this);
    }
}
