// Stand-in for the game's net.minecraft.network.protocol.login.ClientboundLoginCompressionPacket (only what the mod and the host call).
package net.minecraft.network.protocol.login;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;

/** From here on both sides frame packets through zlib with this threshold. */
public record ClientboundLoginCompressionPacket(int threshold) implements Packet<ClientLoginPacketListener> {
    public static final PacketType<ClientboundLoginCompressionPacket> TYPE =
            new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("login_compression"));
    public static final StreamCodec<FriendlyByteBuf, ClientboundLoginCompressionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeVarInt(p.threshold), buf -> new ClientboundLoginCompressionPacket(buf.readVarInt()));

    @Override
    public PacketType<ClientboundLoginCompressionPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientLoginPacketListener listener) {
        listener.handleCompression(this);
    }
}
