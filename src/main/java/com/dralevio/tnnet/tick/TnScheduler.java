/*
 * Runs game-logic computations on a fixed-size worker pool and hands their results back to the
 * server thread. submit records a Task in a per-level FIFO queue stamped with the level's game
 * time, then either queues the compute on the pool or runs it inline; the worker fills in result
 * or error and sets done last. syncPoint, called per level on the server thread, walks that queue
 * from the head within a time budget and passes each finished task to applyOne, which checks
 * cancellation, errors and owner removal before running apply. map is a separate blocking fan-out
 * that shares only the pool.
 */
package com.dralevio.tnnet.tick;

import com.dralevio.tnnet.api.TnLog;
import com.dralevio.tnnet.api.TnThreads;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;

/**
 * Moves scopes of server game logic off the server thread.
 *
 * <ul>
 *   <li><b>{@link #submit}</b> — a caller captures a world {@link TnSnap snapshot}
 *       on the server thread, the compute function runs on a worker, and the
 *       result is applied back on the server thread at {@link #syncPoint} in
 *       submit order.</li>
 *   <li><b>{@link #map}</b> — data-parallel fan-out for many independent
 *       inputs, results returned in input order.</li>
 * </ul>
 *
 * <p>The compute function should only read its snapshot; all world mutation
 * belongs in the {@code apply} consumer. If a task is not done within the wait
 * budget it stays queued for the next sync point; unfinished tasks older than
 * the configured maximum age are cancelled and dropped.
 */
public final class TnScheduler {
    private TnScheduler() {}

    static final Logger LOG = TnLog.of("tick");

    /**
     * Rebuilt by pool() whenever the configured thread count changes; volatile so the unlocked
     * fast-path read sees a fully published executor.
     */
    private static volatile ExecutorService POOL;
    private static volatile int POOL_SIZE;

    /**
     * Double-checked locking: the unlocked check avoids the monitor on most calls, and the
     * re-check inside it stops two threads that both saw a stale size from each building a pool. A
     * setting of 0 or less is raised to one thread.
     */
    static ExecutorService pool() {
        int n = Math.max(1, TickSettings.SCHED_THREADS.getInt());
        ExecutorService p = POOL;
        if (p == null || POOL_SIZE != n) {
            synchronized (TnScheduler.class) {
                p = POOL;
                if (p == null || POOL_SIZE != n) {
                    ExecutorService old = p;
                    // Core and maximum sizes are equal, so the pool stays at n threads; the
                    // unbounded queue makes a running pool queue work instead of rejecting it.
                    p = new java.util.concurrent.ThreadPoolExecutor(
                            n, n, 60, TimeUnit.SECONDS,
                            new java.util.concurrent.LinkedBlockingQueue<>(),
                            ComputeThread::new);
                    POOL = p;
                    POOL_SIZE = n;
                    // The compute pool is also the declared worker pool for TnThreads.
                    TnThreads.setWorkers(p);
                    // The replacement is published before the old pool is shut down, so new work
                    // goes to the new pool while tasks already queued on the old one still run to
                    // completion.
                    if (old != null) old.shutdown();
                    LOG.info("TnScheduler compute pool: {} threads", n);
                }
            }
        }
        return p;
    }

    /** Thread count of the most recently created compute pool. */
    public static int poolSize() {
        return POOL_SIZE;
    }

    /** Stops the compute pool immediately and forgets all pending tasks. */
    static void shutdown() {
        ExecutorService p = POOL;
        // Clearing the field makes the next pool() call build a fresh executor.
        POOL = null;
        TnThreads.setWorkers(null);
        // shutdownNow interrupts running computes and does not start queued ones, so those tasks
        // never reach done.
        if (p != null) p.shutdownNow();
        PENDING.clear();
    }

    /** A submitted unit of server-thread-owned work. Owned by the apply phase. */
    public static final class Task<R> {
        /**
         * Level game time at submission; syncPoint compares it with the current game time to
         * decide when an unfinished task is too old.
         */
        final long submitTick;
        final Object owner;        // Entity/BlockEntity → liveness check before apply
        final Consumer<R> apply;   // runs on the server thread at the sync point
        /**
         * Written by the worker before done; because these fields are volatile, a reader that sees
         * done true also sees result and error.
         */
        volatile R result;
        volatile Throwable error;
        volatile boolean done;
        volatile boolean cancelled;
        volatile boolean applied;
        /**
         * Null when the compute ran inline; otherwise the pool's handle, used by cancel.
         */
        Future<?> future;

        Task(long submitTick, Object owner, Consumer<R> apply) {
            this.submitTick = submitTick;
            this.owner = owner;
            this.apply = apply;
        }

        public boolean isDone() { return done; }
        public boolean isApplied() { return applied; }
        /** Result once done (may be null) — else null. */
        public R getNow() { return done ? result : null; }

        /** Cooperative cancel — a still-queued task is skipped. */
        public void cancel() {
            // The flag is what run and applyOne check; cancelling the future without interrupting
            // only stops a compute that has not started, which is then done here since run never
            // comes; one already running finishes but is never applied.
            cancelled = true;
            Future<?> f = future;
            if (f != null && f.cancel(false)) done = true;
        }
    }

    /** Counters for diagnostics. */
    public static final AtomicLong SUBMITTED = new AtomicLong();
    public static final AtomicLong APPLIED = new AtomicLong();
    public static final AtomicLong DROPPED_OLD = new AtomicLong();
    /** Compute and apply failures. */
    public static final AtomicLong FAILED = new AtomicLong();
    /** Sync points that left an unfinished task for a later tick. */
    public static final AtomicLong LATE = new AtomicLong();
    public static final AtomicLong COMPUTE_NANOS = new AtomicLong();
    /** Time the server thread spent at sync points. */
    public static final AtomicLong WAIT_NANOS = new AtomicLong();

    /**
     * One FIFO queue per level; tasks enter in submit order and leave only from the head in
     * syncPoint, so apply order matches submit order within a level.
     */
    private static final Map<ServerLevel, ConcurrentLinkedQueue<Task<?>>> PENDING = new ConcurrentHashMap<>();

    /** Parallel {@link #map} fan-outs and the number of items they processed. */
    public static final AtomicLong MAP_PHASES =
            com.dralevio.tnnet.api.TnMetrics.counter("tick.snapshot.map_phases");
    public static final AtomicLong MAP_ITEMS =
            com.dralevio.tnnet.api.TnMetrics.counter("tick.snapshot.map_items");

    /** Daemon compute worker thread. */
    public static final class ComputeThread extends Thread {
        /**
         * Shared by every pool, so thread names stay unique after a pool rebuild.
         */
        private static final java.util.concurrent.atomic.AtomicInteger N = new java.util.concurrent.atomic.AtomicInteger();
        ComputeThread(Runnable r) {
            super(r, "TN-Sched-Compute-" + N.incrementAndGet());
            // Daemon threads do not keep the JVM alive on exit.
            setDaemon(true);
        }
    }

    /**
     * Submit one scope's compute. {@code snapshot} is captured by the caller on
     * the server thread (see {@link TnSnap}); {@code compute} runs on a worker;
     * {@code apply} runs later on the server thread and does the world mutation.
     * Runs the compute inline when the scheduler is off or the pool rejects the
     * task; throws if the owner has no server level.
     */
    public static <S, R> Task<R> submit(Entity owner, S snapshot, Function<S, R> compute, Consumer<R> applyOnMain) {
        // The cast throws ClassCastException if the entity's level is not a ServerLevel; a null
        // level passes the cast and is rejected in submit0.
        return submit0((ServerLevel) owner.level(), owner, snapshot, compute, applyOnMain);
    }

    public static <S, R> Task<R> submit(BlockEntity owner, S snapshot, Function<S, R> compute, Consumer<R> applyOnMain) {
        return submit0((ServerLevel) owner.getLevel(), owner, snapshot, compute, applyOnMain);
    }

    /** Level-scoped variant for work with no owner object. */
    public static <S, R> Task<R> submit(ServerLevel level, S snapshot, Function<S, R> compute, Consumer<R> applyOnMain) {
        return submit0(level, null, snapshot, compute, applyOnMain);
    }

    private static <S, R> Task<R> submit0(ServerLevel level, Object owner, S snapshot,
                                          Function<S, R> compute, Consumer<R> apply) {
        if (level == null) throw new IllegalArgumentException("TnScheduler: level is null (client side?)");
        // Tagging with game time rather than wall time makes the age limit count ticks.
        Task<R> t = new Task<>(level.getGameTime(), owner, apply);
        SUBMITTED.incrementAndGet();
        // The task is queued before its compute starts, so even an inline run is applied only at
        // the next syncPoint; apply never runs inside submit.
        PENDING.computeIfAbsent(level, k -> new ConcurrentLinkedQueue<>()).add(t);
        if (!TickSettings.SCHED_ENABLED.on()) {
            run(t, snapshot, compute);
            return t;
        }
        try {
            // The pool may start, or even finish, run before this assignment completes.
            t.future = pool().submit(() -> run(t, snapshot, compute));
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // Pool refused the task — run it inline instead.
            run(t, snapshot, compute);
        }
        return t;
    }

    private static <S, R> void run(Task<R> t, S snapshot, Function<S, R> compute) {
        // A cancelled task is marked done without a result, so syncPoint stops waiting on it and
        // applyOne skips it.
        if (t.cancelled) { t.done = true; return; }
        long t0 = System.nanoTime();
        try {
            t.result = compute.apply(snapshot);
        } catch (Throwable e) {
            t.error = e;
        } finally {
            COMPUTE_NANOS.addAndGet(System.nanoTime() - t0);
            // done is written after result or error, so a reader that sees it true also sees the
            // outcome.
            t.done = true;
        }
    }

    /**
     * Data-parallel fan-out: apply {@code fn} to each input (in parallel when
     * the scheduler is on and there is more than one input), results back in
     * input order. Blocks the caller until all complete.
     */
    public static <I, R> List<R> map(List<I> inputs, Function<I, R> fn) {
        int n = inputs.size();
        List<R> out = new ArrayList<>(n);
        if (n == 0) return out;
        if (!TickSettings.SCHED_ENABLED.on() || n == 1 || Thread.currentThread() instanceof ComputeThread) {
            // Inline (also the no-nesting rule: a compute worker mapping again
            // runs inline instead of waiting on the pool it occupies).
            for (I in : inputs) out.add(fn.apply(in));
            return out;
        }
        // Contiguous chunks keep results in input order.
        R[] res = (R[]) new Object[n];
        // Holds a chunk's failure; if several chunks fail, one of their errors is kept.
        Throwable[] err = new Throwable[1];
        ExecutorService p = pool();
        // Two chunks per pool thread, capped at n so no chunk is empty. Example: 10 inputs with a
        // 4-thread pool give min(10, 8) = 8 chunks.
        int chunks = Math.min(n, poolSize() * 2);
        java.util.concurrent.atomic.AtomicInteger left = new java.util.concurrent.atomic.AtomicInteger(chunks);
        Thread waiter = Thread.currentThread();
        for (int c = 0; c < chunks; c++) {
            // Integer division splits n with no gaps or overlaps: for n = 10 and 8 chunks, chunk 0
            // covers [0,1), chunk 3 covers [3,5) and chunk 7 covers [8,10).
            final int from = c * n / chunks, to = (c + 1) * n / chunks;
            p.execute(() -> {
                try {
                    for (int i = from; i < to; i++) res[i] = fn.apply(inputs.get(i));
                } catch (Throwable e) {
                    err[0] = e;
                } finally {
                    // The last chunk to finish wakes the waiting caller.
                    if (left.decrementAndGet() == 0) LockSupport.unpark(waiter);
                }
            });
        }
        // Park in short slices until every chunk has finished.
        while (left.get() > 0) {
            // parkNanos may return on the unpark or spuriously, so the counter alone decides when
            // to stop; the 200 µs cap bounds how long a missed wakeup could delay the caller.
            LockSupport.parkNanos(200_000);
        }
        // Unchecked failures are rethrown unchanged and checked ones wrapped; results from chunks
        // that did complete are discarded.
        if (err[0] instanceof RuntimeException re) throw re;
        if (err[0] instanceof Error er) throw er;
        if (err[0] != null) throw new RuntimeException(err[0]);
        for (R r : res) out.add(r);
        // Only successful pool fan-outs are counted; inline runs and failed fan-outs are not.
        MAP_PHASES.incrementAndGet();
        MAP_ITEMS.addAndGet(n);
        return out;
    }

    /**
     * Sync point for a level: apply every completed submission in submit order,
     * drop unfinished work past the maximum age, and leave stragglers for the
     * next call once the wait budget is spent.
     */
    public static void syncPoint(ServerLevel level) {
        // Returns at once when the level has never had a submission or has nothing left to apply.
        ConcurrentLinkedQueue<Task<?>> q = PENDING.get(level);
        if (q == null || q.isEmpty()) return;
        long now = level.getGameTime();
        // The budget covers the whole call, not each task. Example: with a 2 ms setting, waiting
        // 1.5 ms on the first task leaves 0.5 ms for all later ones.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(TickSettings.SCHED_WAIT_MS.getInt());
        // Age is counted in game ticks: with maxAge 20, a task submitted at tick 100 and still
        // unfinished at tick 120 is dropped.
        int maxAge = TickSettings.SCHED_MAX_AGE.getInt();
        long w0 = System.nanoTime();
        for (;;) {
            // Peek before poll: the head leaves only once it is applied or dropped, so a straggler
            // keeps its place and later tasks cannot overtake it.
            Task<?> t = q.peek();
            if (t == null) break;                       // queue drained
            if (!t.done) {
                if (now - t.submitTick >= maxAge) {     // too old → drop, not apply
                    q.poll();
                    // Stops a compute still waiting in the pool; one already running finishes, but
                    // the task is no longer reachable from the queue.
                    t.cancel();
                    DROPPED_OLD.incrementAndGet();
                    continue;
                }
                while (!t.done && System.nanoTime() < deadline) {
                    Thread.onSpinWait();               // spin until done or the budget runs out
                }
                if (!t.done) {                           // straggler — resume next level sync point
                    LATE.incrementAndGet();
                    // Breaking rather than skipping keeps submit order, so finished tasks behind
                    // the straggler also wait for a later call.
                    break;
                }
            }
            q.poll();
            // Every done task leaves the queue here, including cancelled and failed ones; applyOne
            // decides whether apply runs.
            applyOne(t);
        }
        // The measured time includes running the apply consumers, not just spinning.
        WAIT_NANOS.addAndGet(System.nanoTime() - w0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void applyOne(Task t) {
        // Cancelled tasks count as neither applied nor failed.
        if (t.cancelled) return;
        if (t.error != null) {
            FAILED.incrementAndGet();
            // With the throwable as the last argument, SLF4J logs its stack trace as well as
            // filling the placeholder.
            LOG.error("TnScheduler compute task failed (owner {})", t.owner, t.error);
            return;
        }
        // Owner liveness check: owners removed mid-flight skip apply.
        Object o = t.owner;
        // An owner removed before its sync point is skipped silently, so apply never mutates a
        // removed object; level-scoped tasks have a null owner and always pass both checks.
        if (o instanceof Entity e && e.isRemoved()) return;
        if (o instanceof BlockEntity be && be.isRemoved()) return;
        try {
            // A null apply still marks the task as applied and counts it.
            if (t.apply != null) t.apply.accept(t.result);
            t.applied = true;
            APPLIED.incrementAndGet();
        } catch (Throwable e) {
            FAILED.incrementAndGet();
            LOG.error("TnScheduler apply failed (owner {})", o, e);
        }
    }

    // ===== Diagnostics =====

    public static int pendingCount() {
        int n = 0;
        // Sums across all levels; each size() call walks its queue, so the cost grows with the
        // backlog.
        for (ConcurrentLinkedQueue<Task<?>> q : PENDING.values()) n += q.size();
        return n;
    }

    /** Level unloading: discards the level's pending tasks. */
    static void forgetLevel(ServerLevel level) {
        // Drops the queue without cancelling its tasks; computes already handed to the pool still
        // run, but nothing applies their results.
        PENDING.remove(level);
    }
}
