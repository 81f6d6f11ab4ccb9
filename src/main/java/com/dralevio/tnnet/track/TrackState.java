/*
 * Sits between a tracked entity's outgoing move, motion, head-rotation and teleport packets and
 * the players watching it, on the server thread of one level. onBroadcast either hands a packet
 * back to vanilla or takes it over: per entity and connection it throttles by distance, folds
 * skipped relative moves into a running sum, records owed updates as dirty bits, and queues what
 * it sends into per-connection batches. endTick then sends owed updates that have come due, builds
 * and sends the far-entity point cloud, and finally packs each connection's queue into batch
 * payloads. beginTick must run first each tick, because onBroadcast only intercepts between
 * beginTick and endTick, on the thread that called beginTick.
 */
package com.dralevio.tnnet.track;

import com.dralevio.tnnet.api.TnLog;
import com.dralevio.tnnet.api.TnMetrics;
import com.dralevio.tnnet.track.net.FarPointsPayload;
import com.dralevio.tnnet.track.net.MoveBatchPayload;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;

/**
 * Per-level (server thread) tracking state: dirty-flag rate limiting, per-player move-packet batching,
 * and the far-entity point cloud.
 */
public final class TrackState {

    /**
     * A single logger for the tracker; loggedError limits it to the first caught failure per
     * TrackState.
     */
    private static final Logger LOG = TnLog.of("track");

    /**
     * Static counters, so every TrackState instance adds to the same process-wide totals.
     */
    static final AtomicLong M_SKIPPED = TnMetrics.counter("track.rate.skipped");
    static final AtomicLong M_CATCHUP = TnMetrics.counter("track.rate.catchup");
    static final AtomicLong M_BATCH_RECORDS = TnMetrics.counter("track.batch.records");
    static final AtomicLong M_BATCH_PACKETS = TnMetrics.counter("track.batch.packets");
    static final AtomicLong M_BATCH_BYPASSED = TnMetrics.counter("track.batch.bypassed_records");
    static final AtomicLong M_FAR_POINTS = TnMetrics.counter("track.far.points");
    static final AtomicLong M_FAR_PACKETS = TnMetrics.counter("track.far.packets");
    static final AtomicLong M_FAR_SKIPPED = TnMetrics.counter("track.far.skipped_predicted");

    // ---- dirty-flag bits for a TrackedEntity that owes a catch-up update ----
    static final int D_POS = 1;
    /**
     * The bits are ORed into TeRate.dirty per connection, so one owed catch-up can cover position,
     * motion and head together; bitFor maps a packet kind to its bit.
     */
    static final int D_MOTION = 1 << 1;
    static final int D_HEAD = 1 << 2;

    /**
     * Rate state for one tracked entity, with per-connection maps keyed by identity, so each
     * watcher has its own send clock, dirty bits and summed moves.
     */
    private static final class TeRate {
        // lastSent defaults to a tick far in the past so a fresh (te, conn) pair is always due.
        final Reference2LongOpenHashMap<ServerPlayerConnection> lastSent = new Reference2LongOpenHashMap<>(4);
        /**
         * Per-connection dirty bits; the map's default value is 0, so a missing key means nothing
         * is owed.
         */
        final Reference2IntOpenHashMap<ServerPlayerConnection> dirty = new Reference2IntOpenHashMap<>(4);
        /** Accumulated RELATIVE move deltas per conn (vanilla encodes a move as a small delta, so moves are
         *  summable). */
        final Reference2ObjectOpenHashMap<ServerPlayerConnection, RelativeMovement> moves
                = new Reference2ObjectOpenHashMap<>(4);
        /** Game tick this entity was last touched by the broadcast path; drives GC of idle entries. */
        long touched;

        /**
         * Half of Long.MIN_VALUE rather than MIN_VALUE, so now - last cannot overflow: for any
         * non-negative tick the difference is a huge positive number and due() returns true.
         */
        TeRate() { lastSent.defaultReturnValue(Long.MIN_VALUE / 2); }

        /**
         * Due when at least interval ticks have passed since the last send, or when a packet
         * already went to this connection in this same tick, so packets of one tick are not split.
         * Example: last 10 and interval 4 give not due at tick 13 (3 < 4) and due at tick 14.
         */
        boolean due(ServerPlayerConnection conn, long now, int interval) {
            long last = lastSent.getLong(conn);
            return last == now || now - last >= interval;
        }
    }

    private final ServerLevel level;
    /**
     * inTick and tickThread gate onBroadcast; gameTime counts beginTick calls and is the clock for
     * all rate, prune and far-point arithmetic here, separate from level.getGameTime().
     */
    private boolean inTick;
    private Thread tickThread;
    private long gameTime;
    /**
     * Set on the first caught failure; later failures in endTick or onBroadcast are then not
     * logged.
     */
    private boolean loggedError;

    /** One rate state per tracked entity in this level (O(tracked), not O(players x tracked)). */
    private final Reference2ObjectOpenHashMap<TrackedEntityAccess, TeRate> rates = new Reference2ObjectOpenHashMap<>();

    /** Pending per-conn move packets, flushed at end-of-tick. */
    private final Reference2ObjectOpenHashMap<ServerPlayerConnection, ArrayList<Packet<?>>> batches
            = new Reference2ObjectOpenHashMap<>();

    /** Far-entity point-cloud candidates, rebuilt by {@link #rescan}. */
    private final List<TrackedEntityAccess> farCandidates = new ArrayList<>();
    /**
     * Ticks until the next candidate rebuild; tickFar counts it down and resets it to FAR_RESCAN,
     * at least 1.
     */
    private int rescanIn;
    /**
     * Per-player record of what the point cloud last sent; entries are dropped when the player
     * disconnects or leaves the level, or all at once when far is switched off.
     */
    private final Reference2ObjectOpenHashMap<ServerPlayer, FarViewer> farViewers = new Reference2ObjectOpenHashMap<>();

    public TrackState(ServerLevel level) { this.level = level; }

    // ---- tick lifecycle (server thread) ----

    public void beginTick() { inTick = true; tickThread = Thread.currentThread(); gameTime++; }

    /**
     * Flushes pending catch-up updates, updates the far point cloud, then flushes the pending batches,
     * in that order.
     */
    public void endTick(ChunkMapAccess map) {
        // flushDirty queues catch-ups into batches, so flushBatches must run after it for them to
        // go out within the same tick.
        try {
            flushDirty();
            tickFar(map);
            flushBatches();
        } catch (Throwable t) { // never let tracker bookkeeping crash the server tick
            // Packets queued during the failed tick are dropped rather than carried into the next
            // tick's flush.
            batches.clear();
            if (!loggedError) { loggedError = true; LOG.error("track end-of-tick failed in {} (further errors are not logged)", level.dimension().location(), t); }
        } finally {
            // Runs even after a failure, closing the interception window so onBroadcast returns
            // false until the next beginTick.
            inTick = false;
        }
    }

    // ---- rate gate / batching ----

    /**
     * Decide the fate of one outgoing packet. Returns {@code true} if our code fully handled it (it was
     * deferred, dropped, or sent here) and the vanilla broadcast must NOT also send it; {@code false} to
     * let vanilla forward it as usual.
     */
    public boolean onBroadcast(TrackedEntityAccess te, Packet<?> packet) {
        // Packets sent outside the tick window or from another thread go to vanilla unchanged,
        // since this state is only touched from the tick thread.
        if (!inTick || Thread.currentThread() != tickThread) return false;
        int kind = MoveBatchPayload.kindOf(packet);
        if (kind < 0) return false; // not a tracked entity move packet
        Entity e = te.tnnet$entity();
        // FarType -1 means the entity is not handled here; type 0 is treated as a player, which
        // has its own rate and batch switches.
        byte type = FarType.of(e);
        if (type == FarType.NONE) return false;
        boolean isPlayer = type == FarType.PLAYER;
        boolean rate = TrackSettings.RATE_ON.on() && (!isPlayer || TrackSettings.RATE_PLAYERS.on());
        boolean batch = TrackSettings.BATCH_ON.on() && (!isPlayer || TrackSettings.BATCH_PLAYERS.on());
        // With both features off for this entity, vanilla sends the packet as usual.
        if (!rate && !batch) return false;

        try {
            TeRate r = null;
            if (rate) {
                r = rates.get(te);
                // Rate state is created on the first intercepted packet and stamped with gameTime
                // so flushDirty can reclaim it once idle.
                if (r == null) { r = new TeRate(); rates.put(te, r); }
                r.touched = gameTime;
            }
            // Every connection currently tracking this entity.
            for (ServerPlayerConnection conn : te.tnnet$seenBy()) {
                if (r != null) {
                    // The send interval comes from this watcher's distance to the entity, so each
                    // connection gets its own cadence.
                    int iv = Rate.trackedInterval(Rate.distSqr(conn.getPlayer(), e));
                    if (!r.due(conn, gameTime, iv)) {
                        // Not due: defer. A relative move is summed; motion and head are re-sent from the
                        // entity's current state at catch-up. A teleport is sent right away.
                        if (packet instanceof ClientboundMoveEntityPacket move) accumulate(r, conn, move);
                        else if (kind == MoveBatchPayload.K_TELEPORT) {
                            // Kind 3 is handled as a teleport: it carries the absolute position,
                            // so the summed deltas and the owed position bit are dropped and the
                            // packet goes out now, while owed motion or head bits stay.
                            r.moves.remove(conn);
                            int left = r.dirty.getInt(conn) & ~D_POS; // teleport supersedes deltas
                            if (left == 0) r.dirty.removeInt(conn); else r.dirty.put(conn, left);
                            send(conn, packet, batch);
                            continue;
                        }
                        // Relative moves reach this line too, after being summed; for example a
                        // skipped head packet (kind 5) sets D_HEAD, to be rebuilt from current
                        // state later.
                        r.dirty.put(conn, r.dirty.getInt(conn) | bitFor(kind));
                        M_SKIPPED.incrementAndGet();
                        continue;
                    }
                    // A due connection restarts its interval from this tick.
                    r.lastSent.put(conn, gameTime);
                    int d = r.dirty.removeInt(conn);
                    if (d != 0) {
                        // Owed updates are merged into or sent before the current packet.
                        M_CATCHUP.incrementAndGet();
                        // Example: dirty is D_POS | D_HEAD and a relative move arrives, so the
                        // move is summed with the skipped ones and replaced by one merged packet;
                        // a fresh head packet goes first, then the merged move. If the current
                        // packet is motion or head instead, the merged move is sent separately
                        // ahead of it.
                        Packet<?> out = packet;
                        if ((d & D_POS) != 0) {
                            if (packet instanceof ClientboundMoveEntityPacket move) {
                                accumulate(r, conn, move);
                                out = mergedMove(r.moves.remove(conn), e);
                            } else if (kind != MoveBatchPayload.K_TELEPORT) {
                                send(conn, mergedMove(r.moves.remove(conn), e), batch);
                            } else {
                                r.moves.remove(conn);
                            }
                        }
                        // Motion and head catch-ups are rebuilt from the entity's current state
                        // and skipped when the current packet is itself that kind (4 or 5), since
                        // it already carries fresh data.
                        if ((d & D_MOTION) != 0 && kind != MoveBatchPayload.K_MOTION) send(conn, new ClientboundSetEntityMotionPacket(e), batch);
                        if ((d & D_HEAD) != 0 && kind != MoveBatchPayload.K_HEAD) send(conn, headPacket(e), batch);
                        send(conn, out, batch);
                        continue;
                    }
                }
                send(conn, packet, batch);
            }
            // Every connection watching the entity has now been served or deferred here, so
            // returning true stops vanilla from sending it again.
            return true;
        } catch (Throwable t) {
            if (!loggedError) { loggedError = true; LOG.error("track broadcast interception failed for {}, falling back to vanilla", e, t); }
            return false;
        }
    }

    private static int bitFor(int kind) {
        // Kinds 4 and 5 map to motion and head; every other kind, relative moves and teleports
        // included, counts as position.
        return kind == MoveBatchPayload.K_MOTION ? D_MOTION : kind == MoveBatchPayload.K_HEAD ? D_HEAD : D_POS;
    }

    /**
     * Adds one skipped relative move into this connection's running sum, creating the sum on first
     * use; RelativeMovement decides how position, rotation and on-ground values combine.
     */
    private static void accumulate(TeRate r, ServerPlayerConnection conn, ClientboundMoveEntityPacket p) {
        RelativeMovement m = r.moves.get(conn);
        if (m == null) { m = new RelativeMovement(); r.moves.put(conn, m); }
        m.add(p.getXa(), p.getYa(), p.getZa(), p.hasPosition(), p.getyRot(), p.getxRot(), p.hasRotation(), p.isOnGround());
    }

    /**
     * The single catch-up move packet for an entity. Uses the accumulated relative deltas when they fit a
     * relative packet; otherwise (or when {@code m} is null) a teleport to the current absolute position.
     */
    private static Packet<?> mergedMove(RelativeMovement m, Entity e) {
        // A null sum means position is owed with no deltas recorded, so a teleport restores the
        // absolute position; the same happens when the sum no longer fits a relative packet.
        if (m == null || !m.fits()) return new ClientboundTeleportEntityPacket(e);
        if (m.position && m.rotation) {
            // Since fits() passed, the summed deltas are narrowed to the short fields of a
            // relative packet, and which parts were summed selects PosRot, Pos or Rot.
            return new ClientboundMoveEntityPacket.PosRot(e.getId(), (short) m.x, (short) m.y,
                    (short) m.z, m.yaw, m.pitch, m.onGround);
        }
        if (m.position) {
            return new ClientboundMoveEntityPacket.Pos(e.getId(), (short) m.x, (short) m.y,
                    (short) m.z, m.onGround);
        }
        return new ClientboundMoveEntityPacket.Rot(e.getId(), m.yaw, m.pitch, m.onGround);
    }

    private static Packet<?> headPacket(Entity e) {
        // Converts head yaw in degrees to the 256-step byte angle: 90 degrees gives floor(64.0) =
        // 64, and 180 gives 128, which the byte cast wraps to -128, the same direction.
        return new ClientboundRotateHeadPacket(e, (byte) Mth.floor(e.getYHeadRot() * 256.0F / 360.0F));
    }

    /**
     * Sends catch-ups whose interval has passed without a new packet from the entity, and reclaims
     * rate state for removed, relocated or idle entities.
     */
    private void flushDirty() {
        if (rates.isEmpty()) return;
        boolean batch = TrackSettings.BATCH_ON.on();
        boolean rateOn = TrackSettings.RATE_ON.on();
        // On every 100th tick, per-connection entries for connections that no longer see the
        // entity are pruned.
        boolean prune = gameTime % 100 == 0;
        for (var it = rates.entrySet().iterator(); it.hasNext(); ) {
            var en = it.next();
            TrackedEntityAccess te = en.getKey();
            TeRate r = en.getValue();
            Entity e = te.tnnet$entity();
            // An entity that was removed or is now in another level loses all of its rate state.
            if (e.isRemoved() || e.level() != level) { it.remove(); continue; }
            var seen = te.tnnet$seenBy();
            // Recomputed from the current settings, so when rate limiting has been turned off a
            // deferred catch-up is flushed on the next tick.
            boolean entityRateOn = rateOn && (FarType.of(e) != FarType.PLAYER || TrackSettings.RATE_PLAYERS.on());
            // Nothing owed: an entry touched at tick 50 is reclaimed from tick 251 on; until then
            // it is only pruned of stale connections.
            if (r.dirty.isEmpty()) {
                // Reclaim entries with no pending catch-up that have not been touched for a while.
                if (gameTime - r.touched > 200) it.remove();
                else if (prune) r.lastSent.keySet().removeIf(c -> !seen.contains(c));
                if (prune) r.moves.keySet().removeIf(c -> !seen.contains(c));
                continue;
            }
            byte type = FarType.of(e);
            // Batching here depends on FarType.isVehicleLike, with players only under
            // BATCH_PLAYERS, rather than on onBroadcast's per-entity switches.
            boolean b = batch && (FarType.isVehicleLike(type) || (type == FarType.PLAYER && TrackSettings.BATCH_PLAYERS.on()));
            for (var vi = r.dirty.reference2IntEntrySet().fastIterator(); vi.hasNext(); ) {
                var ve = vi.next();
                ServerPlayerConnection conn = ve.getKey();
                // A connection that stopped tracking the entity loses its owed bits, send clock
                // and summed moves, and nothing is sent to it.
                if (!seen.contains(conn)) { vi.remove(); r.lastSent.removeLong(conn); r.moves.remove(conn); continue; }
                // With rate limiting off, interval 1 makes every pending entry due at once.
                int iv = entityRateOn ? Rate.trackedInterval(Rate.distSqr(conn.getPlayer(), e)) : 1;
                if (!r.due(conn, gameTime, iv)) continue;
                int d = ve.getIntValue();
                vi.remove();
                r.lastSent.put(conn, gameTime);
                M_CATCHUP.incrementAndGet();
                if ((d & D_POS) != 0) {
                    RelativeMovement pending = r.moves.remove(conn);
                    // With rate limiting off, the summed deltas are dropped and a teleport sends
                    // the absolute position instead.
                    send(conn, entityRateOn ? mergedMove(pending, e) : new ClientboundTeleportEntityPacket(e), b);
                }
                if ((d & D_MOTION) != 0) send(conn, new ClientboundSetEntityMotionPacket(e), b);
                if ((d & D_HEAD) != 0) send(conn, headPacket(e), b);
            }
        }
    }

    /** Batch when the player advertised support; otherwise (or when batching is off) send immediately. */
    private void send(ServerPlayerConnection conn, Packet<?> packet, boolean batch) {
        // Only connections that registered the batch channel get their packets queued; others, and
        // every packet when batch is false, are sent at once.
        if (batch && conn.getPlayer().connection.hasChannel(MoveBatchPayload.TYPE)) {
            ArrayList<Packet<?>> l = batches.get(conn);
            if (l == null) { l = new ArrayList<>(); batches.put(conn, l); }
            l.add(packet);
        } else {
            conn.send(packet);
        }
    }

    /**
     * Sends each connection's queued packets in queue order, split into chunks of at most
     * BATCH_MAX records, clamped to 1..4096.
     */
    private void flushBatches() {
        if (batches.isEmpty()) return;
        int max = Math.max(1, Math.min(MoveBatchPayload.MAX_RECORDS, TrackSettings.BATCH_MAX.getInt()));
        for (var en : batches.entrySet()) {
            ServerPlayerConnection conn = en.getKey();
            List<Packet<?>> l = en.getValue();
            int n = l.size();
            if (n == 0) continue;
            // A lone queued packet is always sent directly, without consulting BatchSizing.
            if (n == 1) { conn.send(l.get(0)); M_BATCH_BYPASSED.incrementAndGet(); continue; }
            int threshold = ZlibTuner.thresholdFor(conn.getPlayer(), level.getServer().getCompressionThreshold());
            // Example: 10000 queued packets with max 4096 form the chunks [0,4096), [4096,8192)
            // and [8192,10000).
            for (int from = 0; from < n; from += max) {
                int to = Math.min(n, from + max);
                int recordBytes = 0;
                for (int i = from; i < to; i++) {
                    int bytes = batchRecordBytes(l.get(i));
                    // One record that cannot be sized marks the whole chunk's size as -1 for
                    // BatchSizing.shouldBatch.
                    if (bytes < 0) { recordBytes = -1; break; }
                    recordBytes += bytes;
                }
                // Chunks that BatchSizing rejects, judged on record count, estimated bytes, the
                // connection's compression threshold and the minimum settings, are sent as
                // individual packets.
                if (!BatchSizing.shouldBatch(to - from, recordBytes, threshold,
                        TrackSettings.BATCH_MIN_RECORDS.getInt(), TrackSettings.BATCH_MIN_BYTES.getInt())) {
                    for (int i = from; i < to; i++) conn.send(l.get(i));
                    M_BATCH_BYPASSED.addAndGet(to - from);
                    continue;
                }
                // List.copyOf detaches the chunk from the queue list, which is discarded when
                // batches is cleared.
                List<Packet<?>> part = List.copyOf(l.subList(from, to));
                conn.send(new ClientboundCustomPayloadPacket(new MoveBatchPayload(part)));
                M_BATCH_PACKETS.incrementAndGet();
                M_BATCH_RECORDS.addAndGet(to - from);
            }
        }
        // Every queue is dropped here, so nothing carries over into the next tick.
        batches.clear();
    }

    /**
     * Estimates a record's encoded size as a kind byte plus the varint id length plus a fixed
     * field count per packet type; a move with position and rotation and a 2-byte id gives 1 + 2 +
     * 9 = 12. Returns -1 for other types or when the entity cannot be resolved in this level.
     */
    private int batchRecordBytes(Packet<?> packet) {
        int idBytes;
        int fields;
        if (packet instanceof ClientboundMoveEntityPacket move) {
            Entity entity = move.getEntity(level);
            if (entity == null) return -1;
            idBytes = BatchSizing.varIntBytes(entity.getId());
            fields = (move.hasPosition() ? 6 : 0) + (move.hasRotation() ? 2 : 0) + 1;
        } else if (packet instanceof ClientboundTeleportEntityPacket teleport) {
            idBytes = BatchSizing.varIntBytes(teleport.getId());
            fields = 27;
        } else if (packet instanceof ClientboundSetEntityMotionPacket motion) {
            idBytes = BatchSizing.varIntBytes(motion.getId());
            fields = 6;
        } else if (packet instanceof ClientboundRotateHeadPacket head) {
            Entity entity = head.getEntity(level);
            if (entity == null) return -1;
            idBytes = BatchSizing.varIntBytes(entity.getId());
            fields = 1;
        } else {
            return -1;
        }
        // kind byte + varint entity id + field bytes
        return 1 + idBytes + fields;
    }

    // ---- far-entity point cloud ----

    private static final class SentPoint {
        /**
         * The client's view of one point at its last send: the decoded position and velocity it
         * received, used to predict where the client now draws the point.
         */
        long tick;
        double x, y, z;   // position at send
        double vx, vy, vz; // velocity snapshot at send (for prediction)
        byte bvx, bvy, bvz; // packed velocity actually received by the client (drift guard)
    }

    /**
     * Per-player point-cloud state: a map from entity id to its last sent point, and whether the
     * next payload must tell the client to wipe its map.
     */
    private static final class FarViewer {
        Int2ObjectOpenHashMap<SentPoint> sent = new Int2ObjectOpenHashMap<>();
        boolean needClear = true; // first contact wipes the client map
    }

    /**
     * Send the far-entity point cloud to opted-in players. Candidates are rebuilt every {@code far.rescan}
     * ticks (and immediately when marked dirty), so this tick only re-evaluates distance + prediction per
     * (player x candidate).
     */
    private void tickFar(ChunkMapAccess map) {
        // When the feature is off, connected players still in this level get one clear-only
        // payload; farViewers is then empty, so this runs once per switch-off.
        if (!TrackSettings.FAR_ON.on()) {
            // Clear the clients that were receiving points, then drop all far state.
            if (!farViewers.isEmpty()) {
                for (ServerPlayer p : farViewers.keySet()) {
                    if (!p.hasDisconnected() && p.level() == level) { sendFar(p, FarPointsPayload.clearOnly()); FarExtensions.clear(p, level.getGameTime()); }
                }
                farViewers.clear();
                farCandidates.clear();
            }
            return;
        }
        List<ServerPlayer> players = level.players();
        // Viewers that disconnected, changed level or were replaced on respawn are forgotten; when
        // they come back they are first-contact again and get a clearing payload.
        if (!farViewers.isEmpty()) farViewers.keySet().removeIf(p -> p.hasDisconnected() || p.isRemoved() || p.level() != level);
        // With no players the candidate list is emptied and rescanIn reset, so the first tick with
        // a player rebuilds it.
        if (players.isEmpty()) { farCandidates.clear(); rescanIn = 0; return; }

        // Example: with FAR_RESCAN 20 the list is rebuilt now and again 20 ticks later, or sooner
        // if FarExtensions reports this level as dirty.
        if (--rescanIn <= 0 || FarExtensions.takeDirty(level)) {
            rescanIn = Math.max(1, TrackSettings.FAR_RESCAN.getInt());
            rescan(map);
        }

        // A player is due if it supports the far channel and is either on first contact or on its
        // staggered slot within the update window.
        int window = TrackSettings.intervalForHz(TrackSettings.FAR_HZ_MAX.get());
        List<ServerPlayer> due = null;
        for (ServerPlayer p : players) {
            if (p.hasDisconnected() || !p.connection.hasChannel(FarPointsPayload.TYPE)) continue;
            FarViewer v = farViewers.get(p);
            boolean first = v == null || v.needClear;
            // Adding the entity id staggers players across the window: with window 4, id 7 is due
            // whenever gameTime mod 4 is 1, so at ticks 1, 5 and 9.
            if (first || Math.floorMod(gameTime + p.getId(), window) == 0) {
                if (due == null) due = new ArrayList<>();
                due.add(p);
            }
        }
        if (due == null) return; // no opted-in player is due this tick: skip gathering and packing entirely

        // Pre-pack candidate sources once, shared across all viewers (the hot loop below is then primitive).
        int n = farCandidates.size();
        // Arrays are sized for every candidate, but only the first k slots are filled, since
        // removed entities, passengers and hidden players are skipped.
        int[] ids = new int[n];
        byte[] types = new byte[n];
        double[] xyz = new double[n * 3];
        double[] vel = new double[n * 3];
        TrackedEntityAccess[] tes = new TrackedEntityAccess[n];
        Entity[] ents = new Entity[n];
        int k = 0;
        boolean farPlayers = TrackSettings.FAR_PLAYERS.on();
        for (TrackedEntityAccess te : farCandidates) {
            Entity e = te.tnnet$entity();
            if (e.isRemoved() || e.level() != level || e.isPassenger()) continue;
            byte t = FarType.of(e);
            // Players are only listed when far players are enabled and they are visible.
            if (t == FarType.PLAYER && (!farPlayers || e.isSpectator() || e.isInvisible())) continue;
            ids[k] = e.getId();
            types[k] = t;
            xyz[k * 3] = e.getX(); xyz[k * 3 + 1] = e.getY(); xyz[k * 3 + 2] = e.getZ();
            // Velocity is the displacement since the previous tick (position minus xo, yo, zo), in
            // blocks per tick.
            vel[k * 3] = e.getX() - e.xo; vel[k * 3 + 1] = e.getY() - e.yo; vel[k * 3 + 2] = e.getZ() - e.zo;
            tes[k] = te; ents[k] = e; k++;
        }
        // Range and the vertical cutoff are both capped at 4000 blocks, and the range test uses
        // horizontal distance only.
        double range = Math.min(TrackSettings.FAR_RANGE.get(), 4000.0);
        double r2 = range * range;
        // Each viewer gets at most cap points (1..1024), the nearest ones when more qualify.
        int cap = Math.max(1, Math.min(FarPointsPayload.MAX_POINTS, TrackSettings.FAR_MAX.getInt()));
        double thr = TrackSettings.FAR_DELTA.get();
        double thr2 = thr * thr;
        int refresh = Math.min(55, TrackSettings.FAR_REFRESH.getInt());
        IntArrayList cand = new IntArrayList();
        // Shared across viewers; only the slots named in the current viewer's cand are written and
        // then read.
        double[] dist2 = new double[k];

        for (ServerPlayer p : due) {
            FarExtensions.emit(p, level.getGameTime(), ents, k, range, cap);
            FarViewer v = farViewers.get(p);
            if (v == null) { v = new FarViewer(); farViewers.put(p, v); }
            // Skip the viewer itself and the vehicle it rides.
            Entity root = p.getRootVehicle();
            double px = p.getX(), pz = p.getZ();
            cand.clear();
            for (int i = 0; i < k; i++) {
                Entity e = ents[i];
                if (e == p || e == root) continue;
                double dx = xyz[i * 3] - px, dz = xyz[i * 3 + 2] - pz;
                double d2 = dx * dx + dz * dz;
                if (d2 > r2) continue;
                if (Math.abs(xyz[i * 3 + 1] - p.getY()) > 4000.0) continue;
                if (tes[i].tnnet$seenBy().contains(p.connection)) continue; // close enough to be tracked already
                dist2[i] = d2;
                cand.add(i);
            }
            if (cand.size() > cap) {
                // Sorting by squared horizontal distance and truncating keeps the cap nearest;
                // entities past the cap count as not visible and are removed below.
                cand.sort((a, b) -> Double.compare(dist2[a], dist2[b]));
                cand.size(cap);
            }

            // Positions are packed relative to the viewer's block position, which the payload
            // carries as its origin.
            int ox = p.getBlockX(), oy = p.getBlockY(), oz = p.getBlockZ();
            IntOpenHashSet visible = new IntOpenHashSet(cand.size());
            IntArrayList send = new IntArrayList();
            for (int j = 0; j < cand.size(); j++) {
                int i = cand.getInt(j);
                int id = ids[i];
                visible.add(id);
                SentPoint s = v.sent.get(id);
                if (s == null) { send.add(i); continue; } // (re)entering: always send
                long age = gameTime - s.tick;
                // Distance-based refresh interval; new points above are sent unconditionally.
                int iv = Rate.farPointInterval(Math.sqrt(dist2[i]));
                // Not due yet; window/2 lets a point fall due up to half a window early, because a
                // viewer is only visited once per window. Example: interval 20 and window 4 skip
                // age 17 (19 < 20) but re-check age 18.
                if (age + window / 2 < iv) continue;
                // Within refresh ticks, and with the same packed velocity the client holds, the
                // client's straight-line extrapolation is compared with the real position.
                // Example: sent at x 100 with vx 0.5, age 4 predicts 102; actual 102.2 gives
                // squared error 0.04, within a 0.5 threshold (0.25), so nothing is sent.
                if (age < refresh && FarPointsPayload.packVel(vel[i * 3]) == s.bvx && FarPointsPayload.packVel(vel[i * 3 + 1]) == s.bvy && FarPointsPayload.packVel(vel[i * 3 + 2]) == s.bvz) {
                    double ex = s.x + s.vx * age - xyz[i * 3];
                    double ey = s.y + s.vy * age - xyz[i * 3 + 1];
                    double ez = s.z + s.vz * age - xyz[i * 3 + 2];
                    if (ex * ex + ey * ey + ez * ez <= thr2) { M_FAR_SKIPPED.incrementAndGet(); continue; } // prediction still fits
                }
                send.add(i); // moved / velocity changed / aged out
            }

            // Anything previously sent but no longer selected is evicted and reported as removed.
            IntArrayList removed = new IntArrayList();
            // Points drop out here when they are out of range, cut by the cap, now tracked
            // normally, or no longer candidates.
            for (var it = v.sent.int2ObjectEntrySet().fastIterator(); it.hasNext(); ) {
                int id = it.next().getIntKey();
                if (!visible.contains(id)) { removed.add(id); it.remove(); }
            }
            // No payload is sent when nothing changed, except on first contact, where an empty
            // clearing payload still resets the client.
            if (send.isEmpty() && removed.isEmpty() && !v.needClear) continue;

            int m = send.size();
            int[] pid = new int[m]; byte[] pt = new byte[m];
            short[] pr = new short[m * 3]; byte[] pv = new byte[m * 3];
            for (int j = 0; j < m; j++) {
                int i = send.getInt(j);
                pid[j] = ids[i]; pt[j] = types[i];
                pr[j * 3] = FarPointsPayload.packPos(xyz[i * 3], ox);
                pr[j * 3 + 1] = FarPointsPayload.packPos(xyz[i * 3 + 1], oy);
                pr[j * 3 + 2] = FarPointsPayload.packPos(xyz[i * 3 + 2], oz);
                pv[j * 3] = FarPointsPayload.packVel(vel[i * 3]);
                pv[j * 3 + 1] = FarPointsPayload.packVel(vel[i * 3 + 1]);
                pv[j * 3 + 2] = FarPointsPayload.packVel(vel[i * 3 + 2]);
                SentPoint s = v.sent.get(pid[j]);
                if (s == null) { s = new SentPoint(); v.sent.put(pid[j], s); }
                s.tick = gameTime;
                // The stored point is decoded back from the packed values (pr / 8.0 from the
                // origin, unpacked velocity), so later predictions start from what the client
                // received rather than the exact server position.
                s.x = ox + pr[j * 3] / FarPointsPayload.POS_SCALE; s.y = oy + pr[j * 3 + 1] / FarPointsPayload.POS_SCALE; s.z = oz + pr[j * 3 + 2] / FarPointsPayload.POS_SCALE;
                s.bvx = pv[j * 3]; s.bvy = pv[j * 3 + 1]; s.bvz = pv[j * 3 + 2];
                s.vx = FarPointsPayload.unpackVel(s.bvx); s.vy = FarPointsPayload.unpackVel(s.bvy); s.vz = FarPointsPayload.unpackVel(s.bvz);
            }
            // At most 4096 removed ids go into one payload.
            int[] rem = removed.size() > FarPointsPayload.MAX_REMOVED ? removed.subList(0, FarPointsPayload.MAX_REMOVED).toIntArray() : removed.toIntArray();
            sendFar(p, new FarPointsPayload(v.needClear, ox, oy, oz, pid, pt, pr, pv, rem));
            // Only the first payload to a viewer carries the clear flag.
            v.needClear = false;
            M_FAR_POINTS.addAndGet(m);
        }
    }

    /** Rebuild the far candidate list from the chunk map's tracked entities. */
    private void rescan(ChunkMapAccess map) {
        // Candidates are picked by type only; distance, visibility and passenger checks run on
        // every due tick in tickFar.
        farCandidates.clear();
        boolean farPlayers = TrackSettings.FAR_PLAYERS.on();
        for (Object o : map.tnnet$entityMap().values()) {
            TrackedEntityAccess te = (TrackedEntityAccess) o;
            byte t = FarType.of(te.tnnet$entity());
            if (t == FarType.NONE) continue;                    // not a far type
            if (t == FarType.PLAYER && !farPlayers) continue;   // players only when far players are enabled
            farCandidates.add(te);
        }
    }

    /**
     * Every far payload, clear-only ones included, is counted in M_FAR_PACKETS.
     */
    private static void sendFar(ServerPlayer p, FarPointsPayload payload) {
        p.connection.send(new ClientboundCustomPayloadPacket(payload));
        M_FAR_PACKETS.incrementAndGet();
    }

    /**
     * The size as of the last rebuild or clear, so it may still count entities removed since.
     */
    public int farCandidateCount() { return farCandidates.size(); }

}
