/*
 * Runs a par-tick self-test inside the server loop, driven one step per server tick. start() saves
 * and overrides the tick settings, then publishes a Run as the single current test. onServerTick()
 * advances step(), a state machine that force-loads an area and then performs four runs W, A, B
 * and C; only B has parallel ticking on. Each run clears the area, spawns objects, ticks a fixed
 * count and hashes the world. finish() restores the settings, compares A with C for determinism
 * and A with B for parallel equivalence, runs a scheduler stress test, writes every reported line
 * to a file and can halt the server.
 */
package com.dralevio.tnnet.tick;

import com.dralevio.tnnet.api.TnSettings;
import com.dralevio.tnnet.tick.par.ParRuntime;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/** Runtime self-test: stage-gated scenario + world-hash comparison. */
public final class TickSelfTest {

    private TickSelfTest() {}

    /**
     * Holds all state of one test; the per-run arrays are indexed by stage 0..3 in the same order
     * as names and par.
     */
    static final class Run {
        final MinecraftServer server;
        final ServerLevel level;
        /**
         * ticks is the length of each run after its spawn tick; regionChunks is the side of one
         * region in chunks.
         */
        final int ticks, regions, perRegion, regionChunks;
        final boolean halt, mobs;
        double oldMobs;
        final double[] mspt = new double[4];
        final Consumer<String> out;
        final TickScenario.Area area;
        final List<String> lines = new ArrayList<>();
        final String[] names = {"W(off)", "A(off)", "B(on)", "C(off)"};
        final boolean[] par = {false, false, true, false};
        final TickHash.Result[] res = new TickHash.Result[4];
        final long[] nanos = new long[4];
        /**
         * Each entry first holds a counter snapshot taken at run start, then is replaced by the
         * difference at run end.
         */
        final long[] escal = new long[4], viol = new long[4], parEnt = new long[4];
        /**
         * Values captured in start() so finish() can restore them on both success and failure.
         */
        double oldEnabled, oldRegion, oldMin;
        int stage = -1;  // -1 = loading, 0..3 = runs, 4 = done
        /**
         * During loading this counts ticks since force-loading; during a run, 0 means the run has
         * not begun and 1..ticks counts elapsed ticks.
         */
        int wait;
        long t0;

        Run(MinecraftServer server, ServerLevel level, int ticks, int regions, int perRegion,
                boolean halt, boolean mobs, Consumer<String> out) {
            this.server = server;
            this.level = level;
            this.ticks = ticks;
            this.regions = regions;
            this.perRegion = perRegion;
            // mobs mode: 4x4 chunk regions, otherwise 2x2.
            this.regionChunks = mobs ? 4 : 2;
            this.halt = halt;
            this.mobs = mobs;
            this.out = out;
            BlockPos spawn = level.getSharedSpawnPos();
            // The area sits 256 blocks east and south of the shared spawn, that is 16 chunks away
            // on each axis.
            this.area = TickScenario.area(spawn.offset(256, 0, 256), regions, regionChunks);
        }

        /**
         * Every line is kept for the result file and logged; anything thrown by out is swallowed
         * so a failing receiver cannot abort the test.
         */
        void say(String s) {
            lines.add(s);
            TnScheduler.LOG.info("[selftest] {}", s);
            try {
                out.accept(s);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The single active run; null means idle, and volatile lets onServerTick see the Run published
     * by start().
     */
    private static volatile Run current;

    public static boolean running() {
        return current != null;
    }

    public static void start(MinecraftServer server, int ticks, int regions, int perRegion,
            boolean halt, Consumer<String> out) {
        start(server, ticks, regions, perRegion, halt, false, out);
    }

    public static void start(MinecraftServer server, int ticks, int regions, int perRegion,
            boolean halt, boolean mobs, Consumer<String> out) {
        // A second start while a test is active only reports a message and changes nothing.
        if (current != null) {
            out.accept("Самотест уже идёт");
            return;
        }
        // Inputs are clamped: at least 20 ticks, 2 regions and 1 object per region.
        Run r = new Run(server, server.overworld(), Math.max(20, ticks),
                Math.max(2, regions), Math.max(1, perRegion), halt, mobs, out);
        // Mobs mode also parallelizes entities; old values are restored in finish().
        r.oldMobs = TickSettings.PAR_MOBS.get();
        TnSettings.set(TickSettings.PAR_MOBS.id, mobs ? 1.0 : 0.0);
        r.oldEnabled = TickSettings.PAR_ENABLED.get();
        r.oldRegion = TickSettings.PAR_REGION.get();
        r.oldMin = TickSettings.PAR_MIN.get();
        TnSettings.set(TickSettings.PAR_ENABLED.id, 0.0);     // master off during loading
        // The parallel region size is set to the same regionChunks the scenario uses to lay out
        // its regions.
        TnSettings.set(TickSettings.PAR_REGION.id, r.regionChunks);
        TnSettings.set(TickSettings.PAR_MIN.id, 0.0);         // no minimum workload
        r.say("Самотест par-tick: область " + r.area + ", " + r.ticks + " тиков на прогон, "
                + r.perRegion + " объектов/регион");
        // Published last, so the first tick that sees the run also sees the overridden settings.
        current = r;
    }

    /** Server-thread tick driver. */
    static void onServerTick() {
        Run r = current;
        if (r == null) {
            return;
        }
        try {
            // Any exception ends the test through finish(r, false), which restores settings but
            // skips the hash comparison.
            step(r);
        } catch (Throwable t) {
            r.say("ОШИБКА самотеста: " + t);
            TnScheduler.LOG.error("selftest failed", t);
            finish(r, false);
        }
    }

    private static void step(Run r) {
        if (r.stage == -1) {
            // Force-loading is requested only on the first loading tick.
            if (r.wait == 0) {
                TickScenario.forceLoad(r.level, r.area, true);
            }
            r.wait++;
            // Every chunk of the area must be loaded and in entity-ticking range,
            // and at least 20 ticks must have passed since force-loading.
            boolean ready = true;
            DistanceManager dm = r.level.getChunkSource().chunkMap.getDistanceManager();
            // Both loop conditions include ready, so the scan stops at the first chunk that is not
            // ready.
            for (int x = r.area.cx0(); x < r.area.cx0() + r.area.chunks() && ready; x++) {
                for (int z = r.area.cz0(); z < r.area.cz0() + r.area.chunks()
                        && ready; z++) {
                    ready = dm.inEntityTickingRange(ChunkPos.asLong(x, z))
                            && r.level.getChunkSource().getChunkNow(x, z) != null;
                }
            }
            // Even if every chunk is ready after 5 ticks, stage 0 begins only once wait reaches
            // 21.
            if (ready && r.wait > 20) {
                r.say("Область загружена за " + r.wait + " тиков");
                r.stage = 0;
                r.wait = 0;
            } else if (r.wait > 6000) {
                // Caught in onServerTick, which turns the timeout into a failed finish.
                throw new IllegalStateException("area did not load in 6000 ticks");
            }
            return;
        }
        // Stage 4 is reached only after all four runs completed, so this is the only path to a
        // successful finish.
        if (r.stage >= 4) {
            finish(r, true);
            return;
        }
        if (r.wait < 0) {
            r.wait++;
            return;
        }
        int s = r.stage;
        // Run setup: clear leftovers, set parallel ticking from par[s], take counter snapshots,
        // then spawn and start the clock.
        if (r.wait == 0) {
            TickScenario.clear(r.level, r.area);
            TnSettings.set(TickSettings.PAR_ENABLED.id, r.par[s] ? 1.0 : 0.0);
            // Taint cache is reset for each run.
            ParRuntime.clearTaint();
            r.escal[s] = ParRuntime.ESCALATIONS.get();
            r.viol[s] = ParRuntime.VIOLATIONS.get();
            r.parEnt[s] = ParRuntime.PAR_ENTITIES.get() + ParRuntime.PAR_BLOCK_ENTITIES.get();
            int n = TickScenario.spawn(r.level, r.area, r.regionChunks, r.perRegion, r.mobs);
            r.t0 = System.nanoTime();
            r.say(r.names[s] + ": заспавнено " + n + " объектов");
            // Setting wait to 1 moves the next tick into the counting branch instead of repeating
            // the setup.
            r.wait = 1;
            return;
        }
        // With ticks=20, the spawn call is followed by 19 counting calls, and the 21st call ends
        // the run.
        if (r.wait < r.ticks) {
            r.wait++;
            return;
        }
        // run finished
        r.nanos[s] = System.nanoTime() - r.t0;
        // Nanoseconds are converted to milliseconds.
        r.mspt[s] = r.server.getAverageTickTimeNanos() / 1_000_000.0;
        // Parallel ticking off while hashing and between runs.
        TnSettings.set(TickSettings.PAR_ENABLED.id, 0.0);
        // Parallel ticking was just switched off, so the hash is computed from a quiet world.
        r.res[s] = TickHash.compute(r.level, r.area.center(), r.area.radius());
        try {
            // Per-run hash keys go to a file whose name ends in W, A, B or C; write failures are
            // ignored.
            Files.write(r.server.getServerDirectory()
                    .resolve("tnnet-tick-selftest-" + "WABC".charAt(s) + ".txt"),
                    r.res[s].keys(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
        // Snapshots become deltas, so the reported counts cover only this run.
        r.escal[s] = ParRuntime.ESCALATIONS.get() - r.escal[s];
        r.viol[s] = ParRuntime.VIOLATIONS.get() - r.viol[s];
        r.parEnt[s] = ParRuntime.PAR_ENTITIES.get() + ParRuntime.PAR_BLOCK_ENTITIES.get()
                - r.parEnt[s];
        r.say(String.format(Locale.ROOT,
                "%s: %s | параллельных тиков объектов=%d эскаляций=%d нарушений=%d MSPT(ср.100)=%.2f",
                r.names[s], r.res[s].line(), r.parEnt[s], r.escal[s], r.viol[s], r.mspt[s]));
        // The escalation breakdown is printed only after the parallel run B.
        if (r.par[s]) {
            r.say("  эскалации по причинам (всего с запуска): "
                    + TickCommands.statusText().get(2));
        }
        // wait is reset to 0 so the next tick sets up the next run, or finishes once stage is 4.
        r.stage++;
        r.wait = 0;
    }

    private static void finish(Run r, boolean ok) {
        // Cleared first, so running() reports false and later ticks do nothing even if cleanup
        // below throws.
        current = null;
        try {
            TickScenario.clear(r.level, r.area);
            TickScenario.forceLoad(r.level, r.area, false);
        } catch (Throwable ignored) {
        }
        TnSettings.set(TickSettings.PAR_ENABLED.id, r.oldEnabled);
        TnSettings.set(TickSettings.PAR_REGION.id, r.oldRegion);
        TnSettings.set(TickSettings.PAR_MIN.id, r.oldMin);
        TnSettings.set(TickSettings.PAR_MOBS.id, r.oldMobs);
        // res[0] from run W is never compared; the comparison needs A, B and C.
        if (ok && r.res[1] != null && r.res[2] != null && r.res[3] != null) {
            // A and C both run sequentially, so matching hashes show the scenario itself is
            // repeatable.
            boolean ac = r.res[1].combined() == r.res[3].combined()
                    && r.res[1].entities() == r.res[3].entities();
            boolean ab = r.res[1].combined() == r.res[2].combined()
                    && r.res[1].entities() == r.res[2].entities();
            // Equality with entity values rounded to 0.001 and exact blocks.
            boolean abRounded = r.res[1].entitiesRounded() == r.res[2].entitiesRounded()
                    && r.res[1].blocks() == r.res[2].blocks();
            r.say("Сценарий детерминирован (A==C, оба выкл): " + (ac ? "ДА" : "НЕТ"));
            r.say("Параллельный == последовательный (A==B): " + (ab ? "ДА" : "НЕТ")
                    + (ab ? "" : " (с округлением до 0.001: " + (abRounded ? "ДА" : "НЕТ") + ")"));
            // One grep-able summary line.
            r.say("RESULT par_equals_seq=" + ab + " rounded=" + abRounded
                    + " deterministic=" + ac
                    + " par_objects=" + r.parEnt[2] + " escalations=" + r.escal[2]
                    + " violations=" + r.viol[2]);
        }
        // Scheduler stress test: 20 000 tiny tasks, sum verified, then map().
        try {
            // Runs on every finish, including failures, and its line is added to the result file.
            r.say(schedulerStress(r.level));
        } catch (Throwable t) {
            r.say("TnScheduler стресс-тест: ОШИБКА " + t);
        }
        try {
            Path p = r.server.getServerDirectory()
                    .resolve("tnnet-tick-selftest-result.txt");
            // Overwrites any result file left by an earlier test.
            Files.write(p, r.lines, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Throwable t) {
            TnScheduler.LOG.warn("cannot write selftest result", t);
        }
        if (r.halt) {
            TnScheduler.LOG.info("[selftest] halt requested, stopping server");
            // Happens only after the result file has been written.
            r.server.halt(false);
        }
    }

    /** Verifies scheduler completeness: N tasks' sum applied, plus {@code map} round trip. */
    static String schedulerStress(ServerLevel level) {
        final int n = 20_000;
        // A one-element array lets the callback lambda accumulate; the final sum is compared to
        // expect, which is computed sequentially.
        long[] applied = new long[1];
        long expect = 0;
        List<TnScheduler.Task<Long>> tasks = new ArrayList<>(n);
        long t0 = System.nanoTime();
        for (int i = 0; i < n; i++) {
            final long seed = i;
            expect += work(seed);
            // Each task gets its seed, work as the function and a callback that adds the result to
            // applied[0].
            tasks.add(TnScheduler.submit(level, seed, TickSelfTest::work,
                    v -> applied[0] += v));
        }
        // syncPoint is called for at most 10 seconds while tasks remain; if time runs out, the
        // loop exits and the sum mismatch is reported.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (TnScheduler.pendingCount() > 0 && System.nanoTime() < deadline) {
            TnScheduler.syncPoint(level);
        }
        long ms = (System.nanoTime() - t0) / 1_000_000L;
        // map round trip on 1k inputs
        List<Integer> ins = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            ins.add(i);
        }
        // Each mapped value is checked against a direct work(i) call; mismatches counts differences.
        List<Long> m = TnScheduler.map(ins, i -> work(i));
        long mismatches = 0;
        for (int i = 0; i < 1000; i++) {
            mismatches += m.get(i) == work(i) ? 0 : 1;
        }
        return "TnScheduler стресс-тест: задач=" + n + " сумма "
                + (applied[0] == expect ? "СОВПАЛА" : "НЕ СОВПАЛА") + " за " + ms
                + " мс, потоков=" + TnScheduler.poolSize() + "; map(1000) ошибок=" + mismatches
                + " RESULT sched_ok=" + (applied[0] == expect && mismatches == 0);
    }

    /**
     * Deterministic bit mixer: 200 rounds of xor-shift and multiply, then masked to 0..65535, so
     * the sum of 20 000 results stays below 1 310 700 001 and cannot overflow a long.
     */
    static long work(long seed) {
        long h = seed * 0x9E3779B97F4A7C15L;
        for (int i = 0; i < 200; i++) {
            h ^= h >>> 29;
            h *= 0xBF58476D1CE4E5B9L;
        }
        return h & 0xFFFF;
    }
}
