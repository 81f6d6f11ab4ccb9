// Stand-in for the game's net.minecraft.network.protocol.login.ClientboundLoginDisconnectPacket (only what the mod and the host call).
package net.minecraft.network.protocol.login;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;

/** Login refused; the reason crosses as its flattened text. */
public record ClientboundLoginDisconnectPacket(Component reason) implements Packet<ClientLoginPacketListener> {
    public static final PacketType<ClientboundLoginDisconnectPacket> TYPE =
            new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("login_disconnect"));
    /**
     * The reason crosses as plain text and comes back as a literal, losing styles, translation
     * keys and click events, whereas the game encodes the whole component.
     */
    public static final StreamCodec<FriendlyByteBuf, ClientboundLoginDisconnectPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeUtf(p.reason.getString(), 262144),
            buf -> new ClientboundLoginDisconnectPacket(Component.literal(buf.readUtf(262144))));

    @Override
    public PacketType<ClientboundLoginDisconnectPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientLoginPacketListener listener) {
        listener.handleDisconnect(this);
    }
}
