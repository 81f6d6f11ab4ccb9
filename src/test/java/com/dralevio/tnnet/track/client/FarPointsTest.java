/*
 * Drives the static FarPoints store with FarPointsPayload messages and checks its rules in order:
 * a clear flag wipes earlier points, removals apply before the same payload's upserts, a later
 * payload may carry removals alone, positions are dead-reckoned from a base and a velocity, and
 * expire() drops points once TIMEOUT_MS has passed.
 */
package com.dralevio.tnnet.track.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevio.tnnet.track.net.FarPointsPayload;

import org.junit.jupiter.api.Test;

class FarPointsTest {
    /**
     * Builds a payload whose only nonzero motion is along x, with raw offset 8 × id and raw
     * velocity 4 for every point; the assertions expect id 2 (raw 16) to give x0 102 from base
     * 100, and raw 4 to give vx 1.0.
     */
    private static FarPointsPayload payload(boolean clear, int[] ids, int... removed) {
        int n = ids.length;
        short[] rel = new short[n * 3];
        byte[] vel = new byte[n * 3];
        for (int i = 0; i < n; i++) { rel[i * 3] = (short) (8 * ids[i]); vel[i * 3] = 4; }
        return new FarPointsPayload(clear, 100, 0, 0, ids, new byte[n], rel, vel, removed);
    }

    @Test
    void clearThenRemovalsThenUpsertsAndStalePointsExpire() throws Exception {
        // FarPoints holds its points statically, so it is emptied first to keep other tests'
        // points out of the counts.
        FarPoints.clear();
        FarPoints.apply(payload(false, new int[]{1, 2, 3}));
        FarPoints.apply(payload(true, new int[]{2, 4}, 2, 4)); // clear first; a removed id sent again stays
        assertEquals(2, FarPoints.size());
        assertNull(FarPoints.get(1));
        assertEquals(102.0, FarPoints.get(2).x0());
        FarPoints.apply(payload(false, new int[0], 4));
        assertEquals(1, FarPoints.size());
        assertEquals(1.0, FarPoints.get(2).vx());
        // The test relies on 200 ms being under TIMEOUT_MS, so the point must survive this
        // expire().
        Thread.sleep(200);
        FarPoints.expire();
        assertEquals(1, FarPoints.size());
        double x = FarPoints.get(2).x(0f);
        assertTrue(x > 104 && x < 142, "dead-reckoned " + x); // 102 + 1 block a tick, at most 40 ticks
        Thread.sleep(FarPoints.TIMEOUT_MS);
        FarPoints.expire();
        assertEquals(0, FarPoints.size());
    }
}
