/*
 * Smooths one body's motion from sparse, jittery samples so it renders continuously. push gives
 * each sample a local time through sampleTime, stores it in the ring, and folds the curve change
 * at the last rendered instant into a carried error. evaluate is called per frame with the local
 * time and a delay, usually from delay(). It ramps the delay, decays the error, evaluates the
 * curve through evalRaw, and leaves the result in the public out fields. evalRaw also writes those
 * out fields as scratch during push, so they are valid only right after evaluate returns true.
 * Carried error only starts to build once an evaluate has set lastEval.
 */
package com.dralevio.tnnet.client.smooth;

/**
 * Per-body client interpolation. Timestamped transform samples are kept in a small ring and rendered a delay behind
 * the local clock: positions use a cubic Hermite spline with the sample velocities as tangents, angles interpolate
 * linearly as continuous values, and past the newest sample the state is extrapolated.
 *
 * Sample times come from the server time plus a tracked receive offset, or, without a server time, from the
 * estimated send interval. The delay adapts to the measured interval and lateness between baseDelayTicks and
 * maxDelayTicks. When a new sample changes the curve, the difference at the last evaluated time is carried as an
 * error that decays with correctionTicks; beyond snapDistance it is dropped instead.
 */
public final class Smoother {

    /** Sample ring capacity. */
    public static final int CAP = 8;

    /** Speed cap (blocks/tick) for velocities derived from sample positions. */
    public static final double MAX_SPEED = 50.0;

    // Tunable smoothing parameters
    public static final class Params {
        public volatile double baseDelayTicks = 2.0;   // minimum interpolation delay
        public volatile double maxDelayTicks = 6.0;    // cap on the adaptive delay
        public volatile double maxExtrapTicks = 10.0; // cap on extrapolation past the newest sample
        public volatile double correctionTicks = 4.0; // exponential decay constant
        /**
         * Compared against the squared length of the carried error.
         */
        public volatile double snapDistance = 16.0;
        public volatile boolean useAcceleration = true;
        public volatile double maxAccel = 0.5;         // blocks/tick² clamp
    }

    // ---- sample ring (chronological) ----
    private final double[] t = new double[CAP];
    /**
     * The arrays are parallel: slot head holds the newest sample, and idx(back) steps toward older
     * ones.
     */
    private final double[] px = new double[CAP], py = new double[CAP], pz = new double[CAP];
    private final double[] vx = new double[CAP], vy = new double[CAP], vz = new double[CAP];
    private final boolean[] hasVel = new boolean[CAP];
    private final float[] yaw = new float[CAP], pitch = new float[CAP];
    /**
     * Starts at -1 so that the first push lands in slot 0.
     */
    private int head = -1;   // index of newest
    private int count = 0;
    public int count() { return count; }
    /** Time of the newest stored sample, or NaN if empty. */
    public double newestTime() { return count == 0 ? Double.NaN : t[head]; }

    // ---- continuous view + carried error offsets ----
    private double ex, ey, ez;   // carried position error (decays toward 0, added to the raw target)
    private float eyaw, epitch;  // carried yaw/pitch error
    private double lastEval = Double.NaN;   // curve time of the last evaluation
    private double intervalEma = 1.0;       // estimated sample interval (ticks)
    private double jitterEma = 0.0;         // worst recent lateness (ticks)
    public double outX, outY, outZ; public float outYaw, outPitch;
    public boolean extrapolating;
    /**
     * reset leaves this counter unchanged.
     */
    public int snaps;           // discontinuities snapped

    /** Drop all continuity: forget buffered samples, carried errors and clock state so the next sample stream is
     * treated as fresh. */
    public void reset() {
        count = 0; head = -1;
        ex = ey = ez = 0; eyaw = epitch = 0;
        lastEval = Double.NaN;
        intervalEma = 1.0; jitterEma = 0.0; samplesSeen = 0; lastRecv = Double.NaN;
        offset = Double.NaN; curDelay = Double.NaN; lastNow = Double.NaN;
    }

    /**
     * Ingest one sample. The curve is evaluated at the last evaluated time before and after adding the sample; the
     * difference is added to the carried error, or the error is dropped if it would exceed snapDistance.
     */
    public void push(Params p, double now, double recv, double serverTime, double x, double y, double z, boolean hasV,
            double svx, double svy, double svz, float sYaw, float sPitch) {
        // A sample with a non-finite position or receive time is dropped without touching any
        // state. serverTime may be NaN.
        if (!(Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) && Double.isFinite(recv))) {
            return;
        }
        double time = sampleTime(recv, serverTime);
        // Carried error is needed only once an evaluate has run since the last reset.
        boolean had = count > 0 && !Double.isNaN(lastEval);
        double bx = 0, by = 0, bz = 0; float byaw = 0, bpitch = 0;
        if (had) { evalRaw(p, lastEval); bx = outX; by = outY; bz = outZ; byaw = outYaw; bpitch = outPitch; }

        // When the ring is full, the oldest slot is overwritten.
        head = (head + 1) % CAP;
        if (count < CAP) count++;
        t[head] = time;
        px[head] = x; py[head] = y; pz[head] = z;
        // Sent velocity is used only when all three components are finite; otherwise velAt derives
        // it.
        hasVel[head] = hasV && Double.isFinite(svx) && Double.isFinite(svy) && Double.isFinite(svz);
        vx[head] = svx; vy[head] = svy; vz[head] = svz;
        // continuous world angle: carry phase from the previous sample (no wrap flip)
        yaw[head] = continuousAngle(count > 1 ? yaw[(head + CAP - 1) % CAP] : sYaw, sYaw);
        pitch[head] = continuousAngle(count > 1 ? pitch[(head + CAP - 1) % CAP] : sPitch, sPitch);

        if (had) {
            evalRaw(p, lastEval);   // new curve at the same instant
            // The old curve minus the new one is added to the error, so curve plus error stays
            // where it was at lastEval and the render does not jump.
            double dx = bx - outX, dy = by - outY, dz = bz - outZ;
            double nx = ex + dx, ny = ey + dy, nz = ez + dz;
            // With the default snapDistance of 16, the error is dropped once its squared length
            // exceeds 256.
            if (nx * nx + ny * ny + nz * nz > p.snapDistance * p.snapDistance) {
                ex = ey = ez = 0; eyaw = epitch = 0; snaps++;
            } else {
                ex = nx; ey = ny; ez = nz;
                // Angle errors are clamped to ±90 degrees.
                eyaw = clampAngle(eyaw + wrap(byaw - outYaw));
                epitch = clampAngle(epitch + wrap(bpitch - outPitch));
            }
        }
    }

    // ---- clock state ----
    private double lastRecv = Double.NaN;
    private int samplesSeen;
    private double offset = Double.NaN;   // recv - serverTime; drops to lower values at once, rises slowly
    /**
     * Places a sample on the local timeline. With a server time it is the server time plus the tracked receive
     * offset; without one it is predicted from the previous sample and the estimated interval, pulled toward the
     * receive time. Sample times always advance by at least a quarter interval.
     */
    private double sampleTime(double recv, double serverTime) {
        double time;
        if (Double.isFinite(serverTime)) {
            double o = recv - serverTime;
            // The offset drops to a lower value at once, or re-adopts after a jump of more than 40
            // ticks. Otherwise it rises by 1% of the gap per sample; for example, 100 toward 102
            // becomes 100.02.
            if (Double.isNaN(offset) || o < offset || o - offset > 40.0) {
                offset = o;
            } else {
                offset += (o - offset) * 0.01;
            }
            time = serverTime + offset;
            // interval adapts only on newer samples
            if (count > 0 && time > t[head]) {
                // Out-of-order or equal-time samples do not change the interval. Gaps are capped
                // at 20 ticks and averaged at 10%.
                intervalEma += (Math.min(time - t[head], 20.0) - intervalEma) * 0.1;
            }
        } else if (count == 0 || Double.isNaN(lastRecv)) {
            // first sample: use the receive time
            time = recv;
        } else {
            // no server time: estimate the interval from receive gaps (quickly for the first samples, then slowly
            // and ignoring long gaps) and predict the next sample time from it
            double dr = recv - lastRecv;
            double est = Math.max(0.25, intervalEma);
            if (samplesSeen < 3) {
                // samplesSeen counts from the reset. On the second sample the interval becomes the
                // receive gap; on the third it averages with it.
                intervalEma = samplesSeen == 1
                        ? Math.max(0.25, Math.min(dr, 20.0))
                        : (intervalEma + Math.max(0.25, Math.min(dr, 20.0))) * 0.5;
            } else if (dr < est * 3.0 + 1.0) {
                intervalEma += (Math.max(0.0, Math.min(dr, 20.0)) - intervalEma) * 0.05;
            }
            // The prediction uses est, the interval from before this update.
            double pred = t[head] + est;
            // after a long gap restart at the receive time; otherwise pull the prediction toward it, faster when
            // the sample arrived early
            if (recv - pred > Math.max(6.0, 3.0 * est)) {
                time = recv;
            } else {
                // With pred 10, recv 9 gives 9.75, and recv 12 gives 10.04.
                time = pred + (recv - pred) * (recv < pred ? 0.25 : 0.02);
            }
        }
        lastRecv = recv;
        samplesSeen++;
        // keep sample times increasing by at least a quarter interval
        if (count > 0) {
            // With an interval of 2, a sample lands at least 0.5 after the previous one, even if
            // it came from the server-time branch.
            time = Math.max(time, t[head] + 0.25 * Math.max(0.25, intervalEma));
        }
        // Lateness is how far the receive time lies after the assigned time, limited to 0..20. The
        // jitter keeps its peak and decays 2% per sample.
        double late = Math.min(Math.max(0.0, recv - time), 20.0);
        jitterEma = Math.max(late, jitterEma * 0.98);
        return time;
    }

    /** Adaptive interpolation delay: the sample interval plus recent lateness, at least baseDelayTicks and capped by
     * maxDelayTicks (but never below baseDelayTicks). */
    public double delay(Params p) {
        // With interval 1.5 and jitter 2 this is 3.5, which is inside the defaults of 2 and 6. If
        // maxDelayTicks is below baseDelayTicks, the cap becomes baseDelayTicks.
        double d = Math.max(p.baseDelayTicks, intervalEma + jitterEma);
        return Math.min(d, Math.max(p.baseDelayTicks, p.maxDelayTicks));
    }

    // delay used for rendering; ramps toward the requested delay at a bounded rate
    private double curDelay = Double.NaN;
    private double lastNow = Double.NaN;

    /** The delay used by the last {@link #evaluate}. */
    public double currentDelay() { return curDelay; }

    /**
     * Evaluates the curve at {@code now} minus the ramped delay and adds the decaying carried error.
     * @param now the local clock in ticks (same timeline as the sample times)
     * @param delayTicks requested interpolation delay, e.g. from {@link #delay}
     * @return false if no samples are buffered
     */
    public boolean evaluate(Params p, double now, double delayTicks) {
        if (count == 0) return false;
        // ramp the delay toward the requested one by at most 0.08 per tick
        if (!Double.isNaN(curDelay) && !Double.isNaN(lastNow)) {
            // After 0.5 ticks the delay may change by 0.04. If now moves backward, the step is 0
            // and the delay holds.
            double step = 0.08 * Math.max(0.0, now - lastNow);
            curDelay += Math.max(-step, Math.min(step, delayTicks - curDelay));
        } else {
            curDelay = delayTicks;
        }
        lastNow = now;
        double T = now - curDelay;
        // exponential decay of the carried error over the elapsed curve time
        if (!Double.isNaN(lastEval)) {
            // dt is floored at 0, so an earlier T cannot make the error grow.
            double dt = Math.max(0.0, T - lastEval);
            // A correctionTicks of 0.01 or less drops the whole error on the first evaluation.
            double k = p.correctionTicks <= 0.01 ? 0.0 : Math.exp(-dt / p.correctionTicks);
            ex *= k; ey *= k; ez *= k; eyaw *= (float) k; epitch *= (float) k;
            // Only the position error is snapped to zero; the angle errors just keep decaying.
            if (Math.abs(ex) < 1e-4) ex = 0; if (Math.abs(ey) < 1e-4) ey = 0; if (Math.abs(ez) < 1e-4) ez = 0;   // zero tiny residue
        }
        lastEval = T;
        evalRaw(p, T);
        outX += ex; outY += ey; outZ += ez; outYaw += eyaw; outPitch += epitch;
        return true;
    }

    /**
     * Adding 2·CAP keeps the modulo non-negative for any back below count.
     */
    private int idx(int back) { return (head - back + CAP * 2) % CAP; } // back=0 newest

    /** Velocity of a sample: the sent velocity if present, else derived from the previous sample's position and
     * clamped to MAX_SPEED, else zero. out = {x,y,z}. */
    private void velAt(int back, double[] out) {
        int i = idx(back);
        if (hasVel[i]) {
            out[0] = vx[i]; out[1] = vy[i]; out[2] = vz[i]; return;
        }
        // Deriving a velocity needs an older buffered sample and a time gap above 1e-3, which
        // avoids dividing by near zero.
        if (back + 1 < count) {  // derive from the previous chronological sample
            int j = idx(back + 1);
            double dt = t[i] - t[j];
            if (dt > 1e-3) {
                // For example, 3 blocks over 0.5 ticks gives 6 blocks/tick, kept below MAX_SPEED.
                out[0] = clamp((px[i] - px[j]) / dt, MAX_SPEED);
                out[1] = clamp((py[i] - py[j]) / dt, MAX_SPEED);
                out[2] = clamp((pz[i] - pz[j]) / dt, MAX_SPEED);
                return;
            }
        }
        out[0] = out[1] = out[2] = 0.0;
    }

    private final double[] va = new double[3], vb = new double[3];

    /** Evaluates the curve without carried error at time T: held at the oldest sample before it, cubic Hermite
     * between samples, extrapolated past the newest. Sets out*. */
    private void evalRaw(Params p, double T) {
        extrapolating = false;
        if (count == 1) {
            int i = head; outX = px[i]; outY = py[i]; outZ = pz[i]; outYaw = yaw[i]; outPitch = pitch[i];
            if (hasVel[i] && T > t[i]) { // a single sample can only be extrapolated with its own velocity
                double dt = Math.min(T - t[i], p.maxExtrapTicks);
                outX += vx[i] * dt; outY += vy[i] * dt; outZ += vz[i] * dt; extrapolating = true;
            }
            return;
        }
        // At or past the newest sample, the curve is extrapolated.
        if (T >= t[head]) { extrapolate(p, T); return; }    // past the newest sample
        int oldest = count - 1;
        if (T <= t[idx(oldest)]) { // before the oldest sample
            int i = idx(oldest); outX = px[i]; outY = py[i]; outZ = pz[i]; outYaw = yaw[i]; outPitch = pitch[i];
            return;
        }
        // find the bracketing pair: a older, b newer
        for (int back = 0; back < oldest; back++) {
            int b = idx(back);     // newer
            int a = idx(back + 1); // older
            if (t[a] <= T && T <= t[b]) {
                double h = t[b] - t[a];
                // s runs 0..1 across the pair; a zero-length pair uses b.
                double s = h <= 1e-6 ? 1.0 : (T - t[a]) / h;
                velAt(back + 1, va); // tangent at a
                velAt(back, vb);     // tangent at b
                // cubic Hermite basis; tangents are per tick, so scaled by the interval h
                double s2 = s * s, s3 = s2 * s;
                // At s = 0 this gives a's position and at s = 1 b's, with the tangents scaled by
                // h. For example, h = 2 and va = 1 gives a tangent of 2 blocks per unit s.
                double h00 = 2 * s3 - 3 * s2 + 1, h10 = s3 - 2 * s2 + s, h01 = -2 * s3 + 3 * s2, h11 = s3 - s2;
                outX = h00 * px[a] + h10 * h * va[0] + h01 * px[b] + h11 * h * vb[0];
                outY = h00 * py[a] + h10 * h * va[1] + h01 * py[b] + h11 * h * vb[1];
                outZ = h00 * pz[a] + h10 * h * va[2] + h01 * pz[b] + h11 * h * vb[2];
                // angles are stored continuous, so plain linear interpolation
                outYaw = (float) (yaw[a] + (yaw[b] - yaw[a]) * s);
                outPitch = (float) (pitch[a] + (pitch[b] - pitch[a]) * s);
                return;
            }
        }
        // This is reached only when no pair bracketed T, for example when T is NaN, and it holds
        // the newest sample.
        int i = head; outX = px[i]; outY = py[i]; outZ = pz[i]; outYaw = yaw[i]; outPitch = pitch[i];
    }

    // Extrapolation from the newest sample with its velocity and optional clamped acceleration
    private void extrapolate(Params p, double T) {
        int n = head;    // newest (idx(0))
        velAt(0, vb);
        double ax = 0, ay = 0, az = 0;
        // Acceleration needs the newest two velocities, and the older one may itself be derived
        // from a third sample.
        if (p.useAcceleration && count >= 3) {
            velAt(1, va);    // one step back
            double dtv = t[n] - t[idx(1)];
            if (dtv > 1e-3) {
                ax = clamp((vb[0] - va[0]) / dtv, p.maxAccel);
                ay = clamp((vb[1] - va[1]) / dtv, p.maxAccel);
                az = clamp((vb[2] - va[2]) / dtv, p.maxAccel);
            }
        }
        // A negative maxExtrapTicks counts as 0. The caller guarantees T ≥ t[n], so dt is never
        // negative.
        double dt = Math.min(T - t[n], Math.max(0.0, p.maxExtrapTicks));
        extrapolating = dt > 0;
        // With a = 0.5 and dt = 10, the acceleration adds 0.5·0.5·16 = 4 blocks, not 25.
        double da = Math.min(dt, 4.0);   // acceleration only over the first 4 ticks
        outX = px[n] + vb[0] * dt + 0.5 * ax * da * da;
        outY = py[n] + vb[1] * dt + 0.5 * ay * da * da;
        outZ = pz[n] + vb[2] * dt + 0.5 * az * da * da;
        // angles continue at the last angular rate for at most 3 ticks
        float yr = 0f, pr = 0f;
        // count is at least 2 here, so idx(1) is a real sample.
        double dta = t[n] - t[idx(1)];
        if (dta > 1e-3) {
            yr = (float) ((yaw[n] - yaw[idx(1)]) / dta);
            pr = (float) ((pitch[n] - pitch[idx(1)]) / dta);
        }
        double dr = Math.min(dt, 3.0);
        outYaw = (float) (yaw[n] + yr * dr);
        outPitch = (float) (pitch[n] + pr * dr);
    }

    private static double clamp(double v, double m) { return v > m ? m : (v < -m ? -m : v); }
    private static float clampAngle(float a) { return a > 90 ? 90 : (a < -90 ? -90 : a); }

    /** Wraps an angle into [-180, 180). */
    public static float wrap(float a) {
        // Java's % keeps the sign: -190 stays -190 and then becomes 170, and 540 becomes 180 and
        // then -180.
        a %= 360f; if (a >= 180f) a -= 360f; if (a < -180f) a += 360f; return a;
    }
    /** The sample angle as a continuous value, the short way from the previous continuous reference. */
    public static float continuousAngle(float ref, float target) { return ref + wrap(target - ref); }
}
