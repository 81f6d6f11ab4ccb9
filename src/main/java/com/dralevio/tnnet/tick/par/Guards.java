/*
 * Keeps worker-thread code within its region and off unsafe world operations. Chunk lookups report
 * out-of-region coordinates through ParRuntime.violation, then answer from chunks that are already
 * visible. Only a real load is escalated to the main thread. Entity query boxes are checked
 * against the same region bounds. Event posts either run directly, go to the main thread, or run
 * under a shared event lock, depending on thread and strict mode.
 */
package com.dralevio.tnnet.tick.par;

import com.dralevio.tnnet.tick.TickSettings;
import com.dralevio.tnnet.tick.TnScheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

/**
 * Worker-safety helpers for chunk lookups, entity queries and event-bus posts.
 */
public final class Guards {

    private Guards() {
    }

    /**
     * Caches the escalation label per event class, so the string is built once per class.
     */
    private static final Map<Class<?>, String> EVENT_NAMES = new ConcurrentHashMap<>();

    // --- chunk reads ---

    /** Reports chunks outside the worker's region, answers from already present chunks and
     *  escalates the real {@code getChunk} to the main thread otherwise. */
    public static ChunkAccess workerGetChunk(ServerChunkCache cache, int x, int z,
                                             ChunkStatus status, boolean require) {
        ParRuntime.Ctx c = ParRuntime.ctx();
        // Region bounds are in chunk coordinates, with the minimum inclusive and the maximum
        // exclusive. With minX=0 and maxX=4, x=4 is outside. The violation is only reported, and
        // the lookup still proceeds.
        if (c != null && !c.unbounded && (x < c.minX || x >= c.maxX || z < c.minZ || z >= c.maxZ)) {
            ParRuntime.violation(c, "chunk");
        }
        ChunkAccess fast = fastChunk(cache, x, z, status);
        if (fast != null) return fast;
        // Reached only when nothing usable is visible. The real getChunk, which may load or
        // generate, then runs on the main thread.
        return ParRuntime.escalate("chunkLoad", () -> cache.getChunk(x, z, status, require));
    }

    /** Lookup of an already visible chunk holder; never loads. Returns null if nothing is present. */
    public static ChunkAccess fastChunk(ServerChunkCache cache, int x, int z, ChunkStatus status) {
        ChunkHolder h = cache.chunkMap.getVisibleChunkIfPresent(ChunkPos.asLong(x, z));
        if (h == null) return null;
        LevelChunk loading = h.currentlyLoading;
        // A chunk that is currently loading is returned whatever status was requested.
        if (loading != null) return loading;
        // May be null when the holder has not reached the requested status.
        return h.getChunkIfPresent(status);
    }

    /** Side-effect-free loaded-chunk view — never creates or escalates; returns a loaded chunk or null. */
    public static LevelChunk workerGetChunkNow(ServerChunkCache cache, int x, int z) {
        ParRuntime.Ctx c = ParRuntime.ctx();
        if (c != null && !c.unbounded && (x < c.minX || x >= c.maxX || z < c.minZ || z >= c.maxZ)) {
            ParRuntime.violation(c, "chunkNow");
        }
        ChunkAccess a = fastChunk(cache, x, z, ChunkStatus.FULL);
        // A proto or other non-LevelChunk result counts as not loaded, so this returns null.
        return a instanceof LevelChunk lc ? lc : null;
    }

    // --- entity queries ---

    /** Reports a violation when the query box reaches chunks outside the worker's region. */
    public static void checkBox(AABB box) {
        ParRuntime.Ctx c = ParRuntime.ctx();
        if (c == null || c.unbounded) return;
        // Block coordinates are floored and shifted by 4 into chunk coordinates. The arithmetic
        // shift keeps negatives right: minX -0.5 floors to -1, and -1 >> 4 is chunk -1.
        int x0 = (int) Math.floor(box.minX) >> 4, x1 = (int) Math.floor(box.maxX) >> 4;
        int z0 = (int) Math.floor(box.minZ) >> 4, z1 = (int) Math.floor(box.maxZ) >> 4;
        // The box's far chunk must stay below the exclusive maximum.
        if (x0 < c.minX || x1 >= c.maxX || z0 < c.minZ || z1 >= c.maxZ) {
            ParRuntime.violation(c, "entityQuery");
        }
    }

    // --- event posts ---

    /** Posts directly off-worker; in a worker escalates in strict mode, otherwise posts under the event lock. */
    public static Event post(IEventBus bus, Event ev) {
        if (!ParRuntime.inWorker()) return bus.post(ev);

        // In strict mode the worker waits on the main-thread post. The label has the form "event:"
        // followed by the class's simple name.
        if (TickSettings.PAR_STRICT.on()) {
            String name = EVENT_NAMES.computeIfAbsent(ev.getClass(), k -> "event:" + k.getSimpleName());
            return ParRuntime.escalate(name, () -> bus.post(ev));
        }
        // In non-strict mode the post runs on the worker thread but is serialized with other posts
        // that hold the event lock.
        return ParRuntime.underEventLock(() -> bus.post(ev));
    }

    // --- safety ---

    /** Throws if called from a compute thread. */
    public static void assertNotCompute(String what) {
        // Checked by thread type, so any code running on a TnScheduler compute thread throws.
        if (Thread.currentThread() instanceof TnScheduler.ComputeThread) {
            throw new IllegalStateException("TN-Net TnScheduler: compute task touched the world (" + what
                    + "). Compute tasks must only use their immutable snapshot.");
        }
    }
}
