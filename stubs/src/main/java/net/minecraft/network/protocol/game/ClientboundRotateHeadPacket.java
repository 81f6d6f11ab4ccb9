// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundRotateHeadPacket (only what the mod and the host call).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** An entity's head yaw as 1/256 turns. */
public class ClientboundRotateHeadPacket implements Packet<ClientGamePacketListener> {
    public static final PacketType<ClientboundRotateHeadPacket> TYPE =
            new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("rotate_head"));
    public static final StreamCodec<FriendlyByteBuf, ClientboundRotateHeadPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.entityId);
                buf.writeByte(p.yHeadRot);
            },
            buf -> new ClientboundRotateHeadPacket(buf.readVarInt(), buf.readByte()));

    private final int entityId;
    private final byte yHeadRot;

    public ClientboundRotateHeadPacket(Entity entity, byte yHeadRot) {
        this(entity.getId(), yHeadRot);
    }

    private ClientboundRotateHeadPacket(int entityId, byte yHeadRot) {
        this.entityId = entityId;
        this.yHeadRot = yHeadRot;
    }

    public Entity getEntity(Level level) {
        return level.getEntity(entityId);
    }

    public int getEntityId() { return entityId; }

    public byte getYHeadRot() { return yHeadRot; }

    @Override
    public PacketType<ClientboundRotateHeadPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleRotateMob(this);
    }
}
