/*
 * Sender.next turns each successive row list into a Frame: either a full snapshot, or copy-runs
 * over the previously sent list plus literal rows built by diff. Frame.write puts it on the wire
 * and Receiver.read rebuilds the list from it. Both sides keep a version counter in 0..0x3FFFFFFF.
 * A delta carries the sender's previous version as its base and is applied only when that equals
 * the version the receiver last accepted. A fresh or reset Receiver holds version -1 and so
 * refuses every delta until a FULL arrives, while Sender.reset makes the next frame FULL.
 */
package com.dralevio.tnnet.delta;

import com.dralevio.tnnet.codec.Rows;
import com.dralevio.tnnet.codec.TnReader;
import com.dralevio.tnnet.codec.TnReject;
import com.dralevio.tnnet.codec.TnWriter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Line-delta framing for row lists. A {@link Sender} tracks the rows it last sent
 * and emits either a FULL snapshot or a DELTA against that state; a
 * {@link Receiver} rebuilds the full list and applies a delta only when its base
 * version matches the version it holds, otherwise it reports a resync instead of
 * producing a wrong list.
 *
 * <p>Wire grammar (inside a channel payload):
 * <pre>
 *   Frame := kind:u8, Snapshot | Delta
 *   Snapshot := varInt version, Rows...      // rows array ({@link Rows})
 *   Delta    := varInt base, varInt version, varInt nOps, Op{nOps}
 *   Op       := 0x00 COPY varInt start, varInt count   // prev[start .. start+count-1]
 *             | 0x01 LIT  Str                           // a fresh line (literal)
 * </pre>
 * Diff is a greedy, locality-aware walk: each current line is matched to an
 * identical previous line preferring a continuation of the active copy run, else
 * the earliest occurrence — so an unchanged list diffs to a single COPY and a
 * changed line becomes a LIT. {@link Sender} forces a periodic full snapshot to
 * bound delta chains.
 */
public final class LineDelta {
    private LineDelta() {
    }

    /**
     * Kind bytes share one namespace with RowStream: 0 marks plain rows that bypass the delta
     * machinery, and 1 and 2 are the two Frame shapes.
     */
    public static final int KIND_PLAIN = 0;
    public static final int KIND_FULL = 1;
    public static final int KIND_DELTA = 2;

    /**
     * Op codes are written as the first byte of each delta op, and in the ops array they fill the
     * first slot of each triple.
     */
    private static final int OP_COPY = 0;
    private static final int OP_LIT = 1;

    /** A FULL snapshot, or a DELTA op stream of copy-runs and literals in order. */
    public static final class Frame {
        public final int kind;    // KIND_FULL or KIND_DELTA
        public final int base;    // 0 for FULL
        public final int version;
        final List<String> lines; // FULL snapshot rows, or DELTA literal lines
        final int[] ops;          // delta op triples: OP, then (start|litIdx), then count
        /**
         * Number of used triples; ops may be longer than 3*nOps because diff sizes it for the
         * worst case, and for a LIT the third slot is 0 and never reaches the wire.
         */
        final int nOps;

        Frame(int kind, int base, int version, List<String> lines, int[] ops, int nOps) {
            this.kind = kind;
            this.base = base;
            this.version = version;
            this.lines = lines;
            this.ops = ops;
            this.nOps = nOps;
        }

        public boolean isFull() {
            return kind == KIND_FULL;
        }

        public int literalCount() {
            return lines.size();
        }

        /** Wire-encode as a framed Frame (kind + body). */
        public void write(TnWriter w, Rows.Limits lim) {
            // The kind byte goes first so a reader can dispatch before reading the body;
            // Receiver.read expects its caller to have consumed it already.
            w.u8(kind);
            if (kind == KIND_FULL) {
                w.varInt(version);
                Rows.writeRows(w, lines, lim);
            } else {
                w.varInt(base);
                w.varInt(version);
                w.varInt(nOps);
                // Ops are written in stored order, which is output order: the receiver appends
                // each COPY range and each LIT row as it reads them.
                for (int i = 0; i < nOps; i++) {
                    int op = ops[i * 3];
                    if (op == OP_COPY) {
                        w.u8(OP_COPY);
                        w.varInt(ops[i * 3 + 1]);
                        w.varInt(ops[i * 3 + 2]);
                    } else {
                        w.u8(OP_LIT);
                        Rows.writeRow(w, lines.get(ops[i * 3 + 1]), lim);
                    }
                }
            }
        }
    }

    /** Server-side: converts an evolving current list into a FULL or DELTA frame. */
    public static final class Sender {
        /**
         * After a FULL this is the same list object as that frame's lines; next never mutates it,
         * only replaces it.
         */
        private List<String> last; // rows last sent
        private int version;
        /**
         * Deltas emitted since the last FULL. lastFullMs starts at 0, but the first frame is FULL
         * anyway because last is null.
         */
        private int sinceFull;
        private long lastFullMs;
        private final int fullEvery;
        private final long fullMs;

        public Sender(int fullEvery, long fullMs) {
            // Clamped so that fullEvery is at least 1 and fullMs is non-negative; a fullMs of 0
            // turns the time trigger off.
            this.fullEvery = Math.max(1, fullEvery);
            this.fullMs = Math.max(0, fullMs);
        }

        /** Reset so the next emit is a FULL snapshot. */
        public void reset() {
            last = null;
        }

        public int version() {
            return version;
        }

        /**
         * Build the frame carrying {@code now}, advancing tracked state. Emits FULL
         * whenever not {@code deltaEnabled}, on the first frame, after
         * {@code fullEvery} deltas, or when {@code fullMs} (if positive) has
         * elapsed since the last FULL.
         */
        public Frame next(List<String> now, boolean deltaEnabled) {
            // The copy keeps later changes to the caller's list from altering the baseline that
            // the next diff compares against.
            List<String> cur = new ArrayList<>(now);
            long t = System.currentTimeMillis();
            int base = version;
            // The version advances on every call, FULL or DELTA, and wraps from 0x3FFFFFFF to 0,
            // the same range Receiver.read accepts; base keeps the previous value so a delta names
            // the version it was diffed against.
            version = (version + 1) & 0x3FFFFFFF;
            // With fullEvery = 3 the sequence is FULL, DELTA, DELTA, DELTA, FULL, because
            // sinceFull reaches 3 after three deltas.
            boolean doFull = !deltaEnabled || last == null || sinceFull >= fullEvery
                    || (fullMs > 0 && t - lastFullMs >= fullMs);
            if (doFull) {
                last = cur;
                sinceFull = 0;
                lastFullMs = t;
                return new Frame(KIND_FULL, 0, version, cur, null, 0);
            }
            // The frame is built before last is replaced because diff needs the old list as its
            // source.
            Frame f = diff(last, cur, base, version);
            last = cur;
            sinceFull++;
            return f;
        }
    }

    /**
     * Diff prev -> cur into copy-run + literal ops, greedy & locality-biased.
     * First-occurrence indices map each line to its earliest previous position.
     */
    static Frame diff(List<String> prev, List<String> cur, int base, int version) {
        // Indices are appended in ascending order, so get(0) on a bucket is the earliest previous
        // position of that line; duplicate lines in prev share one bucket.
        Map<String, List<Integer>> idx = new HashMap<>();
        for (int i = 0; i < prev.size(); i++) {
            idx.computeIfAbsent(prev.get(i), k -> new ArrayList<>(1)).add(i);
        }
        // Every op accounts for at least one current line, so cur.size() triples always fit, with
        // one spare triple.
        int[] ops = new int[cur.size() * 3 + 3];
        int nOps = 0;
        List<String> lits = new ArrayList<>();
        int runStart = -1;
        int runLen = 0;
        // Worked example: prev [a,b,c] and cur [a,b,x,c] give a run at 0 of length 2. Then x
        // breaks it, flushing COPY 0,2 and emitting LIT 0. Then c starts a run at 2, which is
        // flushed after the loop as COPY 2,1.
        for (String line : cur) {
            int src = -1;
            // Prefer continuing the active copy run.
            if (runLen > 0) {
                int nxt = runStart + runLen;
                if (nxt < prev.size() && prev.get(nxt).equals(line)) {
                    src = nxt;
                }
            }
            if (src < 0) {
                List<Integer> c = idx.get(line);
                if (c != null) {
                    src = c.get(0);
                }
            }
            // A match that is not the run's next position, such as an earlier duplicate found
            // through idx, closes the run and starts a new one at src.
            if (src >= 0 && runLen > 0 && src == runStart + runLen) {
                runLen++;
            } else {
                if (runLen > 0) {
                    ops[nOps * 3] = OP_COPY;
                    ops[nOps * 3 + 1] = runStart;
                    ops[nOps * 3 + 2] = runLen;
                    nOps++;
                    runLen = 0;
                }
                if (src >= 0) {
                    runStart = src;
                    runLen = 1;
                } else {
                    ops[nOps * 3] = OP_LIT;
                    ops[nOps * 3 + 1] = lits.size();
                    ops[nOps * 3 + 2] = 0;
                    lits.add(line);
                    nOps++;
                }
            }
        }
        // Flushes the run still open after the last line, so an unchanged non-empty list becomes
        // the single op COPY 0,size, and an empty cur yields zero ops.
        if (runLen > 0) {
            ops[nOps * 3] = OP_COPY;
            ops[nOps * 3 + 1] = runStart;
            ops[nOps * 3 + 2] = runLen;
            nOps++;
        }
        return new Frame(KIND_DELTA, base, version, lits, ops, nOps);
    }

    /**
     * Client-side: holds the current full reconstructed list for one delta-capable
     * channel and applies frames.
     */
    public static final class Receiver {
        /**
         * Replaced, never mutated, on each accepted frame; callers only ever receive copies of it.
         */
        private List<String> state;
        /**
         * -1 never equals a decoded base, which is at least 0, so deltas are refused until a FULL
         * sets a real version.
         */
        private int version = -1;
        /** Times a delta could not be applied (base mismatch), forcing a full resync. */
        public int resyncs;

        public synchronized void reset() {
            state = null;
            version = -1;
        }

        /**
         * Consume a FULL or DELTA frame body (the caller already read the kind byte).
         * Returns the reconstructed full list, or {@code null} when a delta cannot be
         * applied (base mismatch) and a FULL resync is needed.
         */
        public synchronized List<String> read(int kind, TnReader r, Rows.Limits lim) {
            if (kind == KIND_FULL) {
                int v = r.varInt(0, 0x3FFFFFFF);
                List<String> l = Rows.readRows(r, lim);
                state = l;
                version = v;
                return new ArrayList<>(l);
            }
            if (kind != KIND_DELTA) {
                throw new TnReject("bad frame kind " + kind);
            }
            int base = r.varInt(0, 0x3FFFFFFF);
            int v = r.varInt(0, 0x3FFFFFFF);
            // The reader bounds the op count by maxRows before any op is read.
            int nOps = r.count(lim.maxRows(), 2);
            List<String> prev = state;
            // The decision is made up front, but the loop still consumes every op, so the reader
            // ends just past this frame even when the delta is discarded.
            boolean ok = prev != null && base == version;
            List<String> out = new ArrayList<>();
            for (int i = 0; i < nOps; i++) {
                int op = r.u8();
                if (op == OP_COPY) {
                    int start = r.varInt(0, Integer.MAX_VALUE);
                    // len is at least 1, so an applied COPY always adds rows, and the size cap is
                    // checked before anything is copied.
                    int len = r.varInt(1, lim.maxRows());
                    if (out.size() + len > lim.maxRows()) {
                        throw new TnReject("delta grows past maxRows");
                    }
                    if (ok) {
                        // The sum is taken as a long because start may be near Integer.MAX_VALUE;
                        // for example, with 5 previous rows, start 4 and len 2 give 6 > 5 and the
                        // frame is rejected.
                        if ((long) start + len > prev.size()) {
                            throw new TnReject("COPY out of range");
                        }
                        out.addAll(prev.subList(start, start + len));
                    } // not-ok: skip the copy (`out` is discarded on desync anyway)
                } else if (op == OP_LIT) {
                    String row = Rows.readRow(r, lim);
                    if (out.size() + 1 > lim.maxRows()) {
                        throw new TnReject("delta grows past maxRows");
                    }
                    out.add(row);
                } else {
                    throw new TnReject("bad op " + op);
                }
            }
            // A mismatched frame leaves state and version untouched, so the receiver stays on its
            // last good list until a FULL arrives.
            if (!ok) {
                resyncs++;
                return null; // base mismatch -> desync; a FULL resync is needed
            }
            state = out;
            version = v;
            return new ArrayList<>(out);
        }
    }

    /** Round-trip a frame through encode+decode inside one buffer (self-test hook). */
    public static List<String> applyForTest(Receiver rcv, Frame f, Rows.Limits lim) {
        // The buffer is released in finally even when decoding throws TnReject.
        ByteBuf b = Unpooled.buffer();
        try {
            f.write(new TnWriter(b), lim);
            TnReader r = new TnReader(b);
            int kind = r.u8();
            List<String> l = rcv.read(kind, r, lim);
            r.end();
            return l;
        } finally {
            b.release();
        }
    }
}
