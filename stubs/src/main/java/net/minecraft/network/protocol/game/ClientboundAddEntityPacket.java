// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundAddEntityPacket (only what the mod and the host call).
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Shows an entity to a client: id, uuid, type, the position relative moves count from, rotations,
 * velocity, and for a player its name.
 */
public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    public static final PacketType<ClientboundAddEntityPacket> TYPE =
            new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("add_entity"));
    public static final StreamCodec<FriendlyByteBuf, ClientboundAddEntityPacket> STREAM_CODEC = StreamCodec.of(
            ClientboundAddEntityPacket::write, ClientboundAddEntityPacket::new);

    private final int id;
    private final UUID uuid;
    private final ResourceLocation type;
    private final double x;
    private final double y;
    private final double z;
    private final byte yRot;
    private final byte xRot;
    private final byte yHeadRot;
    private final Vec3 movement;
    private final String playerName;

    public ClientboundAddEntityPacket(Entity entity, ServerEntity serverEntity) {
        Vec3 base = serverEntity.getPositionBase();
        this.id = entity.getId();
        this.uuid = entity.getUUID();
        // The type is kept as its id and written below as text, where the game's packet sends the
        // type's registry network id.
        this.type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        this.x = base.x;
        this.y = base.y;
        this.z = base.z;
        this.yRot = Mth.packDegrees(serverEntity.getLastSentYRot());
        this.xRot = Mth.packDegrees(serverEntity.getLastSentXRot());
        this.yHeadRot = Mth.packDegrees(serverEntity.getLastSentYHeadRot());
        this.movement = serverEntity.getLastSentMovement();
        // The game's packet has no name field and carries an int of type-specific data instead;
        // this stub sends a player's profile name, and an empty string for any other entity.
        this.playerName = entity instanceof Player p ? p.getGameProfile().getName() : "";
    }

    private ClientboundAddEntityPacket(FriendlyByteBuf buf) {
        this.id = buf.readVarInt();
        this.uuid = new UUID(buf.readLong(), buf.readLong());
        this.type = ResourceLocation.parse(buf.readUtf(256));
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.yRot = buf.readByte();
        this.xRot = buf.readByte();
        this.yHeadRot = buf.readByte();
        this.movement = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        this.playerName = buf.readUtf(16);
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(id);
        buf.writeLong(uuid.getMostSignificantBits());
        buf.writeLong(uuid.getLeastSignificantBits());
        buf.writeUtf(String.valueOf(type), 256);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeByte(yRot);
        buf.writeByte(xRot);
        buf.writeByte(yHeadRot);
        buf.writeDouble(movement.x);
        buf.writeDouble(movement.y);
        buf.writeDouble(movement.z);
        buf.writeUtf(playerName, 16);
    }

    private static void write(FriendlyByteBuf buf, ClientboundAddEntityPacket p) {
        p.write(buf);
    }

    public int getId() { return id; }

    public UUID getUUID() { return uuid; }

    public ResourceLocation getType() { return type; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public float getYRot() { return Mth.unpackDegrees(yRot); }

    public float getXRot() { return Mth.unpackDegrees(xRot); }

    public float getYHeadRot() { return Mth.unpackDegrees(yHeadRot); }

    public Vec3 getMovement() { return movement; }

    /** The player's name when the entity is a player, else empty. */
    public String getPlayerName() { return playerName; }

    @Override
    public PacketType<ClientboundAddEntityPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleAddEntity(this);
    }
}
