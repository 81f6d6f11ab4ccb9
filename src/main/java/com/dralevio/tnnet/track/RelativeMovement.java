/*
 * Combines several relative move and rotate updates into one record. Position deltas are summed in
 * long fields, the last rotation and ground flag are kept, and position and rotation each record
 * whether they were ever set; fits() tells whether the summed deltas can still be written as
 * shorts.
 */
package com.dralevio.tnnet.track;

/**
 * Accumulates vanilla relative move/rotate updates into one record.
 */
final class RelativeMovement {
    long x;
    long y;
    long z;
    boolean position;
    boolean rotation;
    boolean onGround;
    byte yaw;
    byte pitch;

    /**
     * Summing into longs lets the total go past the short range without wrapping, which fits()
     * then detects. For example, 30000 plus 10000 gives 40000, which fails fits().
     */
    void add(short dx, short dy, short dz, boolean moved,
             byte nextYaw, byte nextPitch, boolean turned, boolean ground) {
        if (moved) {
            x += dx;
            y += dy;
            z += dz;
            position = true;
        }
        // Rotation is replacement state, not a delta: the latest angles win.
        if (turned) {
            yaw = nextYaw;
            pitch = nextPitch;
            rotation = true;
        }
        // Ground state is replaced as well.
        onGround = ground;
    }

    /** Whether the accumulated deltas still fit in a short. */
    boolean fits() {
        return x >= Short.MIN_VALUE && x <= Short.MAX_VALUE
                && y >= Short.MIN_VALUE && y <= Short.MAX_VALUE
                && z >= Short.MIN_VALUE && z <= Short.MAX_VALUE;
    }
}
