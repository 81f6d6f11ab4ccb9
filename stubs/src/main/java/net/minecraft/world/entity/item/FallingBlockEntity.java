// Stand-in for the game's net.minecraft.world.entity.item.FallingBlockEntity (only what the mod and the host call).
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block falling as an entity. When it lands it becomes its block again at the position it
 * landed in (if that cell is air) and disappears; it also disappears after 600 ticks of falling.
 */
public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.STONE.defaultBlockState();
    private int time;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    /** Turns the block at pos into a falling entity of state: the cell becomes air, the entity joins the level. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity e = new FallingBlockEntity(EntityType.FALLING_BLOCK, level);
        e.blockState = state;
        e.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        e.setOldPosAndRot();
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        if (level instanceof net.minecraft.server.level.ServerLevel sl) sl.addFreshEntity(e);
        return e;
    }

    public BlockState getBlockState() { return blockState; }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide || isRemoved()) return;
        time++;
        if (onGround()) {
            BlockPos at = blockPosition();
            if (level().getBlockState(at).isAir()) level().setBlock(at, blockState, 3);
            discard();
        } else if (time > 600) {
            discard();
        }
    }

    @Override protected double getDefaultGravity() { return 0.04; }

    @Override protected double getDrag() { return 0.98; }

    @Override protected double getGroundFriction() { return 0.7; }
}
