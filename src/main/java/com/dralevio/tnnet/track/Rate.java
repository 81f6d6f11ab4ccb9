/*
 * Turns an entity's distance into an update interval in ticks, using near, mid and far settings
 * converted by TrackSettings.intervalForHz. It also staggers updates by entity id, so entities
 * sharing an interval do not all update on the same tick.
 */
package com.dralevio.tnnet.track;

import net.minecraft.world.entity.Entity;

/**
 * Distance-based update intervals: farther entities are updated less often.
 */
public final class Rate {
    private Rate() {}

    /** Update interval in ticks for a tracked entity at the given squared distance. */
    public static int trackedInterval(double distSqr) {
        double near = TrackSettings.RATE_NEAR_DIST.get();
        if (distSqr <= near * near) return TrackSettings.intervalForHz(TrackSettings.RATE_NEAR_HZ.get());
        // If the mid distance is configured below the near distance, it is raised to near, so the
        // mid band is empty rather than inverted.
        double mid = Math.max(near, TrackSettings.RATE_MID_DIST.get()); // guards against crossed settings
        if (distSqr <= mid * mid) return TrackSettings.intervalForHz(TrackSettings.RATE_MID_HZ.get());
        return TrackSettings.intervalForHz(TrackSettings.RATE_FAR_HZ.get());
    }

    /** Far point interval: rate goes linearly from FAR_HZ_MAX at the mid distance to FAR_HZ_MIN at far range. */
    public static int farPointInterval(double dist) {
        double lo = TrackSettings.RATE_MID_DIST.get();
        double hi = Math.max(lo + 1, TrackSettings.FAR_RANGE.get());
        double hzMax = TrackSettings.FAR_HZ_MAX.get();
        double hzMin = Math.min(hzMax, TrackSettings.FAR_HZ_MIN.get());
        // Example: with mid distance 64 and far range 256, an entity at distance 160 gives t =
        // 0.5, so the rate is halfway between FAR_HZ_MAX and FAR_HZ_MIN. Distances below the mid
        // distance or beyond the far range clamp to the ends.
        double t = (dist - lo) / (hi - lo);
        if (t < 0) t = 0; if (t > 1) t = 1;
        return TrackSettings.intervalForHz(hzMax + (hzMin - hzMax) * t);
    }

    /** Staggers entities by id so their updates spread across ticks. */
    public static boolean due(long tick, int entityId, int interval) {
        // With interval 4 and id 6, the entity is due on ticks 2, 6, 10 and so on. floorMod keeps
        // negative sums in the range 0 to interval - 1, and an interval of 1 or less is always
        // due.
        return interval <= 1 || Math.floorMod(tick + entityId, interval) == 0;
    }

    /** Squared distance from the viewer; entities sharing the viewer's root vehicle count as zero. */
    public static double distSqr(Entity viewer, Entity e) {
        // A viewer and an entity with the same root vehicle always fall in the nearest band.
        if (viewer.getRootVehicle() == e.getRootVehicle()) return 0;
        return viewer.distanceToSqr(e);
    }
}
