// Stand-in for the game's net.minecraft.world.level.levelgen.Heightmap (only what the mod and the host call).
package net.minecraft.world.level.levelgen;

import java.util.Arrays;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Per column of a chunk: the first y above the highest block that this heightmap counts. */
public class Heightmap {
    public enum Types {
        WORLD_SURFACE, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR;

        /** Every non-air block counts for every type here. */
        public boolean counts(BlockState state) { return !state.isAir(); }
    }

    private final ChunkAccess chunk;
    private final Types type;
    private final int[] firstAvailable = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        Arrays.fill(firstAvailable, chunk.getMinBuildHeight());
    }

    public Types getType() { return type; }

    public int getFirstAvailable(int lx, int lz) { return firstAvailable[lx + lz * 16]; }

    public int getHighestTaken(int lx, int lz) { return getFirstAvailable(lx, lz) - 1; }

    /** Updates the column after the block at (lx, y, lz) became state. */
    public void update(int lx, int y, int lz, BlockState state) {
        int i = lx + lz * 16;
        int top = firstAvailable[i];
        if (type.counts(state)) {
            if (y >= top) firstAvailable[i] = y + 1;
        } else if (y == top - 1) {
            int ny = y - 1;
            while (ny >= chunk.getMinBuildHeight() && !type.counts(chunk.getBlockState(lx, ny, lz))) ny--;
            firstAvailable[i] = ny + 1;
        }
    }
}
