/*
 * Everything the core knows about one network connection: who it is (filled in as the login goes
 * on), packet, byte and interaction totals with their per-second rates, per-channel counters, the
 * measured round trip and the anti-flood state Budget keeps. The totals and the current-second
 * window are written by the connection's network thread; roll and Budget.check run on the main
 * thread.
 */
package com.dralevio.tnnet.core;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.network.Connection;

/** Метрика одного соединения. */
public final class ConnStats {
    public final Channel channel;
    /** Set by NetMeter.bind at login; null before. */
    public volatile UUID uuid;
    /** Имя игрока, «?» пока не известно. */
    public volatile String name = "?";
    public volatile Connection connection;

    public final AtomicLong inPk = new AtomicLong(), inB = new AtomicLong(),
            outPk = new AtomicLong(), outB = new AtomicLong(), interactions = new AtomicLong();
    public volatile double inPkRate, inBRate, outPkRate, outBRate, interRate;
    /** Totals at the previous roll, in the order inPk, inB, outPk, outB, interactions. */
    private final long[] last = new long[5];

    /** Сглаженный RTT, мс; -1 — замера ещё не было. */
    public volatile int rttMs = -1;
    public volatile int pingSeq;
    /** nanoTime of the unanswered ping, 0 when none is out. */
    public volatile long pingSentNanos;

    public final Map<String, ChanCounter> chans = new ConcurrentHashMap<>();

    // ── анти-флуд (Budget) ──
    /** Throttles so far; seconds over budget in a row; violations this minute. */
    public volatile int throttleEvents, overSeconds, violations;
    public volatile long throttledTotalMs;
    /** Current-second window that Budget checks against the limits. */
    final AtomicLong secBytes = new AtomicLong();
    final AtomicInteger secPackets = new AtomicInteger(), secInteractions = new AtomicInteger();
    /** currentTimeMillis when the running throttle began, 0 when not throttled. */
    volatile long throttledAt;
    final AtomicBoolean kicked = new AtomicBoolean();

    public ConnStats(Channel channel) {
        this.channel = channel;
    }

    public ChanCounter chan(String name) {
        return chans.computeIfAbsent(name, ChanCounter::new);
    }

    public boolean isThrottled() {
        return throttledAt != 0;
    }

    /** Rates over the {@code seconds} since the previous roll, for the connection and each channel. */
    void roll(double seconds) {
        if (seconds <= 0) return;
        inPkRate = ChanCounter.rate(inPk, last, 0, seconds);
        inBRate = ChanCounter.rate(inB, last, 1, seconds);
        outPkRate = ChanCounter.rate(outPk, last, 2, seconds);
        outBRate = ChanCounter.rate(outB, last, 3, seconds);
        interRate = ChanCounter.rate(interactions, last, 4, seconds);
        for (ChanCounter c : chans.values()) c.roll(seconds);
    }
}
