/*
 * Checks the bench telemetry. With its switches on, tick, packet encode and packet decode timings
 * accumulate, and the performance page reports them along with per-thread CPU; with the switches
 * off, nothing is timed. DurationWindow is also tested on its own: its nearest-rank percentiles,
 * its sliding window, and how it skips a record when its lock is busy.
 */
package com.dralevio.tnnet.bench;

import static com.dralevio.tnnet.RunningMod.console;
import static org.junit.jupiter.api.Assertions.*;

import com.dralevio.tnnet.RunningMod;

import host.ClientMain;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;

class BenchTest {
    @Test
    void performancePageTimesTicksPacketsAndThreadsWhileEnabled() throws Exception {
        // Baselines of accepted counts, since the RuntimeTelemetry windows are static and keep
        // counting across tests.
        long ticks = RuntimeTelemetry.TICK.snapshot().accepted(), enc = RuntimeTelemetry.ENCODE.snapshot().accepted(),
                dec = RuntimeTelemetry.DECODE.snapshot().accepted();
        console("/tnnet set bench.telemetry.enabled 1");
        console("/tnnet set bench.telemetry.threads 1");
        // A connected client gives the server packets to encode and decode.
        ClientMain c = RunningMod.join("Bencher");
        try {
            console("step 20");
            // Sleeps a little over five seconds so a CPU measuring interval can complete before
            // the page is read.
            Thread.sleep(5200);
            console("step 2");
            assertTrue(RuntimeTelemetry.TICK.snapshot().accepted() >= ticks + 20);
            assertTrue(RuntimeTelemetry.ENCODE.snapshot().accepted() > enc);
            assertTrue(RuntimeTelemetry.DECODE.snapshot().accepted() > dec);
            String page = console("/tnnet page performance");
            DurationWindow.Summary s = RuntimeTelemetry.TICK.snapshot();
            assertTrue(page.contains("Диагностика: ВКЛ"), page);
            // n is the number of samples in the window, which stops at 4096 while accepted keeps
            // growing.
            assertTrue(page.contains("Server tick, мс: n=" + Math.min(4096, s.accepted())), page);
            assertTrue(page.contains("Packet encode (до zlib), мс: n=") && page.contains("Packet decode (после zlib), мс: n="), page);
            assertTrue(page.contains("Пулы TN настроены: scheduler="), page);
            assertTrue(page.contains("CPU % одного логического процессора, интервал 5с") && page.contains("Server thread: "), page);
        } finally {
            c.console("disconnect");
            console("/tnnet set bench.telemetry.threads 0");
            console("/tnnet set bench.telemetry.enabled 0");
        }
        // Taken after both switches are off; three more steps must leave the count unchanged.
        long off = RuntimeTelemetry.TICK.snapshot().accepted();
        console("step 3");
        assertEquals(off, RuntimeTelemetry.TICK.snapshot().accepted(), "nothing timed while disabled");
        assertTrue(console("/tnnet page performance").contains("CPU потоков: диагностика выключена"));
    }

    @Test
    void windowGivesNearestRankPercentilesOverItsLastSamples() throws Exception {
        DurationWindow w = new DurationWindow(100);
        // Records 100 000 down to 1 000 in steps of 1 000. The negative sample is rejected and not
        // counted as accepted. With nearest rank over 100 samples, p50 is the 50th smallest value,
        // 50 000, and p95 and p99 are 95 000 and 99 000.
        for (int i = 100; i >= 1; i--) w.record(i * 1000L);
        w.record(-1);
        assertEquals(new DurationWindow.Summary(100, 100, 0, 50_000, 95_000, 99_000, 100_000), w.snapshot());
        // The 101st sample evicts the oldest one recorded, 100 000, which was also the largest.
        // The percentiles stay the same, the maximum becomes 500 000 and accepted reaches 101.
        w.record(500_000L);
        assertEquals(new DurationWindow.Summary(100, 101, 0, 50_000, 95_000, 99_000, 500_000), w.snapshot(),
                "the oldest sample (100 µs) gave way");
        DurationWindow one = new DurationWindow(3);
        // With a single sample, every percentile equals that sample.
        one.record(7);
        assertEquals(new DurationWindow.Summary(1, 1, 0, 7, 7, 7, 7), one.snapshot());

        // The private lock is taken by reflection so that another thread can hold it.
        var f = DurationWindow.class.getDeclaredField("lock");
        f.setAccessible(true);
        ReentrantLock lock = (ReentrantLock) f.get(one);
        CountDownLatch held = new CountDownLatch(1), done = new CountDownLatch(1);
        Thread t = new Thread(() -> { lock.lock(); held.countDown(); try { done.await(); } catch (InterruptedException ignored) { } lock.unlock(); });
        t.start();
        held.await();
        // record must return while the other thread still holds the lock, or the test would hang.
        // The sample is dropped and counted in the summary's third field, and the statistics stay
        // unchanged.
        one.record(9);
        done.countDown();
        t.join();
        assertEquals(new DurationWindow.Summary(1, 1, 1, 7, 7, 7, 7), one.snapshot(), "a busy window skips, never waits");
    }
}
