// Stand-in for the game's net.minecraft.world.level.block.Blocks (only what the mod and the host call).
package net.minecraft.world.level.block;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The built-in blocks (air first, so its numeric id is 0). */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", true, null);
    public static final Block STONE = register("stone", false, null);
    public static final Block BEDROCK = register("bedrock", false, null);
    public static final Block DIRT = register("dirt", false, null);
    public static final Block GRASS_BLOCK = register("grass_block", false, null);
    public static final Block COBBLESTONE = register("cobblestone", false, null);
    public static final Block PINK_CONCRETE = register("pink_concrete", false, null);
    public static final Block PINK_CONCRETE_POWDER = register("pink_concrete_powder", false, null);
    /**
     * The furnace gets the plain BlockEntity, which only counts ticks; the game's furnace block
     * entity smelts and burns fuel.
     */
    public static final Block FURNACE = register("furnace", false,
            (pos, state) -> new BlockEntity("minecraft:furnace", pos, state));

    private static Block register(String path, boolean air, BiFunction<BlockPos, BlockState, BlockEntity> be) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(path), new Block(air, be));
    }
}
