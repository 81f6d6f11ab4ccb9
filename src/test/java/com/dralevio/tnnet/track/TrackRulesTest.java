/*
 * Checks the rules the track jobs rest on, mostly by calling the mod classes directly against the
 * running server's overworld. The tests cover rate bands, batch sizing, move summing, payload
 * codecs and their limits, value packing and a per-watcher rate gate fed by hand one tick at a
 * time. They also cover far-point selection, zlib retuning and the far extension APIs. Only the
 * selection test joins a client. Tests that change settings restore the defaults in finally
 * blocks, since the server is shared.
 */
package com.dralevio.tnnet.track;

import static com.dralevio.tnnet.track.TrackFixture.remove;
import static com.dralevio.tnnet.track.TrackFixture.spawn;
import static com.dralevio.tnnet.track.TrackFixture.step;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevio.tnnet.RunningMod;
import com.dralevio.tnnet.api.TnSettings;
import com.dralevio.tnnet.track.client.FarExtensionsClient;
import com.dralevio.tnnet.track.client.FarPoints;
import com.dralevio.tnnet.track.net.FarPointsPayload;
import com.dralevio.tnnet.track.net.MoveBatchPayload;
import com.mojang.authlib.GameProfile;

import host.ClientMain;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.CompressionEncoder;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** The rules the track jobs rest on. */
class TrackRulesTest {

    private static ServerLevel level() throws Exception { return RunningMod.server().server.overworld(); }

    /**
     * Built directly and never added to the level; the id comes from the entity constructor and
     * the position from moveTo.
     */
    private static Entity missile(double x, double z) throws Exception {
        Entity e = new TrackFixture.Missile(TrackFixture.MISSILE, level());
        e.moveTo(x, -58, z, 0, 0);
        return e;
    }

    @Test
    void rateBands() throws Exception {
        // The pinned cases fit 20 divided by the rate, rounded up and at least 1: 20/4 = 5, 20/3 ≈
        // 6.67 gives 7, 25 Hz gives 1, 0 Hz a cap of 400 and NaN 1.
        assertEquals(1, TrackSettings.intervalForHz(20));
        assertEquals(1, TrackSettings.intervalForHz(25));
        assertEquals(5, TrackSettings.intervalForHz(4));
        assertEquals(7, TrackSettings.intervalForHz(3));
        assertEquals(400, TrackSettings.intervalForHz(0));
        assertEquals(1, TrackSettings.intervalForHz(Double.NaN));
        // trackedInterval takes a squared distance, so 100 * 100 means 100 blocks.
        assertEquals(1, Rate.trackedInterval(100 * 100)); // near (128): 20 Hz
        assertEquals(2, Rate.trackedInterval(200 * 200)); // mid (500): 10 Hz
        assertEquals(5, Rate.trackedInterval(600 * 600)); // beyond: 4 Hz
        TnSettings.set("track.rate.near.dist", 256);
        // With near above mid, 200 blocks falls inside near and 300 lies past both, so no distance
        // reaches the mid band.
        TnSettings.set("track.rate.mid.dist", 64); // crossed: the mid band is empty
        try {
            assertEquals(1, Rate.trackedInterval(200 * 200));
            assertEquals(5, Rate.trackedInterval(300 * 300));
        } finally {
            TnSettings.set("track.rate.near.dist", 128);
            TnSettings.set("track.rate.mid.dist", 500);
        }
    }

    @Test
    void batchSizingAndVarInts() {
        // VarInts carry 7 bits a byte, so 127 fits in one, 300 needs two, and -1, read as unsigned
        // 32 bits, needs all five.
        assertEquals(1, BatchSizing.varIntBytes(0));
        assertEquals(1, BatchSizing.varIntBytes(127));
        assertEquals(2, BatchSizing.varIntBytes(300));
        assertEquals(5, BatchSizing.varIntBytes(Integer.MAX_VALUE));
        assertEquals(5, BatchSizing.varIntBytes(-1));
        assertFalse(BatchSizing.shouldBatch(1, 500, 0, 1, 0)); // never fewer than two
        assertFalse(BatchSizing.shouldBatch(3, 500, 0, 4, 0)); // below min records
        assertFalse(BatchSizing.shouldBatch(10, -1, 0, 2, 0)); // a record that cannot be sized
        assertFalse(BatchSizing.shouldBatch(10, 90, 0, 2, 128)); // below min bytes
        assertTrue(BatchSizing.shouldBatch(12, 108, 128, 4, 128)); // 19 + 1 + 108 reaches the zlib threshold
        // Eleven 99-byte records give 19 + 1 + 99 = 119, short of the 128 threshold, so this case
        // is refused.
        assertFalse(BatchSizing.shouldBatch(11, 99, 128, 4, 0));
        assertFalse(BatchSizing.shouldBatch(10, 200, -1, 2, 0)); // uncompressed: frame not smaller
        assertTrue(BatchSizing.shouldBatch(30, 270, -1, 2, 0)); // 292 < 300
    }

    @Test
    void relativeMovesSumAndStopFittingPastAShort() {
        RelativeMovement m = new RelativeMovement();
        m.add((short) 30000, (short) 5, (short) -7, true, (byte) 1, (byte) 2, true, false);
        m.add((short) 99, (short) 99, (short) 99, false, (byte) 9, (byte) 9, false, true); // no move, no turn
        // The second call's false flags keep its 99s out, leaving x at 30000 and yaw at 1, yet its
        // last flag still turns onGround on.
        assertTrue(m.fits() && m.position && m.rotation && m.onGround);
        assertEquals(30000, m.x);
        assertEquals(5, m.y);
        assertEquals(1, m.yaw);
        // Moves add while rotation is replaced: x becomes 40000, past the short limit of 32767, so
        // the sum no longer fits; yaw becomes 3.
        m.add((short) 10000, (short) 0, (short) 0, true, (byte) 3, (byte) 4, true, false);
        assertEquals(40000, m.x);
        assertEquals(3, m.yaw);
        assertFalse(m.fits());
    }

    @Test
    void payloadCodecsRoundTripAndRefuseBadInput() throws Exception {
        Entity e = missile(1.5, 2.5);
        // Six packet kinds for one entity; decoding must return the same kinds in the same order.
        List<Packet<?>> ps = List.of(new ClientboundMoveEntityPacket.Pos(e.getId(), (short) 1, (short) 2, (short) 3, true),
                new ClientboundMoveEntityPacket.PosRot(e.getId(), (short) -1, (short) 0, (short) 4, (byte) 5, (byte) 6, false),
                new ClientboundMoveEntityPacket.Rot(e.getId(), (byte) 7, (byte) 8, true), new ClientboundTeleportEntityPacket(e),
                new ClientboundSetEntityMotionPacket(e), new ClientboundRotateHeadPacket(e, (byte) 9));
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        MoveBatchPayload.CODEC.encode(buf, new MoveBatchPayload(ps));
        List<Packet<?>> back = MoveBatchPayload.CODEC.decode(buf).packets();
        for (int i = 0; i < ps.size(); i++) assertEquals(MoveBatchPayload.kindOf(ps.get(i)), MoveBatchPayload.kindOf(back.get(i)));
        assertEquals(4, ((ClientboundMoveEntityPacket) back.get(1)).getZa());
        assertEquals(e.getId(), ((ClientboundTeleportEntityPacket) back.get(3)).getId());
        // The decoder must consume exactly what the encoder wrote.
        assertEquals(0, buf.readableBytes());
        // A count of 5000 with nothing behind it and two short bodies must each raise
        // DecoderException instead of reading past the data.
        assertThrows(DecoderException.class, () -> MoveBatchPayload.CODEC.decode(bytes(5000)));
        assertThrows(DecoderException.class, () -> MoveBatchPayload.CODEC.decode(bytes(1, 6, 0, 0)));
        assertThrows(DecoderException.class, () -> MoveBatchPayload.CODEC.decode(bytes(2, 0, 0)));

        // Two points around origin (10, -60, 300), each with three offset shorts and three
        // velocity bytes, plus one removed id.
        FarPointsPayload p = new FarPointsPayload(true, 10, -60, 300, new int[]{7, 300}, new byte[]{4, 2},
                new short[]{1, 2, 3, -4, -5, -6}, new byte[]{1, 0, -1, 0, 8, 0}, new int[]{9});
        buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        FarPointsPayload.CODEC.encode(buf, p);
        FarPointsPayload q = FarPointsPayload.CODEC.decode(buf);
        assertTrue(q.clear());
        assertArrayEquals(p.ids(), q.ids());
        assertArrayEquals(p.types(), q.types());
        assertArrayEquals(p.rel(), q.rel());
        assertArrayEquals(p.vel(), q.vel());
        assertArrayEquals(p.removed(), q.removed());
        // Offsets are eighths of a block from the origin, so point 1's z offset of -6 gives 300 -
        // 0.75 = 299.25.
        assertEquals(300 - 6 / 8.0, q.abs(1, 2));
        // An origin x of 40 000 000 and a count of 1025 are refused, and a count of 2 with no
        // point data is truncated.
        assertThrows(DecoderException.class, () -> FarPointsPayload.CODEC.decode(far(0, 40_000_000, 0, 0, 0)));
        assertThrows(DecoderException.class, () -> FarPointsPayload.CODEC.decode(far(0, 0, 0, 0, 1025)));
        assertThrows(DecoderException.class, () -> FarPointsPayload.CODEC.decode(far(0, 0, 0, 0, 2))); // truncated
        RegistryFriendlyByteBuf badType = far(0, 0, 0, 0, 1);
        // One point with id 5 and type byte 8, then nine zero bytes (one point's three shorts and
        // three velocity bytes) and a zero; the type 8 must be refused.
        badType.writeVarInt(5);
        badType.writeByte(8).writeZero(9).writeByte(0);
        assertThrows(DecoderException.class, () -> FarPointsPayload.CODEC.decode(badType));
        RegistryFriendlyByteBuf badRemoved = far(0, 0, 0, 0, 0);
        // A header with no points, then 4097 removed ids, must be refused.
        badRemoved.writeVarInt(4097);
        assertThrows(DecoderException.class, () -> FarPointsPayload.CODEC.decode(badRemoved));
    }

    /**
     * Writes a VarInt count followed by raw bytes, to feed malformed batch input to the decoder.
     */
    private static RegistryFriendlyByteBuf bytes(int count, int... rest) {
        RegistryFriendlyByteBuf b = new RegistryFriendlyByteBuf(Unpooled.buffer());
        b.writeVarInt(count);
        for (int r : rest) b.writeByte(r);
        return b;
    }

    /**
     * Writes the far-points header: a flag byte, three int origin coordinates and a VarInt point
     * count, with no point data.
     */
    private static RegistryFriendlyByteBuf far(int flags, int ox, int oy, int oz, int count) {
        RegistryFriendlyByteBuf b = new RegistryFriendlyByteBuf(Unpooled.buffer());
        b.writeByte(flags).writeInt(ox).writeInt(oy).writeInt(oz);
        b.writeVarInt(count);
        return b;
    }

    @Test
    void packedPositionsAndVelocities() {
        // Positions pack as eighths of a block from the origin: (100.3 - 96) * 8 = 34.4 gives 34,
        // and ±5000 blocks overflow the short and clamp to its limits.
        assertEquals(34, FarPointsPayload.packPos(100.3, 96));
        assertEquals(Short.MAX_VALUE, FarPointsPayload.packPos(5096, 96));
        assertEquals(Short.MIN_VALUE, FarPointsPayload.packPos(-5000, 0));
        // Velocities pack at 4 steps per unit and clamp to a byte: 1.1 * 4 = 4.4 gives 4, which
        // unpacks to 1.0, and 40 * 4 = 160 clamps to 127.
        assertEquals(4, FarPointsPayload.packVel(1.1));
        assertEquals(127, FarPointsPayload.packVel(40));
        assertEquals(-128, FarPointsPayload.packVel(-40));
        assertEquals(1.0, FarPointsPayload.unpackVel((byte) 4));
    }

    /** A far watcher (interval 5) fed packets by hand, one tick at a time. */
    @Test
    void rateGateDefersSumsCatchesUpAndLetsTeleportsThrough() throws Exception {
        MinecraftServer srv = RunningMod.server().server;
        ServerPlayer viewer = new ServerPlayer(srv, level(), new GameProfile(UUID.randomUUID(), "Viewer"));
        List<Packet<?>> sent = new ArrayList<>();
        // The fake connection records what the gate releases, so sent.size() counts the packets
        // let through.
        ServerPlayerConnection conn = new ServerPlayerConnection() {
            @Override public ServerPlayer getPlayer() { return viewer; }
            @Override public void send(Packet<?> packet) { sent.add(packet); }
        };
        Entity e = missile(0.5, 100.5);
        // The tracked entity has a null server entity and a watcher set holding only the fake
        // connection.
        TrackedEntityAccess te = new TrackedEntityAccess() {
            @Override public Entity tnnet$entity() { return e; }
            @Override public ServerEntity tnnet$serverEntity() { return null; }
            @Override public Set<ServerPlayerConnection> tnnet$seenBy() { return Set.of(conn); }
        };
        TrackState ts = new TrackState(level());
        ChunkMapAccess map = (ChunkMapAccess) level().getChunkSource().chunkMap;
        // The missile at z 100.5 lies past mid at 64, so the watcher gets interval 5; with
        // batching off, packets are released one by one.
        TnSettings.set("track.rate.near.dist", 32);
        TnSettings.set("track.rate.mid.dist", 64);
        TnSettings.set("track.batch.enabled", 0);
        try {
            long catchup = TrackState.M_CATCHUP.get();
            tick(ts, map, te, pos(e, 4096));                   // 1: due, sent
            tick(ts, map, te, pos(e, 4096));                   // 2: deferred, summed
            // The teleport supersedes the move summed at tick 2, which is why ticks 4 to 6 owe
            // nothing and count no catch-up.
            tick(ts, map, te, new ClientboundTeleportEntityPacket(e)); // 3: a teleport goes at once
            assertEquals(2, sent.size());
            assertInstanceOf(ClientboundTeleportEntityPacket.class, sent.get(1));
            for (int t = 4; t <= 6; t++) tick(ts, map, te);   // nothing owed: no catch-up
            assertEquals(catchup, TrackState.M_CATCHUP.get());
            tick(ts, map, te, pos(e, 8));                      // 7: due since tick 1
            assertEquals(3, sent.size());
            tick(ts, map, te, pos(e, 100));                    // 8..11 deferred: summed moves, owed motion and head
            tick(ts, map, te, pos(e, 200), new ClientboundSetEntityMotionPacket(e));
            tick(ts, map, te, new ClientboundRotateHeadPacket(e, (byte) 3));
            tick(ts, map, te);
            assertEquals(3, sent.size());
            tick(ts, map, te, pos(e, 300));                    // 12: due; one catch-up
            assertEquals(6, sent.size());
            assertInstanceOf(ClientboundSetEntityMotionPacket.class, sent.get(3));
            assertInstanceOf(ClientboundRotateHeadPacket.class, sent.get(4));
            // The moves of ticks 8, 9 and 12 come out as one packet with xa 100 + 200 + 300 = 600,
            // after the owed motion and head packets.
            assertEquals(600, ((ClientboundMoveEntityPacket) sent.get(5)).getXa());
            tick(ts, map, te, pos(e, 5));                      // 13: deferred; sent by endTick of 17
            for (int t = 14; t <= 17; t++) tick(ts, map, te);
            assertEquals(7, sent.size());
            assertEquals(5, ((ClientboundMoveEntityPacket) sent.get(6)).getXa());
            // Catch-ups count at tick 12 and at the flush of tick 17; tick 7 carried nothing owed.
            assertEquals(catchup + 2, TrackState.M_CATCHUP.get());
        } finally {
            TnSettings.set("track.rate.near.dist", 128);
            TnSettings.set("track.rate.mid.dist", 500);
            TnSettings.set("track.batch.enabled", 1);
        }
    }

    private static Packet<?> pos(Entity e, int dx) {
        return new ClientboundMoveEntityPacket.Pos(e.getId(), (short) dx, (short) 0, (short) 0, false);
    }

    /**
     * Mirrors one server tick: beginTick, each packet through onBroadcast, which must claim it,
     * then endTick, where due or owed data is released.
     */
    private static void tick(TrackState ts, ChunkMapAccess map, TrackedEntityAccess te, Packet<?>... packets) {
        ts.beginTick();
        for (Packet<?> p : packets) assertTrue(ts.onBroadcast(te, p));
        ts.endTick(map);
    }

    @Test
    void farSelectionKeepsTheNearestInRangeUpToTheCapAndSkipsPredictedPoints() throws Exception {
        ClientMain c = RunningMod.join("Selector");
        // Ten missiles at z 140 to 230 exceed the cap of 8; one lies beyond range at 270, and one
        // at 40 is close enough to be tracked.
        TnSettings.set("track.far.max", 8);
        TnSettings.set("track.far.range", 256);
        int[] ring = new int[10];
        for (int i = 0; i < 10; i++) ring[i] = spawn("missile", 0, 140 + 10 * i, 0);
        int beyond = spawn("missile", 0, 270, 0), tracked = spawn("missile", 0, 40, 0), rider = spawn("missile", 5, 150, 0);
        ServerLevel level = level();
        // startRiding runs on the server thread and get waits for it; the rider then gets no point
        // although it is among the nearest.
        RunningMod.server().server.submit(() -> level.getEntity(rider).startRiding(level.getEntity(ring[9]))).get();
        try {
            // invalidate sets the level's dirty flag, which takeDirty reports once.
            FarExtensions.invalidate(level);
            step(15);
            c.console("wait 3");
            // Only the eight nearest of the ring get points; the cap cuts ring[8] and ring[9].
            for (int i = 0; i < 8; i++) assertNotNull(FarPoints.get(ring[i]), "point " + i);
            for (int id : new int[]{ring[8], ring[9], beyond, tracked, rider}) assertNull(FarPoints.get(id), "no point " + id);
            long skipped = TrackState.M_FAR_SKIPPED.get();
            step(20);
            assertTrue(TrackState.M_FAR_SKIPPED.get() > skipped, "still points are predicted, not re-sent");
            // A new z velocity of 1 on ring[0] must reach the client's point within a few ticks.
            RunningMod.console("vel " + ring[0] + " 0 0 1");
            step(8);
            c.console("wait 3");
            assertEquals(1.0, FarPoints.get(ring[0]).vz());
        } finally {
            TnSettings.set("track.far.max", 40);
            TnSettings.set("track.far.range", 2000);
            remove(ring);
            remove(beyond, tracked, rider);
            c.console("disconnect");
        }
    }

    @Test
    void zlibThresholdIsWhatWasTunedAndMemoryConnectionsAreLeftAlone() throws Exception {
        MinecraftServer srv = RunningMod.server().server;
        // Both encoders start at 256; the second connection calls itself a memory connection and
        // must be left untuned.
        CompressionEncoder enc = new CompressionEncoder(256), memEnc = new CompressionEncoder(256);
        ServerPlayer p = player(srv, new Connection(PacketFlow.SERVERBOUND), enc);
        ServerPlayer mem = player(srv, new Connection(PacketFlow.SERVERBOUND) {
            @Override public boolean isMemoryConnection() { return true; }
        }, memEnc);
        // Before apply, thresholdFor returns the fallback for a network player and -1 for a memory
        // one.
        assertEquals(77, ZlibTuner.thresholdFor(p, 77)); // not tuned yet
        assertEquals(-1, ZlibTuner.thresholdFor(mem, 77));
        ZlibTuner.apply(srv, p);
        ZlibTuner.apply(srv, mem);
        ((EmbeddedChannel) p.connection.getConnection().channel()).runPendingTasks();
        ((EmbeddedChannel) mem.connection.getConnection().channel()).runPendingTasks();
        // apply's change runs only once the channel's pending tasks run; after that the player
        // reports 128 and its encoder has threshold 128 at level 4, while the memory encoder keeps
        // 256 and -1.
        assertEquals(128, ZlibTuner.thresholdFor(p, 77));
        assertEquals(128, enc.getThreshold());
        assertEquals(4, enc.getLevel());
        assertEquals(256, memEnc.getThreshold());
        assertEquals(-1, memEnc.getLevel());
    }

    private static ServerPlayer player(MinecraftServer srv, Connection conn, CompressionEncoder enc) throws Exception {
        // The compress handler sits ahead of the Connection; building the game listener makes it
        // the player's connection, so p.connection leads to this channel.
        EmbeddedChannel ch = new EmbeddedChannel();
        ch.pipeline().addLast("compress", enc);
        ch.pipeline().addLast("packet_handler", conn);
        // The channel id keeps each player's name distinct.
        ServerPlayer sp = new ServerPlayer(srv, level(), new GameProfile(UUID.randomUUID(), "Z" + ch.id()));
        new ServerGamePacketListenerImpl(srv, conn, sp, (a, b) -> { });
        return sp;
    }

    @Test
    void farApisClassifyProvideAndClaim() throws Exception {
        Entity far = missile(0.5, 300), near = missile(0.5, 50), off = missile(0.5, 900), bomb = missile(3, 3);
        assertEquals(FarType.MISSILE, FarType.of(far));
        assertEquals(FarType.PLAYER, FarType.of(new ServerPlayer(RunningMod.server().server, level(), new GameProfile(UUID.randomUUID(), "Typed"))));
        // Classification goes by class, so an Entity built with the MISSILE type but not of the
        // Missile class is NONE.
        assertEquals(FarType.NONE, FarType.of(new Entity(TrackFixture.MISSILE, level())));
        assertEquals("drone", FarType.name(FarType.DRONE));
        // Unknown type bytes name as none instead of failing.
        assertEquals("none", FarType.name((byte) 42));
        assertTrue(FarType.isVehicleLike(FarType.SHIP) && !FarType.isVehicleLike(FarType.PLAYER));

        List<List<Entity>> got = new ArrayList<>();
        FarExtensions.register(new FarExtensions.Provider() { // fails for one entity: the others still run
            @Override public boolean accepts(Entity e) { if (e == bomb) throw new IllegalStateException("boom"); return false; }
            @Override public void send(ServerPlayer p, long tick, List<Entity> l) { }
        });
        FarExtensions.register(new FarExtensions.Provider() {
            @Override public boolean accepts(Entity e) { return e != bomb; }
            @Override public void send(ServerPlayer p, long tick, List<Entity> l) { got.add(l); }
        });
        ServerPlayer viewer = new ServerPlayer(RunningMod.server().server, level(), new GameProfile(UUID.randomUUID(), "Emit"));
        // The 4 matches the array length, 500 keeps off at z 900 out, and the last number caps the
        // list, as the second call with 1 shows.
        FarExtensions.emit(viewer, 1, new Entity[]{bomb, far, off, near}, 4, 500, 8);
        assertEquals(List.of(near, far), got.get(got.size() - 1)); // in range, nearest first
        FarExtensions.emit(viewer, 2, new Entity[]{far, near}, 2, 500, 1);
        assertEquals(List.of(near), got.get(got.size() - 1)); // capped
        // clear reaches the provider as an empty list for the viewer.
        FarExtensions.clear(viewer, 3);
        assertEquals(List.of(), got.get(got.size() - 1));
        FarExtensions.invalidate(level());
        // After invalidate the flag reads true once and is reset by the read.
        assertTrue(FarExtensions.takeDirty(level()));
        assertFalse(FarExtensions.takeDirty(level()));

        // A client claim is a predicate on entity ids, and managed asks each registered predicate.
        FarExtensionsClient.register(id -> id == -12345);
        assertTrue(FarExtensionsClient.managed(-12345));
        assertFalse(FarExtensionsClient.managed(-54321));
    }
}
