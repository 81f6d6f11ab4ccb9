// Stand-in for the game's net.minecraft.server.level.ServerLevel (only what the mod and the host call).
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.entity.EntityTickList;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * A server level: a flat world of chunks kept by tickets (the spawn area always), its entities and
 * its players.
 * tick(): LevelTickEvent.Pre, game time +1, the entity loop over the tick list, the block-entity
 * loop, the chunk source tick (tickets, chunk loading, ChunkMap.tick() tracking), LevelTickEvent.Post.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    final EntityTickList entityTickList = new EntityTickList();
    /** Guards the entity maps: entities may be removed from region worker threads. */
    private final Object entityLock = new Object();
    private final Int2ObjectLinkedOpenHashMap<Entity> entitiesById = new Int2ObjectLinkedOpenHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final LongSet forcedChunks = new LongOpenHashSet();
    private BlockPos spawnPos;

    public ServerLevel(MinecraftServer server, net.minecraft.resources.ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        // The spawn area stays loaded: a START ticket of radius 4 on chunk (0, 0) keeps 9x9 chunks
        // loaded, of which the middle 5x5 tick entities.
        ChunkPos spawnChunk = new ChunkPos(0, 0);
        chunkSource.addRegionTicket(TicketType.START, spawnChunk, SPAWN_TICKET_RADIUS, spawnChunk);
    }

    /** Radius of the spawn area's ticket. */
    public static final int SPAWN_TICKET_RADIUS = 4;

    public MinecraftServer getServer() { return server; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    @Override
    public TickRateManager tickRateManager() { return server.tickRateManager(); }

    @Override
    protected LevelChunk chunkAt(int cx, int cz, boolean load) {
        return load ? (LevelChunk) chunkSource.getChunk(cx, cz, ChunkStatus.FULL, true) : chunkSource.getChunkNow(cx, cz);
    }

    // ---- tick ----

    public void tick(BooleanSupplier hasTime) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTime, this));
        TickRateManager trm = tickRateManager();
        boolean runs = trm.runsNormally();
        if (runs) {
            gameTime++;
            dayTime++;
        }
        entityTickList.forEach(entity -> {
            if (entity.isRemoved()) return;
            if (shouldDiscardEntity(entity)) {
                entity.discard();
                return;
            }
            if (trm.isEntityFrozen(entity)) return;
            if (entity.isPassenger()) return; // ticked by its vehicle
            if (!chunkSource.chunkMap.getDistanceManager().inEntityTickingRange(entity.chunkPosition().toLong())) return;
            tickNonPassenger(entity);
        });
        if (runs) tickBlockEntities();
        chunkSource.tick(hasTime, true);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTime, this));
    }

    /** Whether the level drops the entity instead of ticking it: entities fallen 64 blocks below the world. */
    private boolean shouldDiscardEntity(Entity entity) {
        return entity.getY() < getMinBuildHeight() - 64;
    }

    /** One entity's turn in the loop: despawn check, old position, tick count, pre event, tick, post event, passengers. */
    public void tickNonPassenger(Entity entity) {
        entity.checkDespawn();
        if (entity.isRemoved()) return;
        entity.setOldPosAndRot();
        entity.tickCount++;
        if (EventHooks.fireEntityTickPre(entity).isCanceled()) return;
        entity.tick();
        EventHooks.fireEntityTickPost(entity);
        for (Entity p : entity.getPassengers()) tickPassenger(entity, p);
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            passenger.stopRiding();
            return;
        }
        passenger.setOldPosAndRot();
        passenger.tickCount++;
        if (!EventHooks.fireEntityTickPre(passenger).isCanceled()) {
            passenger.rideTick();
            EventHooks.fireEntityTickPost(passenger);
        }
        for (Entity p : passenger.getPassengers()) tickPassenger(passenger, p);
    }

    public EntityTickList getEntityTickList() { return entityTickList; }

    // ---- entities ----

    @Override
    public Entity getEntity(int id) {
        synchronized (entityLock) {
            return entitiesById.get(id);
        }
    }

    public Entity getEntity(UUID uuid) {
        synchronized (entityLock) {
            return entitiesByUuid.get(uuid);
        }
    }

    @Override
    public Iterable<Entity> getAllEntities() {
        synchronized (entityLock) {
            return new ArrayList<>(entitiesById.values());
        }
    }

    public int getEntityCount() {
        synchronized (entityLock) {
            return entitiesById.size();
        }
    }

    @Override
    public List<ServerPlayer> players() {
        synchronized (entityLock) {
            return new ArrayList<>(players);
        }
    }

    /** Adds a new entity; false when it is removed, already here, or a join listener cancels it. */
    public boolean addFreshEntity(Entity entity) { return addEntity(entity); }

    /** Adds an entity arriving from another level. */
    public void addDuringTeleport(Entity entity) { addEntity(entity); }

    /** Adds a player that joined the server (or arrived from another level). */
    public void addNewPlayer(ServerPlayer player) { addEntity(player); }

    private boolean addEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        synchronized (entityLock) {
            if (entitiesById.containsKey(entity.getId()) || entitiesByUuid.containsKey(entity.getUUID())) return false;
        }
        entity.setLevel(this);
        EntityJoinLevelEvent ev = NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
        if (ev.isCanceled()) return false;
        synchronized (entityLock) {
            if (entitiesById.containsKey(entity.getId()) || entitiesByUuid.containsKey(entity.getUUID())) return false;
            entitiesById.put(entity.getId(), entity);
            entitiesByUuid.put(entity.getUUID(), entity);
            entityTickList.add(entity);
            if (entity instanceof ServerPlayer sp) players.add(sp);
            chunkSource.chunkMap.addEntity(entity);
        }
        return true;
    }

    /** Removes a player from this level (logout). */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
    }

    @Override
    public void onEntityRemoved(Entity entity) {
        if (takeOut(entity)) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    /** Takes a living entity out of this level on its way to another one. */
    public void removeEntityForTransfer(Entity entity) {
        if (takeOut(entity)) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    private boolean takeOut(Entity entity) {
        synchronized (entityLock) {
            if (entitiesById.get(entity.getId()) != entity) return false;
            entitiesById.remove(entity.getId());
            entitiesByUuid.remove(entity.getUUID());
            entityTickList.remove(entity);
            if (entity instanceof ServerPlayer sp) players.remove(sp);
            chunkSource.chunkMap.removeEntity(entity);
        }
        return true;
    }

    // ---- chunks ----

    /** Forces (or releases) a chunk; returns whether that changed anything. */
    public boolean setChunkForced(int x, int z, boolean forced) {
        long k = ChunkPos.asLong(x, z);
        boolean changed = forced ? forcedChunks.add(k) : forcedChunks.remove(k);
        if (changed) chunkSource.updateChunkForced(new ChunkPos(x, z), forced);
        return changed;
    }

    public LongSet getForcedChunks() { return LongSet.of(forcedChunks.toLongArray()); }

    public boolean isPositionEntityTicking(BlockPos pos) {
        long k = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
        return chunkSource.chunkMap.getDistanceManager().inEntityTickingRange(k) && chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    /** The world spawn: the surface at (0, 0) unless set. */
    public BlockPos getSharedSpawnPos() {
        if (spawnPos == null) spawnPos = new BlockPos(0, getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
        return spawnPos;
    }

    public void setDefaultSpawnPos(BlockPos pos) { spawnPos = pos; }
}
