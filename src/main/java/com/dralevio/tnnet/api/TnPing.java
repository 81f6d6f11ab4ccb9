/*
 * Derives one-way latency estimates from the core's measured round trip. The player overload falls
 * back to the connection's own latency when no measurement exists yet.
 */
package com.dralevio.tnnet.api;

import com.dralevio.tnnet.core.ConnStats;
import com.dralevio.tnnet.core.NetMeter;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** RTT helpers built on the core's measured round-trip time. */
public final class TnPing {
    private TnPing() {}

    /** Round-trip ms from the core's measurement, falling back to the vanilla latency if none yet. */
    public static int rttMs(ServerPlayer p) {
        ConnStats s = NetMeter.stats(p);
        if (s != null && s.rttMs >= 0) return s.rttMs;
        return p.connection == null ? 0 : Math.max(0, p.connection.latency());
    }

    public static int rttMs(UUID player) {
        ConnStats s = NetMeter.stats(player);
        // Returns -1 when the player has no stats. A negative stored value is passed through as
        // is, whereas the player overload filters it with its >= 0 check.
        return s == null ? -1 : s.rttMs;
    }

    /** One-way latency estimate (half the RTT), in ms. */
    public static int oneWayMs(ServerPlayer p) {
        return rttMs(p) / 2;
    }

    /** One-way latency in whole ticks (50 ms each). */
    public static int oneWayTicks(ServerPlayer p) {
        // Example: an RTT of 175 ms gives 87 ms one-way by integer division; 87/50 = 1.74, which
        // rounds to 2 ticks.
        return Math.round(oneWayMs(p) / 50f);
    }
}
