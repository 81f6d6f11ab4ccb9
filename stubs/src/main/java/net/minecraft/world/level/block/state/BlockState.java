// Stand-in for the game's net.minecraft.world.level.block.state.BlockState (only what the mod and the host call).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

/** The state of a block in the world; each block here has exactly one state. */
public final class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }

    public boolean is(Block b) { return block == b; }

    public boolean isAir() { return block.isAir(); }

    /** Whether an entity stands on / collides with this block (every non-air block here). */
    public boolean isSolid() { return !block.isAir(); }

    public boolean hasBlockEntity() { return block.hasBlockEntity(); }

    @Override public String toString() { return block.toString(); }
}
