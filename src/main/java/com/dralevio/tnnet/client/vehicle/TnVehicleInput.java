/*
 * Holds one tick of driver input together with the fixed-point encodings VehicleInputPayload uses
 * for it. quantized runs the same encode and decode steps and returns the values the receiver
 * decodes.
 */
package com.dralevio.tnnet.client.vehicle;

/**
 * Снимок ввода игрока, управляющего техникой, за один тик.
 *
 * <p>Оси ({@link #pitch}, {@link #roll}, {@link #yaw}, {@link #throttle}) передаются signed byte
 * (см. {@link #axis(float)}), угол прицела — {@code short} в сотых долях градуса
 * (см. {@link #angle}); прицел передаётся, только если {@link #hasAim} установлен.</p>
 */
public record TnVehicleInput(
        int seq,
        float pitch, float roll, float yaw, float throttle, int buttons,
        boolean hasAim, float aimYaw, float aimPitch) {

    /**
     * TnVehicles returns this whenever no fresh input exists, so every axis reads zero and no
     * button is pressed.
     */
    public static final TnVehicleInput NONE = new TnVehicleInput(0, 0f, 0f, 0f, 0f, 0, false, 0f, 0f);

    /** Нажата ли кнопка с данным номером бита. */
    public boolean button(int bit) { return (buttons & (1 << bit)) != 0; }

    /** float оси → signed byte (зажимается в [-1, 1], нечисловое значение → 0). */
    public static byte axis(float v) {
        if (!Float.isFinite(v)) return 0;
        float a = Math.max(-1f, Math.min(1f, v));
        // For example, 0.5 becomes round(63.5) = 64, which decodes to 64/127 ≈ 0.504.
        return (byte) Math.round(a * 127f);
    }

    /** signed byte → float в [-1, 1] (x/127, -128 приравнивается к -127). */
    public static float axis(byte b) {
        // axis(float) only produces -127 to 127, and a byte of -128 is folded to -1.0.
        return Math.max(-127, b) / 127f;
    }

    /** Угол в градусах, зажатый в [-lim, lim] → short в сотых долях градуса
     *  (нечисловое значение → 0). */
    public static short angle(float deg, float lim) {
        if (!Float.isFinite(deg)) return 0;
        float a = Math.max(-lim, Math.min(lim, deg));
        // With lim 180 the result is at most 18000, which fits in a short; 45.67 becomes 4567.
        return (short) Math.round(a * 100f);
    }

    /** Значения после полного цикла квантования и декодирования — такие, какими их получит сервер. */
    public TnVehicleInput quantized() {
        // The 0xFFFF masks match the two-byte wire fields, so seq 70000 comes back as 4464 and
        // button bits above 15 are dropped.
        return new TnVehicleInput(seq & 0xFFFF,
                axis(axis(pitch)), axis(axis(roll)), axis(axis(yaw)), axis(axis(throttle)),
                buttons & 0xFFFF,
                hasAim,
                hasAim ? angle(aimYaw, 180f) / 100f : 0f,
                hasAim ? angle(aimPitch, 90f) / 100f : 0f);
    }
}
