/*
 * A thin bridge from module code to the core's per-connection stats and budget. Every call first
 * resolves the ConnStats through NetMeter, either by player or by the payload's netty channel.
 * When that connection isn't tracked, the call does nothing further.
 */
package com.dralevio.tnnet.api;

import com.dralevio.tnnet.core.Budget;
import com.dralevio.tnnet.core.ConnStats;
import com.dralevio.tnnet.core.NetMeter;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Anti-flood API for other modules. Modules route their budget/penalty logic
 * through TN-Net's core budget.
 */
public final class TnFlood {
    private TnFlood() {}

    /** Reports a user interaction; returns false if the budget rejects it. */
    public static boolean interaction(ServerPlayer p, String kind) {
        // A player with no stats gets true, so the interaction is allowed rather than rejected.
        ConnStats s = NetMeter.stats(p);
        return s == null || Budget.onInteraction(s);
    }

    /** Report an abuse/invalid packet with a channel id and reason. */
    public static void violation(ServerPlayer p, String channel, String reason) {
        ConnStats s = NetMeter.stats(p);
        if (s != null) Budget.onViolation(s, channel, reason);
    }

    /** Same, from the payload context (attributed via the netty channel). */
    public static void violation(IPayloadContext ctx, String channel, String reason) {
        // Resolves the stats from the connection's netty channel instead of from a player object.
        ConnStats s = NetMeter.stats(ctx.connection().channel());
        if (s != null) Budget.onViolation(s, channel, reason);
    }

    /** {@code true} if this player is currently throttled. */
    public static boolean throttled(ServerPlayer p) {
        ConnStats s = NetMeter.stats(p);
        // A player with no stats is never reported as throttled.
        return s != null && s.isThrottled();
    }
}
