// Stand-in for the game's net.minecraft.world.level.chunk.ChunkAccess (only what the mod and the host call).
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A chunk column: its sections of block states, heightmaps and block entities. */
public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;
    protected final int minBuildHeight;
    protected final LevelChunkSection[] sections;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, BlockEntity> blockEntities = new java.util.HashMap<>();

    protected ChunkAccess(ChunkPos pos, int minBuildHeight, int height) {
        this.chunkPos = pos;
        this.minBuildHeight = minBuildHeight;
        this.sections = new LevelChunkSection[height >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() { return chunkPos; }

    public LevelChunkSection[] getSections() { return sections; }

    public LevelChunkSection getSection(int index) { return sections[index]; }

    public int getMinBuildHeight() { return minBuildHeight; }

    public int getMaxBuildHeight() { return minBuildHeight + sections.length * 16; }

    public int getSectionIndex(int y) { return (y - minBuildHeight) >> 4; }

    public boolean isOutsideBuildHeight(int y) { return y < minBuildHeight || y >= getMaxBuildHeight(); }

    /** State at chunk-local x/z (0..15) and world y. */
    public BlockState getBlockState(int lx, int y, int lz) {
        if (isOutsideBuildHeight(y)) return Blocks.AIR.defaultBlockState();
        return sections[getSectionIndex(y)].getBlockState(lx, y & 15, lz);
    }

    public BlockState getBlockState(BlockPos pos) {
        return getBlockState(pos.getX() & 15, pos.getY(), pos.getZ() & 15);
    }

    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean moving);

    /** Writes a state straight into the sections and heightmaps (generation and plain writes). */
    protected BlockState writeState(int lx, int y, int lz, BlockState state) {
        if (isOutsideBuildHeight(y)) return null;
        BlockState old = sections[getSectionIndex(y)].setBlockState(lx, y & 15, lz, state);
        if (old == state) return null;
        // Only sections and heightmaps change: the game's chunk write also updates lighting and
        // marks the chunk unsaved, and updates a fixed set of heightmaps rather than every type.
        for (Heightmap.Types t : Heightmap.Types.values()) getOrCreateHeightmapUnprimed(t).update(lx, y, lz, state);
        return old;
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    /** Highest taken y of a column (one below the first available). */
    public int getHeight(Heightmap.Types type, int lx, int lz) {
        return getOrCreateHeightmapUnprimed(type).getFirstAvailable(lx & 15, lz & 15) - 1;
    }

    public abstract BlockEntity getBlockEntity(BlockPos pos);

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }
}
