// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundLoginPacket (only what the mod and the host call).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;

/** First play packet: the player's entity id, its dimension and position. */
public record ClientboundLoginPacket(int playerId, ResourceLocation dimension, double x, double y, double z)
        implements Packet<ClientGamePacketListener> {
    public static final PacketType<ClientboundLoginPacket> TYPE =
            new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("login"));
    /**
     * The game's login packet carries no position and many more world settings; this stub sends
     * only the entity id, the dimension id as text and three coordinates.
     */
    public static final StreamCodec<FriendlyByteBuf, ClientboundLoginPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.playerId);
                buf.writeUtf(p.dimension.toString(), 256);
                buf.writeDouble(p.x);
                buf.writeDouble(p.y);
                buf.writeDouble(p.z);
            },
            buf -> new ClientboundLoginPacket(buf.readVarInt(), ResourceLocation.parse(buf.readUtf(256)),
                    buf.readDouble(), buf.readDouble(), buf.readDouble()));

    @Override
    public PacketType<ClientboundLoginPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleLogin(this);
    }
}
