/*
 * Tracks a map keyed by long ids across frames. Sender compares the current map with the last one
 * it sent and produces a Frame that is either a full listing or a delta of removed keys plus new
 * or changed entries; Frame.write puts that frame on the wire. Receiver reads frames and keeps the
 * rebuilt map with its version, applying a delta only when the delta's base equals that version.
 * Versions stay within 30 bits and wrap to 0, matching the range the receiver accepts.
 */
package com.dralevio.tnnet.delta;

import com.dralevio.tnnet.codec.TnCodec;
import com.dralevio.tnnet.codec.TnReader;
import com.dralevio.tnnet.codec.TnReject;
import com.dralevio.tnnet.codec.TnWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Keyed-map delta: removed keys, then upserts of new or changed values. */
public final class KeyedDelta {
    private KeyedDelta() {}

    /**
     * Kind byte written first in every frame; Receiver rejects any other value.
     */
    public static final int KIND_FULL = 1;
    public static final int KIND_DELTA = 2;

    /** One frame produced by {@link Sender#next}. */
    public static final class Frame<V> {
        public final int kind;
        public final int base;
        public final int version;
        public final long[] removed;
        public final List<Map.Entry<Long, V>> upserts;
        Frame(int kind, int base, int version, long[] removed, List<Map.Entry<Long, V>> upserts) {
            this.kind = kind; this.base = base; this.version = version;
            this.removed = removed; this.upserts = upserts;
        }
        /**
         * True for a delta that carries no change; next returns such a frame without advancing the
         * version, so a caller can skip sending it.
         */
        public boolean isEmptyDelta() { return kind == KIND_DELTA && removed.length == 0 && upserts.isEmpty(); }
        /**
         * Full frames write kind and version, then entries, while deltas also write base and
         * removed keys; maxEntries must match the value given to Receiver.read.
         */
        public void write(TnWriter w, TnCodec<V> codec, int maxEntries) {
            w.u8(kind);
            if (kind == KIND_FULL) { w.varInt(version); }
            else {
                w.varInt(base); w.varInt(version);
                // Only as many removed keys as count returns are written, in array order.
                int nr = w.count(removed.length, maxEntries);
                for (int i = 0; i < nr; i++) w.zigLong(removed[i]);
            }
            int n = w.count(upserts.size(), maxEntries);
            for (int i = 0; i < n; i++) {
                w.zigLong(upserts.get(i).getKey());
                codec.write(w, upserts.get(i).getValue());
            }
        }
    }

    /** Sender state. */
    public static final class Sender<V> {
        /**
         * Map as of the last frame that advanced the version; null forces the next frame to be
         * full.
         */
        private Map<Long, V> last;
        private int version;
        private int sinceFull;
        private long lastFullMs;
        private final int fullEvery;
        private final long fullMs;

        public Sender(int fullEvery, long fullMs) {
            // A fullEvery below 1 becomes 1, and a negative fullMs becomes 0, which switches the
            // time trigger off.
            this.fullEvery = Math.max(1, fullEvery);
            this.fullMs = Math.max(0, fullMs);
        }
        /**
         * Clears only the base, so the next frame is full while the version keeps counting.
         */
        public void reset() { last = null; }

        public Frame<V> next(Map<Long, V> now, boolean deltaEnabled) {
            // The copy keeps later changes to the caller's map away from the stored base, in now's
            // iteration order.
            Map<Long, V> cur = new LinkedHashMap<>(now);
            long t = System.currentTimeMillis();
            // Full when deltas are off, no base exists, fullEvery deltas were sent since the last
            // full frame, or fullMs has elapsed; with fullEvery 3 the pattern is full, delta,
            // delta, delta, full.
            boolean full = !deltaEnabled || last == null || sinceFull >= fullEvery
                    || (fullMs > 0 && t - lastFullMs >= fullMs);
            if (full) {
                // The 30-bit mask wraps the counter, so 0x3FFFFFFF advances to 0.
                int base = version; version = (version + 1) & 0x3FFFFFFF;
                last = cur; sinceFull = 0; lastFullMs = t;
                return new Frame<>(KIND_FULL, base, version, new long[0],
                        new ArrayList<>(cur.entrySet()));
            }
            List<Long> rem = new ArrayList<>();
            // Keys present in the old map but missing from the new one become removals.
            for (Long k : last.keySet()) if (!cur.containsKey(k)) rem.add(k);
            List<Map.Entry<Long, V>> up = new ArrayList<>();
            for (Map.Entry<Long, V> e : cur.entrySet()) {
                // Changes are found with Objects.equals, so a value type without value equality is
                // resent in every delta.
                if (!last.containsKey(e.getKey()) || !Objects.equals(last.get(e.getKey()), e.getValue()))
                    up.add(e);
            }
            long[] r = new long[rem.size()];
            for (int i = 0; i < r.length; i++) r[i] = rem.get(i);
            // With no change, base equals version and version, last and sinceFull are all left as
            // they were.
            if (r.length == 0 && up.isEmpty())
                return new Frame<>(KIND_DELTA, version, version, r, up);
            int base = version; version = (version + 1) & 0x3FFFFFFF;
            last = cur; sinceFull++;
            return new Frame<>(KIND_DELTA, base, version, r, up);
        }
    }

    /** Receiver state. resyncs counts base mismatches. */
    public static final class Receiver<V> {
        /**
         * version starts at -1, outside the 0..0x3FFFFFFF range any frame can carry.
         */
        private Map<Long, V> state; private int version = -1;
        /**
         * Incremented for each delta whose base does not match; reset does not clear it.
         */
        public int resyncs;
        public synchronized void reset() { state = null; version = -1; }
        public synchronized Map<Long, V> read(TnReader r, TnCodec<V> codec, int maxEntries) {
            int kind = r.u8();
            if (kind == KIND_FULL) {
                int v = r.varInt(0, 0x3FFFFFFF);
                int n = r.count(maxEntries, 2);
                Map<Long, V> m = new LinkedHashMap<>();
                for (int i = 0; i < n; i++) {
                    long k = r.zigLong();
                    V val = codec.read(r);
                    // A duplicate key rejects the frame before state is touched.
                    if (m.put(k, val) != null) throw new TnReject("duplicate key");
                }
                state = m; version = v;
                return new LinkedHashMap<>(m);
            }
            if (kind != KIND_DELTA) throw new TnReject("bad kind " + kind);
            int base = r.varInt(0, 0x3FFFFFFF);
            int v = r.varInt(0, 0x3FFFFFFF);
            // The whole delta is read before its base is checked, so the reader ends past the
            // frame even when the delta is dropped.
            int nr = r.count(maxEntries, 1);
            long[] rem = new long[nr];
            for (int i = 0; i < nr; i++) rem[i] = r.zigLong();
            int nu = r.count(maxEntries, 2);
            Map<Long, V> ups = new HashMap<>();
            List<Long> order = new ArrayList<>(nu);
            for (int i = 0; i < nu; i++) {
                long k = r.zigLong();
                V val = codec.read(r);
                if (ups.put(k, val) != null) throw new TnReject("duplicate key");
                order.add(k);
            }
            // Without state, or when the base does not match, the delta is discarded, null is
            // returned and state stays as it was.
            if (state == null || base != version) { resyncs++; return null; }
            // Apply removals first, then upserts in received order.
            Map<Long, V> m = new LinkedHashMap<>(state);
            // Because removals run first, a key that is both removed and upserted in one frame
            // ends up present with its new value.
            for (long k : rem) m.remove(k);
            for (Long k : order) m.put(k, ups.get(k));
            // The merged map must stay within maxEntries; 60 entries plus 10 new keys against a
            // limit of 64 rejects the frame and keeps the old state.
            if (m.size() > maxEntries)
                throw new TnReject("state grows past maxEntries");
            state = m; version = v;
            // A copy is returned, so the caller cannot change the receiver's stored map.
            return new LinkedHashMap<>(m);
        }
    }
}
