/*
 * Accepts rider input packets on the server, rate-limits and validates them, records the latest
 * input per vehicle and player, and forwards it to the vehicle; on each entity tick it pushes
 * vehicle state to riding players. onInput and rate share the per-player token buckets in BUCKETS,
 * which onLogout clears. onEntityTick and broadcastSettings clear the per-vehicle input store in
 * TnVehicles.INPUTS, the first when a vehicle stops being server-authoritative, the second when
 * settings change. Login sends the current settings to the joining player, and broadcastSettings
 * resends them to everyone on the server thread.
 */
package com.dralevio.tnnet.client.vehicle;

import com.dralevio.tnnet.api.TnLog;
import com.dralevio.tnnet.api.TnMetrics;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** All server-side vehicle logic: input rate limit + delivery, state push to riders, settings sync. */
public final class VehicleServer {
    private VehicleServer() {}

    /**
     * Token bucket per player UUID: tokens is the current allowance, lastNanos the last
     * System.nanoTime() seen (0 means never used), and dropped counts the calls refused for rate.
     */
    private static final class Bucket { double tokens; long lastNanos; long dropped; }
    private static final Map<UUID, Bucket> BUCKETS = new HashMap<>();

    static final AtomicLong INPUTS_OK = TnMetrics.counter("client.inputs_accepted");
    static final AtomicLong INPUTS_DROPPED = TnMetrics.counter("client.inputs_dropped");
    static final AtomicLong STATES_SENT = TnMetrics.counter("client.states_sent");

    /* ---------- input ingress ---------- */

    public static void onInput(VehicleInputPayload p, IPayloadContext ctx) {
        // Only server players are processed; anything else returns without counting a drop.
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        // The rate check runs before the entity lookup, so a flooding player is refused without
        // further work.
        if (!rate(sp)) { drop(); return; }

        Entity e = sp.serverLevel().getEntity(p.entityId());
        // Fail closed: the entity must exist here, be non-removed, be server-
        // authoritative, be in range, and accept input from this player.
        if (!(e instanceof TnServerVehicle v) || e.isRemoved() || !TnVehicles.isServerAuthoritative(e)) { drop(); return; }
        double r = NcSettings.INPUT_RANGE.get();
        // Distances are compared squared, so no root is needed: an INPUT_RANGE of 16 allows up to
        // 256.
        if (sp.distanceToSqr(e) > r * r) { drop(); return; }
        if (!v.tnAcceptsInput(sp)) { drop(); return; }

        // Remember the latest input per vehicle and player.
        TnVehicles.Last l = TnVehicles.INPUTS.computeIfAbsent(e, k -> new HashMap<>())
                .computeIfAbsent(sp.getUUID(), k -> new TnVehicles.Last());
        // The record is updated before tnOnInput runs, and INPUTS_OK counts the input even if the
        // vehicle's handler then throws.
        l.input = p.input();
        l.tick = e.tickCount;
        INPUTS_OK.incrementAndGet();
        try {
            v.tnOnInput(sp, p.input());
        } catch (Throwable t) {
            // Failures in the vehicle's handler are logged and not rethrown to the network
            // handler.
            TnLog.LOG.error("tnOnInput failed for {}", e, t);
        }
    }

    private static void drop() { INPUTS_DROPPED.incrementAndGet(); }

    private static boolean rate(ServerPlayer sp) {
        Bucket b = BUCKETS.computeIfAbsent(sp.getUUID(), k -> new Bucket());
        long now = System.nanoTime();
        double cap = NcSettings.INPUT_RATE.get();   // tokens == burst capacity
        // A fresh bucket starts full; otherwise it refills at cap tokens per second up to cap.
        // With cap 20, 5 tokens left and 0.1 s elapsed, tokens become 7, one is spent and 6
        // remain.
        if (b.lastNanos == 0) b.tokens = cap;
        else b.tokens = Math.min(cap, b.tokens + (now - b.lastNanos) / 1e9 * cap);
        b.lastNanos = now;
        // Below one token the call is refused without spending, but the refill time was already
        // recorded above, so the fractional token carries over.
        if (b.tokens < 1) { b.dropped++; return false; }
        b.tokens--;
        return true;
    }

    /* ---------- state push (authoritative vehicles only) ---------- */

    public static void onEntityTick(EntityTickEvent.Post ev) {
        Entity e = ev.getEntity();
        if (!(e instanceof TnServerVehicle v) || e.level().isClientSide) return;
        if (!TnVehicles.isServerAuthoritative(e)) {
            // No longer server-authoritative: drop this entity's stored inputs.
            TnVehicles.INPUTS.remove(e);
            return;
        }
        // Zero or negative intervals act as 1, meaning every tick; with 3, state goes out on ticks
        // where tickCount is 0, 3, 6 and so on.
        int every = Math.max(1, NcSettings.STATE_INTERVAL.getInt());
        if (e.tickCount % every != 0) return;
        Vec3 m = e.getDeltaMovement();
        float roll;
        // A throwing tnRoll falls back to zero roll instead of aborting the push.
        try { roll = v.tnRoll(); } catch (Throwable t) { roll = 0f; }

        for (Entity rider : e.getPassengers()) {
            if (!(rider instanceof ServerPlayer sp)) continue;
            if (sp.connection == null) continue;
            // Each rider gets its own payload because the acknowledged sequence from
            // TnVehicles.lastSeq is looked up per player.
            VehicleStatePayload s = new VehicleStatePayload(
                    e.getId(), e.onGround(), TnVehicles.lastSeq(e, sp),
                    e.getX(), e.getY(), e.getZ(),
                    (float) m.x, (float) m.y, (float) m.z,
                    e.getYRot(), e.getXRot(), roll);
            PacketDistributor.sendToPlayer(sp, s);
            STATES_SENT.incrementAndGet();
        }
    }

    /* ---------- session lifecycle ---------- */

    public static void onLogin(PlayerEvent.PlayerLoggedInEvent ev) {
        if (ev.getEntity() instanceof ServerPlayer sp) {
            PacketDistributor.sendToPlayer(sp, SettingsSyncPayload.current());
        }
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent ev) {
        // Removing the bucket means a player who logs in again starts with a full bucket.
        BUCKETS.remove(ev.getEntity().getUUID());
    }

    public static void broadcastSettings() {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s == null) return;
        // The clear and the send run later on the server thread via execute; with no running
        // server the call does nothing.
        s.execute(() -> {
            // Drop all stored inputs so none survive into the new settings.
            TnVehicles.INPUTS.clear();
            PacketDistributor.sendToAllPlayers(SettingsSyncPayload.current());
        });
    }

    /** Whether client-reported vehicle movement must be ignored for this player. */
    public static boolean ignoreClientVehicleMove(ServerPlayer player) {
        // The root vehicle is the player itself when not riding, so this is true only when the
        // player rides something whose root vehicle is server-authoritative.
        Entity root = player.getRootVehicle();
        return root != player && TnVehicles.isServerAuthoritative(root);
    }
}
