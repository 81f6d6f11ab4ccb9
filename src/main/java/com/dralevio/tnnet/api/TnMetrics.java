/*
 * Per-player rates and totals come straight from the core's ConnStats fields and fall back to 0
 * when the player has no stats, so an untracked player reads the same as an idle one. Named
 * counters live in a sorted concurrent map that fills on demand.
 */
package com.dralevio.tnnet.api;

import com.dralevio.tnnet.core.ConnStats;
import com.dralevio.tnnet.core.NetMeter;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerPlayer;

/** Read access to the meters the core collects, plus named counters modules can use. */
public final class TnMetrics {
    private TnMetrics() {}

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentSkipListMap<>();

    /** A named counter, created on first use; safe across threads. */
    public static AtomicLong counter(String key) {
        // computeIfAbsent makes concurrent first calls for one key share a single AtomicLong, so
        // increments are never split across two counters.
        return COUNTERS.computeIfAbsent(key, k -> new AtomicLong());
    }

    public static Map<String, AtomicLong> counters() {
        return COUNTERS;
    }

    public static double inBytesPerSec(ServerPlayer p) {
        ConnStats s = NetMeter.stats(p);
        return s == null ? 0 : s.inBRate;
    }

    public static double outBytesPerSec(ServerPlayer p) {
        ConnStats s = NetMeter.stats(p);
        return s == null ? 0 : s.outBRate;
    }

    public static double inPacketsPerSec(ServerPlayer p) {
        ConnStats s = NetMeter.stats(p);
        return s == null ? 0 : s.inPkRate;
    }

    public static double outPacketsPerSec(ServerPlayer p) {
        ConnStats s = NetMeter.stats(p);
        return s == null ? 0 : s.outPkRate;
    }

    public static long outBytesTotal(ServerPlayer p) {
        ConnStats s = NetMeter.stats(p);
        // A cumulative byte total read from an atomic counter, unlike the per-second rate fields
        // above.
        return s == null ? 0 : s.outB.get();
    }
}
