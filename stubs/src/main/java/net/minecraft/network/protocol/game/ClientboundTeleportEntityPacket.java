// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket (only what the mod and the host call).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/** An entity's absolute position and rotation; the client's relative-move base is reset to it. */
public class ClientboundTeleportEntityPacket implements Packet<ClientGamePacketListener> {
    public static final PacketType<ClientboundTeleportEntityPacket> TYPE =
            new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("teleport_entity"));
    public static final StreamCodec<FriendlyByteBuf, ClientboundTeleportEntityPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.id);
                buf.writeDouble(p.x);
                buf.writeDouble(p.y);
                buf.writeDouble(p.z);
                buf.writeByte(p.yRot);
                buf.writeByte(p.xRot);
                buf.writeBoolean(p.onGround);
            },
            buf -> new ClientboundTeleportEntityPacket(buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readByte(), buf.readByte(), buf.readBoolean()));

    private final int id;
    private final double x;
    private final double y;
    private final double z;
    private final byte yRot;
    private final byte xRot;
    private final boolean onGround;

    public ClientboundTeleportEntityPacket(Entity entity) {
        this(entity.getId(), entity.getX(), entity.getY(), entity.getZ(),
                Mth.packDegrees(entity.getYRot()), Mth.packDegrees(entity.getXRot()), entity.onGround());
    }

    private ClientboundTeleportEntityPacket(int id, double x, double y, double z, byte yRot, byte xRot, boolean onGround) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
        this.onGround = onGround;
    }

    public int getId() { return id; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public byte getyRot() { return yRot; }

    public byte getxRot() { return xRot; }

    public boolean isOnGround() { return onGround; }

    @Override
    public PacketType<ClientboundTeleportEntityPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleTeleportEntity(this);
    }

    @Override
    public String toString() {
        return "ClientboundTeleportEntityPacket[id=" + id + ", " + x + "," + y + "," + z + "]";
    }
}
