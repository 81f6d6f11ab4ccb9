/*
 * Checks the smoother's curve directly: samples are pushed with their times, and evaluate at a
 * curve time fills outX and outYaw. The cases cover Hermite interpolation between samples, capped
 * extrapolation past the last sample, and how a sample that disagrees with what was shown becomes
 * an error that decays or snaps.
 */
package com.dralevio.tnnet.client.smooth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Sample times here are server times received at once, so each sample sits exactly at its time. */
class SmootherTest {
    private final Smoother.Params p = new Smoother.Params();

    /**
     * t is passed for all three time arguments, so each sample sits exactly at its time, as the
     * class note says; only x, its velocity and yaw vary.
     */
    private static void sample(Smoother s, Smoother.Params p, double t, double x, double v, float yaw) {
        s.push(p, t, t, t, x, 0, 0, true, v, 0, 0, yaw, 0);
    }

    /** The position at curve time T (evaluated with no delay). */
    private double at(Smoother s, double T) {
        assertTrue(s.evaluate(p, T, 0));
        return s.outX;
    }

    @Test
    void hermiteRunsThroughTheSamplesWithTheirVelocities() {
        Smoother s = new Smoother();
        sample(s, p, 0, 0, 1, 0);
        sample(s, p, 2, 2, 0, 20);
        sample(s, p, 4, 2, 0, 20);
        assertEquals(0, at(s, -1), 1e-9, "held at the oldest sample before it");
        assertEquals(1.25, at(s, 1), 1e-9, "cubic Hermite: 0.125*2*1 + 0.5*2");
        assertEquals(10F, s.outYaw, 1e-4F, "angles interpolate linearly");
        assertEquals(2, at(s, 2), 1e-9);
        assertEquals(2, at(s, 3), 1e-9);
    }

    @Test
    void extrapolationIsCapped() {
        Smoother one = new Smoother();
        sample(one, p, 0, 0, 1, 0);
        // A single sample at x 0 moving 1 per tick stops at x equal to maxExtrapTicks, however far
        // T runs.
        assertEquals(p.maxExtrapTicks, at(one, 100), 1e-9, "a single sample runs on its velocity for maxExtrapTicks");
        assertTrue(one.extrapolating);

        Smoother s = new Smoother();
        sample(s, p, 0, 0, 0, 0);
        sample(s, p, 1, 0, 0, 0);
        sample(s, p, 2, 0.5, 1, 10);
        // acceleration (1 - 0)/1 clamps to maxAccel 0.5 and acts over 4 ticks; the yaw rate of 10/tick over 3
        assertEquals(0.5 + 10 + 0.5 * 0.5 * 16, at(s, 30), 1e-9);
        assertEquals(40F, s.outYaw, 1e-4F);
        p.useAcceleration = false;
        assertEquals(0.5 + 10, at(s, 31), 1e-9);
    }

    @Test
    void aChangeIsCarriedAsAnErrorThatDecaysOrSnaps() {
        Smoother s = new Smoother();
        sample(s, p, 0, 0, 0, 0);
        assertEquals(0, at(s, 5), 1e-9);
        sample(s, p, 4, 2, 0, 0);
        assertEquals(0, at(s, 5), 1e-9, "no jump where the curve was last shown");
        // After correctionTicks more, the held error of 2 has shrunk by a factor of e, so x is 2 -
        // 2/e, about 1.264.
        assertEquals(2 - 2 * Math.exp(-1), at(s, 5 + p.correctionTicks), 1e-9, "the error decays with correctionTicks");

        sample(s, p, 10, 2 + p.snapDistance + 1, 0, 0);
        assertEquals(1, s.snaps);
        assertEquals(2 + p.snapDistance + 1, at(s, 11), 1e-9, "beyond snapDistance the error is dropped");
    }
}
