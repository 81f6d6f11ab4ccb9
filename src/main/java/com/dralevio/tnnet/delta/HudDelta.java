/*
 * Wraps a codec so that, for the listed channel ids, each value is first serialized by the inner
 * codec. The resulting bytes are then sent either whole (mode 0) or as runs of changed bytes
 * against the previous snapshot (mode 1). Sender and receiver keep separate State objects under
 * "hud_send:" and "hud_recv:" keys from TnEncodeContext, and each replaces its state only after a
 * frame is fully written or decoded. Versions advance by one per frame, so a delta applies only on
 * top of exactly the version it was built from.
 */
package com.dralevio.tnnet.delta;

import com.dralevio.tnnet.api.TnSetting;
import com.dralevio.tnnet.api.TnSettings;
import com.dralevio.tnnet.codec.TnCodec;
import com.dralevio.tnnet.codec.TnReader;
import com.dralevio.tnnet.codec.TnReject;
import com.dralevio.tnnet.codec.TnWriter;
import com.dralevio.tnnet.proto.TnDeltaConfig;
import com.dralevio.tnnet.proto.TnEncodeContext;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntSupplier;

/**
 * Byte-span delta for selected HUD snapshots. Each side keeps the last
 * snapshot bytes per encode context and channel; the sender falls back to a
 * full snapshot when no base is available, and the receiver rejects a delta
 * whose base does not match.
 */
public final class HudDelta {
    /**
     * When this is off every frame is sent full, but the mode byte and version are still written,
     * so the wire format does not change.
     */
    public static final TnSetting ENABLED = TnSettings.flag("proto.delta.hud",
            "Дельта HUD техники, ранений и БПЛА", true);
    /**
     * Cap of 262,144 bytes on a serialized snapshot and on each single run.
     */
    private static final int MAX = 262_144;
    /**
     * Only these ids get the delta wrapper; wrap returns the inner codec unchanged for any other
     * id.
     */
    private static final Set<String> IDS = Set.of(
            "servearms:arty_state",
            "servearms:bal_state",
            "servearms:drone_stat",
            "servearmor:wound_sync",
            "servearmor:medicine_cooldowns",
            "servearms:bal_flights",
            "servearms:drone_spots");
    /**
     * Frame counters updated on every encode, one for full frames and one for deltas.
     */
    public static final AtomicLong FULL = new AtomicLong();
    public static final AtomicLong DELTAS = new AtomicLong();
    /**
     * RAW_BYTES sums inner snapshot sizes and WIRE_BYTES the bytes actually appended, so their
     * ratio shows what the deltas save.
     */
    public static final AtomicLong RAW_BYTES = new AtomicLong();
    public static final AtomicLong WIRE_BYTES = new AtomicLong();

    private HudDelta() {}

    /**
     * Length of value as an unsigned 7-bit varint: 127 gives 1 and 300 gives 2, while a negative
     * int takes 5 because >>> shifts in zeros.
     */
    private static int varSize(int value) {
        int n = 1;
        while ((value & ~0x7F) != 0) {
            value >>>= 7;
            n++;
        }
        return n;
    }

    /**
     * Per-context memory holding the last snapshot bytes and their version, plus deltas since the
     * last full frame and when that frame was sent; the receiver uses only bytes and version.
     */
    private static final class State {
        byte[] bytes;
        int version;
        int sinceFull;
        long fullAt;
    }

    /**
     * maxBytes is queried on every write as the channel's frame limit.
     */
    public static <T> TnCodec<T> wrap(String id, IntSupplier maxBytes, TnCodec<T> inner) {
        if (!IDS.contains(id)) return inner;
        return new TnCodec<>() {
            @Override public void write(TnWriter w, T value) {
                // Serializing into a scratch buffer first lets the comparison work on plain bytes,
                // whatever the inner codec writes.
                ByteBuf tmp = Unpooled.buffer();
                final byte[] current;
                try {
                    inner.write(new TnWriter(tmp), value);
                    // An oversized snapshot is rejected before any state changes.
                    if (tmp.readableBytes() > MAX) throw new TnReject("HUD snapshot too large");
                    current = new byte[tmp.readableBytes()];
                    tmp.readBytes(current);
                } finally { tmp.release(); }
                // When state returns null, every frame is sent full and nothing is remembered.
                State st = TnEncodeContext.state("hud_send:" + id, State::new);
                // Versions count up from 1 and wrap from Integer.MAX_VALUE back to 1; since a
                // delta needs version > 1, the frame after a wrap is always full.
                int version = st == null || st.version == Integer.MAX_VALUE ? 1 : st.version + 1;
                long now = System.currentTimeMillis();
                // A delta needs a stored base, both switches on, fewer than FULL_EVERY deltas
                // since the last full frame and less than FULL_SEC seconds since it; otherwise a
                // full snapshot restarts the chain.
                boolean useDelta = st != null && st.bytes != null && ENABLED.on()
                        && TnDeltaConfig.ENABLED.on()
                        && version > 1
                        && st.sinceFull < TnDeltaConfig.FULL_EVERY.getInt()
                        && now - st.fullAt < TnDeltaConfig.FULL_SEC.getLong() * 1000L;
                ByteBuf delta = Unpooled.buffer();
                try {
                    if (useDelta) {
                        TnWriter d = new TnWriter(delta);
                        // Delta header holds mode 1, new version, base version and new length,
                        // followed by the run count and the runs.
                        d.u8(1).varInt(version).varInt(st.version).varInt(current.length);
                        ByteBuf runs = Unpooled.buffer();
                        int count = 0;
                        try {
                            TnWriter rw = new TnWriter(runs);
                            for (int i = 0; i < current.length;) {
                                // Equal bytes are skipped, and positions past the end of the old
                                // snapshot always count as changed.
                                if (i < st.bytes.length && current[i] == st.bytes[i]) {
                                    i++;
                                    continue;
                                }
                                // A run ends after more than 4 unchanged bytes in a row.
                                int s = i;
                                // A run opens at the first changed byte; last tracks the most
                                // recent changed index inside it.
                                int last = i++;
                                while (i < current.length) {
                                    if (i < st.bytes.length && current[i] == st.bytes[i]) {
                                        // Up to four unchanged bytes between changes stay inside
                                        // one run: changes at 2 and 7 give one run covering 2..7,
                                        // but with changes at 2 and 8 the equal byte at 7 ends the
                                        // first run and a second run starts at 8.
                                        if (i - last > 4) break;
                                    } else last = i;
                                    i++;
                                }
                                // The run stops just after its last changed byte, dropping
                                // trailing unchanged bytes, and scanning resumes there.
                                int e = last + 1;
                                rw.varInt(s).bytes(Arrays.copyOfRange(current, s, e), MAX);
                                count++;
                                i = e;
                            }
                            d.varInt(count);
                            delta.writeBytes(runs);
                        } finally { runs.release(); }
                        // A delta that is not smaller than the snapshot length plus three falls
                        // back to a full frame, and the built delta is discarded.
                        useDelta = delta.readableBytes() < current.length + 3;
                    }
                    // Full frame size is the mode byte, version varint, length varint and data;
                    // for example 200 bytes at version 5 give 1 + 1 + 2 + 200 = 204.
                    int fullSize = 1 + varSize(version) + varSize(current.length) + current.length;
                    int wireSize = useDelta ? delta.readableBytes() : fullSize;
                    // The chosen form is checked against the channel limit before anything reaches
                    // w, so a rejected frame leaves both output and state untouched.
                    if (wireSize > maxBytes.getAsInt())
                        throw new TnReject("HUD frame exceeds channel limit");
                    // Comparing writerIndex before and after gives the bytes this frame added.
                    int before = w.buf().writerIndex();
                    if (useDelta) {
                        w.buf().writeBytes(delta);
                        DELTAS.incrementAndGet();
                    } else {
                        w.u8(0).varInt(version).bytes(current, MAX);
                        FULL.incrementAndGet();
                    }
                    RAW_BYTES.addAndGet(current.length);
                    WIRE_BYTES.addAndGet(w.buf().writerIndex() - before);
                    // State moves only after a successful write: a delta increments sinceFull, and
                    // a full frame resets it and stamps fullAt.
                    if (st != null) {
                        st.bytes = current;
                        st.version = version;
                        if (useDelta) st.sinceFull++;
                        else {
                            st.sinceFull = 0;
                            st.fullAt = now;
                        }
                    }
                } finally { delta.release(); }
            }

            @Override public T read(TnReader r) {
                // The mode byte comes first: 0 carries the whole snapshot and 1 carries a delta.
                int mode = r.u8();
                int version = r.varInt(1, Integer.MAX_VALUE);
                State st = TnEncodeContext.state("hud_recv:" + id, State::new);
                byte[] bytes;
                if (mode == 0) bytes = r.bytes(MAX);
                else if (mode == 1) {
                    int base = r.varInt(1, Integer.MAX_VALUE);
                    int len = r.count(MAX, 0);
                    int count = r.count(MAX, 2);
                    // The delta must build on exactly the stored version and advance it by one, so
                    // after a lost or reordered frame deltas are rejected until a full snapshot
                    // arrives.
                    if (st == null || st.bytes == null || st.version != base || version != base + 1)
                        throw new TnReject("HUD delta requires a full snapshot");
                    // copyOf trims the old bytes or pads them with zeros to the new length, so
                    // growing and shrinking snapshots both start from the old prefix.
                    bytes = Arrays.copyOf(st.bytes, len);
                    int end = 0;
                    for (int i = 0; i < count; i++) {
                        int s = r.varInt(0, len);
                        byte[] run = r.bytes(MAX);
                        // Runs must be non-empty, ascending, non-overlapping and end within len;
                        // the long cast keeps s plus the run length from overflowing int.
                        if (run.length == 0 || s < end || (long)s + run.length > len)
                            throw new TnReject("bad HUD delta span");
                        System.arraycopy(run, 0, bytes, s, run.length);
                        end = s + run.length;
                    }
                } else throw new TnReject("bad HUD delta mode");
                r.end();
                ByteBuf tmp = Unpooled.wrappedBuffer(bytes);
                try {
                    TnReader data = new TnReader(tmp);
                    // The rebuilt bytes are decoded by the inner codec and must be fully consumed
                    // before the state moves on.
                    T value = inner.read(data);
                    data.end();
                    // State is replaced only after a clean decode, so a bad frame leaves the
                    // previous base in place.
                    if (st != null) {
                        st.bytes = bytes;
                        st.version = version;
                    }
                    return value;
                } finally { tmp.release(); }
            }
        };
    }
}
