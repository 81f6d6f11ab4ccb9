// Stand-in for the loader's net.neoforged.neoforge.server.timings.TimeTracker (only what the mod and the host call).
package net.neoforged.neoforge.server.timings;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Per-object tick timings, collected only while enabled. Tick loops call trackStart/trackEnd
 * around each object's tick; the totals are nanoseconds per object.
 */
public class TimeTracker<T> {
    public static final TimeTracker<Object> ENTITY_UPDATE = new TimeTracker<>();
    public static final TimeTracker<Object> BLOCK_ENTITY_UPDATE = new TimeTracker<>();

    private boolean enabled;
    private final Map<T, Long> totals = new IdentityHashMap<>();
    private final Map<T, Long> started = new IdentityHashMap<>();

    public synchronized void enable() {
        totals.clear();
        started.clear();
        enabled = true;
    }

    public synchronized void disable() { enabled = false; }

    public synchronized void trackStart(T tracked) {
        if (enabled) started.put(tracked, System.nanoTime());
    }

    public synchronized void trackEnd(T tracked) {
        if (!enabled) return;
        Long t0 = started.remove(tracked);
        if (t0 != null) totals.merge(tracked, System.nanoTime() - t0, Long::sum);
    }

    public synchronized Map<T, Long> getTimingData() { return new IdentityHashMap<>(totals); }
}
