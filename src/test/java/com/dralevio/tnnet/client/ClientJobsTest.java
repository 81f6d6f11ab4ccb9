/*
 * Drives a running server and client in one JVM through RunningMod: each test joins a named
 * client, often mounts it on a new TestVehicle, changes settings through console commands, and
 * polls both sides until the expected state appears. Server and client state is read only on each
 * side's own thread, through onServer and onClient, and each wait gives up after five seconds. All
 * tests share one server, one Minecraft instance and one NcSettings, so any test that changes a
 * setting or spawns an entity undoes it in a finally block.
 */
package com.dralevio.tnnet.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.dralevio.tnnet.RunningMod;
import com.dralevio.tnnet.api.TnMetrics;
import com.dralevio.tnnet.client.side.SmoothingManager;
import com.dralevio.tnnet.client.side.TnClientVehicles;
import com.dralevio.tnnet.client.vehicle.NcSettings;
import com.dralevio.tnnet.client.vehicle.TnVehicleInput;
import com.dralevio.tnnet.client.vehicle.TnVehicles;
import com.dralevio.tnnet.client.vehicle.VehicleServer;

import host.ClientMain;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The client jobs by use: a client joins the running server, rides another mod's vehicle and drives it. */
class ClientJobsTest {
    /**
     * Every client-side read in these tests goes through this instance's level and player.
     */
    private static final Minecraft MC = Minecraft.getInstance();

    /** A joined client riding a freshly spawned test vehicle, seen on both sides. */
    private record Rig(ClientMain client, ServerPlayer player, TestVehicle server, Entity onClient) {
        /**
         * Disconnects the client first, then removes the vehicle by its server id; it runs in the
         * tests' finally blocks and when mounting fails inside ride.
         */
        void leave() throws Exception {
            client.console("disconnect");
            RunningMod.console("remove " + server.getId());
        }
    }

    private static MinecraftServer srv() throws Exception { return RunningMod.server().server; }

    /**
     * Runs the supplier on the server thread and waits at most five seconds, so a stuck task fails
     * the test with TimeoutException instead of hanging it.
     */
    private static <T> T onServer(Supplier<T> s) throws Exception { return srv().submit(s).get(5, TimeUnit.SECONDS); }

    private static <T> T onClient(Supplier<T> s) throws Exception { return MC.submit(s).get(5, TimeUnit.SECONDS); }

    /**
     * Polls every 10 ms until c returns true; once five seconds have passed, the next false result
     * fails with the label. An exception thrown by c ends the wait at once.
     */
    private static void await(String what, Callable<Boolean> c) throws Exception {
        for (long until = System.currentTimeMillis() + 5000; !c.call(); Thread.sleep(10))
            if (System.currentTimeMillis() > until) fail("timed out: " + what);
    }

    /**
     * Spawns through the server console at the player's position moved dx along x, and passes
     * velocity on as the command's trailing text, empty for none. It waits until the client has
     * the entity too, then returns the server's copy.
     */
    private static Entity spawnNear(ServerPlayer p, String type, double dx, String velocity) throws Exception {
        Vec3 at = onServer(p::position);
        String out = RunningMod.console(String.format(Locale.ROOT, "spawn %s %.2f %.2f %.2f %s", type, at.x + dx, at.y, at.z, velocity));
        // The id has to end the reply, because everything after "id=" is parsed as the number, so
        // a reply ending "id=42" gives 42.
        int id = Integer.parseInt(out.trim().substring(out.indexOf("id=") + 3));
        await("client sees " + id, () -> onClient(() -> MC.level != null && MC.level.getEntity(id) != null));
        return srv().overworld().getEntity(id);
    }

    private static Entity clientEntity(int id) throws Exception { return onClient(() -> MC.level.getEntity(id)); }

    /**
     * Only the mounting step is guarded: if the ride command or the wait fails, the client is
     * disconnected and the vehicle removed before the error is rethrown.
     */
    private static Rig ride(String name) throws Exception {
        ClientMain c = RunningMod.join(name);
        ServerPlayer p = srv().getPlayerList().getPlayerByName(name);
        TestVehicle v = (TestVehicle) spawnNear(p, EntityType.getKey(TestVehicle.TYPE).toString(), 1, "");
        Rig r = new Rig(c, p, v, clientEntity(v.getId()));
        try {
            c.console("ride " + v.getId());
            // The client counts as riding only when its own player's vehicle is the client copy of
            // this entity, compared by identity.
            await("riding", () -> onClient(() -> MC.player.getVehicle() == r.onClient));
        } catch (Throwable t) {
            r.leave();
            throw t;
        }
        return r;
    }

    /**
     * Reads a key's private override by reflection; the tests take NaN to mean that no override is
     * set.
     */
    static double override(NcSettings.Key k) throws Exception {
        Field f = NcSettings.Key.class.getDeclaredField("override");
        f.setAccessible(true);
        return f.getDouble(k);
    }

    private static long counter(String key) { return TnMetrics.counter(key).get(); }

    /**
     * The snap value must arrive with the login, follow each change made on the server, and be
     * cleared once the client leaves. Each step waits instead of asserting, because the sync
     * crosses the network.
     */
    @Test
    void settingsComeOnLoginFollowChangesAndGoOnLeaving() throws Exception {
        ClientMain c = RunningMod.join("Cfg");
        // The test expects 16 at the start and sets it back to 16 before disconnecting, so a rerun
        // starts from the same value.
        await("login sync", () -> override(NcSettings.SNAP) == 16.0);
        RunningMod.console("/tnnet set client.smooth.snap 40");
        await("change broadcast", () -> override(NcSettings.SNAP) == 40.0);
        RunningMod.console("/tnnet set client.smooth.snap 16");
        await("change back", () -> override(NcSettings.SNAP) == 16.0);
        c.console("disconnect");
        await("overrides dropped", () -> Double.isNaN(override(NcSettings.SNAP)));
    }

    /**
     * First checks that one input reaches the vehicle, TnVehicles.driverInput and lastSeq with the
     * same quantized values and sequence. It then lowers the rate to 10 and sends 30 inputs at
     * once.
     */
    @Test
    void inputReachesTheVehicleAndFloodsAreDropped() throws Exception {
        Rig r = ride("Driver");
        try {
            int seq = onClient(() -> TnClientVehicles.sendInput(r.onClient, 0.5F, -1F, 0.3F, 1F, 5));
            // The wait ends only when the last stored input carries this seq, so an older input
            // left in the list cannot end it.
            await("input stored", () -> !r.server.inputs.isEmpty() && r.server.inputs.get(r.server.inputs.size() - 1).seq() == seq);
            // The input is compared after quantized(), because the stored input is the quantized
            // one and the raw floats would not match it.
            TnVehicleInput want = new TnVehicleInput(seq, 0.5F, -1F, 0.3F, 1F, 5, false, 0, 0).quantized();
            assertEquals(want, r.server.inputs.get(r.server.inputs.size() - 1));
            assertEquals(want, onServer(() -> TnVehicles.driverInput(r.server)));
            assertEquals(seq, onServer(() -> TnVehicles.lastSeq(r.server, r.player)));

            RunningMod.console("/tnnet set client.vehicle.input_rate 10");
            await("rate applied", () -> override(NcSettings.INPUT_RATE) == 10.0); // client and server share NcSettings here
            // The counters are global and may already be non-zero, so the test measures from this
            // baseline.
            long accepted = counter("client.inputs_accepted"), dropped = counter("client.inputs_dropped");
            onClient(() -> {
                for (int i = 0; i < 30; i++) TnClientVehicles.sendInput(r.onClient, 0, 0, 0, 1, 0);
                return null;
            });
            // All 30 inputs must be counted as either accepted or dropped before the share is
            // checked; at least 15 dropped means at most 15 got through at a rate of 10.
            await("flood dropped", () -> counter("client.inputs_accepted") + counter("client.inputs_dropped") >= accepted + dropped + 30);
            assertTrue(counter("client.inputs_dropped") - dropped >= 15, "a burst over the rate is dropped");
            String stats = RunningMod.console("/tnnet stats");
            assertTrue(stats.contains("client.inputs_dropped = " + counter("client.inputs_dropped")), stats);
        } finally {
            RunningMod.console("/tnnet set client.vehicle.input_rate 40");
            r.leave();
        }
    }

    /**
     * Runs once with smoothing on and once with it off. Each pass gives the server vehicle an x
     * velocity of 0.2, waits 20 on the client, and checks that a track exists only while smoothing
     * is on and that the client copy stays within 1.5 of the server's x.
     */
    @Test
    void stateFromTheServerPlacesTheRiddenVehicleSmoothedOrLerped() throws Exception {
        Rig r = ride("Rider");
        try {
            for (String smooth : new String[] {"1", "0"}) {
                RunningMod.console("/tnnet set client.smooth.enabled " + smooth);
                RunningMod.console("vel " + r.server.getId() + " 0.2 0 0");
                r.client.console("wait 20");
                assertEquals(smooth.equals("1") ? 1 : 0, SmoothingManager.tracked(), "track only while smoothing is on");
                double serverX = onServer(r.server::getX), clientX = onClient(r.onClient::getX);
                assertTrue(Math.abs(serverX - clientX) < 1.5, "client " + clientX + " follows server " + serverX);
                // Stops the vehicle so that the second pass starts from rest.
                RunningMod.console("vel " + r.server.getId() + " 0 0 0");
            }
        } finally {
            RunningMod.console("/tnnet set client.smooth.enabled 1");
            r.leave();
        }
    }

    /**
     * The drone type is registered for smoothing and the plain type is not. Both are spawned
     * moving at 0.1 on x, and only the drone may get a track, skip vanilla lerping and still move.
     */
    @Test
    void ordinaryMovesOfInScopeEntitiesGoToTheTrack() throws Exception {
        EntityType<?> drone = EntityType.getOrRegisterPlain(ResourceLocation.fromNamespaceAndPath("tntest", "drone"));
        TnClientVehicles.registerSmoothed(drone);
        ClientMain c = RunningMod.join("Watcher");
        ServerPlayer p = srv().getPlayerList().getPlayerByName("Watcher");
        Entity d = spawnNear(p, "tntest:drone", 2, "0.1 0 0");
        Entity plain = spawnNear(p, "tntest:plain", 3, "0.1 0 0");
        try {
            // x0 is read right after the client first sees the drone, so the 0.3 check measures
            // only the movement during the wait.
            double x0 = clientEntity(d.getId()).getX();
            c.console("wait 10");
            Entity cd = clientEntity(d.getId()), cp = clientEntity(plain.getId());
            assertEquals(1, SmoothingManager.tracked(), "only the in-scope entity has a track");
            assertEquals(0, onClient(cd::lerpSteps), "vanilla interpolation skipped");
            assertTrue(onClient(cd::getX) > x0 + 0.3, "smoothing moves it");
            assertTrue(onClient(cp::lerpSteps) > 0, "an out-of-scope entity lerps as before");
        } finally {
            c.console("disconnect");
            RunningMod.console("remove " + d.getId());
            RunningMod.console("remove " + plain.getId());
        }
    }

    /**
     * Puts tntest:crate in a datapack smoothed tag and reloads, then checks that a client joining
     * afterwards tracks crates. The finally block deletes the file and reloads again, so the tag
     * does not carry over.
     */
    @Test
    void typesInTheServersSmoothedTagAreSmoothedOnTheClient() throws Exception {
        Path tag = RunningMod.dir().resolve("world/datapacks/test/data/tnnet/tags/entity_type/smoothed.json");
        Files.createDirectories(tag.getParent());
        Files.writeString(tag, "{\"values\": [\"tntest:crate\"]}");
        RunningMod.console("/reload");
        BuiltInRegistries.ENTITY_TYPE.resetTags(); // one registry in this JVM: the client's tags come with joining
        ClientMain c = RunningMod.join("Crates");
        Entity crate = spawnNear(srv().getPlayerList().getPlayerByName("Crates"), "tntest:crate", 2, "0.1 0 0");
        try {
            c.console("wait 5");
            assertEquals(1, SmoothingManager.tracked(), "the tagged type has a track");
            assertEquals(0, onClient(clientEntity(crate.getId())::lerpSteps), "vanilla interpolation skipped");
        } finally {
            c.console("disconnect");
            RunningMod.console("remove " + crate.getId());
            Files.delete(tag);
            RunningMod.console("/reload");
        }
    }

    /**
     * Sends state only every 10 ticks, then sends three inputs while no ack can arrive, so the
     * client's predicted yaw offset and roll build up. After 25 idle inputs the acks must have
     * removed the offset.
     */
    @Test
    void visualOffsetBuildsUpUntilTheServerAcks() throws Exception {
        Rig r = ride("Pilot");
        try {
            RunningMod.console("/tnnet set client.vehicle.state_interval 10");
            await("settings applied", () -> override(NcSettings.STATE_INTERVAL) == 10.0);
            await("a state just sent", () -> r.server().tickCount % 10 == 1); // the next ack is 9 ticks off
            for (int i = 0; i < 3; i++) {
                onClient(() -> TnClientVehicles.sendInput(r.onClient, 0, 0.5F, 1, 0, 0));
                r.client.console("wait 1");
            }
            float[] off = onClient(() -> TnClientVehicles.visualOffset(r.onClient));
            assertTrue(off[0] > 0 && off[1] == 0, "predicted yaw " + off[0]);
            assertTrue(onClient(() -> TnClientVehicles.visualRoll(r.onClient)) > 0);
            for (int i = 0; i < 25; i++) {
                onClient(() -> TnClientVehicles.sendInput(r.onClient, 0, 0, 0, 0, 0));
                r.client.console("wait 1");
            }
            assertEquals(0F, onClient(() -> TnClientVehicles.visualOffset(r.onClient))[0], "acked predictions are gone");
        } finally {
            RunningMod.console("/tnnet set client.vehicle.state_interval 1");
            r.leave();
        }
    }

    /**
     * While the server is authoritative, a client vmove of 5 on x must leave the server position
     * exactly unchanged. After authority is turned off, the client controls the vehicle, and an x
     * set on the client must reach the server exactly.
     */
    @Test
    void clientVehicleMovesCountOnlyWithoutServerAuthority() throws Exception {
        Rig r = ride("Mover");
        try {
            assertFalse(onClient(r.onClient::isControlledByLocalInstance));
            Vec3 at = onServer(r.server::position);
            r.client.console(String.format(Locale.ROOT, "vmove %.2f %.2f %.2f", at.x + 5, at.y, at.z));
            r.client.console("wait 5");
            assertEquals(at, onServer(r.server::position), "ignored while server-authoritative");

            RunningMod.console("/tnnet set client.vehicle.server_auth 0");
            await("client drives", () -> onClient(r.onClient::isControlledByLocalInstance));
            onClient(() -> { r.onClient.setPos(at.x + 4, at.y, at.z); return null; });
            await("server follows the client", () -> onServer(r.server::getX) == at.x + 4);
        } finally {
            RunningMod.console("/tnnet set client.vehicle.server_auth 1");
            r.leave();
        }
    }

    /**
     * After one input the server holds a rate bucket keyed by the player's UUID, and the client
     * holds a track and a roll. After leave, the bucket, track, roll and server_auth override must
     * all be gone.
     */
    @Test
    void leavingDropsTheBucketTracksVisualStateAndOverrides() throws Exception {
        Rig r = ride("Leaver");
        // BUCKETS is private and is read by reflection; the map is only queried inside onServer.
        Field f = VehicleServer.class.getDeclaredField("BUCKETS");
        f.setAccessible(true);
        Map<?, ?> buckets = (Map<?, ?>) f.get(null);
        try {
            onClient(() -> TnClientVehicles.sendInput(r.onClient, 0, 1, 1, 0, 0));
            await("bucket", () -> onServer(() -> buckets.containsKey(r.player.getUUID())));
            r.client.console("wait 2");
            assertEquals(1, SmoothingManager.tracked());
            assertFalse(Float.isNaN(onClient(() -> TnClientVehicles.visualRoll(r.onClient))));
        } finally {
            r.leave();
        }
        // These checks run only when the body passed, after leave() has already run in the finally
        // block.
        await("bucket gone", () -> onServer(() -> !buckets.containsKey(r.player.getUUID())));
        assertEquals(0, SmoothingManager.tracked());
        assertTrue(Float.isNaN(TnClientVehicles.visualRoll(r.onClient)));
        assertTrue(Double.isNaN(override(NcSettings.SERVER_AUTH)));
    }
}
