/*
 * Client-side table of far points, keyed by id, that holds only the latest record for each id.
 * Payloads go through apply (clear, removals, upserts), a tick hook calls expire, and level
 * changes call clear. Readers take all() or get() and ask a Point for its position, which is the
 * received position extrapolated by the record's age in ticks. The single map is shared without
 * locks, so every caller must be on the client thread.
 */
package com.dralevio.tnnet.track.client;

import com.dralevio.tnnet.track.FarType;
import com.dralevio.tnnet.track.net.FarPointsPayload;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Consumer;

/**
 * Client-side registry of the far points received from the server. Holds the latest
 * records until the server clears them or they go {@link #TIMEOUT_MS} without refresh.
 *
 * <p>Positions extrapolate along the record's velocity for up to
 * {@link #MAX_EXTRAPOLATE_TICKS}.
 *
 * <p>Client thread only.
 */
public final class FarPoints {

    /** Records older than this (received at) are dropped. */
    public static final long TIMEOUT_MS = 3000L;

    /** Dead-reckoning cap. */
    public static final float MAX_EXTRAPOLATE_TICKS = 40f;

    /** One received far-point record plus the local time it arrived (timeout clock). */
    public record Point(int id, byte type,
            double x0, double y0, double z0, double vx, double vy, double vz,
            long receivedNanos) {

        /** Age in ticks since receipt, clamped to [0, MAX]; the partial tick is not used. */
        public float age(float partialTick) {
            // Nanoseconds divided by 50 ms per tick gives ticks. A record 1.5 s old is 30 ticks
            // old.
            final float age = (System.nanoTime() - receivedNanos) / (50f * 1_000_000f);
            // Caps extrapolation at 40 ticks (2 s). Records 2–3 s old stay frozen at that offset
            // until expire drops them at 3 s. A clock reading earlier than receipt clamps to 0.
            return Math.min(MAX_EXTRAPOLATE_TICKS, Math.max(0f, age));
        }

        /**
         * The received position plus velocity times age. The velocity is scaled per tick because
         * age is counted in ticks.
         */
        public double x(float pt) { return x0 + vx * age(pt); }
        public double y(float pt) { return y0 + vy * age(pt); }
        public double z(float pt) { return z0 + vz * age(pt); }

        public String typeName() { return FarType.name(type); }

        /**
         * Whether the client currently holds this id as a vanilla entity. While true the
         * vanilla entity renders the object, so the marker steps aside.
         */
        public boolean hasVanillaEntity() { return TrackClient.hasEntity(id); }
    }

    /**
     * At most one Point per id, since a later put replaces the earlier record.
     */
    private static final Int2ObjectOpenHashMap<Point> POINTS = new Int2ObjectOpenHashMap<>();

    /** Read-only view for iteration (HUD) — mutate only through apply/expire/clear. */
    private static final Collection<Point> VIEW = Collections.unmodifiableCollection(POINTS.values());

    private FarPoints() {}

    /**
     * Returns the live unmodifiable view, not a copy. It reflects apply, expire and clear
     * immediately, so it must not be iterated across those calls.
     */
    public static Collection<Point> all() { return VIEW; }

    public static Point get(int id) { return POINTS.get(id); }

    public static int size() { return POINTS.size(); }

    /**
     * Visits a snapshot-free live view of every point. Callers must not add/remove
     * from inside {@code action} — the view is a live collection.
     */
    public static void forEach(Consumer<Point> action) { POINTS.values().forEach(action); }

    /** Applies one decoded far-point payload: clear, drops, then upserts at now. */
    static void apply(FarPointsPayload payload) {
        // Clear runs first, then removals, then upserts. An id that is both removed and sent again
        // in the same payload therefore ends up present.
        if (payload.clear()) POINTS.clear();
        for (int id : payload.removed()) POINTS.remove(id);
        // One timestamp for the whole payload, so every record in it ages and times out together.
        final long now = System.nanoTime();
        final int count = payload.size();
        // Three packed bytes per point, at index i*3 + axis, each unpacked separately. Likewise
        // abs(i, 0..2) supplies x, y and z.
        final byte[] vel = payload.vel();
        for (int i = 0; i < count; i++) {
            final int id = payload.ids()[i];
            POINTS.put(id, new Point(id, payload.types()[i],
                    payload.abs(i, 0), payload.abs(i, 1), payload.abs(i, 2),
                    FarPointsPayload.unpackVel(vel[i * 3]),
                    FarPointsPayload.unpackVel(vel[i * 3 + 1]),
                    FarPointsPayload.unpackVel(vel[i * 3 + 2]),
                    now));
        }
    }

    /** Drops records not refreshed within {@link #TIMEOUT_MS}. */
    static void expire() {
        // An empty table skips the clock read and the scan.
        if (POINTS.isEmpty()) return;
        // Records received more than 3000 ms before now fall below this cutoff and are removed.
        // Comparing nanoTime values keeps the test immune to wall-clock changes.
        final long limit = System.nanoTime() - TIMEOUT_MS * 1_000_000L;
        POINTS.values().removeIf(pt -> pt.receivedNanos() < limit);
    }

    /** Drops everything — level change / logout. */
    static void clear() { POINTS.clear(); }
}
