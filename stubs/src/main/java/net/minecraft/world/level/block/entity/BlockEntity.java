// Stand-in for the game's net.minecraft.world.level.block.entity.BlockEntity (only what the mod and the host call).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Extra state kept for one block position; ticks once per level tick while it is in a loaded chunk. */
public class BlockEntity {
    private final String typeId;
    protected final BlockPos worldPosition;
    private final BlockState blockState;
    protected Level level;
    protected boolean remove;
    private long ticks;

    public BlockEntity(String typeId, BlockPos pos, BlockState state) {
        this.typeId = typeId;
        this.worldPosition = pos;
        this.blockState = state;
    }

    /** The block entity type id, e.g. "minecraft:furnace". */
    public String getTypeId() { return typeId; }

    public Level getLevel() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public boolean hasLevel() { return level != null; }

    public BlockPos getBlockPos() { return worldPosition; }

    public BlockState getBlockState() { return blockState; }

    public boolean isRemoved() { return remove; }

    public void setRemoved() { remove = true; }

    public void clearRemoved() { remove = false; }

    /** One tick of this block entity's work: here it counts its ticks. */
    public void tick() { ticks++; }

    public long getTicks() { return ticks; }

    @Override public String toString() { return typeId + "@" + worldPosition.toShortString(); }
}
