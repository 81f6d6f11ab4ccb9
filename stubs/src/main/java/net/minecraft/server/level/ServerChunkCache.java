// Stand-in for the game's net.minecraft.server.level.ServerChunkCache (only what the mod and the host call).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** A server level's chunk source: chunk lookups and tickets, in front of the level's ChunkMap. */
public class ServerChunkCache {
    private final ServerLevel level;
    public final ChunkMap chunkMap;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    public ServerLevel getLevel() { return level; }

    /** The chunk at (x, z); a missing one is made now when require is set, else null. */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean require) {
        LevelChunk c = getChunkNow(x, z);
        if (c != null || !require) return c;
        return chunkMap.loadChunk(x, z);
    }

    /** The chunk at (x, z) if it is loaded; never loads. */
    public LevelChunk getChunkNow(int x, int z) {
        ChunkHolder h = chunkMap.getVisibleChunkIfPresent(ChunkPos.asLong(x, z));
        return h == null ? null : h.getFullChunkNow();
    }

    public boolean hasChunk(int x, int z) { return getChunkNow(x, z) != null; }

    public int getLoadedChunksCount() { return chunkMap.size(); }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T key) {
        chunkMap.getDistanceManager().addRegionTicket(type, pos, radius, key);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T key) {
        chunkMap.getDistanceManager().removeRegionTicket(type, pos, radius, key);
    }

    /** A forced chunk gets a FORCED ticket of radius 2 (its own chunk ticks entities). */
    public void updateChunkForced(ChunkPos pos, boolean add) {
        if (add) addRegionTicket(TicketType.FORCED, pos, 2, pos);
        else removeRegionTicket(TicketType.FORCED, pos, 2, pos);
    }

    public void setViewDistance(int chunks) { chunkMap.setViewDistance(chunks); }

    /**
     * Chunk tick: expires timed-out tickets, puts player tickets (view distance) on the players'
     * chunks, loads and drops chunks by their levels, then runs the entity tracking tick.
     */
    public void tick(BooleanSupplier hasTime, boolean tickChunks) {
        DistanceManager dm = chunkMap.getDistanceManager();
        dm.purgeStaleTickets();
        List<ChunkPos> playerChunks = new ArrayList<>();
        for (ServerPlayer p : level.players()) if (!p.isSpectator()) playerChunks.add(p.chunkPosition());
        dm.updatePlayerTickets(playerChunks, chunkMap.getViewDistance());
        chunkMap.updateChunks();
        chunkMap.tick();
    }
}
