/*
 * Tests the aa building blocks directly, without console verbs: air-target classification, the
 * per-level registry of position histories, PosHistory's interpolation, the rewind time, the
 * rewound ray clip and the chunk tickets. Each test builds its own unticked level with
 * AaFixture.level and ticks it by hand. Settings are changed through TnSettings.set and put back
 * afterwards. Tests that add entities post a level Unload at the end, so that level's registry and
 * tickets do not outlive the test.
 */
package com.dralevio.tnnet.aa;

import static com.dralevio.tnnet.aa.AaFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dralevio.tnnet.api.TnSettings;
import com.example.servearms.MissileEntity;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.junit.jupiter.api.Test;

/** The rules the aa jobs rest on, on levels of the running server that the tests tick themselves. */
class AaRulesTest {
    /**
     * A pickable entity used as a rider, so the clip can hit a passenger and not only its vehicle.
     */
    static final class Pilot extends Entity {
        Pilot(EntityType<?> t, Level l) { super(t, l); }
        @Override public boolean isPickable() { return true; }
    }

    /**
     * Fails the test if TnSettings.set rejects the id or the value.
     */
    private static void set(String id, double v) { assertTrue(TnSettings.set(id, v)); }

    @Test
    void airTargetsByTagOrOrdnanceWithACachePerType() throws Exception {
        ServerLevel lvl = level("air");
        Entity jet = type("tnnet_test:fighter").create(lvl), rocket = type("servearms:rocket").create(lvl);
        // Binding the tag alone does not change the answer, because the result per entity type is
        // cached until clearCache.
        assertFalse(AirTargets.isAir(jet));
        BuiltInRegistries.ENTITY_TYPE.bindTag(AirTargets.AIR_TAG, List.of(jet.getType()));
        assertFalse(AirTargets.isAir(jet), "cached until the tags are reloaded");
        AirTargets.clearCache();
        assertTrue(AirTargets.isAir(jet) && AirTargets.isCandidate(jet));
        BuiltInRegistries.ENTITY_TYPE.bindTag(AirTargets.AIR_TAG, List.of());
        AirTargets.clearCache();
        // With the tag empty the rocket still counts as air through the ordnance switch. With the
        // switch off it stops being air, yet it stays a preload candidate.
        assertTrue(AirTargets.isAir(rocket));
        set("aa.lagcomp.ordnance", 0);
        assertFalse(AirTargets.isAir(rocket), "ordnance is air only with the switch");
        assertTrue(AirTargets.isCandidate(rocket), "but always a preload candidate");
        set("aa.lagcomp.ordnance", 1);
        // The cruise missile type is excluded from preloading, while the plain rocket is not.
        assertTrue(AirTargets.preloadExcluded(type("servearms:cruise_missile").create(lvl)));
        assertFalse(AirTargets.preloadExcluded(rocket));
    }

    @Test
    void registryKeepsOneHistoryPerInstanceAndExpiresInARotatingBatch() throws Exception {
        ServerLevel lvl = level("registry");
        List<MissileEntity> ms = onServer(() -> {
            List<MissileEntity> l = new ArrayList<>();
            // 600 motionless missiles at x 5000, one per z, added on the server thread.
            for (int i = 0; i < 600; i++)
                l.add((MissileEntity) add(lvl, new MissileEntity(type("servearms:missile"), lvl), new Vec3(5000, 100, i), Vec3.ZERO));
            return l;
        });
        MissileEntity first = ms.get(0);
        PosHistory h = AirRegistry.get(lvl, first);
        // A second add of the same instance must keep the existing history object.
        AirRegistry.add(lvl, first);
        assertSame(h, AirRegistry.get(lvl, first), "a second join keeps the history");
        // A different instance is given the same numeric id. Lookup and removal go by instance, so
        // it finds nothing and removes nothing.
        Entity twin = type("servearms:missile").create(lvl);
        twin.setId(first.getId());
        assertNull(AirRegistry.get(lvl, twin));
        AirRegistry.remove(lvl, twin);
        assertSame(h, AirRegistry.get(lvl, first), "another instance with the same id removes nothing");

        int[] picked = new int[4];
        // Three rounds of record then expirePending. Each round runs the expiry hook, seen through
        // the calls counter, on a batch of 256 missiles that rotates through the list. Round 1
        // covers missiles 0 to 255, round 2 covers 256 to 511, and round 3 covers 512 to 599 and
        // then wraps to 0 to 167. That makes 88 + 168 = 256, so the calls sum to 600 + 168 = 768.
        run(() -> {
            for (int round = 1; round <= 3; round++) {
                AirRegistry.record(lvl);
                AirRegistry.expirePending();
                picked[round] = (int) ms.stream().filter(m -> m.calls > 0).count();
            }
        });
        assertEquals(256, picked[1]);
        assertEquals(512, picked[2]);
        assertEquals(600, picked[3]);
        assertEquals(600 + 168, ms.stream().mapToInt(m -> m.calls).sum(), "the third batch wraps around");

        ServerLevel elsewhere = level("elsewhere");
        // Neither entity leaves through an event: one is discarded and the other just has its
        // level changed. The next record must notice both and drop them.
        run(() -> { first.discard(); ms.get(1).setLevel(elsewhere); AirRegistry.record(lvl); });
        assertNull(AirRegistry.get(lvl, first));
        assertNull(AirRegistry.get(lvl, ms.get(1)), "record drops entities that left without an event");
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(lvl));
    }

    @Test
    void historyInterpolatesBetweenRecordedTicksAndClampsToItsSpan() throws Exception {
        ServerLevel lvl = level("history");
        Entity e = type("servearms:rocket").create(lvl);
        // An empty history samples to null.
        PosHistory h = new PosHistory(e);
        assertNull(h.sample(100, 0));
        e.setPos(0, 0, 0); h.record(100);
        e.setPos(10, 0, 0); h.record(102);
        // A second record in tick 102 replaces x=10 with x=20, leaving x=0 at tick 100 and x=20 at
        // tick 102.
        e.setPos(20, 0, 0); h.record(102);
        assertEquals(2, h.size(), "a second record in one tick replaces the newest");
        // The span covers 20 blocks in 2 ticks, 10 per tick, so rewinding 0.6 ticks from tick 102
        // gives x = 20 − 0.6 × 10 = 14. A negative rewind clamps to the newest record, and a
        // rewind past the oldest clamps to the oldest.
        assertEquals(14.0, PosHistory.pos(h.sample(102, 0.6)).x, 1e-9);
        assertEquals(20.0, PosHistory.pos(h.sample(102, -3)).x, 1e-9);
        assertEquals(0.0, PosHistory.pos(h.sample(102, 50)).x, 1e-9, "past the oldest: the oldest");
        // The box is stored with the position; its maxX of 20.5 lies half a block past x=20 for
        // this rocket.
        assertEquals(20.5, PosHistory.box(h.sample(102, 0)).maxX, 1e-9);
        // Thirty records at ticks 200 to 229 with x = t overfill the ring. A 100-tick rewind
        // clamps to the oldest entry kept, x = 6, so the ring holds ticks 206 to 229.
        for (int t = 0; t < 30; t++) { e.setPos(t, 0, 0); h.record(200 + t); }
        assertEquals(PosHistory.CAP, h.size());
        assertEquals(6.0, PosHistory.pos(h.sample(229, 100)).x, 1e-9, "the ring keeps the last CAP ticks");
        // reset empties the ring, so sampling returns null again.
        h.reset();
        assertNull(h.sample(229, 0));
    }

    @Test
    void rewindComesFromPingAndInterpolationCappedAndFollowsTheRider() throws Exception {
        ServerLevel lvl = level("rewind");
        // A player that never connected, so it has no measured ping.
        ServerPlayer p = new ServerPlayer(server(), lvl, new GameProfile(UUID.randomUUID(), "Offline"));
        // Rewind ticks are milliseconds divided by 50. The 100 ms interpolation alone gives 2
        // ticks; raising it to 500 ms hits the 300 ms cap and gives 6 ticks, and the capped value
        // is kept in lastRewindMs.
        assertEquals(2.0, LagComp.rewindTicks(p), 1e-9, "no ping yet: 100 ms of interpolation");
        set("aa.lagcomp.interp_ms", 500);
        assertEquals(6.0, LagComp.rewindTicks(p), 1e-9, "capped at 300 ms");
        assertEquals(300, LagComp.lastRewindMs);
        set("aa.lagcomp.interp_ms", 100);
        // A vehicle has no rewind of its own until a player rides it; then it takes that player's
        // rewind, here 2 ticks.
        Entity heli = type("serveair:supply_heli").create(lvl);
        assertEquals(0.0, LagComp.rewindTicksFor(heli));
        p.startRiding(heli);
        assertEquals(2.0, LagComp.rewindTicksFor(heli), 1e-9, "a player aboard fires from it");
        set("aa.lagcomp.enabled", 0);
        assertEquals(0.0, LagComp.rewindTicks(p));
        set("aa.lagcomp.enabled", 1);
    }

    @Test
    void clipHitsTheNearestRewoundTargetOrRiderAndDeliversItNow() throws Exception {
        ServerLevel lvl = level("clip");
        // Two rockets 20 apart in z at x 5000.5. Between the two ticks both move 4 blocks in x,
        // and positionRider moves the pilot along with b, so the ticks leave one record before the
        // move and one after.
        Vec3 past = new Vec3(5000.5, 100, 20), move = new Vec3(4, 0, 0);
        Entity[] es = onServer(() -> {
            Entity a = add(lvl, type("servearms:rocket").create(lvl), past, Vec3.ZERO);
            Entity b = add(lvl, type("servearms:rocket").create(lvl), past.add(0, 0, 20), Vec3.ZERO);
            Entity pilot = new Pilot(type("tnnet_test:pilot"), lvl);
            pilot.startRiding(b);
            lvl.tick(() -> true);
            a.setPos(past.add(move));
            b.setPos(past.add(0, 0, 20).add(move));
            b.positionRider(pilot);
            lvl.tick(() -> true);
            return new Entity[] {a, b, pilot};
        });
        Vec3 from = new Vec3(5000.5, 100.5, 0), to = new Vec3(5000.5, 100.5, 100);
        // Rewinding one tick puts rocket a back on the ray at x 5000.5. The ray enters its box at
        // z 19.5, a fraction of 19.5/100 = 0.195, and the hit is delivered shifted by the 4-block
        // move to x 5004.5.
        LagComp.RewoundHit hit = LagComp.clipAirDetailed(lvl, from, to, 1.0, e -> true);
        assertSame(es[0], hit.entity(), "the nearest");
        assertEquals(new Vec3(5004.5, 100.5, 19.5), hit.location());
        assertEquals(0.195, hit.fraction(), 1e-9);
        // With a filtered out, the ray goes on to b, further along it.
        assertSame(es[1], LagComp.clipAirDetailed(lvl, from, to, 1.0, e -> e != es[0]).entity());
        // With zero rewind both rockets sit 4 blocks off the ray, so nothing is hit.
        assertNull(LagComp.clipAirDetailed(lvl, from, to, 0.0, e -> true), "no rewind, no rewound hit");
        Vec3 high = new Vec3(0, 1, 0);
        // One block higher the ray misses the rockets and meets the pilot above b at z 39.5; with
        // the pilot filtered out nothing is hit.
        hit = LagComp.clipAirDetailed(lvl, from.add(high), to.add(high), 1.0, e -> true);
        assertSame(es[2], hit.entity(), "the rider, moved back with its vehicle");
        assertEquals(new Vec3(5004.5, 101.5, 39.5), hit.location());
        assertNull(LagComp.clipAirDetailed(lvl, from.add(high), to.add(high), 1.0, e -> e != es[2]));
        // After a second 4-block move the delivered point follows to x 5008.5, at the same z.
        onServer(() -> { es[0].setPos(past.add(move).add(move)); lvl.tick(() -> true); return null; });
        hit = LagComp.clipAirDetailed(lvl, from, to, 1.0, e -> e == es[0]);
        assertEquals(new Vec3(5008.5, 100.5, 19.5), hit.location(), "the ray moves with the target's last motion, not turns");
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(lvl));
    }

    @Test
    void chunkTicketsStayWithinTheLimitsAndAreRenewedAndReleased() throws Exception {
        ServerLevel lvl = level("chunks");
        // A small footprint budget of 60 and two new tickets per tick make both limits bite within
        // the run.
        DistanceManager dm = lvl.getChunkSource().chunkMap.getDistanceManager();
        set("aa.chunks.full_footprint_budget", 60);
        set("aa.chunks.new_per_tick", 2);
        try {
            Vec3[] at = new Vec3[4];
            Entity[] es = onServer(() -> {
                Entity[] l = new Entity[4];
                for (int i = 0; i < 4; i++) {
                    // Four missiles 300 blocks apart, each with 3 blocks per tick of motion in x.
                    // The setPos back to the start before every tick keeps them in place while
                    // their motion still points ahead.
                    at[i] = new Vec3(2000 + 300 * i, 100, 2000);
                    l[i] = add(lvl, type("servearms:missile").create(lvl), at[i], new Vec3(3, 0, 0));
                }
                return l;
            });
            Iterable<ServerLevel> levels = server().getAllLevels();
            long added = ChunkAhead.ADDED.get(), refused = ChunkAhead.REFUSED.get();
            for (int tick = 0; tick < 130; tick++) {
                int n = tick;
                run(() -> {
                    for (int i = 0; i < 4; i++) es[i].setPos(at[i]);
                    lvl.tick(() -> true);
                    // On the first tick exactly two new tickets are added, the most the per-tick
                    // limit allows.
                    if (n == 0) assertEquals(added + 2, ChunkAhead.ADDED.get(), "new tickets per tick");
                    int sum = ChunkAhead.heldIn(lvl);
                    // The tickets held in the test level plus those in each server level must
                    // equal GLOBAL on every tick.
                    for (ServerLevel l : levels) sum += ChunkAhead.heldIn(l);
                    assertEquals(ChunkAhead.GLOBAL.get(), sum, "tickets held = GLOBAL");
                    assertTrue(ChunkAhead.FOOTPRINT.get() <= 60, "footprint within budget");
                });
            }
            // Over 130 ticks the budget must have refused some requests. Only two missiles keep a
            // ticket on their own chunk, because two current tickets of 25 fit in 60 and a third
            // would not, and renewal keeps them held past their timeout.
            assertTrue(ChunkAhead.REFUSED.get() > refused);
            long withTicket = java.util.Arrays.stream(es)
                    .filter(e -> dm.getTickets(e.chunkPosition().toLong()).stream().anyMatch(t -> t.getType() == ChunkAhead.TICKET)).count();
            assertEquals(2, withTicket, "two current tickets of 25 fit in 60, renewed past their timeout");
            // Discarding all four and ticking once must release every ticket of the level.
            run(() -> { for (Entity e : es) e.discard(); lvl.tick(() -> true); });
            assertEquals(0, ChunkAhead.heldIn(lvl));
            for (Entity e : es)
                assertTrue(dm.getTickets(e.chunkPosition().toLong()).stream().noneMatch(t -> t.getType() == ChunkAhead.TICKET));
        } finally {
            set("aa.chunks.full_footprint_budget", 2048);
            set("aa.chunks.new_per_tick", 16);
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(lvl));
        }
    }
}
