// Stand-in for the game's net.minecraft.network.protocol.login.ServerboundLoginAcknowledgedPacket (only what the mod and the host call).
package net.minecraft.network.protocol.login;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;

/** The client has seen the login result and switches to configuration. */
public record ServerboundLoginAcknowledgedPacket() implements Packet<ServerLoginPacketListener> {
    public static final PacketType<ServerboundLoginAcknowledgedPacket> TYPE =
            new PacketType<>(PacketFlow.SERVERBOUND, ResourceLocation.withDefaultNamespace("login_acknowledged"));
    public static final StreamCodec<FriendlyByteBuf, ServerboundLoginAcknowledgedPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { }, buf -> new ServerboundLoginAcknowledgedPacket());

    @Override
    public PacketType<ServerboundLoginAcknowledgedPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ServerLoginPacketListener listener) {
        listener.handleLoginAcknowledgement(this);
    }
}
