// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundMoveEntityPacket (only what the mod and the host call).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * A relative entity move: position deltas in 1/4096 block from the last sent position, rotations
 * as 1/256 turns. Pos, PosRot and Rot carry the parts their names say.
 */
public abstract class ClientboundMoveEntityPacket implements Packet<ClientGamePacketListener> {
    protected final int entityId;
    protected final short xa;
    protected final short ya;
    protected final short za;
    protected final byte yRot;
    protected final byte xRot;
    protected final boolean onGround;
    protected final boolean hasRot;
    protected final boolean hasPos;

    protected ClientboundMoveEntityPacket(int entityId, short xa, short ya, short za, byte yRot, byte xRot,
                                          boolean onGround, boolean hasRot, boolean hasPos) {
        this.entityId = entityId;
        this.xa = xa;
        this.ya = ya;
        this.za = za;
        this.yRot = yRot;
        this.xRot = xRot;
        this.onGround = onGround;
        this.hasRot = hasRot;
        this.hasPos = hasPos;
    }

    public Entity getEntity(Level level) {
        return level.getEntity(entityId);
    }

    public int getEntityId() { return entityId; }

    public short getXa() { return xa; }

    public short getYa() { return ya; }

    public short getZa() { return za; }

    public byte getyRot() { return yRot; }

    public byte getxRot() { return xRot; }

    public boolean hasRotation() { return hasRot; }

    public boolean hasPosition() { return hasPos; }

    public boolean isOnGround() { return onGround; }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleMoveEntity(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + entityId + (hasPos ? ", d=" + xa + "," + ya + "," + za : "")
                + (hasRot ? ", rot=" + yRot + "," + xRot : "") + ", ground=" + onGround + "]";
    }

    public static class Pos extends ClientboundMoveEntityPacket {
        public static final PacketType<Pos> TYPE =
                new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("move_entity_pos"));
        public static final StreamCodec<FriendlyByteBuf, Pos> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.entityId);
                    buf.writeShort(p.xa);
                    buf.writeShort(p.ya);
                    buf.writeShort(p.za);
                    buf.writeBoolean(p.onGround);
                },
                buf -> new Pos(buf.readVarInt(), buf.readShort(), buf.readShort(), buf.readShort(), buf.readBoolean()));

        public Pos(int entityId, short xa, short ya, short za, boolean onGround) {
            super(entityId, xa, ya, za, (byte) 0, (byte) 0, onGround, false, true);
        }

        @Override
        public PacketType<Pos> type() {
            return TYPE;
        }
    }

    public static class PosRot extends ClientboundMoveEntityPacket {
        public static final PacketType<PosRot> TYPE =
                new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("move_entity_pos_rot"));
        public static final StreamCodec<FriendlyByteBuf, PosRot> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.entityId);
                    buf.writeShort(p.xa);
                    buf.writeShort(p.ya);
                    buf.writeShort(p.za);
                    buf.writeByte(p.yRot);
                    buf.writeByte(p.xRot);
                    buf.writeBoolean(p.onGround);
                },
                buf -> new PosRot(buf.readVarInt(), buf.readShort(), buf.readShort(), buf.readShort(),
                        buf.readByte(), buf.readByte(), buf.readBoolean()));

        public PosRot(int entityId, short xa, short ya, short za, byte yRot, byte xRot, boolean onGround) {
            super(entityId, xa, ya, za, yRot, xRot, onGround, true, true);
        }

        @Override
        public PacketType<PosRot> type() {
            return TYPE;
        }
    }

    public static class Rot extends ClientboundMoveEntityPacket {
        public static final PacketType<Rot> TYPE =
                new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("move_entity_rot"));
        public static final StreamCodec<FriendlyByteBuf, Rot> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.entityId);
                    buf.writeByte(p.yRot);
                    buf.writeByte(p.xRot);
                    buf.writeBoolean(p.onGround);
                },
                buf -> new Rot(buf.readVarInt(), buf.readByte(), buf.readByte(), buf.readBoolean()));

        public Rot(int entityId, byte yRot, byte xRot, boolean onGround) {
            super(entityId, (short) 0, (short) 0, (short) 0, yRot, xRot, onGround, true, false);
        }

        @Override
        public PacketType<Rot> type() {
            return TYPE;
        }
    }
}
