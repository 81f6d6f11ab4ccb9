/*
 * Rewinds air targets to where a shooter saw them and hit-tests shots against those past hitboxes.
 * It turns a shooter's round-trip time plus an interpolation allowance into a clamped rewind in
 * ticks, then uses it in one of two ways. The first samples one target's recorded history for its
 * past position or box. The second casts a ray against every recorded air target and its riders in
 * the past frame, and moves the nearest hit forward to the present. Config flags gate every path,
 * so when compensation is off each method returns zero, null or the live position.
 */
package com.dralevio.tnnet.aa;

import com.dralevio.tnnet.api.TnPing;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Lag compensation for the rewound air-target model. The server is authoritative, but a shooter
 * aimed at where a target <em>was</em> on their screen. This feature lets them hit that place:
 * rewind each target to the moment the shot was fired, then cast the ray against the rewound
 * positions, then move the result forward to the present.
 */
public final class LagComp {
    private LagComp() {
    }

    /**
     * Counts rewinds handed out by rewindTicks, one per shot; peekTicks does not add to it.
     */
    static final AtomicLong SHOTS = new AtomicLong();

    /**
     * Counts rays that clipAirDetailed resolved to a rewound hit.
     */
    static final AtomicLong HITS = new AtomicLong();

    /**
     * Rewind in milliseconds from the most recent rewindTicks call, shared by all shooters;
     * volatile so other threads see the latest value.
     */
    static volatile int lastRewindMs;

    public static boolean enabled() {
        return AaConfig.LC_ON.on();
    }

    /** The rewind amount applied to a shot fired from {@code shooter} right now, in ticks. */
    public static double rewindTicks(ServerPlayer shooter) {
        if (shooter == null || !enabled()) {
            return 0.0;
        }
        // For example, a 120 ms round trip plus a 50 ms allowance gives 170 ms; with a 150 ms cap
        // it is cut to 150 ms, which is 3.0 ticks.
        int ms = TnPing.rttMs(shooter) + AaConfig.LC_INTERP_MS.getInt();
        ms = Math.max(0, Math.min(ms, AaConfig.LC_MAX_MS.getInt()));
        lastRewindMs = ms;
        SHOTS.incrementAndGet();
        // A game tick lasts 50 ms, so this converts milliseconds to fractional ticks.
        return ms / 50.0;
    }

    /** The rewind amount for a shooter known by UUID only. */
    public static double rewindTicks(ServerLevel level, UUID shooter) {
        if (shooter == null || level == null || !enabled()) {
            return 0.0;
        }
        MinecraftServer srv = level.getServer();
        // If the UUID is not an online player, p is null and the rewind is 0.
        ServerPlayer p = srv == null ? null : srv.getPlayerList().getPlayer(shooter);
        return rewindTicks(p);
    }

    /** The rewind amount for an owner entity of unknown kind: the player itself, or a player riding it. */
    public static double rewindTicksFor(Entity shooter) {
        // The order decides whose ping applies: the entity itself, then its controlling passenger,
        // then the first player among its direct passengers.
        if (shooter instanceof ServerPlayer sp) {
            return rewindTicks(sp);
        }
        if (shooter == null) {
            return 0.0;
        }
        if (shooter.getControllingPassenger() instanceof ServerPlayer sp) {
            return rewindTicks(sp);
        }
        for (Entity p : shooter.getPassengers()) {
            if (p instanceof ServerPlayer sp) {
                return rewindTicks(sp);
            }
        }
        return 0.0;
    }

    /** Like {@link #rewindTicks} but is a pure read — no shot counted, {@link #lastRewindMs} untouched. */
    private static double peekTicks(ServerPlayer shooter) {
        if (shooter == null || !enabled()) {
            return 0.0;
        }
        int ms = TnPing.rttMs(shooter) + AaConfig.LC_INTERP_MS.getInt();
        return Math.max(0, Math.min(ms, AaConfig.LC_MAX_MS.getInt())) / 50.0;
    }

    /** Whether {@code entity} has recorded motion to compensate — i.e. it is an air target. */
    public static boolean compensates(Entity entity) {
        if (entity == null || !enabled() || !(entity.level() instanceof ServerLevel sl)) {
            return false;
        }
        // History is looked up for the root vehicle, so a passenger has history only when its
        // root vehicle does.
        Entity root = entity.getRootVehicle();
        PosHistory history = AirRegistry.get(sl, root);
        // A recorded history is not enough: the root must also count as air right now.
        return AirTargets.isAir(root) && history != null && history.size() > 0;
    }

    /** Where {@code target} was for {@code shooter} right now (rewound; the live position when none). */
    public static Vec3 positionAt(Entity target, ServerPlayer shooter) {
        // Uses peekTicks, so a position query counts no shot and leaves lastRewindMs as it was.
        return positionAt(target, peekTicks(shooter));
    }

    /** Where {@code target} was {@code ticksAgo} ticks ago (the live position when it has no recorded history). */
    public static Vec3 positionAt(Entity target, double ticksAgo) {
        double[] snap = sample(target, ticksAgo);
        return snap == null ? target.position() : PosHistory.pos(snap);
    }

    /** The hitbox of {@code target} as it was {@code ticksAgo} ticks ago (the live hitbox when it has no history). */
    public static AABB boxAt(Entity target, double ticksAgo) {
        double[] snap = sample(target, ticksAgo);
        return snap == null ? target.getBoundingBox() : PosHistory.box(snap);
    }

    /** The recorded past state of {@code target}, or {@code null} when no rewind applies to it. */
    private static double[] sample(Entity target, double ticksAgo) {
        // Returns null on a zero rewind as well, so callers use the live state rather than the
        // newest sample.
        if (target == null || ticksAgo <= 0.0 || !enabled()
                || !(target.level() instanceof ServerLevel sl)) {
            return null;
        }
        PosHistory h = AirRegistry.get(sl, target);
        // The ring holds CAP entries spanning CAP - 1 tick gaps, so the rewind is capped at 23
        // ticks.
        return h == null || h.size() == 0 ? null : h.sample(sl.getGameTime(), Math.min(ticksAgo, PosHistory.CAP - 1));
    }

    /**
     * Cast {@code from→to} against the air targets' rewound hitboxes only.
     *
     * <p>Blocks are not tested here, so {@code to} should already be trimmed to the first block
     * hit.</p>
     *
     * @param canHit         which entities the shot may hit
     * @param ticksAgo       how far back to rewind ({@link #rewindTicks}); non-positive means no rewind
     */
    public static EntityHitResult clipAir(ServerLevel level, Vec3 from, Vec3 to, double ticksAgo,
                                          Predicate<Entity> canHit) {
        RewoundHit hit = clipAirDetailed(level, from, to, ticksAgo, canHit);
        return hit == null ? null : new EntityHitResult(hit.entity(), hit.location());
    }

    /**
     * A rewound hit: the entity hit, the hit location moved forward to the present, and the
     * fraction along the ray.
     */
    public record RewoundHit(Entity entity, Vec3 location, double fraction) {
    }

    /** {@link #clipAir} plus the {@code 0..1} fraction down {@code from→to}, for ordering against other rays. */
    public static RewoundHit clipAirDetailed(ServerLevel level, Vec3 from, Vec3 to, double ticksAgo,
                                             Predicate<Entity> canHit) {
        // A non-positive rewind returns null rather than a live-frame hit; callers must then do
        // their own present-time clip.
        if (level == null || ticksAgo <= 0.0 || !enabled()) {
            return null;
        }
        Map<Integer, PosHistory> histories = AirRegistry.peek(level);
        if (histories == null || histories.isEmpty()) {
            return null;
        }
        // All targets are sampled at the same past moment, so their hits are compared on one
        // timeline.
        double tAgo = Math.min(ticksAgo, PosHistory.CAP - 1);
        long now = level.getGameTime();
        Entity best = null;
        Vec3 bestAt = null;
        // Holds the smallest ray fraction found so far; a candidate replaces the best only if
        // strictly smaller, so on a tie the target met first keeps it.
        double bestD = Double.MAX_VALUE;
        for (PosHistory h : histories.values()) {
            Entity e = h.entity;
            // Entries for removed or no-longer-air entities stay in the map but are skipped here.
            if (e.isRemoved() || h.size() == 0 || !AirTargets.isAir(e)) {
                continue;
            }
            double[] snap = h.sample(now, tAgo);
            if (snap == null) {
                continue;
            }
            Vec3 past = PosHistory.pos(snap);
            // past = present - shift, so present = past + shift.
            Vec3 shift = e.position().subtract(past);
            // Shift the ray, origin and end alike, by the target's motion over the tick before the
            // rewound moment, so its direction stays the caller's.
            Vec3 origin = from, end = to;
            // For example, if the target moved from (0,64,0) to (1,64,0) over that tick, the ray
            // shifts by +1 on x. If only one sample is reachable this falls back to the
            // same sample and the offset is zero.
            double[] older = h.sample(now, tAgo + 1.0);
            if (older != null) {
                origin = from.add(past.subtract(PosHistory.pos(older)));
                end = to.add(origin.subtract(from));
            }
            // A target the predicate rejects is still processed for its riders below.
            if (canHit.test(e)) {
                // In the past frame the hitbox is fixed, so the clip is a plain slab test.
                AABB box = PosHistory.box(snap).inflate(e.getPickRadius());
                Optional<Vec3> hit = box.clip(origin, end);
                // An origin already inside the box counts as a hit at the origin, fraction 0.
                if (box.contains(origin)) {
                    hit = Optional.of(origin);
                }
                if (hit.isPresent()) {
                    // The fraction is measured along the shifted ray origin→end, which has the
                    // caller's from→to length and direction.
                    double d = fraction(origin, end, hit.get());
                    if (d < bestD) {
                        bestD = d;
                        best = e;
                        // Deliver at the present position.
                        bestAt = hit.get().add(shift);
                    }
                }
            }
            // Riders are in the present frame; move their boxes back by `shift` to the past frame.
            // Only pickable riders are tested.
            for (Entity p : e.getIndirectPassengers()) {
                if (p.isRemoved() || !p.isPickable() || !canHit.test(p)) {
                    continue;
                }
                // Example: the vehicle moved +4 on x since the rewound moment, so the rider's box
                // moves −4 on x to sit where it was then.
                AABB box = p.getBoundingBox().move(shift.scale(-1.0)).inflate(p.getPickRadius());
                Optional<Vec3> hit = box.clip(origin, end);
                if (box.contains(origin)) {
                    hit = Optional.of(origin);
                }
                if (hit.isPresent()) {
                    double d = fraction(origin, end, hit.get());
                    if (d < bestD) {
                        bestD = d;
                        best = p;
                        // Rider hits share the vehicle's shift to reach the present, because
                        // riders move with their vehicle.
                        bestAt = hit.get().add(shift);
                    }
                }
            }
        }
        if (best == null) {
            return null;
        }
        HITS.incrementAndGet();
        return new RewoundHit(best, bestAt, bestD);
    }

    /** Where {@code at} sits along {@code from→to}, as a 0..1 fraction, by projection. */
    private static double fraction(Vec3 from, Vec3 to, Vec3 at) {
        Vec3 dir = to.subtract(from);
        double lenSq = dir.lengthSqr();
        // Example: from (0,0,0) to (10,0,0) and at (4,1,0) gives a dot product of 40 over 100, so
        // 0.4. A ray of near-zero length returns 0, and results are clamped to 0..1.
        return lenSq < 1.0e-20 ? 0.0 : Math.max(0.0, Math.min(1.0, at.subtract(from).dot(dir) / lenSq));
    }

}
