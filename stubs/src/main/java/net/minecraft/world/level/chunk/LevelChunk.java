// Stand-in for the game's net.minecraft.world.level.chunk.LevelChunk (only what the mod and the host call).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A loaded chunk of a level. */
public class LevelChunk extends ChunkAccess {
    /** How a block entity lookup treats a missing block entity. */
    public enum EntityCreationType { IMMEDIATE, QUEUED, CHECK }

    private final Level level;
    private boolean loaded = true;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level.getMinBuildHeight(), level.getHeight());
        this.level = level;
    }

    public Level getLevel() { return level; }

    /** Sets a block (making its block entity, if it has one) and returns the previous state, or null when nothing changed. */
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moving) {
        BlockState old = writeState(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
        if (old == null) return null;
        if (old.hasBlockEntity() && old.getBlock() != state.getBlock()) removeBlockEntity(pos);
        if (state.hasBlockEntity() && old.getBlock() != state.getBlock()) getBlockEntity(pos, EntityCreationType.IMMEDIATE);
        return old;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return getBlockEntity(pos, EntityCreationType.CHECK);
    }

    /** The block entity at pos; IMMEDIATE and QUEUED make it when the block has one and none exists yet. */
    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType type) {
        BlockEntity be = blockEntities.get(pos);
        if (be != null && be.isRemoved()) {
            blockEntities.remove(pos);
            be = null;
        }
        if (be == null && type != EntityCreationType.CHECK) {
            BlockState state = getBlockState(pos);
            be = state.getBlock().newBlockEntity(pos, state);
            if (be != null) setBlockEntity(be);
        }
        return be;
    }

    /** Puts a block entity at its position when the block there has one; it joins the level's tick loop. */
    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        be.setLevel(level);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) old.setRemoved();
        if (!level.isClientSide) level.addBlockEntityTicker(new Ticker(this, be));
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    /** Fills whole layers from the bottom of the level up (world generation). */
    public void fillLayers(BlockState... bottomUp) {
        for (int i = 0; i < bottomUp.length; i++) {
            int y = getMinBuildHeight() + i;
            for (int lx = 0; lx < 16; lx++)
                for (int lz = 0; lz < 16; lz++) writeState(lx, y, lz, bottomUp[i]);
        }
    }

    public boolean isLoaded() { return loaded; }

    /** Called when the chunk leaves memory: its block entities stop ticking. */
    public void onUnload() {
        loaded = false;
    }

    /** The tick-loop entry of one block entity in this chunk. */
    private static final class Ticker implements TickingBlockEntity {
        private final LevelChunk chunk;
        private final BlockEntity be;

        Ticker(LevelChunk chunk, BlockEntity be) {
            this.chunk = chunk;
            this.be = be;
        }

        @Override public void tick() { if (!isRemoved()) be.tick(); }

        @Override public boolean isRemoved() {
            return be.isRemoved() || !chunk.loaded || chunk.blockEntities.get(be.getBlockPos()) != be;
        }

        @Override public BlockPos getPos() { return be.getBlockPos(); }

        @Override public String getType() { return be.getTypeId(); }

        @Override public String toString() { return "Ticker{" + be + "}"; }
    }
}
