// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket (only what the mod and the host call).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** An entity's velocity in 1/8000 block per tick, each axis clamped to 3.9 blocks per tick. */
public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    public static final PacketType<ClientboundSetEntityMotionPacket> TYPE =
            new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("set_entity_motion"));
    public static final StreamCodec<FriendlyByteBuf, ClientboundSetEntityMotionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.id);
                buf.writeShort(p.xa);
                buf.writeShort(p.ya);
                buf.writeShort(p.za);
            },
            buf -> new ClientboundSetEntityMotionPacket(buf.readVarInt(), buf.readShort(), buf.readShort(), buf.readShort()));

    private static final double MAX = 3.9;
    private final int id;
    private final int xa;
    private final int ya;
    private final int za;

    public ClientboundSetEntityMotionPacket(Entity entity) {
        this(entity.getId(), entity.getDeltaMovement());
    }

    public ClientboundSetEntityMotionPacket(int id, Vec3 v) {
        this(id, pack(v.x), pack(v.y), pack(v.z));
    }

    private ClientboundSetEntityMotionPacket(int id, int xa, int ya, int za) {
        this.id = id;
        this.xa = xa;
        this.ya = ya;
        this.za = za;
    }

    private static int pack(double v) {
        return (int) (Math.max(-MAX, Math.min(MAX, v)) * 8000.0);
    }

    public int getId() { return id; }

    public double getXa() { return xa / 8000.0; }

    public double getYa() { return ya / 8000.0; }

    public double getZa() { return za / 8000.0; }

    @Override
    public PacketType<ClientboundSetEntityMotionPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetEntityMotion(this);
    }
}
