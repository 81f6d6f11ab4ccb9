/*
 * Keeps a fixed ring of the last CAP per-tick positions and bounding boxes of one entity, and
 * answers where it was a fractional number of ticks ago. record writes the entity's live state
 * into the newest slot, one slot per game tick. sample walks from newest to oldest to find the two
 * entries around the requested time and blends them linearly. The result is a flat nine-number
 * array that pos and box unpack. Stale slots are never cleared; size alone says which slots are
 * valid.
 */
package com.dralevio.tnnet.aa;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A short ring of one air target's recent positions and hitboxes, kept to answer "where was this a
 * moment ago". Lag compensation rewinds a shot to the target's recent past so a hit registers
 * against what the shooter saw on their own ping rather than where the server already believes the
 * target is.
 */
final class PosHistory {
    /** Ticks of history kept; bounds how far any hit can be rewound. */
    static final int CAP = 24;

    /**
     * The entity whose live position and box record reads.
     */
    final Entity entity;

    /**
     * The game tick each slot was written at; sample uses these, not slot order, to find the
     * bracketing pair.
     */
    private final long[] tick = new long[CAP];

    private final double[] x = new double[CAP], y = new double[CAP], z = new double[CAP];

    private final double[] bx0 = new double[CAP], by0 = new double[CAP], bz0 = new double[CAP];

    private final double[] bx1 = new double[CAP], by1 = new double[CAP], bz1 = new double[CAP];

    /**
     * Index of the newest slot; it starts at -1 so the first record lands in slot 0.
     */
    private int head = -1;

    /**
     * Number of valid slots, from 0 up to CAP; once full, each new tick overwrites the oldest
     * slot.
     */
    private int size;

    PosHistory(Entity entity) {
        this.entity = entity;
    }

    /**
     * Record the current volume for {@code gameTime}. A second record in the same tick refreshes
     * the newest entry rather than adding another.
     */
    void record(long gameTime) {
        // Repeated records in one tick keep the latest state without using up history.
        if (size > 0 && tick[head] == gameTime) {
            write(head, gameTime);
            return;
        }
        head = (head + 1) % CAP;
        write(head, gameTime);
        if (size < CAP) {
            size++;
        }
    }

    private void write(int i, long gameTime) {
        tick[i] = gameTime;
        x[i] = entity.getX();
        y[i] = entity.getY();
        z[i] = entity.getZ();
        AABB box = entity.getBoundingBox();
        bx0[i] = box.minX;
        by0[i] = box.minY;
        bz0[i] = box.minZ;
        bx1[i] = box.maxX;
        by1[i] = box.maxY;
        bz1[i] = box.maxZ;
    }

    int size() {
        return size;
    }

    /**
     * Only the counters change; the old array contents stay but cannot be reached until they are
     * overwritten.
     */
    void reset() {
        size = 0;
        head = -1;
    }

    long newestTick() {
        return size == 0 ? Long.MIN_VALUE : tick[head];
    }

    /** Ring slot for the {@code k}-th newest entry (0 = newest). */
    private int idx(int k) {
        // Clamps k into 0..size-1, so a request past the oldest entry returns the oldest.
        if (k >= size) k = size - 1;
        if (k < 0) k = 0;
        // Adding CAP handles a negative remainder: with head 2 and k 5, (-3 % 24 + 24) % 24 gives
        // slot 21.
        return ((head - k) % CAP + CAP) % CAP;
    }

    /**
     * The volume {@code ticksAgo} game-ticks before {@code now}, linearly interpolated between the
     * two recorded ticks that bracket it. Past the oldest sample it clamps to that sample — the
     * ring's span bounds the rewind.
     *
     * @return {@code {minX, minY, minZ, maxX, maxY, maxZ, cx, cy, cz}}, or {@code null} when this
     *         history is empty
     */
    double[] sample(long now, double ticksAgo) {
        if (size == 0) {
            return null;
        }
        // A negative ticksAgo is treated as zero, so the newest state is the latest that can be
        // returned.
        double time = now - Math.max(0.0, ticksAgo);
        // Walk newest -> oldest to find the bracketing pair.
        int newer = -1, older = -1;
        for (int k = 0; k < size; k++) {
            int i = idx(k);
            if (tick[i] <= time) {
                older = i;
                // If the newest entry is already at or before the requested time, both ends are
                // the same slot and the result is that slot, with no extrapolation forward.
                newer = (k == 0) ? i : idx(k - 1);
                break;
            }
        }
        if (older < 0) {
            // `time` is older than everything kept: hold the oldest sample rather than extrapolate.
            older = newer = idx(size - 1);
        }
        double frac = 0.0;
        if (newer != older && tick[newer] != tick[older]) {
            // Gaps of more than one tick are handled: with entries at ticks 100 and 102 and a time
            // of 101.4, frac is 0.7.
            frac = (time - tick[older]) / (double) (tick[newer] - tick[older]);
            frac = Math.max(0.0, Math.min(1.0, frac));
        }
        // A new array every call, so callers may keep or change it freely.
        double[] result = new double[9];
        result[0] = lerp(bx0, older, newer, frac);
        result[1] = lerp(by0, older, newer, frac);
        result[2] = lerp(bz0, older, newer, frac);
        result[3] = lerp(bx1, older, newer, frac);
        result[4] = lerp(by1, older, newer, frac);
        result[5] = lerp(bz1, older, newer, frac);
        result[6] = lerp(x, older, newer, frac);
        result[7] = lerp(y, older, newer, frac);
        result[8] = lerp(z, older, newer, frac);
        return result;
    }

    private static double lerp(double[] arr, int older, int newer, double frac) {
        return arr[older] + (arr[newer] - arr[older]) * frac;
    }

    /** The position held in a {@link #sample} result: {@code {cx, cy, cz}}. */
    static Vec3 pos(double[] snap) {
        return new Vec3(snap[6], snap[7], snap[8]);
    }

    /** The volume held in a {@link #sample} result. */
    static AABB box(double[] snap) {
        return new AABB(snap[0], snap[1], snap[2], snap[3], snap[4], snap[5]);
    }
}
