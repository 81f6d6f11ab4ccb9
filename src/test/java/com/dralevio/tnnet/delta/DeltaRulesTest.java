/*
 * Tests the delta rules on three paths: a string channel that sends a whole frame first and then
 * deltas per connection, the row-list delta (LineDelta read through RowStream), and the keyed-map
 * delta (KeyedDelta). The send and receive helpers wrap encode and decode in TnEncodeContext enter
 * and exit, so sender and receiver state is kept per channel. The bytes and reader helpers build
 * hand-written frames to feed malformed input. The tests check the leading mode byte, versions and
 * bases, resync counters, and that refused frames leave the receiver's state unchanged.
 */
package com.dralevio.tnnet.delta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevio.tnnet.api.TnSettings;
import com.dralevio.tnnet.codec.Rows;
import com.dralevio.tnnet.codec.TnChannel;
import com.dralevio.tnnet.codec.TnCodec;
import com.dralevio.tnnet.codec.TnCodecs;
import com.dralevio.tnnet.codec.TnReader;
import com.dralevio.tnnet.codec.TnReject;
import com.dralevio.tnnet.codec.TnWriter;
import com.dralevio.tnnet.proto.TnEncodeContext;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class DeltaRulesTest {
    /**
     * Row limits shared by every LineDelta and RowStream call here; the "past maxRows" frame in
     * the line-delta test depends on the cap they set.
     */
    static final Rows.Limits LIM = new Rows.Limits(4, 8, 64);
    /**
     * The reader and writer both cap strings at 1000, and the tests compare decode results by
     * identity against this channel's rejected value ("REJ").
     */
    static final TnChannel<String> HUD = TnCodecs.channel("servearmor:wound_sync", 4096,
            TnCodec.of((w, v) -> w.str(v, 1000), r -> r.str(1000)), "REJ");

    /**
     * A context is entered only for a non-null channel, so passing null encodes with no connection
     * state; exit still runs in the finally block either way.
     */
    static byte[] send(Channel conn, String v) {
        if (conn != null) TnEncodeContext.enter(conn);
        try {
            ByteBuf b = Unpooled.buffer();
            HUD.encode(b, v);
            return ByteBufUtil.getBytes(b);
        } finally {
            TnEncodeContext.exit();
        }
    }

    /**
     * Decoding always runs under the given channel's context, so a fresh EmbeddedChannel acts as a
     * receiver that holds no base yet.
     */
    static String receive(Channel conn, byte[] frame) {
        TnEncodeContext.enter(conn);
        try {
            return HUD.decode(Unpooled.wrappedBuffer(frame));
        } finally {
            TnEncodeContext.exit();
        }
    }

    /**
     * Writes a hand-made frame through TnWriter into a heap buffer and copies out its readable
     * bytes.
     */
    static byte[] bytes(Consumer<TnWriter> w) {
        ByteBuf b = Unpooled.buffer();
        w.accept(new TnWriter(b));
        return ByteBufUtil.getBytes(b);
    }

    static TnReader reader(byte[] b) {
        return new TnReader(Unpooled.wrappedBuffer(b));
    }

    @Test
    void hudDeltaFallsBackToWholeFramesPerConnectionOutsideAContextAndWhenSwitchedOff() {
        Channel a = new EmbeddedChannel(), b = new EmbeddedChannel(), other = new EmbeddedChannel();
        // s1 is 66 characters ("hp=100;arm=80;bleed=0;" three times); s2 changes only the first hp
        // value and s3 only the first bleed value, so each step differs from the previous one by a
        // few bytes.
        String s1 = "hp=100;arm=80;bleed=0;".repeat(3), s2 = s1.replaceFirst("hp=100", "hp=090"), s3 = s2.replaceFirst("bleed=0", "bleed=1");
        byte[] f1 = send(a, s1), f2 = send(a, s2);
        // The leading byte is the frame mode: 0 for a whole frame, 1 for a delta.
        assertEquals(0, f1[0], "first frame whole");
        assertEquals(1, f2[0], "then a delta");
        // With only the first hp value changed out of 66 characters, the delta must come out under
        // a quarter of the whole frame.
        assertTrue(f2.length < f1.length / 4, f2.length + " vs " + f1.length);
        // The receiver runs on channel b and the sender on a, because each side keeps its own
        // state under its own context.
        assertEquals(s1, receive(b, f1));
        assertEquals(s2, receive(b, f2));
        // Channel other has never sent anything, so it has no base and starts whole even though s3
        // is close to s2.
        assertEquals(0, send(other, s3)[0], "another connection starts whole");
        assertEquals(0, send(null, s2)[0], "no connection, no delta");
        assertEquals(0, send(null, s3)[0]);
        // Either the HUD-specific switch or the general one forces whole frames; each is set back
        // to 1 in finally so later steps and tests see deltas on.
        for (String sw : List.of("proto.delta.hud", "proto.delta")) {
            TnSettings.set(sw, 0);
            try {
                byte[] whole = send(a, s3);
                assertEquals(0, whole[0], sw + " off");
                assertEquals(s3, receive(b, whole));
            } finally {
                TnSettings.set(sw, 1);
            }
        }
        // The whole s3 frames sent while switched off became the base on both sides, so sending s1
        // again is a delta, and b rebuilds s1 from it.
        byte[] f5 = send(a, s1);
        assertEquals(1, f5[0]);
        assertEquals(s1, receive(b, f5));
    }

    @Test
    void hudReceiverRefusesDeltasOnAWrongBaseAndMalformedSpansKeepingItsState() {
        Channel a = new EmbeddedChannel(), b = new EmbeddedChannel();
        // Both strings are 16 characters and differ only at index 4 and index 15, so f2 is a delta
        // on f1.
        String s1 = "0123456789abcdef", s2 = "0123X56789abcdeY";
        byte[] f1 = send(a, s1), f2 = send(a, s2);
        long rejects = HUD.rejects.get();
        // A receiver that never got a whole frame refuses the delta and returns the channel's
        // rejected value.
        assertSame(HUD.rejected, receive(new EmbeddedChannel(), f2));
        assertEquals("HUD delta requires a full snapshot", HUD.lastReject);
        assertEquals(s1, receive(b, f1));
        // Inner bytes: length 16, then the text; the receiver holds version 1.
        byte[][] bad = {
                bytes(w -> w.u8(1).varInt(3).varInt(1).varInt(17).varInt(1).varInt(5).bytes(new byte[]{'X'}, 9)), // skips a version
                bytes(w -> w.u8(1).varInt(2).varInt(1).varInt(17).varInt(2).varInt(9).bytes(new byte[]{'X'}, 9)
                        .varInt(3).bytes(new byte[]{'Y'}, 9)),                                                       // spans out of order
                bytes(w -> w.u8(1).varInt(2).varInt(1).varInt(17).varInt(1).varInt(16).bytes(new byte[]{'X', 'Y'}, 9)), // past the end
                bytes(w -> w.u8(1).varInt(2).varInt(1).varInt(17).varInt(1).varInt(3).bytes(new byte[0], 9)),       // empty span
                bytes(w -> w.u8(2).varInt(2).varInt(1)),                                                             // bad mode
        };
        // A version that skips ahead is refused as a missing snapshot; the three span faults share
        // one message.
        String[] why = {"HUD delta requires a full snapshot", "bad HUD delta span", "bad HUD delta span", "bad HUD delta span",
                "bad HUD delta mode"};
        for (int i = 0; i < why.length; i++) {
            assertSame(HUD.rejected, receive(b, bad[i]), "frame " + i);
            assertEquals(why[i], HUD.lastReject, "frame " + i);
        }
        // Six rejects: the one on the fresh channel above plus the five refused frames in the
        // loop.
        assertEquals(rejects + 6, HUD.rejects.get());
        // b still holds version 1 after the refusals, so f2, whose base is 1, applies.
        assertEquals(s2, receive(b, f2), "the refused frames left the base in place");
        // b now holds version 2, so f2's base is stale and the same frame is refused.
        assertSame(HUD.rejected, receive(b, f2), "a delta is not applied twice");
    }

    @Test
    void lineDeltaVersionsResyncAndRefusals() {
        LineDelta.Sender s = new LineDelta.Sender(10, 0);
        LineDelta.Receiver r = new LineDelta.Receiver();
        List<String> l1 = List.of("a|1", "b|2", "c|3"), l2 = List.of("a|1", "x|9", "c|3"), l3 = List.of("c|3", "a|1");
        // f1 is whole at version 1, f2 a delta on base 1, f3 a delta on base 2.
        LineDelta.Frame f1 = s.next(l1, true), f2 = s.next(l2, true), f3 = s.next(l3, true);
        assertTrue(f1.isFull() && !f2.isFull() && !f3.isFull());
        assertEquals(List.of(1, 1, 2), List.of(f1.version, f2.base, f3.base));
        assertEquals(l1, LineDelta.applyForTest(r, f1, LIM));
        // The receiver holds version 1, so f3 (base 2) is refused with null and counted as one
        // resync.
        assertNull(LineDelta.applyForTest(r, f3, LIM), "f3 is based on f2, which was lost");
        assertEquals(1, r.resyncs);
        assertEquals(l2, LineDelta.applyForTest(r, f2, LIM));
        assertEquals(l3, LineDelta.applyForTest(r, f3, LIM));
        // Passing false forces a whole frame even with a base in place.
        assertTrue(s.next(l3, false).isFull(), "delta off sends whole");
        s.reset();
        assertTrue(s.next(l3, true).isFull(), "reset sends whole");
        LineDelta.Receiver fresh = new LineDelta.Receiver();
        assertNull(LineDelta.applyForTest(fresh, f2, LIM), "a fresh receiver refuses deltas");

        // r holds version 3 with two rows.
        byte[][] bad = {
                bytes(w -> w.u8(3)),                                                                   // bad kind
                bytes(w -> w.u8(2).varInt(3).varInt(4).varInt(1).u8(0).varInt(1).varInt(2)),           // COPY past the end
                bytes(w -> w.u8(2).varInt(3).varInt(4).varInt(2).u8(0).varInt(0).varInt(2).u8(0).varInt(0).varInt(4)), // past maxRows
                bytes(w -> w.u8(2).varInt(3).varInt(4).varInt(1).u8(7).u8(0)),                         // bad op
        };
        // Each malformed frame throws TnReject, whereas a base mismatch returns null and asks for
        // a resync.
        for (byte[] b : bad)
            assertThrows(TnReject.class, () -> RowStream.read(reader(b), r, LIM, null));
        int[] resync = {0};
        // A delta on base 0 does not match r's version 3, so read returns null and runs the resync
        // callback once instead of throwing.
        assertNull(RowStream.read(reader(bytes(w -> w.u8(2).varInt(0).varInt(1).varInt(0))), r, LIM, () -> resync[0]++));
        assertEquals(1, resync[0]);
        // A plain frame written by writePlain is read back directly as the list.
        assertEquals(List.of("p|1"), RowStream.read(reader(bytes(w -> RowStream.writePlain(w, List.of("p|1"), LIM))), r, LIM, null));
    }

    @Test
    void keyedDeltaVersionsResyncAndRefusals() {
        // Values are strings of at most 16 bytes; the 4 passed to write and read below caps the
        // entry count.
        TnCodec<String> c = TnCodec.of((w, v) -> w.str(v, 16), r -> r.str(16));
        KeyedDelta.Sender<String> s = new KeyedDelta.Sender<>(10, 0);
        KeyedDelta.Receiver<String> r = new KeyedDelta.Receiver<>();
        // m2 drops key 1, changes key 2 to "B" and adds the negative key -3.
        Map<Long, String> m1 = new LinkedHashMap<>(Map.of(1L, "a", 2L, "b")), m2 = new LinkedHashMap<>(m1);
        m2.remove(1L);
        m2.put(2L, "B");
        m2.put(-3L, "c");
        // Calling next with the same map again yields an empty delta rather than a new version.
        KeyedDelta.Frame<String> f1 = s.next(m1, true), f2 = s.next(m2, true), empty = s.next(m2, true);
        assertEquals(List.of(KeyedDelta.KIND_FULL, 1, KeyedDelta.KIND_DELTA, 1, 2), List.of(f1.kind, f1.version, f2.kind, f2.base, f2.version));
        assertTrue(empty.isEmptyDelta() && empty.version == 2, "no change keeps the version");
        assertEquals(m1, r.read(reader(bytes(w -> f1.write(w, c, 4))), c, 4));
        assertEquals(m2, r.read(reader(bytes(w -> f2.write(w, c, 4))), c, 4));
        // The receiver is at version 2 now, so f2, whose base is 1, returns null and counts one
        // resync.
        assertNull(r.read(reader(bytes(w -> f2.write(w, c, 4))), c, 4), "base 1 is stale now");
        assertEquals(1, r.resyncs);
        // With delta switched off, next sends a whole frame.
        assertTrue(s.next(m1, false).kind == KeyedDelta.KIND_FULL);

        byte[][] bad = {
                bytes(w -> w.u8(9)),                                                                   // bad kind
                bytes(w -> w.u8(1).varInt(1).varInt(2).zigLong(5).str("x", 16).zigLong(5).str("y", 16)), // duplicate key
                bytes(w -> w.u8(2).varInt(2).varInt(3).varInt(0).varInt(3)                              // grows past 4
                        .zigLong(7).str("x", 16).zigLong(8).str("y", 16).zigLong(9).str("z", 16)),
                bytes(w -> w.u8(1).varInt(1).varInt(5)),                                               // count past max
        };
        // Every frame in the list breaks a rule (kind, duplicate key, size past 4, count past max)
        // and must throw rather than return null.
        for (byte[] b : bad)
            assertThrows(TnReject.class, () -> r.read(reader(b), c, 4));
        // A new sender's first frame is whole, so the receiver takes it after all the refusals and
        // rebuilds m2.
        assertEquals(m2, r.read(reader(bytes(w -> new KeyedDelta.Sender<String>(1, 0).next(m2, true).write(w, c, 4))), c, 4));
    }
}
