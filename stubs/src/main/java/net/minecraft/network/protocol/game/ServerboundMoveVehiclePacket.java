// Stand-in for the game's net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket (only what the mod and the host call).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Where a client that drives its vehicle itself has moved it. */
public record ServerboundMoveVehiclePacket(double x, double y, double z, float yRot, float xRot)
        implements Packet<ServerGamePacketListener> {
    public static final PacketType<ServerboundMoveVehiclePacket> TYPE =
            new PacketType<>(PacketFlow.SERVERBOUND, ResourceLocation.withDefaultNamespace("move_vehicle"));
    public static final StreamCodec<FriendlyByteBuf, ServerboundMoveVehiclePacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeDouble(p.x);
                buf.writeDouble(p.y);
                buf.writeDouble(p.z);
                buf.writeFloat(p.yRot);
                buf.writeFloat(p.xRot);
            },
            buf -> new ServerboundMoveVehiclePacket(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat()));

    public ServerboundMoveVehiclePacket(Entity vehicle) {
        this(vehicle.getX(), vehicle.getY(), vehicle.getZ(), vehicle.getYRot(), vehicle.getXRot());
    }

    @Override
    public PacketType<ServerboundMoveVehiclePacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleMoveVehicle(this);
    }
}
