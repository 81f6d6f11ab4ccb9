/*
 * Builds and tears down a reproducible test area: a square of chunks aligned to a region grid,
 * with the same entity population in every region. area snaps an origin to the grid, and forceLoad
 * pins or releases its chunks. spawn resets the entity id counter and places items, experience
 * orbs, arrows, optional cows and falling blocks at positions and with RNG seeds derived only from
 * region and index. clear removes those entities and the pink blocks the falling ones may have
 * left. Area supplies the center, hashing radius and entity box for these steps.
 */
package com.dralevio.tnnet.tick;

import com.dralevio.tnnet.tick.mixin.EntityCounterAccessor;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A chunk-aligned homogeneous area filled with physical entities for tick tests. */
public final class TickScenario {

    /** Tag marking self-test entities. */
    public static final String TAG = "tnnet_scn";

    private TickScenario() {}

    public record Area(int cx0, int cz0, int chunks) {
        public BlockPos center() {
            // Center is the middle of the area in blocks at a fixed y of 64: cx0 = 0 and chunks =
            // 8 give x = 64.
            return new BlockPos((cx0 << 4) + (chunks * 8), 64, (cz0 << 4) + (chunks * 8));
        }

        /** Chunk radius covering the whole area (for full-state hashing). */
        public int radius() {
            // Paired with center this covers every chunk: chunks = 8 gives center chunk 4 and
            // radius 4, spanning chunks 0 to 8; chunks = 3 gives center chunk 1 and radius 2,
            // spanning -1 to 3.
            return (chunks + 1) / 2;
        }

        public AABB box(ServerLevel level) {
            // The vertical margins match those TickHash uses for its entity box.
            return new AABB(cx0 << 4, level.getMinBuildHeight() - 64, cz0 << 4,
                    (cx0 + chunks) << 4, level.getMaxBuildHeight() + 512, (cz0 + chunks) << 4);
        }
    }

    /**
     * Chunk-aligned area whose origin is snapped to the region grid.
     */
    public static Area area(BlockPos origin, int regions, int regionChunks) {
        // Floors the origin chunk to a multiple of regionChunks: block x = -20 is chunk -2, and
        // with regionChunks = 4 floorDiv gives -1, so cx0 = -4. A regionChunks of zero makes
        // floorDiv throw ArithmeticException.
        int chunks = regions * regionChunks;
        int cx0 = Math.floorDiv(origin.getX() >> 4, regionChunks) * regionChunks;
        int cz0 = Math.floorDiv(origin.getZ() >> 4, regionChunks) * regionChunks;
        return new Area(cx0, cz0, chunks);
    }

    /** Force-load (or release) all chunks of the area. */
    public static void forceLoad(ServerLevel level, Area area, boolean on) {
        // The half-open ranges touch exactly chunks by chunks chunks, starting at the origin.
        for (int x = area.cx0; x < area.cx0 + area.chunks; x++)
            for (int z = area.cz0; z < area.cz0 + area.chunks; z++) {
                level.setChunkForced(x, z, on);
            }
    }

    /**
     * Spawn a homogeneous physical population in every region. Placement and per-entity RNG seeds
     * derive only from coordinates and indexes, never from global spawn order.
     * Jumping the entity id counter to an aligned value keeps ids comparable across runs from the same startup state.
     */
    public static int spawn(ServerLevel level, Area area, int regionChunks, int perRegion) {
        return spawn(level, area, regionChunks, perRegion, false);
    }

    public static int spawn(ServerLevel level, Area area, int regionChunks, int perRegion, boolean withMobs) {
        // Rounds the next entity id up to the next multiple of m: cur = 2,100,001 becomes
        // 3,150,000. A value already on a multiple still jumps a full step, so 1,050,000 becomes
        // 2,100,000.
        AtomicInteger ctr = EntityCounterAccessor.tnnet$counter();
        int cur = ctr.get();
        int m = 1_050_000;
        int aligned = (cur / m + 1) * m;
        ctr.set(aligned);

        int n = 0;
        // Regions per side; chunks left over from integer division get no population.
        int regions = area.chunks / regionChunks;
        for (int gx = 0; gx < regions; gx++)
            for (int gz = 0; gz < regions; gz++) {
                // Each region's population starts 4 blocks into its first chunk on both axes.
                int bx = ((area.cx0 + gx * regionChunks) << 4) + 4;
                int bz = ((area.cz0 + gz * regionChunks) << 4) + 4;
                for (int i = 0; i < perRegion; i++) {
                    // Index i lays out a 6 by 6 grid with 3-block spacing that repeats after 36
                    // entities, and velocities come from a 7 by 7 grid in steps of 0.04. For
                    // example, i = 7 gives offset (3, 3) and velocity (-0.12, -0.08).
                    int ox = (i % 6) * 3, oz = ((i / 6) % 6) * 3;
                    int x = bx + ox, z = bz + oz;
                    int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                    double vx = (i % 7 - 3) * 0.04, vz = ((i / 7) % 7 - 3) * 0.04;

                    // Item dropped from above the surface with a small initial velocity.
                    ItemEntity it = new ItemEntity(level, x + 0.5, top + 6 + (i % 4), z + 0.5,
                            new ItemStack(
                                    (i % 2 == 0 ? Items.COBBLESTONE : Items.STICK),
                                    1 + (i % 3)),
                            vx, 0.15, vz);
                    it.addTag(TAG);
                    // The seed depends only on region and index: gx = 1, gz = 2, i = 3 gives
                    // 1,002,003. Multiplying by 4 and adding a per-kind offset gives each entity
                    // kind its own seed.
                    long seed = ((long) gx * 1000 + gz) * 1000 + i;
                    it.getRandom().setSeed(seed * 4);
                    if (level.addFreshEntity(it)) n++;

                    // Experience orb next to the item.
                    ExperienceOrb orb = new ExperienceOrb(level, x + 1.5, top + 4, z + 1.5, 1 + (i % 5));
                    // The orb takes the item's horizontal velocity with x and z swapped.
                    orb.setDeltaMovement(vz, 0.1, vx);
                    orb.addTag(TAG);
                    orb.getRandom().setSeed(seed * 4 + 1);
                    if (level.addFreshEntity(orb)) n++;

                    Arrow ar = new Arrow(EntityType.ARROW, level);
                    ar.setPos(x + 0.5, top + 12, z + 2.5);
                    ar.setDeltaMovement(new Vec3(vx * 4, -0.2, vz * 4 + 0.3));
                    ar.addTag(TAG);
                    ar.getRandom().setSeed(seed * 4 + 2);
                    if (level.addFreshEntity(ar)) n++;

                    // Cows spawn only at every sixth index and are marked persistent so they stay
                    // in the area for the whole test.
                    if (withMobs && i % 6 == 0) {
                        Cow cow = EntityType.COW.create(level);
                        if (cow != null) {
                            cow.moveTo(x + 0.5, top, z + 4.5, 0, 0);
                            cow.getRandom().setSeed(seed * 4 + 7);
                            cow.addTag(TAG);
                            cow.setPersistenceRequired();
                            if (level.addFreshEntity(cow)) n++;
                        }
                    }

                    // A falling block spawns at every third index and only where the target cell
                    // is air. Unlike the other kinds, it is counted without checking an add
                    // result.
                    if (i % 3 == 0) {
                        BlockPos fp = new BlockPos(x + 2, top + 10 + (i % 5), z);
                        if (level.getBlockState(fp).isAir()) {
                            FallingBlockEntity fb = FallingBlockEntity.fall(level, fp,
                                    Blocks.PINK_CONCRETE_POWDER.defaultBlockState());
                            fb.addTag(TAG);
                            fb.getRandom().setSeed(seed * 4 + 3);
                            n++;
                        }
                    }
                }
            }
        return n;
    }

    /**
     * The search box is widened 48 blocks horizontally to reach entities that drifted out.
     * Untagged cows, items, orbs, arrows and falling blocks in range are removed as well, and
     * players never are.
     */
    public static int clear(ServerLevel level, Area area) {
        int n = 0;
        List<Entity> es = level.getEntities((Entity) null, area.box(level).inflate(48, 0, 48),
                e -> !(e instanceof Player));
        for (Entity e : es) {
            if (e.getTags().contains(TAG) || e instanceof Cow || e instanceof ItemEntity
                    || e instanceof ExperienceOrb || e instanceof Arrow || e instanceof FallingBlockEntity) {
                e.discard();
                n++;
            }
        }
        // Scans each column from the surface down at most 24 blocks, never below the minimum build
        // height, and clears pink powder and pink concrete left by the falling blocks.
        for (int x = area.cx0 << 4; x < (area.cx0 + area.chunks) << 4; x++)
            for (int z = area.cz0 << 4; z < (area.cz0 + area.chunks) << 4; z++) {
                int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                for (int y = top; y >= Math.max(level.getMinBuildHeight(), top - 24); y--) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState st = level.getBlockState(p);
                    if (st.is(Blocks.PINK_CONCRETE_POWDER) || st.is(Blocks.PINK_CONCRETE)) {
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), 18);
                    }
                }
            }
        // Only removed entities are counted; cleared blocks are not included.
        return n;
    }
}
