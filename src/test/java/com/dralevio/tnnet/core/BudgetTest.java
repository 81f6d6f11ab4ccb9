/*
 * Checks the anti-flood budget. `roll` turns per-connection counters into per-second rates. A
 * connection is throttled once its inbound packets pass the limit times a ping-based tolerance,
 * and `Budget.check` lifts the throttle. Several over-budget seconds in a row, or too many
 * violations, lead to a kick. Each event goes into a bounded journal, and the journal tests also
 * read `logs/tnnet-flood.log`. The game directory points at a temp folder for the whole class, and
 * flood settings return to their defaults after each test.
 */
package com.dralevio.tnnet.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevio.tnnet.api.TnSetting;
import com.dralevio.tnnet.api.TnSettings;
import com.dralevio.tnnet.api.TnThreads;

import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BudgetTest {
    /**
     * Static so one folder serves every test; it becomes the game directory before any test runs.
     */
    @TempDir
    static Path dir;

    private static Path before;

    @BeforeAll
    static void gameDir() {
        // The previous game directory is kept so `resetGameDir` can restore it once the class
        // ends.
        before = FMLPaths.GAMEDIR.get();
        FMLPaths.setGameDir(dir);
    }

    @AfterAll
    static void resetGameDir() {
        FMLPaths.setGameDir(before);
    }

    @AfterEach
    void defaults() {
        // Puts every `flood.` setting back to its default, so a limit set by one test does not
        // carry into the next.
        for (TnSetting s : TnSettings.byPrefix("flood.")) TnSettings.set(s.id, s.def);
    }

    private static ConnStats conn() {
        // The throttle and kick tests take stats through `NetMeter.stats`, not through a bare `new
        // ConnStats`.
        return NetMeter.stats(new EmbeddedChannel());
    }

    private static Budget.Event last() {
        List<Budget.Event> ev = Budget.events();
        // The newest event is at the end of the list.
        return ev.get(ev.size() - 1);
    }

    /**
     * Runs the body on the main thread of the test server when one runs, so the server's own
     * once-a-second Budget.check cannot come between the test's checks.
     */
    private static void onMain(Runnable body) throws Exception {
        MinecraftServer server = TnThreads.server();
        // With no running server the body runs inline on the test thread.
        if (server == null || !server.isRunning()) body.run();
        else server.submit(body).get(10, TimeUnit.SECONDS);
    }

    private static void flood(ConnStats s, int packets) {
        // Each call counts one inbound packet of 10 bytes.
        for (int i = 0; i < packets; i++) Budget.onInbound(s, 10, false);
    }

    @Test
    void rollTurnsCountsSinceLastRollIntoRates() {
        ConnStats s = new ConnStats(new EmbeddedChannel());
        s.inPk.addAndGet(10);
        s.inB.addAndGet(2000);
        s.outB.addAndGet(500);
        s.interactions.addAndGet(4);
        ChanCounter c = s.chan("#chat");
        c.inPk.addAndGet(6);
        // `roll(2)` divides the counts by 2 seconds: 10 packets give 5, 2000 bytes give 1000, 500
        // bytes give 250, 4 interactions give 2, and the channel's 6 packets give 3.
        s.roll(2);
        assertEquals(5, s.inPkRate);
        assertEquals(1000, s.inBRate);
        assertEquals(250, s.outBRate);
        assertEquals(2, s.interRate);
        assertEquals(3, c.inPkRate);
        s.inPk.addAndGet(4);
        // Only counts since the previous roll are used: 4 new packets in 1 second give 4, and no
        // new bytes give 0.
        s.roll(1);
        assertEquals(4, s.inPkRate);
        assertEquals(0, s.inBRate);
        assertEquals(0, c.inPkRate);

        ChanCounter sum = new ChanCounter("#chat");
        // `addTo` adds totals but not rates: 6 added twice gives 12, and the sum's rate stays 0.
        c.addTo(sum);
        c.addTo(sum);
        assertEquals(12, sum.inPk.get());
        assertEquals(0, sum.inPkRate);
    }

    @Test
    void throttlesPastLimitTimesToleranceUntilNextCheck() throws Exception {
        onMain(() -> {
            TnSettings.set(Budget.IN_PACKETS.id, 50);
            ConnStats s = conn();
            // With no ping sample the tolerance is 1, and a higher ping gives a larger tolerance.
            assertEquals(1, Budget.tolerance(s));
            s.rttMs = 100;
            double t100 = Budget.tolerance(s);
            s.rttMs = 500;
            assertTrue(t100 > 1 && Budget.tolerance(s) > t100);

            // A check first starts a fresh second, so the flood below is counted alone.
            Budget.check();
            // Exactly limit times tolerance packets stays within budget; one packet more
            // throttles, stops auto-read and refuses interactions.
            flood(s, (int) (50 * Budget.tolerance(s)));
            assertFalse(s.isThrottled());
            assertTrue(Budget.onInteraction(s));
            flood(s, 1);
            assertTrue(s.isThrottled());
            assertFalse(s.channel.config().isAutoRead());
            assertFalse(Budget.onInteraction(s));

            // The next check lifts the throttle and restores auto-read, counts one throttle event
            // and one over-budget second, and journals "throttle".
            Budget.check();
            assertFalse(s.isThrottled());
            assertTrue(s.channel.config().isAutoRead());
            assertEquals(1, s.throttleEvents);
            assertEquals(1, s.overSeconds);
            assertEquals("throttle", last().kind());
            // A check with no traffic resets the run of over-budget seconds to 0.
            Budget.check();
            assertEquals(0, s.overSeconds);

            // With the budget off, no amount of traffic throttles the connection or refuses an
            // interaction.
            TnSettings.set(Budget.ENABLED.id, 0);
            flood(s, 1000);
            assertFalse(s.isThrottled());
            assertTrue(Budget.onInteraction(s));
        });
    }

    @Test
    void kicksAfterSecondsOverBudget() throws Exception {
        onMain(() -> {
            TnSettings.set(Budget.IN_PACKETS.id, 50);
            TnSettings.set(Budget.KICK_SECONDS.id, 2);
            ConnStats s = conn();
            Budget.check();
            // 51 packets against a limit of 50 with tolerance 1 (no ping sample) is one
            // over-budget second.
            flood(s, 51);
            Budget.check();
            assertEquals("throttle", last().kind());
            flood(s, 51);
            Budget.check();
            // The second over-budget second in a row reaches KICK_SECONDS = 2 and journals a kick;
            // auto-read stays off afterwards.
            assertEquals("kick", last().kind());
            Budget.check();
            assertFalse(s.channel.config().isAutoRead());
        });
    }

    @Test
    void violationsAreJournaledAndKickPastLimitOnce() {
        // This test does not use `onMain`; it never calls `Budget.check`.
        TnSettings.set(Budget.KICK_VIOLATIONS.id, 3);
        ConnStats s = conn();
        s.name = "Bob";
        for (int i = 0; i < 3; i++) Budget.onViolation(s, "tnnet:x", "malformed");
        assertEquals(3, s.violations);
        // The detail reads "channel: reason", and the time is copied from the event because it
        // cannot be predicted.
        assertEquals(new Budget.Event(last().timeMs(), "violation", "Bob", "tnnet:x: malformed"), last());
        Budget.onViolation(s, "tnnet:x", "malformed");
        // The fourth violation passes the limit of 3 and journals a kick.
        assertEquals("kick", last().kind());
        int n = Budget.events().size();
        Budget.onViolation(s, "tnnet:x", "malformed");
        // A further violation adds no event, so the kick is journaled once.
        assertEquals(n, Budget.events().size());
    }

    @Test
    void journalIsBoundedOldestFirstAndAppendedToLog() throws Exception {
        // Writing JOURNAL + 100 entries drops the oldest 100, so the first kept entry is p100,
        // while the log file's last line is the newest entry.
        for (int i = 0; i < Budget.JOURNAL + 100; i++) Budget.journal("violation", "p" + i, "d");
        List<Budget.Event> ev = Budget.events();
        assertEquals(Budget.JOURNAL, ev.size());
        assertEquals("p100", ev.get(0).name());
        List<String> log = Files.readAllLines(dir.resolve("logs").resolve("tnnet-flood.log"));
        assertTrue(log.get(log.size() - 1).endsWith(" violation p" + (Budget.JOURNAL + 99) + ": d"));
    }
}
