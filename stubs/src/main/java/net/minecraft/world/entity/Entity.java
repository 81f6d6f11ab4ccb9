// Stand-in for the game's net.minecraft.world.entity.Entity (only what the mod and the host call).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.CrashReportCategory;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Anything that moves in a level. Server-side motion is a plain rule: each tick the velocity gets
 * the entity's gravity, the entity moves by it (stopping on the first solid block below, which
 * sets onGround), then the velocity is multiplied by its drag (and by its ground friction on the
 * ground). On a client an entity only follows the positions it is sent (lerpTo).
 */
public class Entity {
    /** Source of entity ids; each new entity takes the next value. */
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) { this.destroy = destroy; }

        public boolean shouldDestroy() { return destroy; }
    }

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private ChunkPos chunkPosition = new ChunkPos(0, 0);
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private AABB bb;
    private boolean onGround;
    public double xo, yo, zo;
    public float yRotO, xRotO;
    public int tickCount;

    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final Set<String> tags = new HashSet<>();
    private boolean invisible;

    // client-side interpolation toward the last position received
    private double lerpX, lerpY, lerpZ;
    private float lerpYRot, lerpXRot;
    private int lerpSteps;
    // client-side base of relative move packets (position in 1/4096 block units)
    private long packetX, packetY, packetZ;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        setPos(0, 0, 0);
    }

    // ---- identity ----

    public int getId() { return id; }

    /** Replaces the id (a client gives its copy of an entity the server's id). */
    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public String getStringUUID() { return uuid.toString(); }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public RandomSource getRandom() { return random; }

    public Set<String> getTags() { return tags; }

    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    public boolean removeTag(String tag) { return tags.remove(tag); }

    // ---- position, rotation, motion ----

    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }

    public Vec3 position() { return position; }

    /** Where the entity looks from: 0.85 of its height above its feet. */
    public Vec3 getEyePosition() { return position.add(0, type.getHeight() * 0.85, 0); }

    public BlockPos blockPosition() { return blockPosition; }

    public int getBlockX() { return blockPosition.getX(); }
    public int getBlockY() { return blockPosition.getY(); }
    public int getBlockZ() { return blockPosition.getZ(); }

    public ChunkPos chunkPosition() { return chunkPosition; }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        int bx = Mth.floor(x), by = Mth.floor(y), bz = Mth.floor(z);
        if (bx != blockPosition.getX() || by != blockPosition.getY() || bz != blockPosition.getZ()) {
            blockPosition = new BlockPos(bx, by, bz);
            if (chunkPosition.x != bx >> 4 || chunkPosition.z != bz >> 4) chunkPosition = new ChunkPos(bx >> 4, bz >> 4);
        }
        float hw = type.getWidth() / 2.0F;
        bb = new AABB(x - hw, y, z - hw, x + hw, y + type.getHeight(), z + hw);
    }

    public void setPos(Vec3 v) { setPos(v.x, v.y, v.z); }

    /** Places the entity and sets its rotation, with no interpolation from the previous spot. */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot % 360.0F);
        setXRot(Mth.clamp(xRot, -90.0F, 90.0F) % 360.0F);
    }

    public void teleportTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }

    public void setOldPosAndRot() {
        xo = position.x;
        yo = position.y;
        zo = position.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }

    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }

    public void setYRot(float v) { if (Float.isFinite(v)) yRot = v; }
    public void setXRot(float v) { if (Float.isFinite(v)) xRot = v; }

    public float getYHeadRot() { return 0.0F; }

    public void setYHeadRot(float v) {}

    public AABB getBoundingBox() { return bb; }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }

    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }

    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    public boolean isSpectator() { return false; }

    public boolean isPickable() { return false; }

    public float getPickRadius() { return 0.0F; }

    // ---- life ----

    public boolean isRemoved() { return removalReason != null; }

    public RemovalReason getRemovalReason() { return removalReason; }

    public boolean isAlive() { return !isRemoved(); }

    public void discard() { remove(RemovalReason.DISCARDED); }

    public void kill() { remove(RemovalReason.KILLED); }

    public void remove(RemovalReason reason) { setRemoved(reason); }

    /** Marks the entity removed, drops riders and vehicle, and takes it out of its level. */
    public void setRemoved(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        ejectPassengers();
        stopRiding();
        if (level != null) level.onEntityRemoved(this);
    }

    /** Clears the removed mark (an entity that is put back into a level). */
    public void unsetRemoved() { removalReason = null; }

    /** Checked once per tick before the entity ticks; plain entities never despawn on their own. */
    public void checkDespawn() {}

    // ---- ticking ----

    /** One tick: on a server, the motion rule; on a client, a step toward the last received position. */
    public void tick() {
        baseTick();
        if (level.isClientSide) return;
        applyMotion(getDefaultGravity(), getDrag(), getGroundFriction());
    }

    public void baseTick() {
        if (level.isClientSide && lerpSteps > 0) {
            double f = 1.0 / lerpSteps;
            double nx = getX() + (lerpX - getX()) * f;
            double ny = getY() + (lerpY - getY()) * f;
            double nz = getZ() + (lerpZ - getZ()) * f;
            setYRot(Mth.rotLerp((float) f, yRot, lerpYRot));
            setXRot(xRot + (float) ((lerpXRot - xRot) * f));
            lerpSteps--;
            setPos(nx, ny, nz);
        }
    }

    /** Gravity in blocks per tick squared. */
    protected double getDefaultGravity() { return 0.0; }

    /** Velocity factor kept per tick. */
    protected double getDrag() { return 1.0; }

    /** Extra horizontal velocity factor per tick while on the ground. */
    protected double getGroundFriction() { return 1.0; }

    protected void applyMotion(double gravity, double drag, double groundFriction) {
        Vec3 v = getDeltaMovement();
        if (gravity != 0.0) v = v.add(0.0, -gravity, 0.0);
        setDeltaMovement(v);
        move(v);
        v = getDeltaMovement();
        double h = onGround ? drag * groundFriction : drag;
        setDeltaMovement(v.x * h, v.y * drag, v.z * h);
    }

    /**
     * Moves by d. Moving down, the entity stops on top of the first solid block of the column under
     * its centre (onGround, vertical velocity zeroed). Horizontal moves do not collide.
     */
    public void move(Vec3 d) {
        double nx = getX() + d.x, ny = getY() + d.y, nz = getZ() + d.z;
        boolean ground = false;
        if (d.y < 0.0) {
            int bx = Mth.floor(nx), bz = Mth.floor(nz);
            int from = Mth.floor(getY() - 1.0E-7), to = Mth.floor(ny);
            for (int by = from; by >= to && by >= from - 64; by--) {
                if (by < level.getMinBuildHeight()) break;
                if (level.getBlockState(new BlockPos(bx, by, bz)).isSolid() && by + 1 >= ny) {
                    ny = by + 1;
                    ground = true;
                    break;
                }
            }
            if (ground) setDeltaMovement(deltaMovement.x, 0.0, deltaMovement.z);
        }
        onGround = ground;
        setPos(nx, ny, nz);
    }

    // ---- riding ----

    public Entity getVehicle() { return vehicle; }

    public boolean isPassenger() { return vehicle != null; }

    public boolean isVehicle() { return !passengers.isEmpty(); }

    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    public boolean hasPassenger(Entity e) { return passengers.contains(e); }

    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    /** The passenger that steers; plain entities have none. */
    public Entity getControllingPassenger() { return null; }

    public List<Entity> getIndirectPassengers() {
        List<Entity> out = new ArrayList<>();
        for (Entity p : passengers) {
            out.add(p);
            out.addAll(p.getIndirectPassengers());
        }
        return out;
    }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.vehicle != null) e = e.vehicle;
        return e;
    }

    public boolean startRiding(Entity v) {
        if (v == this || v.level != level || v.getRootVehicle() == this) return false;
        if (vehicle != null) stopRiding();
        vehicle = v;
        v.passengers.add(this);
        v.positionRider(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            Entity v = vehicle;
            vehicle = null;
            v.passengers.remove(this);
        }
    }

    public void ejectPassengers() {
        for (Entity p : List.copyOf(passengers)) p.stopRiding();
    }

    /** A player uses this entity (right click); plain entities do nothing with it. */
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** Puts a passenger on top of this entity. */
    public void positionRider(Entity passenger) {
        if (hasPassenger(passenger)) passenger.setPos(getX(), getY() + type.getHeight(), getZ());
    }

    /** A passenger's tick: it keeps no own velocity and is then put back on its vehicle. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    // ---- sides ----

    /**
     * Whether this side moves the entity itself: the controlling player's side when a player
     * steers it, otherwise the server.
     */
    public boolean isControlledByLocalInstance() {
        Entity c = getControllingPassenger();
        if (c instanceof Player p) return p.isLocalPlayer();
        return !level.isClientSide;
    }

    /** Client: move toward (x, y, z, yRot, xRot) over the given number of ticks. */
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        if (steps <= 0) {
            setPos(x, y, z);
            setYRot(yRot);
            setXRot(xRot);
            lerpSteps = 0;
            return;
        }
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYRot = yRot;
        lerpXRot = xRot;
        lerpSteps = steps;
    }

    public int lerpSteps() { return lerpSteps; }

    /** Client: the position the relative move packets are counted from (in 1/4096 block). */
    public void syncPacketPositionCodec(double x, double y, double z) {
        packetX = Math.round(x * 4096.0);
        packetY = Math.round(y * 4096.0);
        packetZ = Math.round(z * 4096.0);
    }

    /** Client: adds a relative move (in 1/4096 block) to the packet base and returns the new position. */
    public Vec3 applyPacketDelta(long dx, long dy, long dz) {
        packetX += dx;
        packetY += dy;
        packetZ += dz;
        return new Vec3(packetX / 4096.0, packetY / 4096.0, packetZ / 4096.0);
    }

    // ---- levels ----

    /**
     * Moves the entity to the transition's level and place; returns the entity (now in the new
     * level), or null when it cannot move.
     */
    public Entity changeDimension(DimensionTransition t) {
        if (!(level instanceof ServerLevel from) || isRemoved()) return null;
        ServerLevel to = t.newLevel();
        if (to == from) {
            moveTo(t.pos().x, t.pos().y, t.pos().z, t.yRot(), t.xRot());
            setDeltaMovement(t.speed());
            return this;
        }
        ejectPassengers();
        stopRiding();
        from.removeEntityForTransfer(this);
        level = to;
        moveTo(t.pos().x, t.pos().y, t.pos().z, t.yRot(), t.xRot());
        setDeltaMovement(t.speed());
        to.addDuringTeleport(this);
        return this;
    }

    /** The packet that shows this entity to a client. */
    public Packet<?> getAddEntityPacket(ServerEntity serverEntity) {
        return new ClientboundAddEntityPacket(this, serverEntity);
    }

    public void fillCrashReportCategory(CrashReportCategory category) {
        category.setDetail("Entity Type", String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(type)) + " (" + getClass().getName() + ")");
        category.setDetail("Entity ID", id);
        category.setDetail("Entity's Exact location", String.format(java.util.Locale.ROOT, "%.2f, %.2f, %.2f", getX(), getY(), getZ()));
        category.setDetail("Entity's Momentum", String.format(java.util.Locale.ROOT, "%.2f, %.2f, %.2f", deltaMovement.x, deltaMovement.y, deltaMovement.z));
        category.setDetail("Entity's Passengers", passengers.toString());
        category.setDetail("Entity's Vehicle", String.valueOf(vehicle));
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "%s['%s'/%d, l='%s', x=%.2f, y=%.2f, z=%.2f]",
                getClass().getSimpleName(), BuiltInRegistries.ENTITY_TYPE.getKey(type), id,
                level == null ? "~NULL~" : level.dimension().location(), getX(), getY(), getZ());
    }
}
