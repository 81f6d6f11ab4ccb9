// Stand-in for the game's net.minecraft.server.level.ServerEntity (only what the mod and the host call).
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Sends one entity's changes to the players that see it. Positions go out as deltas (in 1/4096
 * block) from the last position sent; a delta too large for a short, or a move after 400 updates
 * without a teleport, goes out as a teleport (absolute position) instead. The position is sent again
 * every 60 ticks even when it has not changed.
 */
public class ServerEntity {
    private static final int FORCED_TELEPORT_INTERVAL = 400;
    private static final int POSITION_RESEND_INTERVAL = 60;

    private final ServerLevel level;
    private final Entity entity;
    private final int updateInterval;
    private final boolean trackDelta;
    private final Consumer<Packet<?>> broadcast;

    private long lastSentX, lastSentY, lastSentZ;
    private byte lastSentYRot, lastSentXRot, lastSentYHeadRot;
    private Vec3 lastSentMovement;
    private boolean wasOnGround;
    private int tickCount;
    private int teleportDelay;
    private List<Entity> lastPassengers = List.of();

    public ServerEntity(ServerLevel level, Entity entity, int updateInterval, boolean trackDelta, Consumer<Packet<?>> broadcast) {
        this.level = level;
        this.entity = entity;
        this.updateInterval = Math.max(1, updateInterval);
        this.trackDelta = trackDelta;
        this.broadcast = broadcast;
        this.lastSentX = encode(entity.getX());
        this.lastSentY = encode(entity.getY());
        this.lastSentZ = encode(entity.getZ());
        this.lastSentYRot = Mth.packDegrees(entity.getYRot());
        this.lastSentXRot = Mth.packDegrees(entity.getXRot());
        this.lastSentYHeadRot = Mth.packDegrees(entity.getYHeadRot());
        this.lastSentMovement = entity.getDeltaMovement();
        this.wasOnGround = entity.onGround();
    }

    /** A coordinate in the 1/4096-block units of move packets. */
    public static long encode(double v) { return Math.round(v * 4096.0); }

    /** Called once per tracking tick: every updateInterval ticks, sends what changed since the last send. */
    public void sendChanges() {
        List<Entity> passengers = entity.getPassengers();
        if (!passengers.equals(lastPassengers)) {
            lastPassengers = passengers;
            broadcast.accept(new ClientboundSetPassengersPacket(entity));
        }
        if (tickCount % updateInterval == 0) {
            byte yRot = Mth.packDegrees(entity.getYRot());
            byte xRot = Mth.packDegrees(entity.getXRot());
            boolean rotChanged = yRot != lastSentYRot || xRot != lastSentXRot;
            long ex = encode(entity.getX()), ey = encode(entity.getY()), ez = encode(entity.getZ());
            long dx = ex - lastSentX, dy = ey - lastSentY, dz = ez - lastSentZ;
            boolean posChanged = dx != 0 || dy != 0 || dz != 0;
            boolean sendPos = posChanged || tickCount % POSITION_RESEND_INTERVAL == 0;
            boolean groundChanged = entity.onGround() != wasOnGround;
            boolean fits = fitsShort(dx) && fitsShort(dy) && fitsShort(dz);
            teleportDelay++;

            Packet<?> move = null;
            if (sendPos && (!fits || teleportDelay > FORCED_TELEPORT_INTERVAL)) {
                move = new ClientboundTeleportEntityPacket(entity);
                teleportDelay = 0;
            } else if (sendPos && rotChanged) {
                move = new ClientboundMoveEntityPacket.PosRot(entity.getId(), (short) dx, (short) dy, (short) dz, yRot, xRot, entity.onGround());
            } else if (sendPos || groundChanged) {
                move = new ClientboundMoveEntityPacket.Pos(entity.getId(), (short) dx, (short) dy, (short) dz, entity.onGround());
            } else if (rotChanged) {
                move = new ClientboundMoveEntityPacket.Rot(entity.getId(), yRot, xRot, entity.onGround());
            }

            if (trackDelta) {
                Vec3 v = entity.getDeltaMovement();
                double d = v.distanceToSqr(lastSentMovement);
                if (d > 1.0E-7 || (d > 0.0 && v.lengthSqr() == 0.0)) {
                    lastSentMovement = v;
                    broadcast.accept(new ClientboundSetEntityMotionPacket(entity));
                }
            }
            if (move != null) {
                broadcast.accept(move);
                if (posChanged) {
                    lastSentX = ex;
                    lastSentY = ey;
                    lastSentZ = ez;
                }
                lastSentYRot = yRot;
                lastSentXRot = xRot;
            }
            wasOnGround = entity.onGround();

            byte head = Mth.packDegrees(entity.getYHeadRot());
            if (head != lastSentYHeadRot) {
                broadcast.accept(new ClientboundRotateHeadPacket(entity, head));
                lastSentYHeadRot = head;
            }
        }
        tickCount++;
    }

    private static boolean fitsShort(long v) { return v >= Short.MIN_VALUE && v <= Short.MAX_VALUE; }

    /** Shows the entity to a player that starts seeing it. */
    public void addPairing(ServerPlayer player) {
        if (player.connection == null) return;
        player.connection.send(entity.getAddEntityPacket(this));
        if (lastSentYHeadRot != 0) player.connection.send(new ClientboundRotateHeadPacket(entity, lastSentYHeadRot));
        if (entity.isVehicle()) player.connection.send(new ClientboundSetPassengersPacket(entity));
    }

    /** Tells a player that stops seeing the entity that it is gone. */
    public void removePairing(ServerPlayer player) {
        if (player.connection == null) return;
        player.connection.send(new ClientboundRemoveEntitiesPacket(entity.getId()));
    }

    /** The position the next relative move is counted from (what the add packet must carry). */
    public Vec3 getPositionBase() { return new Vec3(lastSentX / 4096.0, lastSentY / 4096.0, lastSentZ / 4096.0); }

    public float getLastSentYRot() { return Mth.unpackDegrees(lastSentYRot); }

    public float getLastSentXRot() { return Mth.unpackDegrees(lastSentXRot); }

    public float getLastSentYHeadRot() { return Mth.unpackDegrees(lastSentYHeadRot); }

    public Vec3 getLastSentMovement() { return lastSentMovement; }

    public Entity getEntity() { return entity; }

    public ServerLevel getLevel() { return level; }
}
