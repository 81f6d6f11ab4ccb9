// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundSetPassengersPacket (only what the mod and the host call).
package net.minecraft.network.protocol.game;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** The entities riding a vehicle now (all of them; an empty list means nobody rides it). */
public class ClientboundSetPassengersPacket implements Packet<ClientGamePacketListener> {
    public static final PacketType<ClientboundSetPassengersPacket> TYPE =
            new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("set_passengers"));
    public static final StreamCodec<FriendlyByteBuf, ClientboundSetPassengersPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.vehicle);
                buf.writeVarInt(p.passengers.length);
                for (int id : p.passengers) buf.writeVarInt(id);
            },
            buf -> {
                int vehicle = buf.readVarInt();
                int n = buf.readVarInt();
                if (n < 0 || n > buf.readableBytes()) throw new DecoderException("bad passenger count " + n);
                int[] ids = new int[n];
                for (int i = 0; i < n; i++) ids[i] = buf.readVarInt();
                return new ClientboundSetPassengersPacket(vehicle, ids);
            });

    private final int vehicle;
    private final int[] passengers;

    private ClientboundSetPassengersPacket(int vehicle, int[] passengers) {
        this.vehicle = vehicle;
        this.passengers = passengers;
    }

    public ClientboundSetPassengersPacket(Entity vehicle) {
        this(vehicle.getId(), vehicle.getPassengers().stream().mapToInt(Entity::getId).toArray());
    }

    public int getVehicle() {
        return vehicle;
    }

    /**
     * This hands back a copy, so changing it leaves the packet untouched, whereas the game's
     * getter returns the packet's own array.
     */
    public int[] getPassengers() {
        return passengers.clone();
    }

    @Override
    public PacketType<ClientboundSetPassengersPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetEntityPassengersPacket(this);
    }
}
