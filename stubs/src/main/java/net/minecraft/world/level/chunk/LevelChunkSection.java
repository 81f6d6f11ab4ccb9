// Stand-in for the game's net.minecraft.world.level.chunk.LevelChunkSection (only what the mod and the host call).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 cube of block states, stored as block ids; allocated on the first non-air block. */
public class LevelChunkSection {
    private short[] states;
    private int nonEmptyBlockCount;

    private static int index(int x, int y, int z) { return (y << 8) | (z << 4) | x; }

    public BlockState getBlockState(int x, int y, int z) {
        return Block.stateById(states == null ? 0 : states[index(x, y, z)]);
    }

    /** Sets the state at local coordinates and returns the previous one. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int id = Block.getId(state);
        if (states == null) {
            if (state.isAir()) return state;
            states = new short[4096];
        }
        int i = index(x, y, z);
        BlockState old = Block.stateById(states[i]);
        states[i] = (short) id;
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        return old;
    }

    public boolean hasOnlyAir() { return nonEmptyBlockCount == 0; }

    public int nonEmptyBlockCount() { return nonEmptyBlockCount; }
}
