/*
 * Exercises the aa jobs end to end on the shared running server. The spawn and remove console
 * verbs place and drop entities, step advances ticks, /tnnet set changes settings, and /tnnet page
 * aa reads the counters back. Each test puts back any setting or data pack file it changes, so
 * later tests see the defaults. The test that needs a shooter joins a client and disconnects it in
 * finally.
 */
package com.dralevio.tnnet.aa;

import static com.dralevio.tnnet.RunningMod.console;
import static com.dralevio.tnnet.aa.AaFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dralevio.tnnet.RunningMod;
import com.dralevio.tnnet.api.TnPing;
import com.example.servearms.MissileEntity;

import host.ClientMain;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.junit.jupiter.api.Test;

/** The aa jobs by use: console verbs and commands on the running server, a client where a shooter is needed. */
class AaJobsTest {
    @Test
    void airTargetsJoinAreRecordedEachTickAndLeaveOnRemovalUnloadAndTagReload() throws Exception {
        // A missile moving 0.5 blocks per tick along x; after five steps its history must hold at
        // least four positions.
        Entity m = spawn("servearms:missile 5 -40 5 0.5 0 0");
        console("step 5");
        ServerLevel ow = overworld();
        assertTrue(onServer(() -> AirRegistry.get(ow, m).size()) >= 4, "positions recorded each tick");
        // Sampling at the current game time with zero rewind must give exactly the present
        // position, so the newest record belongs to this tick.
        assertTrue(onServer(() -> m.position().equals(PosHistory.pos(AirRegistry.get(ow, m).sample(ow.getGameTime(), 0)))));
        assertTrue(console("/tnnet page aa").contains("Воздушных целей с историей: " + AirRegistry.total()));
        assertNull(AirRegistry.get(ow, spawn("tnnet_test:plain 5 -40 5")), "not air: not recorded");

        // A data pack tag makes tnnet_test:jet an air target only after /reload. Deleting it and
        // reloading again must drop the type, so anything cached per type has to follow the
        // reload.
        Path tag = RunningMod.dir().resolve("world/datapacks/t/data/servearms/tags/entity_type/air_targets.json");
        Files.createDirectories(tag.getParent());
        Files.writeString(tag, "{\"values\": [\"tnnet_test:jet\"]}");
        assertTrue(console("/reload").contains("Reloading!"));
        Entity jet = spawn("tnnet_test:jet 5 -40 5");
        assertNotNull(AirRegistry.get(ow, jet), "in the data pack tag: an air target");
        Files.delete(tag);
        console("/reload");
        assertNull(AirRegistry.get(ow, spawn("tnnet_test:jet 5 -40 5")), "tag reloaded without it");

        // The remove verb must take both entities out of the registry, with no step in between.
        console("remove " + m.getId());
        console("remove " + jet.getId());
        assertNull(AirRegistry.get(ow, m));
        assertNull(AirRegistry.get(ow, jet));

        // On a separate, unticked level the rocket is registered on add alone. A posted level
        // Unload event must then drop that level's whole registry, which peek reports as null.
        ServerLevel other = level("unload");
        Entity r = onServer(() -> add(other, type("servearms:rocket").create(other), new Vec3(0, 100, 0), Vec3.ZERO));
        assertNotNull(AirRegistry.get(other, r));
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(other));
        assertNull(AirRegistry.peek(other));
    }

    @Test
    void lagCompensationHitsAFastTargetWhereTheShooterSawIt() throws Exception {
        ClientMain c = RunningMod.join("Gunner");
        try {
            ServerPlayer sp = server().getPlayerList().getPlayerByName("Gunner");
            ServerLevel ow = overworld();
            Entity m = spawn("servearms:missile 0 -45 12 0.6 0 0");
            console("step 10");
            // Baselines are read before the run block; afterwards the page must show each counter
            // exactly one higher.
            long shots = LagComp.SHOTS.get(), hits = LagComp.HITS.get();
            run(() -> {
                // Expected rewind is ping plus interpolation in milliseconds, capped at the
                // maximum, then divided by 50 ms per tick; for example 40 + 100 = 140 ms gives 2.8
                // ticks.
                int ms = Math.min(TnPing.rttMs(sp) + AaConfig.LC_INTERP_MS.getInt(), AaConfig.LC_MAX_MS.getInt());
                double t = LagComp.rewindTicks(sp);
                assertEquals(ms / 50.0, t, 1e-9);
                Vec3 eye = sp.getEyePosition(), now = m.getBoundingBox().getCenter();
                // The place where the shooter saw the target is its current box centre moved back
                // t ticks along its velocity. The ray aims through that point and runs to twice
                // the distance, so it passes right through the box.
                Vec3 saw = now.subtract(m.getDeltaMovement().scale(t));
                LagComp.RewoundHit hit = LagComp.clipAirDetailed(ow, eye, eye.add(saw.subtract(eye).scale(2)), t, e -> e != sp);
                assertSame(m, hit.entity());
                // The hit is reported on the target's current box, inflated by 1e-6 for rounding
                // at its faces, not at the rewound spot.
                assertTrue(m.getBoundingBox().inflate(1e-6).contains(hit.location()), "delivered where the target is now");
                // A ray aimed at the current centre misses the rewound target, so no hit comes
                // back.
                assertNull(LagComp.clipAirDetailed(ow, eye, eye.add(now.subtract(eye).scale(2)), t, e -> e != sp),
                        "the target was not yet where it is now");
            });
            assertTrue(console("/tnnet page aa").contains("Выстрелов с откатом: " + (shots + 1) + ", попаданий по откату: " + (hits + 1)));
            // Switching lag compensation off makes the rewind zero; it is switched back on before
            // the missile is removed.
            console("/tnnet set aa.lagcomp.enabled 0");
            assertEquals(0.0, onServer(() -> LagComp.rewindTicks(sp)));
            console("/tnnet set aa.lagcomp.enabled 1");
            console("remove " + m.getId());
        } finally {
            c.console("disconnect");
        }
    }

    @Test
    void chunksAheadOfAFastTargetAreHeldRenewedAndReleasedWithinTheGlobalLimit() throws Exception {
        // Both keys must already be in the file written at init, before any /tnnet set.
        String settings = Files.readString(RunningMod.dir().resolve("config/tnnet/settings.properties"));
        assertTrue(settings.contains("aa.chunks.current_radius=") && settings.contains("aa.chunks.full_footprint_budget="),
                "saved with every setting at init");
        ServerLevel ow = overworld();
        DistanceManager dm = ow.getChunkSource().chunkMap.getDistanceManager();
        // A missile far from the origin moving 2 blocks per tick in x and 1 in z, so the ticketed
        // chunks ahead of it and its ticking out there are both tested.
        Entity m = spawn("servearms:missile 400 -40 400 2 0 1");
        console("step 20");
        int held = ChunkAhead.heldIn(ow);
        assertTrue(held > 1);
        assertTrue(dm.getTickets(m.chunkPosition().toLong()).stream().anyMatch(t -> t.getType() == ChunkAhead.TICKET),
                "the target's own chunk holds a ticket");
        assertTrue(ow.isPositionEntityTicking(m.blockPosition()), "so the target keeps ticking out there");
        String page = console("/tnnet page aa");
        // The page shows the live GLOBAL count against the limit of 256, and the per-level count
        // that heldIn returns.
        assertTrue(page.contains("тикетов сейчас " + ChunkAhead.GLOBAL.get() + "/256"), page);
        assertTrue(page.contains("minecraft:overworld: " + held + " чанков"), page);

        long refused = ChunkAhead.REFUSED.get();
        // Lowering the global limit to 2 must, within eight steps, bring the held count to at most
        // 2 and refuse some requests.
        console("/tnnet set aa.chunks.global 2");
        console("step 8");
        assertTrue(ChunkAhead.GLOBAL.get() <= 2 && ChunkAhead.REFUSED.get() > refused);
        assertTrue(console("/tnnet page aa").contains("/2, поставлено всего " + ChunkAhead.ADDED.get()
                + ", отказов по лимиту " + ChunkAhead.REFUSED.get()));
        console("/tnnet set aa.chunks.global 256");
        // After removal, three steps must release every ticket this level holds, including the one
        // on the target's last chunk.
        console("remove " + m.getId());
        console("step 3");
        assertEquals(0, ChunkAhead.heldIn(ow));
        assertTrue(dm.getTickets(m.chunkPosition().toLong()).stream().noneMatch(t -> t.getType() == ChunkAhead.TICKET));
    }

    @Test
    void overdueMissilesAreExpiredByTheirOwnHook() throws Exception {
        ServerLevel ow = overworld();
        // Added directly rather than through spawn, so the test holds the MissileEntity and can
        // read its calls counter and set its overdue flag.
        MissileEntity m = onServer(() -> (MissileEntity) add(ow, new MissileEntity(type("servearms:missile"), ow),
                new Vec3(3, -40, 3), new Vec3(0.1, 0, 0)));
        console("step 3");
        // The hook has run, but a missile that is not overdue stays.
        assertTrue(m.calls >= 1 && !m.isRemoved());
        long retired = OptionalProjectileExpiry.RETIRED.get();
        // Set from the test thread between steps. The next three steps must remove it, count one
        // retirement and drop it from the registry.
        m.overdue = true;
        console("step 3");
        assertTrue(m.isRemoved());
        assertEquals(retired + 1, OptionalProjectileExpiry.RETIRED.get());
        assertNull(AirRegistry.get(ow, m));
    }

    @Test
    void aaPageShowsTheSettingsInForce() throws Exception {
        // Settings are put back before the assertions, so a failing assertion cannot leave them
        // changed for later tests.
        console("/tnnet set aa.lagcomp.interp_ms 120");
        console("/tnnet set aa.chunks.enabled 0");
        String page = console("/tnnet page aa");
        console("/tnnet set aa.lagcomp.interp_ms 100");
        console("/tnnet set aa.chunks.enabled 1");
        // The 300 ms maximum rewind is the unchanged setting, and the interpolation shows the 120
        // just set.
        assertTrue(page.contains("Компенсация лага: ВКЛ, макс. откат 300 мс, интерполяция 120 мс"), page);
        assertTrue(page.contains("Предзагрузка: ВЫКЛ"), page);
    }
}
