// Stand-in for the game's net.minecraft.server.level.ChunkMap (only what the mod and the host call).
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2IntMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * A level's loaded chunks (made and dropped as the distance manager's chunk levels say) and its
 * entity tracking: each entity in the level has a TrackedEntity that knows which players see it.
 */
public class ChunkMap {
    /** The flat world: layers from the bottom of the level up. */
    private static final BlockState[] FLAT_LAYERS = {
            Blocks.BEDROCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
            Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState()};

    final ServerLevel level;
    private final DistanceManager distanceManager = new DistanceManager();
    private final Map<Long, ChunkHolder> visibleChunkMap = new ConcurrentHashMap<>();
    /** Tracked entities by entity id. */
    private final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectLinkedOpenHashMap<>();
    private int viewDistance = 10;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public DistanceManager getDistanceManager() { return distanceManager; }

    public ChunkHolder getVisibleChunkIfPresent(long pos) { return visibleChunkMap.get(pos); }

    public Collection<ChunkHolder> getChunks() { return Collections.unmodifiableCollection(visibleChunkMap.values()); }

    public int size() { return visibleChunkMap.size(); }

    public int getViewDistance() { return viewDistance; }

    public void setViewDistance(int chunks) { viewDistance = Math.max(2, Math.min(32, chunks)); }

    // ---- chunks ----

    /** Makes (generates) the chunk at pos now, or returns the one already there. */
    LevelChunk loadChunk(int cx, int cz) {
        long k = ChunkPos.asLong(cx, cz);
        ChunkHolder h = visibleChunkMap.get(k);
        if (h != null && h.getFullChunkNow() != null) return h.getFullChunkNow();
        synchronized (this) {
            h = visibleChunkMap.get(k);
            if (h != null && h.getFullChunkNow() != null) return h.getFullChunkNow();
            if (h == null) h = new ChunkHolder(new ChunkPos(cx, cz));
            LevelChunk c = new LevelChunk(level, h.getPos());
            h.currentlyLoading = c;
            visibleChunkMap.put(k, h);
            c.fillLayers(FLAT_LAYERS);
            h.setChunk(c);
            h.currentlyLoading = null;
            return c;
        }
    }

    /** Loads chunks whose level says loaded and drops the others. */
    void updateChunks() {
        Long2IntMap levels = distanceManager.chunkLevels();
        for (Long2IntMap.Entry en : levels.long2IntEntrySet()) {
            if (en.getIntValue() <= DistanceManager.MAX_LEVEL) {
                long k = en.getLongKey();
                loadChunk(ChunkPos.getX(k), ChunkPos.getZ(k));
            }
        }
        List<Long> drop = new ArrayList<>();
        for (Long k : visibleChunkMap.keySet()) if (!distanceManager.shouldBeLoaded(k)) drop.add(k);
        for (Long k : drop) {
            ChunkHolder h = visibleChunkMap.remove(k);
            if (h != null && h.getFullChunkNow() != null) h.getFullChunkNow().onUnload();
        }
    }

    // ---- entity tracking ----

    /** Starts tracking an entity (once). */
    void addEntity(Entity entity) {
        if (entityMap.containsKey(entity.getId())) return;
        int range = Math.min(entity.getType().clientTrackingRange(), viewDistance) * 16;
        TrackedEntity te = new TrackedEntity(entity, range, entity.getType().updateInterval(), entity.getType().trackDeltas());
        entityMap.put(entity.getId(), te);
        te.updatePlayers(level.players());
        if (entity instanceof ServerPlayer player) {
            for (TrackedEntity other : entityMap.values()) if (other != te) other.updatePlayer(player);
        }
    }

    /** Stops tracking an entity: players that saw it are told it is gone. */
    void removeEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            for (TrackedEntity te : entityMap.values()) te.removePlayer(player);
        }
        TrackedEntity te = entityMap.remove(entity.getId());
        if (te != null) te.broadcastRemoved();
    }

    /** Sends a packet to every player that sees the entity. */
    public void broadcast(Entity entity, Packet<?> packet) {
        TrackedEntity te = entityMap.get(entity.getId());
        if (te != null) te.broadcast(packet);
    }

    /** Tracking tick: updates who sees each entity, then lets each entity send its changes to them. */
    public void tick() {
        List<ServerPlayer> players = level.players();
        List<TrackedEntity> all = new ArrayList<>(entityMap.values());
        for (TrackedEntity te : all) te.updatePlayers(players);
        for (TrackedEntity te : all) {
            if (!te.entity.isRemoved()) te.serverEntity.sendChanges();
        }
    }

    /** One entity's tracking state: the players that see it and the ServerEntity that sends its moves. */
    public class TrackedEntity {
        final ServerEntity serverEntity;
        final Entity entity;
        private final int range;
        private final Set<ServerPlayerConnection> seenBy = Collections.newSetFromMap(new IdentityHashMap<>());

        TrackedEntity(Entity entity, int range, int updateInterval, boolean trackDelta) {
            this.entity = entity;
            this.range = range;
            this.serverEntity = new ServerEntity(level, entity, updateInterval, trackDelta, this::broadcast);
        }

        /** Sends a packet to every connection that sees the entity. */
        public void broadcast(Packet<?> packet) {
            for (ServerPlayerConnection c : List.copyOf(seenBy)) c.send(packet);
        }

        /** Sends to the watchers and, for a player, to the player itself. */
        public void broadcastAndSend(Packet<?> packet) {
            broadcast(packet);
            if (entity instanceof ServerPlayer sp && sp.connection != null) sp.connection.send(packet);
        }

        public void broadcastRemoved() {
            for (ServerPlayerConnection c : List.copyOf(seenBy)) serverEntity.removePairing(c.getPlayer());
            seenBy.clear();
        }

        public void removePlayer(ServerPlayer player) {
            if (player.connection != null && seenBy.remove(player.connection)) serverEntity.removePairing(player);
        }

        /** A player sees the entity while both are in this level and it is within range (chessboard, horizontal). */
        public void updatePlayer(ServerPlayer player) {
            if (player == entity) return;
            if (player.connection == null) return;
            double dx = Math.abs(player.getX() - entity.getX()), dz = Math.abs(player.getZ() - entity.getZ());
            boolean see = !player.hasDisconnected() && player.level() == level && !entity.isRemoved()
                    && Math.max(dx, dz) <= range;
            if (see) {
                if (seenBy.add(player.connection)) serverEntity.addPairing(player);
            } else {
                removePlayer(player);
            }
        }

        public void updatePlayers(List<ServerPlayer> players) {
            for (ServerPlayer p : players) updatePlayer(p);
            seenBy.removeIf(c -> c.getPlayer().hasDisconnected() || c.getPlayer().level() != level);
        }

        public Entity getEntity() { return entity; }

        public ServerEntity getServerEntity() { return serverEntity; }

        public Set<ServerPlayerConnection> getSeenBy() { return Collections.unmodifiableSet(seenBy); }
    }
}
