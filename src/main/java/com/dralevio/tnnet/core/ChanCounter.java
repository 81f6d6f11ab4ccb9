/*
 * Packet and byte totals of one channel name, in and out, plus their per-second rates. The network
 * threads add to the totals; roll, run once a second on the main thread, turns what was added
 * since the previous roll into rates.
 */
package com.dralevio.tnnet.core;

import java.util.concurrent.atomic.AtomicLong;

/** Счётчики одного канала: пакеты и байты, всего и в секунду. */
public final class ChanCounter {
    public final String channel;
    public final AtomicLong inPk = new AtomicLong(), inB = new AtomicLong(),
            outPk = new AtomicLong(), outB = new AtomicLong();
    public volatile double inPkRate, inBRate, outPkRate, outBRate;
    /** Totals at the previous roll, in the order inPk, inB, outPk, outB. */
    private final long[] last = new long[4];

    public ChanCounter(String channel) {
        this.channel = channel;
    }

    /** Adds this counter's totals (not its rates) to {@code o}. */
    public void addTo(ChanCounter o) {
        o.inPk.addAndGet(inPk.get());
        o.inB.addAndGet(inB.get());
        o.outPk.addAndGet(outPk.get());
        o.outB.addAndGet(outB.get());
    }

    /** Rates over the {@code seconds} since the previous roll. */
    void roll(double seconds) {
        if (seconds <= 0) return;
        inPkRate = rate(inPk, last, 0, seconds);
        inBRate = rate(inB, last, 1, seconds);
        outPkRate = rate(outPk, last, 2, seconds);
        outBRate = rate(outB, last, 3, seconds);
    }

    /** Growth of {@code c} since {@code last[i]} per second; stores the new total in {@code last[i]}. */
    static double rate(AtomicLong c, long[] last, int i, double seconds) {
        long now = c.get(), d = now - last[i];
        last[i] = now;
        return d / seconds;
    }
}
