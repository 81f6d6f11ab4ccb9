// Stand-in for the game's net.minecraft.world.level.Level (only what the mod and the host call).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** A world of blocks (in chunks) and entities, on the server or on a client. */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path));
    }

    /** Block flag: tell clients about the change. */
    public static final int UPDATE_CLIENTS = 2;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final WorldBorder worldBorder = new WorldBorder();
    protected long gameTime;
    protected long dayTime;

    private final List<TickingBlockEntity> blockEntityTickers = new ArrayList<>();
    private final List<TickingBlockEntity> pendingBlockEntityTickers = new ArrayList<>();
    private boolean tickingBlockEntities;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public boolean isClientSide() { return isClientSide; }

    /**
     * Fixed at -64 here, with getHeight fixed at 384; the game reads both from the dimension type.
     */
    public int getMinBuildHeight() { return -64; }

    public int getHeight() { return 384; }

    public int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }

    public boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }

    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    public void setGameTime(long time) { gameTime = time; }

    public ProfilerFiller getProfiler() { return InactiveProfiler.INSTANCE; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public abstract TickRateManager tickRateManager();

    public abstract Entity getEntity(int id);

    public abstract List<? extends Player> players();

    /** Every entity in the level, in the order they were added. */
    public abstract Iterable<Entity> getAllEntities();

    /** The chunk at chunk coordinates; with load, a missing chunk is loaded first (null if the level cannot). */
    protected abstract LevelChunk chunkAt(int cx, int cz, boolean load);

    /** Called by an entity of this level when it is removed. */
    public abstract void onEntityRemoved(Entity entity);

    public LevelChunk getChunk(int cx, int cz) { return chunkAt(cx, cz, true); }

    public LevelChunk getChunkAt(BlockPos pos) { return chunkAt(pos.getX() >> 4, pos.getZ() >> 4, true); }

    public boolean hasChunk(int cx, int cz) { return chunkAt(cx, cz, false) != null; }

    public BlockState getBlockState(BlockPos pos) {
        // Outside build height this stub gives plain air; the game gives void air.
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        LevelChunk c = chunkAt(pos.getX() >> 4, pos.getZ() >> 4, true);
        return c == null ? Blocks.AIR.defaultBlockState() : c.getBlockState(pos);
    }

    /** Sets a block; returns whether anything changed. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        LevelChunk c = chunkAt(pos.getX() >> 4, pos.getZ() >> 4, true);
        if (c == null) return false;
        // Only the moving flag (64) is used: unlike the game, this stub sends nothing to clients
        // and does no neighbour updates.
        return c.setBlockState(pos, state, (flags & 64) != 0) != null;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    /** First free y above the highest counted block of column (x, z). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // This stub loads the chunk to answer; the game gives the minimum build height for an
        // unloaded column.
        LevelChunk c = chunkAt(x >> 4, z >> 4, true);
        return c == null ? getMinBuildHeight() : c.getHeight(type, x & 15, z & 15) + 1;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk c = chunkAt(pos.getX() >> 4, pos.getZ() >> 4, true);
        // Unlike the game, there is no build-height or server-thread check that would give null.
        return c == null ? null : c.getBlockEntity(pos, LevelChunk.EntityCreationType.IMMEDIATE);
    }

    public void setBlockEntity(BlockEntity be) {
        LevelChunk c = chunkAt(be.getBlockPos().getX() >> 4, be.getBlockPos().getZ() >> 4, true);
        if (c != null) c.setBlockEntity(be);
    }

    public void removeBlockEntity(BlockPos pos) {
        LevelChunk c = chunkAt(pos.getX() >> 4, pos.getZ() >> 4, false);
        if (c != null) c.removeBlockEntity(pos);
    }

    /** Adds an entry to the block-entity tick loop (from the next loop on when added during one). */
    public void addBlockEntityTicker(TickingBlockEntity ticker) {
        (tickingBlockEntities ? pendingBlockEntityTickers : blockEntityTickers).add(ticker);
    }

    public int blockEntityTickerCount() { return blockEntityTickers.size() + pendingBlockEntityTickers.size(); }

    /** The block-entity loop: drops removed entries and ticks the others in order. */
    protected void tickBlockEntities() {
        tickingBlockEntities = true;
        try {
            if (!pendingBlockEntityTickers.isEmpty()) {
                blockEntityTickers.addAll(pendingBlockEntityTickers);
                pendingBlockEntityTickers.clear();
            }
            Iterator<TickingBlockEntity> it = blockEntityTickers.iterator();
            while (it.hasNext()) {
                TickingBlockEntity t = it.next();
                // Live entries always tick here; the game ticks one only where blocks at its
                // position are ticking.
                if (t.isRemoved()) it.remove();
                else t.tick();
            }
        } finally {
            tickingBlockEntities = false;
        }
    }

    /** Entities (other than except) whose box meets the area and that pass the filter. */
    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e != except && e.getBoundingBox().intersects(area) && filter.test(e)) out.add(e);
        }
        return out;
    }

    /**
     * This stub lets every entity through; the game's overload leaves out spectators.
     */
    public List<Entity> getEntities(Entity except, AABB area) { return getEntities(except, area, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(area)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }
}
