// Stand-in for the game's net.minecraft.util.Mth (only what the mod and the host call).
package net.minecraft.util;

/** Small math helpers. */
public final class Mth {
    private Mth() {}

    public static int floor(double v) { return (int) Math.floor(v); }
    public static int floor(float v) { return (int) Math.floor(v); }
    public static long lfloor(double v) { return (long) Math.floor(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }

    public static int clamp(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }
    public static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    public static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }

    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }

    /** Wraps an angle in degrees into [-180, 180). */
    public static float wrapDegrees(float deg) {
        float f = deg % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    public static double wrapDegrees(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /** Angle a turned toward b along the short way by t. */
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }

    public static float sqrt(float v) { return (float) Math.sqrt(v); }

    /** Degrees to the 256-step byte angle used on the wire. */
    public static byte packDegrees(float deg) { return (byte) floor(deg * 256.0F / 360.0F); }

    public static float unpackDegrees(byte b) { return b * 360.0F / 256.0F; }
}
