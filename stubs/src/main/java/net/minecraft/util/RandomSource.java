// Stand-in for the game's net.minecraft.util.RandomSource (only what the mod and the host call).
package net.minecraft.util;

/** A seedable pseudo-random source; the same seed gives the same sequence. */
public interface RandomSource {
    void setSeed(long seed);
    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();

    /**
     * This stub seeds only from System.nanoTime(). The game mixes a changing uniquifier into that
     * time, so sources made at the same moment still differ.
     */
    static RandomSource create() { return new Simple(System.nanoTime()); }

    static RandomSource create(long seed) { return new Simple(seed); }

    /** A 48-bit linear congruential generator. */
    final class Simple implements RandomSource {
        /**
         * These are java.util.Random's constants and steps, so a given seed gives the same values
         * as java.util.Random would.
         */
        private static final long MULT = 0x5DEECE66DL, ADD = 0xBL, MASK = (1L << 48) - 1;
        private long seed;
        private double nextGaussian;
        private boolean haveGaussian;

        Simple(long seed) { setSeed(seed); }

        @Override public synchronized void setSeed(long s) {
            seed = (s ^ MULT) & MASK;
            haveGaussian = false;
        }

        private synchronized int next(int bits) {
            seed = (seed * MULT + ADD) & MASK;
            return (int) (seed >>> (48 - bits));
        }

        @Override public int nextInt() { return next(32); }

        @Override public int nextInt(int bound) {
            if (bound <= 0) throw new IllegalArgumentException("bound must be positive");
            if ((bound & -bound) == bound) return (int) ((bound * (long) next(31)) >> 31);
            int bits, val;
            do {
                bits = next(31);
                val = bits % bound;
            } while (bits - val + (bound - 1) < 0);
            return val;
        }

        @Override public long nextLong() { return ((long) next(32) << 32) + next(32); }
        @Override public boolean nextBoolean() { return next(1) != 0; }
        @Override public float nextFloat() { return next(24) / (float) (1 << 24); }
        @Override public double nextDouble() { return (((long) next(26) << 27) + next(27)) * 0x1.0p-53; }

        @Override public synchronized double nextGaussian() {
            if (haveGaussian) {
                haveGaussian = false;
                return nextGaussian;
            }
            double v1, v2, s;
            do {
                v1 = 2 * nextDouble() - 1;
                v2 = 2 * nextDouble() - 1;
                s = v1 * v1 + v2 * v2;
            } while (s >= 1 || s == 0);
            double m = Math.sqrt(-2 * Math.log(s) / s);
            nextGaussian = v2 * m;
            haveGaussian = true;
            return v1 * m;
        }
    }
}
