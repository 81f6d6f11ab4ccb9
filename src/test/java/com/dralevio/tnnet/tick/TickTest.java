/*
 * Integration tests that drive a running server through console commands and server-thread tasks
 * to check the tick tooling: the region hash and its log, the scenario spawner and its forced
 * chunks, the self-test started by command or trigger file, and the scheduler and prefetch hooks
 * around level ticks. Helpers reach the server through RunningMod and run world work on the server
 * thread with onMain. They also build an unticked spare level, so scheduler queues are moved only
 * by explicit syncPoint calls. Settings changed here are restored in finally blocks, and
 * awaitSelfTest polls a result file that each caller deletes first.
 */
package com.dralevio.tnnet.tick;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevio.tnnet.RunningMod;
import com.dralevio.tnnet.api.TnSettings;
import com.dralevio.tnnet.api.TnThreads;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.junit.jupiter.api.Test;

class TickTest {
    /**
     * Wraps the checked exception from RunningMod.server() so the helpers can be called from
     * lambdas without a throws clause.
     */
    static MinecraftServer server() {
        try { return RunningMod.server().server; } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Submits the supplier to the server thread and blocks until it returns; an exception inside
     * it comes back wrapped by get().
     */
    static <T> T onMain(Supplier<T> s) throws Exception { return server().submit(s).get(); }

    static ServerLevel level() { return server().overworld(); }

    /** A level of the running server's kind that the server does not tick. */
    static ServerLevel spareLevel() {
        // Each call builds a new level under the tnnettest:spare key; the tests that use it post
        // LevelEvent.Unload afterwards so the scheduler and prefetch drop what they hold for it.
        return new ServerLevel(server(), ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("tnnettest", "spare")));
    }

    @Test
    void hashRepliesAndAppendsToLog() throws Exception {
        // Radius 1 around the origin covers 3 x 3 = 9 chunks, which the reply must state; the same
        // reply must then be the last line of the hash log in the run directory.
        String out = RunningMod.console("/tnnet tick hash 1");
        assertTrue(out.startsWith("hash dim=minecraft:overworld center=0, -60, 0 r=1 par=0 tick="), out);
        assertTrue(out.contains(" chunks=9 entityCount="), out);
        List<String> log = Files.readAllLines(RunningMod.dir().resolve("tnnet-tick-hash.log"));
        // trim() drops the reply's trailing newline so it matches the line as stored in the log.
        assertEquals(out.trim(), log.get(log.size() - 1));
    }

    @Test
    void scenarioSpawnsInForceLoadedAreaAndClears() throws Exception {
        // The baseline lets the asserts check the change in forced chunks rather than an absolute
        // count that other tests may affect.
        int forced = level().getForcedChunks().size();
        String out = RunningMod.console("/tnnet tick scenario spawn 1 2");
        // one region of 8x8 chunks; index 0: item, orb, arrow, falling block; index 1: item, orb, arrow
        assertTrue(out.startsWith("Сценарий: 7 объектов, область Area[cx0=0, cz0=0, chunks=8]"), out);
        // Spawning force-loads all 64 chunks of the 8 x 8 area, and clear must release exactly
        // those, bringing the count back to the baseline.
        assertEquals(forced + 64, level().getForcedChunks().size());
        // Everything the scenario spawns carries TickScenario.TAG, so the tag count is the spawn
        // count: 4 objects at index 0 plus 3 at index 1 gives 7.
        assertEquals(7, tagged());
        assertTrue(RunningMod.console("/tnnet tick scenario clear 1").startsWith("Сценарий убран: "));
        assertEquals(0, tagged());
        assertEquals(forced, level().getForcedChunks().size());
    }

    /**
     * Runs on the server thread because it walks the overworld's live entity list, counting
     * entities that carry the scenario tag.
     */
    static long tagged() throws Exception {
        return onMain(() -> java.util.stream.StreamSupport.stream(level().getAllEntities().spliterator(), false)
                .filter(e -> e.getTags().contains(TickScenario.TAG)).count());
    }

    static Path result() throws Exception { return RunningMod.dir().resolve("tnnet-tick-selftest-result.txt"); }

    /** Waits for the self-test's result file (delete it before the start). */
    static List<String> awaitSelfTest() throws Exception {
        // Polls every 50 ms for up to 60 seconds until the file holds the final RESULT sched_ok=
        // line; on timeout it falls through and the asserts below fail with the file's contents.
        long until = System.currentTimeMillis() + 60_000;
        while (!(Files.exists(result()) && Files.readString(result()).contains("RESULT sched_ok=")) && System.currentTimeMillis() < until)
            Thread.sleep(50);
        // Once the final line is written, the self-test must no longer report itself running.
        assertFalse(TickSelfTest.running());
        return Files.readAllLines(result());
    }

    static void assertPassed(List<String> lines) {
        // The first RESULT line carries the parallel-versus-sequential and determinism flags, and
        // the last line carries the scheduler verdict.
        String r = lines.stream().filter(l -> l.startsWith("RESULT ")).findFirst().orElseThrow();
        assertTrue(r.contains("par_equals_seq=true") && r.contains("deterministic=true"), r);
        // For a line with "... par_objects=20 ...", the regex yields 20. The pattern needs a space
        // after the number, so par_objects cannot be the last field. Without a match, replaceAll
        // returns the whole line and parseLong throws.
        assertTrue(Long.parseLong(r.replaceAll(".* par_objects=(\\d+) .*", "$1")) > 0, r);
        assertTrue(lines.get(lines.size() - 1).endsWith("RESULT sched_ok=true"), lines.toString());
    }

    @Test
    void selfTestCommandRunsFourRunsAndWritesItsFiles() throws Exception {
        // Deleting first keeps a result from an earlier run from satisfying awaitSelfTest at once.
        Files.deleteIfExists(result());
        // Arguments are ticks per run, regions and objects per region, the same order the
        // trigger-file test checks.
        RunningMod.console("/tnnet tick selftest 20 2 1");
        List<String> lines = awaitSelfTest();
        assertPassed(lines);
        // Each of the four runs writes its own file, suffixed W, A, B and C.
        for (char run : "WABC".toCharArray())
            assertTrue(Files.isRegularFile(RunningMod.dir().resolve("tnnet-tick-selftest-" + run + ".txt")));
        // The self-test must leave parallel ticking off when it finishes.
        assertFalse(TickSettings.PAR_ENABLED.on());
    }

    @Test
    void triggerFileStartsSelfTestWithItsTicksRegionsPerAndFlags() throws Exception {
        Path trigger = RunningMod.dir().resolve("tnnet-tick-selftest.txt");
        // The line has a leading space, an extra token and the MOBS flag alongside 20 ticks, 2
        // regions and 1 object per region; the run must still start with those values and pass.
        Files.writeString(trigger, " 20 2 1 extra MOBS\n");
        Files.deleteIfExists(result());
        try {
            // Posting ServerStartedEvent on the server thread makes the startup handler read the
            // trigger file; the finally deletes the trigger so later posts of the event do not
            // start another run.
            onMain(() -> NeoForge.EVENT_BUS.post(new ServerStartedEvent(server())));
        } finally {
            Files.delete(trigger);
        }
        List<String> lines = awaitSelfTest();
        // mobs: regions of 4x4 chunks, and a cow at index 0 of each of the 2x2 regions
        assertTrue(lines.get(0).contains("chunks=8], 20 тиков на прогон, 1 объектов/регион"), lines.get(0));
        assertTrue(lines.contains("W(off): заспавнено 20 объектов"), lines.toString());
        assertPassed(lines);
        // The MOBS flag must be switched back off once the run ends.
        assertFalse(TickSettings.PAR_MOBS.on());
    }

    @Test
    void schedulerAndPrefetchRunAroundEachLevelTickAndForgetUnloadedLevels() throws Exception {
        ServerLevel level = level();
        String[] applyThread = new String[1];
        long failed = TnScheduler.FAILED.get();
        // Squares 3 on a compute thread; the apply callback records its thread name and result, so
        // "Server thread=9" confirms both the value and that apply ran on the server thread.
        TnScheduler.Task<Integer> ok = onMain(() -> TnScheduler.submit(level, 3, x -> x * x,
                r -> applyThread[0] = Thread.currentThread().getName() + "=" + r));
        // This compute task calls setBlock, which the scheduler must reject as a world access: no
        // apply, an error naming setBlock, and one more FAILED count.
        TnScheduler.Task<Boolean> touch = onMain(() -> TnScheduler.submit(level, BlockPos.ZERO,
                p -> level.setBlock(p, Blocks.STONE.defaultBlockState(), 3), r -> { }));
        // Advances the server so the sync points around the overworld tick collect and apply both
        // tasks before the asserts.
        RunningMod.console("step 2");
        assertTrue(ok.isApplied());
        assertEquals("Server thread=9", applyThread[0]);
        assertFalse(touch.isApplied());
        assertTrue(touch.error.getMessage().contains("compute task touched the world (setBlock)"), touch.error.toString());
        assertEquals(failed + 1, TnScheduler.FAILED.get());

        List<Integer> in = List.of(1, 2, 3, 4, 5, 6);
        // map must keep input order, so squares of 1..6 come back as 1, 4, 9, 16, 25, 36.
        assertEquals(List.of(1, 4, 9, 16, 25, 36), TnScheduler.map(in, i -> i * i));
        // Both map and the shared worker executor from TnThreads must run work on
        // TnScheduler.ComputeThread instances.
        assertTrue(TnScheduler.map(in, i -> Thread.currentThread()).stream().allMatch(t -> t instanceof TnScheduler.ComputeThread));
        assertTrue(CompletableFuture.supplyAsync(Thread::currentThread, TnThreads.workers()).get() instanceof TnScheduler.ComputeThread);

        // A prefetch that squares its integer key for a level; reads through get are counted in
        // HITS when the value was ready.
        TnPrefetch<Integer, Integer> sq = TnPrefetch.create("test.square", (l, k) -> k * k);
        double oldPrefetch = TickSettings.SCHED_PREFETCH.get();
        // Enables prefetch for this test; the saved value goes back in the finally block.
        TnSettings.set(TickSettings.SCHED_PREFETCH.id, 1);
        boolean[] reading = {true};
        // Reads key 7 after each overworld tick. The first read can miss, but later ticks should
        // find the value prefetched, so four steps must give at least two hits. The listener stays
        // registered on the bus, so the reading flag switches it off afterwards.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> { if (reading[0] && e.getLevel() == level) sq.get(level, 7); });
        try {
            long hits = TnPrefetch.HITS.get();
            RunningMod.console("step 4");
            reading[0] = false;
            assertTrue(TnPrefetch.HITS.get() - hits >= 2, "prefetched values are read on the next tick");

            ServerLevel spare = spareLevel();
            // Read before the submit, so the unload is checked to remove exactly the task added
            // below.
            int pending = TnScheduler.pendingCount();
            TnScheduler.submit(spare, 1, x -> x, r -> { });
            sq.want(spare, 5);
            long computed = TnPrefetch.COMPUTED.get();
            // Unloading the spare level must drop both its pending scheduler task and its prefetch
            // claim, so a later runAll computes nothing for it.
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(spare));
            assertEquals(pending, TnScheduler.pendingCount());
            TnPrefetch.runAll(spare);
            assertEquals(computed, TnPrefetch.COMPUTED.get(), "the unloaded level's claims are gone");
        } finally {
            TnSettings.set(TickSettings.SCHED_PREFETCH.id, oldPrefetch);
        }
    }

    @Test
    void schedulerAppliesInSubmitOrderKeepsStragglersDropsStaleAndCountsFailures() throws Exception {
        ServerLevel spare = spareLevel();
        List<Integer> applied = new ArrayList<>();
        CountDownLatch gate = new CountDownLatch(1);
        try {
            // The first task blocks on the gate, so it is still running while tasks 1 to 4 finish
            // at once.
            TnScheduler.submit(spare, 0, x -> { await(gate); return x; }, applied::add);
            for (int i = 1; i <= 4; i++) TnScheduler.submit(spare, i, x -> x, applied::add);
            long late = TnScheduler.LATE.get();
            // Applies happen strictly in submit order, so with task 0 unfinished this sync point
            // applies nothing and counts one LATE task.
            TnScheduler.syncPoint(spare);
            assertEquals(List.of(), applied, "finished tasks wait behind the straggler");
            assertEquals(late + 1, TnScheduler.LATE.get());
            gate.countDown();
            // With the gate open, draining applies all five tasks in order 0..4.
            drain(spare);
            assertEquals(List.of(0, 1, 2, 3, 4), applied);

            CountDownLatch stale = new CountDownLatch(1);
            TnScheduler.Task<Integer> old = TnScheduler.submit(spare, 9, x -> { await(stale); return x; }, applied::add);
            long dropped = TnScheduler.DROPPED_OLD.get();
            // Advancing game time by SCHED_MAX_AGE makes the still-running task old enough that
            // the next sync point drops it. It then counts in DROPPED_OLD, and its apply never
            // runs, even after the latch opens.
            spare.setGameTime(spare.getGameTime() + TickSettings.SCHED_MAX_AGE.getInt());
            TnScheduler.syncPoint(spare);
            stale.countDown();
            assertEquals(dropped + 1, TnScheduler.DROPPED_OLD.get());
            assertFalse(old.isApplied());

            long failed = TnScheduler.FAILED.get();
            // A throwing compute and a throwing apply each add one to FAILED. The task owned by a
            // discarded entity is skipped without counting as a failure, so FAILED grows by
            // exactly 2.
            TnScheduler.<Integer, Integer>submit(spare, 1, x -> { throw new IllegalStateException("compute"); }, applied::add);
            TnScheduler.submit(spare, 2, x -> x, r -> { throw new IllegalStateException("apply"); });
            Entity gone = new ItemEntity(spare, 0, 0, 0, new ItemStack(Items.STICK, 1), 0, 0, 0);
            gone.discard();
            TnScheduler.submit(gone, 3, x -> x, applied::add);
            drain(spare);
            assertEquals(failed + 2, TnScheduler.FAILED.get());
            assertEquals(List.of(0, 1, 2, 3, 4), applied, "no apply after a failure or for a removed owner");

            double threads = TickSettings.SCHED_THREADS.get();
            // With one compute thread, the task on 5 occupies it, so task 6 is still waiting in
            // the pool queue when it is cancelled.
            TnSettings.set(TickSettings.SCHED_THREADS.id, 1);
            CountDownLatch busy = new CountDownLatch(1);
            TnScheduler.submit(spare, 5, x -> { await(busy); return x; }, applied::add);
            TnScheduler.Task<Integer> queued = TnScheduler.submit(spare, 6, x -> x, applied::add);
            queued.cancel();
            busy.countDown();
            drain(spare);
            // Restored before the asserts, so a failing assertion does not leave the scheduler on
            // one thread.
            TnSettings.set(TickSettings.SCHED_THREADS.id, threads);
            assertTrue(queued.isDone(), "a task cancelled in the pool queue is done");
            assertEquals(List.of(0, 1, 2, 3, 4, 5), applied);
        } finally {
            // Opening the gate again releases a compute thread still blocked on it if an assertion
            // failed early; the unload then drops whatever the spare level still holds.
            gate.countDown();
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(spare));
        }
    }

    static void drain(ServerLevel l) throws InterruptedException {
        // Up to 200 sync points 5 ms apart, about one second, stopping early once nothing is
        // pending. pendingCount takes no level, so tasks of other levels also keep the loop going.
        for (int i = 0; i < 200 && TnScheduler.pendingCount() > 0; i++) { TnScheduler.syncPoint(l); Thread.sleep(5); }
    }

    static void await(CountDownLatch l) {
        // Turns the checked interruption into an unchecked exception so compute lambdas can block
        // on a latch.
        try { l.await(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
    }

    @Test
    void scenarioAreaSnapsToRegionGridAndSpawnsTheSameWorldEachTime() throws Exception {
        // x = -20 lies in chunk -2, which the grid of 4-chunk regions snaps down to -4; z = 5 lies
        // in chunk 0. With 2 regions of 4 chunks the area is 8 chunks wide, covering blocks
        // -64..63 by 0..127. Its centre is x 0, z 64, and its radius is 4 chunks.
        TickScenario.Area a = TickScenario.area(new BlockPos(-20, 70, 5), 2, 4);
        assertEquals(new TickScenario.Area(-4, 0, 8), a);
        assertEquals(new BlockPos(0, 64, 64), a.center());
        assertEquals(4, a.radius());
        TickScenario.Area far = TickScenario.area(new BlockPos(4000, 0, 4000), 2, 2);
        List<TickHash.Result> hashes = onMain(() -> {
            List<TickHash.Result> r = new ArrayList<>();
            ServerLevel l = level();
            // Clearing before each spawn also removes anything left in the area.
            TickScenario.clear(l, far); // loads the area's chunks
            for (int run = 0; run < 2; run++) {
                TickScenario.spawn(l, far, 2, 3);
                Entity first = l.getEntities((Entity) null, far.box(l), e -> e instanceof ItemEntity).stream()
                        .min((x, y) -> x.getId() - y.getId()).orElseThrow();
                // Both runs must give the first item an id with the same offset in the counter, so
                // ids, like positions, repeat between the runs.
                assertEquals(1, first.getId() % 1_050_000, "ids start from an aligned counter");
                // The first item's random source must match a RandomSource seeded with 0, so
                // spawned randomness does not depend on earlier world activity.
                assertEquals(RandomSource.create(0).nextLong(), first.getRandom().nextLong(), "region 0, index 0: seed 0");
                r.add(TickHash.compute(l, far.center(), far.radius()));
                TickScenario.clear(l, far);
            }
            return r;
        });
        // Equal hashes across two spawn-and-clear cycles show the scenario rebuilds the same
        // world.
        assertEquals(hashes.get(0), hashes.get(1));
        assertEquals(4 * 3 * 3 + 4, hashes.get(0).entityCount());
    }

    @Test
    void hashIgnoresEntityOrderButSeesPositions() throws Exception {
        BlockPos c = new BlockPos(-3000, 0, 3000);
        List<TickHash.Result> r = onMain(() -> {
            ServerLevel l = level();
            List<TickHash.Result> out = new ArrayList<>();
            // The first two layouts swap the spawn order. The third moves one stick by 0.0001, and
            // the fourth by 0.1. All offsets keep both sticks in the centre's chunk, which radius
            // 0 limits the hash to.
            double[][] orders = {{0.5, 3.5}, {3.5, 0.5}, {3.5, 0.5001}, {3.5, 0.6}};
            for (double[] xs : orders) {
                List<Entity> es = new ArrayList<>();
                for (double x : xs) {
                    ItemEntity it = new ItemEntity(l, c.getX() + x, -60, c.getZ(), new ItemStack(Items.STICK, 1), 0, 0, 0);
                    l.addFreshEntity(it);
                    es.add(it);
                }
                out.add(TickHash.compute(l, c, 0));
                // Discarding keeps each layout's sticks out of the next layout's hash.
                es.forEach(Entity::discard);
            }
            return out;
        });
        // Swapped spawn order gives equal results, so the hash is independent of entity order.
        assertEquals(r.get(0), r.get(1));
        // A 0.0001 shift changes the exact entity hash but not the rounded one, while a 0.1 shift
        // changes the rounded one too.
        assertNotEquals(r.get(1).entities(), r.get(2).entities());
        assertEquals(r.get(1).entitiesRounded(), r.get(2).entitiesRounded());
        assertNotEquals(r.get(1).entitiesRounded(), r.get(3).entitiesRounded());
    }
}
