/*
 * Runs a tick phase's batches in parallel on a fixed-size worker pool while the main thread waits
 * and runs the operations that workers hand back to it. Each worker task installs a thread-local
 * Ctx with its region bounds, then ticks items one at a time between enterItem and exitItem, so
 * the running counter always tracks items in flight. escalate uses that counter to drain every
 * worker before the main thread runs the queued operation. Violations raise counters, taint the
 * region in a per-level map and feed a one-minute fuse whose auto-disable request is carried out
 * later by afterPhases.
 */
package com.dralevio.tnnet.tick.par;

import com.dralevio.tnnet.api.TnLog;
import com.dralevio.tnnet.api.TnSettings;
import com.dralevio.tnnet.tick.TickSettings;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Runtime of the parallel region tick: worker pool, worker context,
 * safe-point with stop-the-world escalation, crash isolation, watchdog.
 */
public final class ParRuntime {

    public static final Logger LOG = TnLog.of("tick");

    /**
     * Holder of static state only; no instances are made.
     */
    private ParRuntime() {}

    // ===================== Worker context =====================

    /**
     * Per-worker context: the {@link ServerLevel} being ticked and the
     * bounds of the region the worker is working on.
     */
    public static final class Ctx {
        /**
         * Fields are plain, not volatile: runPhase makes a fresh Ctx for each batch, and only the
         * worker running that batch uses it.
         */
        public ServerLevel level;
        /** Region coordinates/size (chunks). */
        public int rx, rz, size;
        /** Region bounds widened by half the region size on each side. */
        public int minX, minZ, maxX, maxZ;
        /** Region taint key (rx<<32 ^ rz&0xffffffff). */
        public long regionKey;
        /** A break happened in the current item. */
        public boolean violated;
        /** Prefetch phase: reads across regions are allowed. */
        public boolean unbounded;

        /**
         * The bounds get a margin of max(1, size/2) on each side. Example: size 64, rx 2, rz -1
         * gives b 32, minX 96, maxX 224, minZ -96, maxZ 32. unbounded is not reset here, so
         * runPhase sets it after this call.
         */
        void set(ServerLevel level, int rx, int rz, int size) {
            this.level = level;
            this.rx = rx;
            this.rz = rz;
            this.size = size;
            int b = Math.max(1, size / 2);
            this.minX = rx * size - b;
            this.minZ = rz * size - b;
            this.maxX = (rx + 1) * size + b;
            this.maxZ = (rz + 1) * size + b;
            this.regionKey = ParRuntime.regionKey(rx, rz);
            this.violated = false;
        }
    }

    /**
     * Set at the start of each worker task and removed in its finally, so a pooled thread never
     * keeps the previous batch's region.
     */
    private static final ThreadLocal<Ctx> CTX = new ThreadLocal<>();

    /** The worker context of the current thread or {@code null}. */
    public static Ctx ctx() {
        // Returns null outside a phase, even on a worker thread that still has a context set.
        return phaseActive ? CTX.get() : null;
    }

    /** True when the current thread is a region tick worker. */
    public static boolean inWorker() {
        return phaseActive && CTX.get() != null;
    }

    /** True while a tick phase is running (workers exist). */
    public static boolean phaseActive() { return phaseActive; }

    /**
     * Written by the main thread around a phase and read from worker threads, hence volatile.
     */
    static volatile boolean phaseActive;

    /** The region key. */
    public static long regionKey(int rx, int rz) {
        // rx fills the high 32 bits and rz the low 32. Masking rz stops a negative value from
        // sign-extending over rx. Example: rx 1, rz -1 gives 0x1FFFFFFFF. Distinct pairs always
        // give distinct keys.
        return (((long) rx) << 32) ^ (rz & 0xFFFFFFFFL);
    }

    // ===================== Counters =====================

    /** Isolation breaks (violations). */
    public static final AtomicLong VIOLATIONS = new AtomicLong();
    /** Worker-item exceptions (crash isolation caught them). */
    public static final AtomicLong ERRORS = new AtomicLong();

    // ===================== Auto-kill switch =====================

    private static final AtomicLong fuseWindowStart = new AtomicLong();
    /**
     * Violations counted in the current fuse window, which starts at fuseWindowStart.
     */
    private static final AtomicLong fuseCount = new AtomicLong();
    /** Last auto-disable reason. */
    public static volatile String lastAutoOff = "";
    /**
     * Set by worker threads and consumed on the main thread by afterPhases.
     */
    static volatile boolean requestAutoOff;

    /** Register a break: count, fuse, taint the current region. */
    public static void violation(Ctx c, String what) {
        VIOLATIONS.incrementAndGet();
        VIOL_BY_REASON.computeIfAbsent(what, k -> new LongAdder()).increment();
        c.violated = true;
        // taint the current region
        long now = c.level.getGameTime();
        int t = TickSettings.PAR_TAINT.getInt();
        // A PAR_TAINT of zero or less turns tainting off, although the violation is still counted.
        if (t > 0) TAINT.computeIfAbsent(c.level, k -> new ConcurrentHashMap<>())
                .put(c.regionKey, now + t);
        // one-minute fuse
        long ms = System.currentTimeMillis();
        long ws = fuseWindowStart.get();
        // Once more than 60 s have passed, exactly one thread wins the CAS and zeroes the count.
        // Threads that lose the race go on and add to the new window.
        if (ms - ws > 60_000L && fuseWindowStart.compareAndSet(ws, ms)) {
            fuseCount.set(0);
        }
        long n = fuseCount.incrementAndGet();
        int fuse = TickSettings.PAR_FUSE.getInt();
        // Testing equality instead of greater-than fires the request once per window, on the first
        // violation past the limit. With fuse 10, that is the 11th.
        if (fuse > 0 && n == fuse + 1) {
            // The reason text is kept for the log line and the admin notice in afterPhases.
            lastAutoOff = "нарушений границ регионов за минуту: " + n + " (> " + fuse + ")";
            requestAutoOff = true; // the switch happens in afterPhases
        }
    }

    // ===================== Event lock =====================

    /** Shared lock for work that must not interleave between workers. */
    static final java.util.concurrent.locks.ReentrantLock EVENT_LOCK =
            new java.util.concurrent.locks.ReentrantLock();

    /** Run a unit of work under {@link #EVENT_LOCK}. */
    public static <T> T underEventLock(java.util.function.Supplier<T> op) {
        // The lock is reentrant, so nested calls from the same thread do not deadlock. The unlock
        // in finally runs even if op throws.
        EVENT_LOCK.lock();
        try {
            return op.get();
        } finally {
            EVENT_LOCK.unlock();
        }
    }

    // ===================== Region taint (temporary sequential fallback) =====================

    private static final java.util.Map<ServerLevel,
            java.util.Map<Long, Long>> TAINT = new ConcurrentHashMap<>();

    /** Is the region tainted at this moment (a break recently). */
    public static boolean tainted(ServerLevel level, long regionKey, long now) {
        java.util.Map<Long, Long> m = TAINT.get(level);
        if (m == null) return false;
        Long until = m.get(regionKey);
        if (until == null) return false;
        // The expiry tick itself already counts as untainted. Expired entries are removed lazily,
        // here on lookup.
        if (until <= now) {
            m.remove(regionKey);
            return false;
        }
        return true;
    }

    /** Number of currently tainted regions (telemetry). */
    public static int taintedCount() {
        // Includes entries whose time has passed but that tainted has not looked up yet.
        int n = 0;
        for (java.util.Map<Long, Long> m : TAINT.values()) n += m.size();
        return n;
    }

    /** Clear the taint. */
    public static void clearTaint() { TAINT.clear(); }

    // ===================== Worker pool =====================

    private static final AtomicInteger THREAD_NO = new AtomicInteger();

    /**
     * Daemon threads do not keep the JVM alive. The number comes from a global counter, so names
     * stay unique across pool rebuilds. dumpWorkers selects threads by this name prefix.
     */
    public static final class WorkerThread extends Thread {
        WorkerThread(Runnable r) {
            super(r, "TN-Tick-Region-" + THREAD_NO.incrementAndGet());
            setDaemon(true);
        }
    }

    /**
     * Both fields are volatile so the double-checked rebuild in pool() reads them without locking.
     */
    private static volatile ExecutorService pool;
    private static volatile int poolSize;

    /** A batch of items the runner ticks on one worker. */
    public interface Batch {
        int rx();
        int rz();
        int size();

        /**
         * Tick the item {@code i}. May call {@link ParRuntime#escalate};
         * exceptions are caught outside.
         */
        void tickItem(int i) throws Throwable;

        /** Crash isolation: called when {@link #tickItem} threw. */
        void fail(int i, Throwable t);
    }

    /**
     * Rebuilds the pool when PAR_THREADS has changed, checking again under the class lock so two
     * callers cannot both rebuild. shutdown on the old pool lets tasks already queued finish. Core
     * and max sizes are equal and the queue is unbounded, so the thread count is fixed.
     */
    static ExecutorService pool() {
        int want = Math.max(1, TickSettings.PAR_THREADS.getInt());
        ExecutorService p = pool;
        if (p == null || poolSize != want) {
            synchronized (ParRuntime.class) {
                p = pool;
                if (p == null || poolSize != want) {
                    if (p != null) p.shutdown();
                    p = new ThreadPoolExecutor(want, want,
                            60L, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<>(), WorkerThread::new);
                    pool = p;
                    poolSize = want;
                    LOG.info("Region tick pool: {} threads", want);
                }
            }
        }
        return p;
    }

    public static int poolSize() { return poolSize; }

    /**
     * shutdownNow interrupts running workers. The taint map is cleared along with the pool.
     */
    public static void shutdown() {
        ExecutorService p = pool;
        pool = null;
        if (p != null) p.shutdownNow();
        TAINT.clear();
    }

    // ===================== Stop-the-world escalation =====================

    private static final java.util.concurrent.locks.ReentrantLock STW_LOCK =
            new java.util.concurrent.locks.ReentrantLock();
    /**
     * True while an escalation is draining workers or waiting for the main thread. enterItem
     * blocks while it is set.
     */
    private static volatile boolean stwActive;
    /**
     * Number of items currently between enterItem and exitItem across all workers.
     */
    private static final AtomicInteger running = new AtomicInteger();

    // Waits while a stop-the-world pause is active, then counts the item as running.
    static void enterItem() {
        // Spins 200 times, then parks 20 µs per check. Incrementing before the recheck closes the
        // gap where escalate sets stwActive just after this thread's check. If the pause is seen
        // after incrementing, the thread backs out so the drain in escalate can reach zero.
        for (;;) {
            int spins = 0;
            while (stwActive) {
                if (++spins < 200) { Thread.onSpinWait(); continue; }
                java.util.concurrent.locks.LockSupport.parkNanos(20_000L);
            }
            running.incrementAndGet();
            if (!stwActive) return;
            running.decrementAndGet();
        }
    }

    static void exitItem() { running.decrementAndGet(); }

    /**
     * Drained only by the main thread in runPhase. WAKE is a no-op marker that makes its poll
     * return as soon as the last batch finishes.
     */
    private static final LinkedBlockingQueue<Runnable> MAIN_Q = new LinkedBlockingQueue<>();
    private static final Runnable WAKE = () -> { };

    /** Counter: escalations. */
    public static final AtomicLong ESCALATIONS = new AtomicLong();

    /** Escalations by reason. */
    public static final java.util.Map<String,
            LongAdder> ESC_BY_REASON =
            new ConcurrentHashMap<>();

    /** Break counter by reason. */
    public static final java.util.Map<String,
            LongAdder> VIOL_BY_REASON =
            new ConcurrentHashMap<>();

    /**
     * An operation not safe in a worker: stop the world — wait until no
     * other worker is inside an item, execute the operation on the main
     * thread, then continue. Outside a phase — just the op.
     */
    public static <T> T escalate(String reason, java.util.function.Supplier<T> op) {
        // On the main thread or outside a phase, op runs directly on the caller.
        if (!inWorker()) return op.get();
        ESCALATIONS.incrementAndGet();
        ESC_BY_REASON.computeIfAbsent(reason,
                k -> new LongAdder()).increment();
        java.util.concurrent.FutureTask<T> task =
                new java.util.concurrent.FutureTask<>(op::get);
        // declare the pause: a worker must not enter a new item while we drain
        running.decrementAndGet();
        // Serializes escalations so only one pause is active at a time. Other escalating workers
        // have already left running and block here.
        STW_LOCK.lock();
        try {
            stwActive = true;
            int spins = 0;
            // Spins 500 times, then parks 5 µs per check, until every other worker has finished
            // its current item or is waiting in enterItem.
            while (running.get() > 0) {
                if (++spins < 500) { Thread.onSpinWait(); continue; }
                java.util.concurrent.locks.LockSupport.parkNanos(5_000L);
            }
            // The main thread's loop in runPhase picks the task up and runs it, while this worker
            // blocks on the result.
            MAIN_Q.add(task);
            return getUninterruptibly(task);
        } finally {
            // Clearing the pause before enterItem matters: enterItem would otherwise wait on this
            // thread's own pause. Re-entering restores the count that the caller's exitItem in
            // runPhase will take away.
            stwActive = false;
            STW_LOCK.unlock();
            enterItem();
        }
    }

    /** Void variant of {@link #escalate}. */
    public static void escalateRun(String reason, Runnable op) {
        escalate(reason, () -> { op.run(); return null; });
    }

    /**
     * Keeps waiting through interrupts and restores the interrupt flag at the end. Unwraps
     * ExecutionException so a RuntimeException or Error from op reaches the caller as is; any
     * other cause is wrapped.
     */
    private static <T> T getUninterruptibly(java.util.concurrent.FutureTask<T> task) {
        boolean interrupted = false;
        try {
            for (;;) {
                try {
                    return task.get();
                } catch (InterruptedException ignored) {
                    interrupted = true;
                } catch (java.util.concurrent.ExecutionException e) {
                    Throwable c = e.getCause();
                    if (c instanceof RuntimeException re) throw re;
                    if (c instanceof Error er) throw er;
                    throw new RuntimeException(c);
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    // ===================== Phase =====================

    /** Counters. */
    public static final AtomicLong PHASES = new AtomicLong();
    public static final AtomicLong PAR_ENTITIES = new AtomicLong();
    public static final AtomicLong PAR_BLOCK_ENTITIES = new AtomicLong();
    public static final AtomicLong SEQ_FALLBACK_TICKS = new AtomicLong();
    /** Total time spent in phases (nanoseconds). */
    public static final AtomicLong PHASE_NANOS = new AtomicLong();

    /** Read-only prefetch phases. */
    public static final AtomicLong PREFETCH_PHASES = new AtomicLong();

    /**
     * Run the jobs as a read-only prefetch phase on the workers, split
     * into up to twice as many batches as there are threads. Exceptions
     * are logged per job. Returns {@code false} (no-op) while a phase is
     * running or the level profiler is active.
     */
    public static boolean runReadPhase(ServerLevel level,
                                       java.util.List<Runnable> jobs) {
        // allowed only outside a phase and with an inactive profiler
        if (phaseActive
                || !(level.getProfiler() instanceof net.minecraft.util.profiling.InactiveProfiler)) {
            // Returning false tells the caller that nothing ran, so it must do the jobs another
            // way.
            return false;
        }
        if (jobs.isEmpty()) return true;
        int threads = Math.max(1, TickSettings.PAR_THREADS.getInt());
        // At most twice as many batches as threads, and never more batches than jobs, so no batch
        // is empty.
        int nb = Math.min(jobs.size(), threads * 2);
        java.util.List<Batch> batches = new java.util.ArrayList<>(nb);
        for (int b = 0; b < nb; b++) {
            // Integer split that spreads the remainder. Example: 10 jobs in 4 batches gives bounds
            // 0, 2, 5, 7, 10, so the batch sizes are 2, 3, 2, 3.
            final int from = b * jobs.size() / nb;
            final int to = (b + 1) * jobs.size() / nb;
            batches.add(new Batch() {
                // Region coordinates do not matter here, because the phase runs with unbounded
                // set.
                public int rx() { return 0; }
                public int rz() { return 0; }
                public int size() { return to - from; }
                public void tickItem(int i) { jobs.get(from + i).run(); }
                public void fail(int i, Throwable t) {
                    LOG.warn("prefetch job failed", t);
                }
            });
        }
        // Passing 1 as the region size makes Ctx bounds tiny, but unbounded overrides them for
        // reads.
        runPhase(level, batches, 1, true); // unbounded=true: reads across regions are allowed
        PREFETCH_PHASES.incrementAndGet();
        return true;
    }

    /**
     * Run a phase: the {@code batches} in parallel on the workers; the
     * main thread runs escalated operations until all batches complete.
     * Called on the main thread.
     */
    public static void runPhase(ServerLevel level, java.util.List<? extends Batch> batches,
                                int regionSize) {
        runPhase(level, batches, regionSize, false);
    }

    private static void runPhase(ServerLevel level, java.util.List<? extends Batch> batches,
                                 int regionSize, boolean unbounded) {
        // An empty list neither sets phaseActive nor counts as a phase.
        if (batches.isEmpty()) return;
        ExecutorService p = pool();
        long t0 = System.nanoTime();
        // Batches not yet finished. The batch that brings it to zero posts WAKE to MAIN_Q.
        AtomicInteger remaining = new AtomicInteger(batches.size());
        // Set before any task is submitted, so ctx() and inWorker() already hold when the first
        // worker starts.
        phaseActive = true;
        try {
            for (Batch b : batches) {
                p.execute(() -> {
                    Ctx c = new Ctx();
                    c.set(level, b.rx(), b.rz(), regionSize);
                    c.unbounded = unbounded;
                    CTX.set(c);
                    try {
                        int n = b.size();
                        for (int i = 0; i < n; i++) {
                            enterItem();
                            try {
                                b.tickItem(i);
                            } catch (Throwable t) {
                                ERRORS.incrementAndGet();
                                try {
                                    b.fail(i, t);
                                } catch (Throwable ignored) { }
                            } finally {
                                exitItem();
                            }
                        }
                    } finally {
                        CTX.remove();
                        // Done in finally so the main loop still ends even if something escapes
                        // the item loop.
                        if (remaining.decrementAndGet() == 0) MAIN_Q.offer(WAKE);
                    }
                });
            }
            // main processes escalation tasks until the workers finish
            long watchdog = TimeUnit.SECONDS.toNanos(
                    Math.max(5, TickSettings.PAR_WATCHDOG.getInt()));
            boolean dumped = false, interrupted = false;
            while (remaining.get() > 0) {
                Runnable r;
                try {
                    // The 100 ms timeout lets the watchdog be checked even when no tasks arrive.
                    r = MAIN_Q.poll(100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // Remembered and restored after the phase, so the next poll waits again.
                    interrupted = true;
                    continue;
                }
                if (r != null && r != WAKE) r.run();
                // Dumps at most once per phase.
                if (!dumped && System.nanoTime() - t0 > watchdog) {
                    dumped = true;
                    dumpWorkers();
                }
            }
            // run whatever is left in the queue
            Runnable r;
            while ((r = MAIN_Q.poll()) != null) if (r != WAKE) r.run();
            if (interrupted) Thread.currentThread().interrupt();
        } finally {
            phaseActive = false;
            // Only region phases count here; prefetch phases are counted by runReadPhase.
            // PHASE_NANOS includes both.
            if (!unbounded) PHASES.incrementAndGet();
            PHASE_NANOS.addAndGet(System.nanoTime() - t0);
        }
    }

    private static void dumpWorkers() {
        StringBuilder sb = new StringBuilder(
                "TN-Net par-tick watchdog: phase is taking too long. Worker threads:\n");
        // Passing true, true also collects monitor and synchronizer information. The full stack is
        // appended because ThreadInfo's own text shows only a limited number of frames.
        for (java.lang.management.ThreadInfo ti : java.lang.management.ManagementFactory
                .getThreadMXBean().dumpAllThreads(true, true)) {
            if (ti.getThreadName().startsWith("TN-Tick-Region")
                    || ti.getThreadName().equals("Server thread")) {
                sb.append(ti);
                for (StackTraceElement e : ti.getStackTrace()) {
                    sb.append("\tat ").append(e).append('\n');
                }
            }
        }
        LOG.warn(sb.toString());
    }

    /** After-phase hook: fulfil a pending auto-kill request. */
    static void afterPhases(net.minecraft.server.MinecraftServer server) {
        // The request is cleared before acting, so a later violation can raise it again. The admin
        // notice is best effort, and its failures are swallowed.
        if (requestAutoOff) {
            requestAutoOff = false;
            TnSettings.set(TickSettings.PAR_ENABLED.id, 0d);
            LOG.error("Parallel region tick switched OFF automatically: {}", lastAutoOff);
            try {
                com.dralevio.tnnet.api.TnAdmin.notifyAdmins(server,
                        net.minecraft.network.chat.Component.literal(
                                "[TN-Net] Параллельный тик выключен автоматически: "
                                        + lastAutoOff));
            } catch (Throwable ignored) { }
        }
    }
}
