// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket (only what the mod and the host call).
package net.minecraft.network.protocol.game;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;

/** Entities the client no longer sees. */
public class ClientboundRemoveEntitiesPacket implements Packet<ClientGamePacketListener> {
    public static final PacketType<ClientboundRemoveEntitiesPacket> TYPE =
            new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("remove_entities"));
    public static final StreamCodec<FriendlyByteBuf, ClientboundRemoveEntitiesPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.ids.length);
                for (int id : p.ids) buf.writeVarInt(id);
            },
            buf -> {
                int n = buf.readVarInt();
                if (n < 0 || n > buf.readableBytes()) throw new DecoderException("bad entity count " + n);
                int[] ids = new int[n];
                for (int i = 0; i < n; i++) ids[i] = buf.readVarInt();
                return new ClientboundRemoveEntitiesPacket(ids);
            });

    private final int[] ids;

    public ClientboundRemoveEntitiesPacket(int... ids) {
        this.ids = ids.clone();
    }

    /**
     * This returns a copy of an int array, where the game's packet returns its IntList of ids.
     */
    public int[] getEntityIds() {
        return ids.clone();
    }

    @Override
    public PacketType<ClientboundRemoveEntitiesPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleRemoveEntities(this);
    }
}
