/*
 * Reads and writes bounded lists of strings, zig-zag longs and floats, plus a string-to-float-list
 * map, through TnWriter and TnReader. Each writer asks w.count for the clamped element count and
 * then writes exactly that many elements. Each reader passes r.count the bound and a minimum
 * encoded element size before sizing its collection, so a read must use the same bounds its write
 * used.
 */
package com.dralevio.tnnet.codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bounded collection codecs. Every write clamps to the bound and counts
 * truncations; every read validates the count against the bound; duplicate
 * map keys reject (no silent last-wins). Each count carries a minimum element
 * size in bytes so a tiny payload cannot force a huge allocation.
 */
public final class Lists {
    private Lists() {}

    /* ---- strings ---- */

    public static void writeStrs(TnWriter w, List<String> l, int maxCount, int maxBytes) {
        // A null list writes a zero count and is never indexed.
        int n = w.count(l == null ? 0 : l.size(), maxCount);
        for (int i = 0; i < n; i++) w.str(l.get(i), maxBytes);
    }

    public static List<String> readStrs(TnReader r, int maxCount, int maxBytes) {
        // Each string takes at least one byte on the wire, so 1 is the minimum element size.
        int n = r.count(maxCount, 1);
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(r.str(maxBytes));
        return out;
    }

    /* ---- varint longs ---- */

    public static void writeVLongs(TnWriter w, List<Long> l, int maxCount) {
        int n = w.count(l == null ? 0 : l.size(), maxCount);
        // Null elements are written as 0 instead of failing.
        for (int i = 0; i < n; i++) { Long v = l.get(i); w.zigLong(v == null ? 0 : v); }
    }

    public static List<Long> readVLongs(TnReader r, int maxCount) {
        int n = r.count(maxCount, 1);
        List<Long> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(r.zigLong());
        return out;
    }

    /* ---- f32 series ---- */

    public static void writeF32s(TnWriter w, List<Float> l, int maxCount) {
        int n = w.count(l == null ? 0 : l.size(), maxCount);
        for (int i = 0; i < n; i++) { Float v = l.get(i); w.f32(v == null ? 0f : v); }
    }

    public static List<Float> readF32s(TnReader r, int maxCount) {
        // Floats are fixed 4-byte fields, hence the larger minimum size.
        int n = r.count(maxCount, 4);
        List<Float> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(r.f32());
        return out;
    }

    /* ---- string -> f32 series (duplicate key = wire error) ---- */

    public static void writeF32Map(TnWriter w, Map<String, List<Float>> m,
                                   int maxKeys, int maxKeyBytes, int maxPerKey) {
        // When the map exceeds maxKeys, the entries kept are the first n in the map's iteration
        // order.
        int n = w.count(m == null ? 0 : m.size(), maxKeys);
        if (n == 0) return;
        int i = 0;
        for (Map.Entry<String, List<Float>> e : m.entrySet()) {
            if (i++ >= n) break;
            w.str(e.getKey(), maxKeyBytes);
            writeF32s(w, e.getValue(), maxPerKey);
        }
    }

    public static HashMap<String, List<Float>> readF32Map(TnReader r, int maxKeys,
                                                          int maxKeyBytes, int maxPerKey) {
        // Each entry needs at least a key byte and a list-count byte, hence 2.
        int n = r.count(maxKeys, 2);
        // Initial capacity is capped at 128 whatever count arrives.
        HashMap<String, List<Float>> m = new HashMap<>(Math.min(n, 64) * 2);
        for (int i = 0; i < n; i++) {
            String k = r.str(maxKeyBytes);
            List<Float> v = readF32s(r, maxPerKey);
            // A repeated key rejects the whole map, after its value has been read.
            if (m.put(k, v) != null) throw new TnReject("duplicate key");
        }
        return m;
    }
}
