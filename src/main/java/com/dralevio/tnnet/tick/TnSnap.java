/*
 * Copies live world state into immutable values on the server thread, so scheduler computes can
 * read it from worker threads without touching the world. Entities become Ent records, optionally
 * filtered and tagged with caller flags, and a rectangle of heightmap columns becomes a Heights
 * window backed by a flat array. Both capture methods read the level directly, so they run before
 * submit and their results are passed in as the snapshot.
 */
package com.dralevio.tnnet.tick;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Snapshot helpers for scheduler callers. Each method captures plain data on
 * the server thread that can be handed to {@link TnScheduler#submit} and read
 * from a worker.
 */
public final class TnSnap {
    private TnSnap() {}

    /** Snapshot of one entity — plain data, compute-safe. */
    public record Ent(int id, UUID uuid, String type,
                      double x, double y, double z,
                      double vx, double vy, double vz,
                      double cx, double cy, double cz,
                      double halfW, double halfH,
                      boolean alive, int flags) {
        /**
         * Each call allocates a new Vec3 from the copied fields; the record itself holds no Vec3.
         */
        public Vec3 pos() { return new Vec3(x, y, z); }
        public Vec3 vel() { return new Vec3(vx, vy, vz); }
        public Vec3 center() { return new Vec3(cx, cy, cz); }

        /** Squared distance from the bounding-box center to the given point. */
        public double dist2(double px, double py, double pz) {
            double dx = cx - px, dy = cy - py, dz = cz - pz;
            // Kept squared to avoid a square root; compare it with a squared radius, e.g. a point
            // 3 blocks away along x gives 9.
            return dx * dx + dy * dy + dz * dz;
        }
    }

    /** Capture one entity with caller-defined flags. */
    public static Ent of(Entity e, int flags) {
        Vec3 v = e.getDeltaMovement();
        AABB b = e.getBoundingBox();
        // The type is stored as its registry key string, so workers need not touch the registry.
        return new Ent(e.getId(), e.getUUID(),
                BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString(),
                e.getX(), e.getY(), e.getZ(),
                v.x, v.y, v.z,
                (b.minX + b.maxX) * 0.5, (b.minY + b.maxY) * 0.5, (b.minZ + b.maxZ) * 0.5,
                b.getXsize() * 0.5, b.getYsize() * 0.5,
                e.isAlive(), flags);
    }

    /**
     * Capture the entities inside {@code box} as an unmodifiable list.
     * {@code flags} may be null; {@code keep} null = no filter.
     */
    public static List<Ent> entities(ServerLevel level, Entity except, AABB box,
                                     Predicate<Entity> keep, ToIntFunction<Entity> flags) {
        // A null predicate is replaced by one that accepts everything, so the level query always
        // gets a predicate.
        List<Entity> found = level.getEntities(except, box,
                keep == null ? e -> true : keep);
        List<Ent> out = new ArrayList<>(found.size());
        // flags is evaluated here on the server thread, so it may read live entity state.
        for (Entity e : found) out.add(of(e, flags == null ? 0 : flags.applyAsInt(e)));
        return Collections.unmodifiableList(out);
    }

    /**
     * Bounded heightmap window read from already-loaded chunks. Columns whose
     * chunk isn't loaded read {@link Integer#MIN_VALUE}.
     */
    public static final class Heights {
        public final int minX, minZ, sizeX, sizeZ;
        private final int[] h;

        Heights(int minX, int minZ, int sizeX, int sizeZ, int[] h) {
            this.minX = minX;
            this.minZ = minZ;
            this.sizeX = sizeX;
            this.sizeZ = sizeZ;
            this.h = h;
        }

        /** First-available y for column (x,z); MIN_VALUE = outside window or chunk unloaded. */
        public int at(int x, int z) {
            int ix = x - minX, iz = z - minZ;
            if (ix < 0 || iz < 0 || ix >= sizeX || iz >= sizeZ) return Integer.MIN_VALUE;
            // Row-major by z: column (minX+2, minZ+1) in a window 4 wide reads index 1*4+2 = 6.
            return h[iz * sizeX + ix];
        }
    }

    /**
     * Capture a heightmap window, clamped to at most 512×512 columns.
     */
    public static Heights heights(ServerLevel level, Heightmap.Types type,
                                  int minX, int minZ, int maxX, int maxZ) {
        // Width is clamped to 1..512 and always starts at minX, so a wider range keeps its low end
        // and an inverted range becomes one column. Example: minX = 0, maxX = 999 gives sx = 512,
        // covering x 0..511.
        int sx = Math.min(512, Math.max(1, maxX - minX + 1));
        int sz = Math.min(512, Math.max(1, maxZ - minZ + 1));
        int[] h = new int[sx * sz];
        // Pre-filling marks every column whose chunk is not loaded.
        Arrays.fill(h, Integer.MIN_VALUE);
        // The arithmetic shift by 4 maps block coordinates to chunk coordinates, negatives
        // included: x = -1 lies in chunk -1 and x = 16 in chunk 1.
        for (int cx = minX >> 4; cx <= ((minX + sx - 1) >> 4); cx++) {
            for (int cz = minZ >> 4; cz <= ((minZ + sz - 1) >> 4); cz++) {
                // Only already-loaded chunks are returned; null comes back instead of loading one.
                LevelChunk ch = level.getChunkSource().getChunkNow(cx, cz);
                if (ch == null) continue; // unloaded: columns stay MIN_VALUE
                Heightmap hm = ch.getOrCreateHeightmapUnprimed(type);
                for (int lx = 0; lx < 16; lx++) {
                    int x = (cx << 4) + lx;
                    // Only edge chunks of the window have columns outside it, and those are
                    // skipped here.
                    if (x < minX || x >= minX + sx) continue;
                    for (int lz = 0; lz < 16; lz++) {
                        int z = (cz << 4) + lz;
                        if (z < minZ || z >= minZ + sz) continue;
                        // lx and lz are the column's offsets within the chunk, which is what the
                        // heightmap is indexed by.
                        h[(z - minZ) * sx + (x - minX)] = hm.getFirstAvailable(lx, lz);
                    }
                }
            }
        }
        return new Heights(minX, minZ, sx, sz, h);
    }
}
