/*
 * Drives a joined client through the track jobs end to end. Each test retunes settings through the
 * console, spawns fixture entities and steps the server a set number of ticks. It then lets the
 * client catch up with a wait before checking TrackState counters, handled moves, far points or
 * console reports. The server and its settings are shared, so each test restores what it changed
 * and removes its entities in a finally block.
 */
package com.dralevio.tnnet.track;

import static com.dralevio.tnnet.track.TrackFixture.moves;
import static com.dralevio.tnnet.track.TrackFixture.remove;
import static com.dralevio.tnnet.track.TrackFixture.set;
import static com.dralevio.tnnet.track.TrackFixture.spawn;
import static com.dralevio.tnnet.track.TrackFixture.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevio.tnnet.RunningMod;
import com.dralevio.tnnet.track.client.FarExtensionsClient;
import com.dralevio.tnnet.track.client.FarPoints;

import host.ClientMain;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** The track jobs as a joined client sees them. */
class TrackJobsTest {

    @Test
    void nearWatcherGetsEveryMoveAndFarOneFewerWithCatchUps() throws Exception {
        ClientMain c = RunningMod.join("Rater");
        set("track.rate.near.dist", 32);
        set("track.rate.mid.dist", 64);
        // With near at 32 and mid at 64, the missile at z 20 is in the near band and the one at z
        // 100 lies past both, in the slowest band.
        int near = spawn("missile", 0, 20, 0.05), far = spawn("missile", 0, 100, 0.05);
        try {
            step(10);
            long skipped = TrackState.M_SKIPPED.get(), catchup = TrackState.M_CATCHUP.get();
            int n0 = moves(near), f0 = moves(far);
            step(60);
            c.console("wait 3");
            int dn = moves(near) - n0, df = moves(far) - f0;
            assertTrue(dn >= 50, "near moves " + dn);
            assertTrue(df >= 8 && df <= 16, "far moves " + df); // every 5 ticks (4 Hz)
            // At one send every 5 ticks the far missile defers about 48 of 60 moves; sends that
            // carry deferred moves count as catch-ups, about 12 in 60 ticks.
            assertTrue(TrackState.M_SKIPPED.get() - skipped >= 40);
            assertTrue(TrackState.M_CATCHUP.get() - catchup >= 8);
        } finally {
            set("track.rate.near.dist", 128);
            set("track.rate.mid.dist", 500);
            remove(near, far);
            c.console("disconnect");
        }
    }

    @Test
    void movesOfOneTickGoOutAsOneBatchThatTheClientReplays() throws Exception {
        ClientMain c = RunningMod.join("Batcher");
        int[] ids = new int[12];
        // Twelve moving missiles one block apart give each tick enough records to batch.
        for (int i = 0; i < 12; i++) ids[i] = spawn("missile", i - 6, 10, 0.1);
        try {
            step(5);
            long p0 = TrackState.M_BATCH_PACKETS.get();
            step(20);
            // One batch a tick would give 20; 15 leaves slack.
            assertTrue(TrackState.M_BATCH_PACKETS.get() - p0 >= 15, "one batch a tick");
            c.console("wait 3");
            for (int id : ids) {
                Entity server = RunningMod.server().server.overworld().getEntity(id);
                Entity client = Minecraft.getInstance().level.getEntity(id);
                // Comparing server and client z shows the batched moves were applied on the
                // client, not only sent.
                assertTrue(Math.abs(server.getZ() - client.getZ()) < 1.0, "client follows " + id);
            }
            set("track.batch.enabled", 0);
            step(2);
            long p1 = TrackState.M_BATCH_PACKETS.get();
            int m1 = moves(ids[0]);
            step(20);
            // Once batching is off no batch packet may go out, while the single missile keeps
            // getting its own move packets.
            assertEquals(p1, TrackState.M_BATCH_PACKETS.get());
            assertTrue(moves(ids[0]) - m1 >= 15, "sent one by one");
        } finally {
            set("track.batch.enabled", 1);
            remove(ids);
            c.console("disconnect");
        }
    }

    @Test
    void farEntitiesBecomeHudMarkersUnlessClaimedOrSwitchedOff() throws Exception {
        ClientMain c = RunningMod.join("Farer");
        List<Integer> provided = new CopyOnWriteArrayList<>();
        // The server-side provider accepts only drones and records each id once.
        FarExtensions.register(new FarExtensions.Provider() {
            @Override public boolean accepts(Entity e) { return e instanceof TrackFixture.Drone; }
            @Override public void send(ServerPlayer p, long tick, List<Entity> list) {
                for (Entity e : list) if (!provided.contains(e.getId())) provided.add(e.getId());
            }
        });
        int drone = spawn("drone", 30, 300, 0), far = spawn("missile", 0, 300, 0.5), near = spawn("missile", 0, 20, 0);
        // The client-side claim marks the drone as managed, so it keeps its far point but gets no
        // HUD marker.
        FarExtensionsClient.register(id -> id == drone);
        try {
            step(20);
            c.console("wait 3");
            // Both far entities sit at z 300, beyond the 8-chunk tracking range of 128 blocks, so
            // they arrive as far points.
            assertEquals(FarType.MISSILE, FarPoints.get(far).type());
            assertNotNull(FarPoints.get(drone));
            assertNull(FarPoints.get(near)); // tracked, so a real entity
            // Only drones reach the provider; the far missile arrives as a point without passing
            // through the extension.
            assertTrue(provided.contains(drone) && !provided.contains(far));
            String hud = c.console("hud");
            assertTrue(hud.contains("#FFFFB562"), hud); // the missile's marker
            assertFalse(hud.contains("#FFD7E9FF"), hud); // the claimed drone has none
            set("client.far.points", 0); // reaches the client as a settings sync
            c.console("wait 3");
            assertTrue(c.console("hud").contains("(0 fills)"));
            set("client.far.points", 1);
            set("track.far.enabled", 0);
            // Switching the far job off must empty the client's points within a few ticks plus the
            // client wait.
            step(3);
            c.console("wait 3");
            assertEquals(0, FarPoints.size());
        } finally {
            set("client.far.points", 1);
            set("track.far.enabled", 1);
            remove(drone, far, near);
            c.console("disconnect");
        }
    }

    @Test
    void zlibSettingsRetuneThePlayersCompressEncoder() throws Exception {
        ClientMain c = RunningMod.join("Zipper");
        try {
            // The console is polled because the retune reaches the encoder later; 128 and level 4
            // are the values the finally block restores.
            awaitConsole("zlib Zipper", "compress threshold=128 level=4");
            set("track.zlib.threshold", 64);
            awaitConsole("zlib Zipper", "compress threshold=64 level=4");
            set("track.zlib.enabled", 0);
            // Disabling leaves threshold 256 and level -1, the values an untuned encoder keeps in
            // the rules test.
            awaitConsole("zlib Zipper", "compress threshold=256 level=-1");
        } finally {
            set("track.zlib.enabled", 1);
            set("track.zlib.threshold", 128);
            c.console("disconnect");
        }
    }

    @Test
    void boostSendsVehicleMovesEveryTick() throws Exception {
        ClientMain c = RunningMod.join("Booster");
        // At z 20 the missile is near, so without boost its own 3-tick update interval limits the
        // rate.
        int id = spawn("missile", 0, 20, 0.05);
        try {
            step(5);
            int m0 = moves(id);
            step(40);
            c.console("wait 3");
            int on = moves(id) - m0;
            set("track.rate.boost", 0);
            step(3);
            c.console("wait 3");
            int m1 = moves(id);
            step(40);
            c.console("wait 3");
            int off = moves(id) - m1;
            assertTrue(on >= 35, "boosted " + on);
            // 40 ticks at one move per 3 ticks gives about 13; 8 to 20 leaves slack for timing.
            assertTrue(off >= 8 && off <= 20, "every 3 ticks " + off);
        } finally {
            set("track.rate.boost", 1);
            remove(id);
            c.console("disconnect");
        }
    }

    /**
     * Polls a console verb every 20 ms for up to 3 seconds and returns on the first reply
     * containing the expected text; on timeout assertEquals fails and shows the last reply.
     */
    private static void awaitConsole(String line, String expected) throws Exception {
        String out = "";
        for (long until = System.currentTimeMillis() + 3000; System.currentTimeMillis() < until; Thread.sleep(20))
            if ((out = RunningMod.console(line)).contains(expected)) return;
        assertEquals(expected, out.trim());
    }
}
