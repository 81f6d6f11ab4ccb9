/*
 * Encodes Minecraft-related fields through TnWriter and TnReader: block positions as one packed
 * long, counted int, double and generic element lists, fixed-length int arrays and single bytes.
 * Counted writers clamp through w.count, and counted readers pass r.count a minimum per-element
 * byte size before allocating, so each read must use the same bound as its write.
 */
package com.dralevio.tnnet.codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Minecraft-typed field helpers for vanilla-style payloads.
 * Everything here is bounded, allocation-honest, and deterministic.
 */
public final class Mc {
    private Mc() {}

    /* ---- BlockPos: packed long (round-trip for any vanilla-valid pos) ---- */

    public static void pos(TnWriter w, BlockPos p) { w.i64(p == null ? 0 : p.asLong()); }

    /**
     * A null position was written as 0, which reads back as BlockPos.of(0).
     */
    public static BlockPos pos(TnReader r) { return BlockPos.of(r.i64()); }

    /* ---- int[] individually zig-zag varint, bounded ---- */

    public static void ints(TnWriter w, int[] a, int max) {
        int n = w.count(a == null ? 0 : a.length, max);
        for (int i = 0; i < n; i++) w.zigInt(a[i]);
    }

    public static int[] ints(TnReader r, int max) {
        int n = r.count(max, 1);
        // r.count is told each element takes at least one byte, which limits the array to what the
        // payload could hold.
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = r.zigInt();
        return a;
    }

    /** Fixed-length int field (no count) — e.g. RGB = 3 ints; missing slots write as default 0. */
    public static void fixedInts(TnWriter w, int[] a, int n) {
        // Exactly n values are always written: shorter or null arrays are padded with 0 and longer
        // ones are cut at n.
        for (int i = 0; i < n; i++) w.zigInt(a != null && i < a.length ? a[i] : 0);
    }

    /**
     * No count is read, so n must match the n the writer used.
     */
    public static int[] fixedInts(TnReader r, int n) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = r.zigInt();
        return a;
    }

    /* ---- f64 list, bounded ---- */

    public static void f64s(TnWriter w, List<Double> l, int max) {
        int n = w.count(l == null ? 0 : l.size(), max);
        for (int i = 0; i < n; i++) { Double d = l.get(i); w.f64(d == null ? 0 : d); }
    }

    public static List<Double> f64s(TnReader r, int max) {
        // 8 is the minimum size because each double is a fixed 8 bytes.
        int n = r.count(max, 8);
        List<Double> l = new ArrayList<>(n);
        for (int i = 0; i < n; i++) l.add(r.f64());
        return l;
    }

    /* ---- single signed byte as zig-zag int ---- */

    public static void i8(TnWriter w, byte v) { w.zigInt(v); }

    public static byte i8(TnReader r) {
        int v = r.zigInt();
        // Values outside the signed byte range, which a zig-zag int can carry, reject the payload.
        if (v < -128 || v > 127) throw new TnReject("byte out of range");
        return (byte) v;
    }

    /* ---- homogeneous element list ---- */

    /** Write values.size() (clamped to max) elements via the element codec. */
    public static <T> void list(TnWriter w, List<T> values, int max, TnCodec<T> codec) {
        int n = w.count(values == null ? 0 : values.size(), max);
        for (int i = 0; i < n; i++) codec.write(w, values.get(i));
    }

    /** Read up to max elements (count read bounded BEFORE allocation). */
    public static <T> List<T> list(TnReader r, int max, TnCodec<T> codec) {
        // Assumes each element takes at least one byte.
        int n = r.count(max, 1);
        List<T> values = new ArrayList<>(n);
        for (int i = 0; i < n; i++) values.add(codec.read(r));
        return values;
    }
}
