// Stand-in for the game's net.minecraft.world.level.block.entity.TickingBlockEntity (only what the mod and the host call).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

/** An entry of a level's block-entity tick loop. */
public interface TickingBlockEntity {
    void tick();

    boolean isRemoved();

    BlockPos getPos();

    /** The block entity type id, e.g. "minecraft:furnace". */
    String getType();
}
