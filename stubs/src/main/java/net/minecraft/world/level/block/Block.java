// Stand-in for the game's net.minecraft.world.level.block.Block (only what the mod and the host call).
package net.minecraft.world.level.block;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A block kind with one state; it may make a block entity for its position. */
public class Block implements ItemLike {
    private final boolean air;
    private final BiFunction<BlockPos, BlockState, BlockEntity> blockEntity;
    private final BlockState defaultState;

    public Block(boolean air, BiFunction<BlockPos, BlockState, BlockEntity> blockEntity) {
        this.air = air;
        this.blockEntity = blockEntity;
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() { return defaultState; }

    public boolean isAir() { return air; }

    public boolean hasBlockEntity() { return blockEntity != null; }

    /** A new block entity for this block at pos, or null when the block has none. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return blockEntity == null ? null : blockEntity.apply(pos, state);
    }

    /** The numeric id of a block state (its block's registry index; each block has one state). */
    public static int getId(BlockState state) {
        return state == null ? 0 : BuiltInRegistries.BLOCK.getId(state.getBlock());
    }

    public static BlockState stateById(int id) {
        Block b = BuiltInRegistries.BLOCK.byId(id);
        return b == null ? Blocks.AIR.defaultBlockState() : b.defaultBlockState();
    }

    @Override public Item asItem() { return Items.AIR; }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
