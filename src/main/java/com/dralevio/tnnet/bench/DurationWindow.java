/*
 * Keeps the last capacity non-negative durations in a fixed ring and reports exact percentiles
 * over them. Writers call record, which writes only if it can take the lock at once. Readers call
 * snapshot, which copies under the lock and sorts outside it, so concurrent writers skip their
 * sample rather than wait.
 */
package com.dralevio.tnnet.bench;

import java.util.Arrays;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.ReentrantLock;

/** Thread-safe rolling diagnostic distribution with exact recent percentiles. */
public final class DurationWindow {
    public record Summary(int samples, long accepted, long skipped, long p50, long p95, long p99, long max) {}

    private final ReentrantLock lock = new ReentrantLock();
    private final LongAdder skipped = new LongAdder();
    private final long[] ring;
    private int size;
    private int next;
    private long accepted;

    public DurationWindow(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("capacity must be positive");
        this.ring = new long[capacity];
    }

    /** Never blocks: while another thread holds the lock, the sample is counted as skipped. */
    public void record(long nanos) {
        // Negative durations are dropped without touching either counter.
        if (nanos < 0) return;
        if (!lock.tryLock()) {
            skipped.increment();
            return;
        }
        try {
            ring[next] = nanos;
            next = (next + 1) % ring.length;
            // With capacity 3, four records leave next at 1, size at 3 and accepted at 4, and the
            // oldest value has been overwritten.
            size = Math.min(size + 1, ring.length);
            accepted++;
        } finally {
            lock.unlock();
        }
    }

    public Summary snapshot() {
        long[] copy;
        long total;
        lock.lock();
        try {
            copy = Arrays.copyOf(ring, size);
            total = accepted;
        } finally {
            lock.unlock();
        }
        Arrays.sort(copy);
        return new Summary(copy.length, total, skipped.sum(), percentile(copy, .50), percentile(copy, .95),
                percentile(copy, .99), copy.length == 0 ? 0 : copy[copy.length - 1]);
    }

    private static long percentile(long[] sorted, double fraction) {
        // The nearest-rank index is ceil(n*fraction)-1. With 4096 samples, p95 reads index 3891;
        // with one sample, every percentile reads index 0.
        return sorted.length == 0 ? 0 : sorted[Math.max(0, (int) Math.ceil(sorted.length * fraction) - 1)];
    }
}
