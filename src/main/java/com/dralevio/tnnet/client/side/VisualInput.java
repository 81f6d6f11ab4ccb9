/*
 * Keeps a camera offset for the pilot of one vehicle at a time by predicting each sent input's
 * angular change on the client and adding up those the server has not yet echoed. send numbers and
 * transmits every input, switches tracking when the vehicle id changes, and records predictions
 * only in VISUAL mode for the controlling local player. onAck trims the history up to an
 * acknowledged seq. tick runs once per client tick: it recomputes the offsets from the history or
 * from the decaying fallback and eases the roll, and the accessors read those results. All state
 * is static, so every caller shares the one tracked vehicle.
 */
package com.dralevio.tnnet.client.side;

import com.dralevio.tnnet.client.vehicle.NcSettings;
import com.dralevio.tnnet.client.vehicle.TnVehicleInput;
import com.dralevio.tnnet.client.vehicle.VehicleInputPayload;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-local VISUAL prediction for the local pilot.
 *
 * <p>Every sent input is predicted locally (vehicle predictor or the default one) and its yaw/pitch change is kept
 * in a history keyed by the input seq. The server echoes acknowledged seqs, which removes the covered entries; the
 * sum of the still unacknowledged changes is the camera offset. Without recent acks the offset falls back to a
 * feedback accumulator that decays with the round-trip time.
 */
final class VisualInput {
    private VisualInput() {}

    /**
     * Wraps at 16 bits. It is 0 only after clear, so the first send after clear uses 1.
     */
    private static int seq = 0;
    /**
     * A value of -1 means no vehicle is tracked, and tick then returns at once.
     */
    private static int vehicleId = -1;

    private static final int WINDOW_MAX = 200;
    /**
     * Each entry is {seq, yawChange, pitchChange}, stored in send order, so the oldest entry is
     * first. A 16-bit seq fits exactly in a float.
     */
    private static final ArrayDeque<float[]> HIST = new ArrayDeque<>();

    private static float offYaw, offPitch, fbYaw, fbPitch, roll = Float.NaN;
    private static float rollTarget = Float.NaN; // roll from the latest local prediction
    /**
     * The value 1000 stands for "long ago", so tick takes the fallback branch until a real ack
     * arrives.
     */
    private static int ticksSinceAck = 1000, ticksSinceSend = 1000;

    /**
     * A shared scratch buffer: [0] is the yaw change, [1] the pitch change, and [2] the roll. Roll
     * stays NaN when the predictor gives none.
     */
    private static final float[] PREDICTED = new float[3];

    /**
     * Bumps and returns the 16-bit input seq, sends the input and, for the local pilot in VISUAL mode, runs the
     * local prediction.
     */
    static int send(Entity v, float pitch, float rollIn, float yaw, float thr, int buttons, boolean aim,
            float ay, float ap) {
        // The counter runs past 65535 back to 0.
        seq = (seq + 1) & 0xFFFF;
        TnVehicleInput in = new TnVehicleInput(seq, pitch, rollIn, yaw, thr, buttons, aim, ay, ap).quantized();
        PacketDistributor.sendToServer(new VehicleInputPayload(v.getId(), in));
        // The reset comes after the send, so switching vehicles keeps the seq counter running and
        // only drops the old vehicle's predictions and offsets.
        if (v.getId() != vehicleId) reset(v.getId());
        ticksSinceSend = 0;

        Minecraft mc = Minecraft.getInstance();
        // Predict this input's yaw/pitch/roll change locally and keep it until the server acknowledges the seq.
        if (NcSettings.VISUAL.on() && mc.player != null && v.getControllingPassenger() == mc.player) {
            InputPredictor p = TnClientVehicles.predictor(v);
            PREDICTED[0] = PREDICTED[1] = 0f;
            // A NaN roll makes rollTarget NaN, and tick then leaves roll untouched.
            PREDICTED[2] = Float.NaN;
            if (p != null) {
                p.predict(v, in, PREDICTED);
            } else {
                TnClientVehicles.defaultPredict(v, in, PREDICTED, (float) NcSettings.VIS_YAW.get(),
                        (float) NcSettings.VIS_PITCH.get(), (float) NcSettings.VIS_ROLL.get());
            }
            // A non-finite change becomes 0 and the rest are clamped to ±45, so one bad prediction
            // cannot dominate the sum.
            float dy = finite(PREDICTED[0]);
            float dp = finite(PREDICTED[1]);
            HIST.addLast(new float[] {seq, dy, dp});
            while (HIST.size() > WINDOW_MAX) HIST.removeFirst();
            // The fallback accumulators also collect every change, in case acks stop arriving.
            fbYaw += dy;
            fbPitch += dp;
            rollTarget = PREDICTED[2];
        }
        return seq;
    }

    private static float finite(float f) {
        // For example, 60 becomes 45 and NaN becomes 0.
        return Float.isFinite(f) ? Math.max(-45f, Math.min(45f, f)) : 0f;
    }

    private static void reset(int id) {
        vehicleId = id;
        HIST.clear();
        offYaw = offPitch = fbYaw = fbPitch = 0f;
        rollTarget = roll = Float.NaN;
        ticksSinceAck = 1000;
    }

    /** A server input echo: drop the predictions covered by the acknowledged seq. */
    static void onAck(int vehicleEntityId, int seq) {
        // Acks for any other vehicle are ignored, and so is a negative seq.
        if (vehicleEntityId != vehicleId || seq < 0) return;
        ticksSinceAck = 0;
        while (!HIST.isEmpty()) {
            int s = (int) HIST.peekFirst()[0];
            // Compares modulo 65536: an entry is covered when (seq - s) & 0xFFFF is below 0x8000.
            // For seq 2, s 65535 gives 3, so it is removed; s 3 gives 65535, so the loop stops.
            // Because entries are in send order, the first newer entry ends the loop.
            if (((seq - s) & 0xFFFF) >= 0x8000) break;
            HIST.removeFirst();
        }
    }

    /** Per client tick. Resets once inputs stop being sent for more than 10 ticks or VISUAL is off. */
    static void tick() {
        if (vehicleId < 0) return;
        ticksSinceSend++;
        ticksSinceAck++;
        // The predictions are dropped once more than 10 ticks pass without a send.
        if (ticksSinceSend > 10 || !NcSettings.VISUAL.on()) {
            reset(-1);
            return;
        }
        float max = (float) NcSettings.VIS_MAX.get();
        // With recent acks the offset is the sum of the unacknowledged predictions; otherwise the feedback
        // accumulator decays with the round-trip time and the history is dropped.
        if (ticksSinceAck <= 20) {
            float sumYaw = 0f;
            float sumPitch = 0f;
            for (float[] h : HIST) {
                sumYaw += h[1];
                sumPitch += h[2];
            }
            offYaw = sumYaw;
            offPitch = sumPitch;
            // Clearing the fallback here makes it hold only the predictions sent after the acks
            // stop.
            fbPitch = 0f;
            fbYaw = 0f;
        } else {
            // k = exp(-1/rtt) per tick. With an rtt of 4 ticks, k ≈ 0.78; at an rtt of 1 or less,
            // k ≈ 0.37.
            float k 
                    = (float) Math.exp(-1d / Math.max(1d, rttTicks()));
            fbYaw *= k;
            fbPitch *= k;
            offYaw = fbYaw;
            offPitch = fbPitch;
            HIST.clear();
        }
        // Both branches are clamped to ±VIS_MAX degrees.
        offYaw = Math.max(-max, Math.min(max, offYaw));
        offPitch = Math.max(-max, Math.min(max, offPitch));
        if (!Float.isNaN(rollTarget)) {
            // The first target is taken directly; after that, roll moves 35% of the remaining gap
            // each tick. For example, from 0 toward 20 it goes 7, then 11.55.
            roll = Float.isNaN(roll) ? rollTarget : roll + (rollTarget - roll) * 0.35f;
        }
    }

    /**
     * Round-trip latency in game ticks (min 1; 1 when unknown). Used as the decay time constant of the feedback
     * accumulator.
     */
    static double rttTicks() {
        Minecraft mc = Minecraft.getInstance();
        var c = mc.getConnection();
        if (c == null || mc.player == null) return 1d;
        var pi = c.getPlayerInfo(mc.player.getUUID());
        // Latency is in milliseconds and a tick is 50 ms, so 150 ms becomes 3 ticks.
        return pi == null ? 1d : Math.max(1d, pi.getLatency() / 50d);
    }

    static boolean active(Entity e) {
        return e.getId() == vehicleId && NcSettings.VISUAL.on();
    }

    static float yawOffset() {
        return offYaw;
    }

    static float pitchOffset() {
        return offPitch;
    }

    /** Camera bank (deg) of the local predicted state, or NaN if not in VISUAL. */
    static float visualRoll(Entity e) {
        return active(e) ? roll : Float.NaN;
    }

    static float[] offset(Entity e) {
        // Returns a new array on each call, holding zeros when the entity is not the active
        // vehicle.
        return active(e) ? new float[] {offYaw, offPitch} : new float[] {0f, 0f};
    }

    static void clear() {
        reset(-1);
        // Unlike reset alone, this also restarts the seq counter.
        seq = 0;
    }
}
