// Stand-in for the game's net.minecraft.server.level.ChunkHolder (only what the mod and the host call).
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Holds one chunk position's chunk. Chunks are made whole, so a held chunk is at every status. */
public class ChunkHolder {
    private final ChunkPos pos;
    private LevelChunk chunk;
    /** The chunk while it is being put in place (between generation and becoming visible). */
    public volatile LevelChunk currentlyLoading;

    public ChunkHolder(ChunkPos pos) { this.pos = pos; }

    public ChunkPos getPos() { return pos; }

    public ChunkAccess getChunkIfPresent(ChunkStatus status) { return chunk; }

    public LevelChunk getFullChunkNow() { return chunk; }

    void setChunk(LevelChunk chunk) { this.chunk = chunk; }
}
