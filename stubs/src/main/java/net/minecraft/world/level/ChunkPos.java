// Stand-in for the game's net.minecraft.world.level.ChunkPos (only what the mod and the host call).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A chunk column position (16x16 blocks); packs into a long with x low and z high. */
public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(long packed) {
        this((int) packed, (int) (packed >> 32));
    }

    public ChunkPos(BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public static long asLong(int x, int z) { return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32); }

    public static int getX(long packed) { return (int) packed; }
    public static int getZ(long packed) { return (int) (packed >> 32); }

    public long toLong() { return asLong(x, z); }

    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
    public int getMaxBlockX() { return (x << 4) + 15; }
    public int getMaxBlockZ() { return (z << 4) + 15; }

    /** Chebyshev distance in chunks. */
    public int getChessboardDistance(ChunkPos o) { return Math.max(Math.abs(x - o.x), Math.abs(z - o.z)); }

    @Override public String toString() { return "[" + x + ", " + z + "]"; }

    @Override public boolean equals(Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }

    @Override public int hashCode() { return Long.hashCode(toLong()); }
}
