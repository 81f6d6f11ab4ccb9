/*
 * Computes order-independent fingerprints of the blocks and non-player entities in a square of
 * loaded chunks, so that two runs of the same scenario can be compared. compute walks every loaded
 * chunk in the square and folds each non-empty section's block ids into one running hash. It then
 * gathers entities in a box covering the same chunks, renders each as a string key, sorts the keys
 * and folds them into an exact hash and a rounded hash. All folding goes through mix, and Result
 * bundles the hashes, the counts and the rounded keys.
 */
package com.dralevio.tnnet.tick;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;

/** Canonical hash of entity/block state in an area (for tick comparison tests). */
public final class TickHash {

    private TickHash() {}

    /**
     * Folds v into h with an xor, a multiply and a shift-xor, so the result depends on both the
     * value and its position in the sequence; callers must feed data in a fixed order.
     */
    private static long mix(long h, long v) {
        h ^= v;
        h *= 0x9E3779B97F4A7C15L;
        h ^= (h >>> 31);
        return h;
    }

    /**
     * Feeds each char, widened to long, through the numeric mix; an empty string leaves h
     * unchanged.
     */
    private static long mix(long h, String s) {
        for (int i = 0; i < s.length(); i++) h = mix(h, s.charAt(i));
        return h;
    }

    /**
     * combined covers blocks, exact entities and chunk count but not entitiesRounded, and keys
     * holds the sorted rounded keys, not the exact ones.
     */
    public record Result(long blocks, long entities, long entitiesRounded, int chunks, int entityCount, long combined,
                         List<String> keys) {
        public String line() {
            // Locale.ROOT keeps the text independent of the server locale; each hash prints as 16
            // hex digits.
            return String.format(Locale.ROOT, "blocks=%016x entities=%016x entities~=%016x combined=%016x chunks=%d entityCount=%d",
                    blocks, entities, entitiesRounded, combined, chunks, entityCount);
        }
    }

    public static Result compute(ServerLevel level, BlockPos center, int radiusChunks) {
        // An arithmetic shift floors toward negative infinity, so block x = -1 maps to chunk -1,
        // not 0.
        int ccx = center.getX() >> 4, ccz = center.getZ() >> 4;
        long hb = 0x01234567L;
        int chunks = 0;
        for (int cx = ccx - radiusChunks; cx <= ccx + radiusChunks; cx++) {
            for (int cz = ccz - radiusChunks; cz <= ccz + radiusChunks; cz++) {
                // getChunkNow yields only already-loaded chunks, so unloaded ones are skipped and
                // left out of the count; the result therefore depends on what is loaded.
                LevelChunk ch = level.getChunkSource().getChunkNow(cx, cz);
                if (ch == null) continue;
                chunks++;
                // Packs cx into the high 32 bits and cz into the low 32; the mask stops a negative
                // cz from sign-extending over cx.
                hb = mix(hb, (((long) cx) << 32) ^ (cz & 0xffffffffL));
                LevelChunkSection[] secs = ch.getSections();
                for (int s = 0; s < secs.length; s++) {
                    LevelChunkSection sec = secs[s];
                    // Empty sections contribute nothing, but the index of each non-empty one is
                    // mixed, so moving blocks between sections changes the hash.
                    if (sec == null || sec.hasOnlyAir()) continue;
                    hb = mix(hb, s);
                    // The fixed y, z, x visiting order is part of the hash; changing it changes
                    // every value.
                    for (int y = 0; y < 16; y++)
                        for (int z = 0; z < 16; z++)
                            for (int x = 0; x < 16; x++) {
                                hb = mix(hb, Block.getId(sec.getBlockState(x, y, z)));
                            }
                }
            }
        }
        // The box spans whole chunks: center chunk 0 with radius 1 gives x from -16 to 32. It
        // reaches 64 below and 512 above the build limits to catch falling and flying entities.
        double minX = (ccx - radiusChunks) << 4, minZ = (ccz - radiusChunks) << 4;
        double maxX = ((ccx + radiusChunks + 1) << 4), maxZ = ((ccz + radiusChunks + 1) << 4);
        AABB box = new AABB(minX, level.getMinBuildHeight() - 64, minZ,
                maxX, level.getMaxBuildHeight() + 512, maxZ);
        // Players are excluded, so an observer standing in the area does not change the result.
        List<Entity> es = new ArrayList<>(level.getEntities((Entity) null, box, e -> !(e instanceof Player)));
        List<String> keys = new ArrayList<>(es.size());
        List<String> keysRounded = new ArrayList<>(es.size());
        for (Entity e : es) {
            String type = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString();
            String extra = "";
            if (e instanceof ItemEntity ie) {
                extra = BuiltInRegistries.ITEM.getKey(ie.getItem().getItem()) + "x" + ie.getItem().getCount();
            }
            // Raw double bits make any position difference, however small, change the exact hash;
            // the removed flag is included too.
            keys.add(type + "|"
                    + Double.doubleToLongBits(e.getX()) + "|" + Double.doubleToLongBits(e.getY()) + "|"
                    + Double.doubleToLongBits(e.getZ()) + "|" + extra + "|" + e.isRemoved());
            // Three-decimal rounding without the removed flag tolerates tiny floating-point drift
            // between runs.
            keysRounded.add(String.format(Locale.ROOT, "%s|%.3f|%.3f|%.3f|%s", type,
                    e.getX(), e.getY(), e.getZ(), extra));
        }
        // Sorting makes both hashes independent of the order in which the level returns entities.
        keys.sort(Comparator.naturalOrder());
        keysRounded.sort(Comparator.naturalOrder());
        long he = 0x07654321L, hr = 0x07654321L;
        for (String k : keys) he = mix(he, k);
        for (String k : keysRounded) hr = mix(hr, k);
        return new Result(hb, he, hr, chunks, es.size(), mix(mix(hb, he), chunks), keysRounded);
    }
}
