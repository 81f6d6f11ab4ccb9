/*
 * Checks the codec layer: TnWriter and TnReader field by field, the reader refusing malformed
 * bytes with TnReject, and the writer cutting over-long values while counting truncations. It also
 * checks TnChannel, which caps the payload size, returns a fixed rejected value instead of
 * throwing, and keeps counters.
 */
package com.dralevio.tnnet.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.function.Consumer;

import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

class CodecTest {
    /**
     * Each int is cast to a byte, so values up to 0xFF can be written as literals.
     */
    private static TnReader reader(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        return new TnReader(Unpooled.wrappedBuffer(b));
    }

    private static ByteBuf bytes(Consumer<TnWriter> w) {
        ByteBuf b = Unpooled.buffer();
        w.accept(new TnWriter(b));
        return b;
    }

    @Test
    void fieldsRoundTrip() {
        // The string holds 2-, 3- and 4-byte UTF-8 characters, 9 bytes in all, under a limit of
        // 16.
        TnReader r = new TnReader(bytes(w -> w.u8(255).varInt(-1).varInt(300).zigInt(Integer.MIN_VALUE)
                .varLong(-1).zigLong(Long.MIN_VALUE).i32(-7).i64(Long.MAX_VALUE).f32(1.5f).f64(-0.25)
                .str("ü€😀", 16).bytes(new byte[]{1, 2}, 2)));
        assertEquals(255, r.u8());
        assertEquals(-1, r.varInt());
        assertEquals(300, r.varInt(0, 300));
        assertEquals(Integer.MIN_VALUE, r.zigInt());
        assertEquals(-1, r.varLong());
        assertEquals(Long.MIN_VALUE, r.zigLong());
        assertEquals(-7, r.i32());
        assertEquals(Long.MAX_VALUE, r.i64());
        assertEquals(1.5f, r.f32());
        assertEquals(-0.25, r.f64());
        assertEquals("ü€😀", r.str(16));
        assertArrayEquals(new byte[]{1, 2}, r.bytes(2));
        r.end();
    }

    @Test
    void readerRefusesMalformedInputWithTnReject() {
        assertThrows(TnReject.class, () -> reader(0x80, 0x80, 0x80, 0x80, 0x80, 0).varInt());
        assertThrows(TnReject.class, () -> reader(0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0).varLong());
        assertThrows(TnReject.class, () -> reader(0x80).varInt());
        assertThrows(TnReject.class, () -> reader(1, 2, 3).i32());
        assertThrows(TnReject.class, () -> reader(1, 2, 3, 4, 5, 6, 7).f64());
        assertThrows(TnReject.class, () -> reader().u8());
        assertThrows(TnReject.class, () -> reader(16).varInt(0, 15));
        assertThrows(TnReject.class, () -> reader(3, 'a', 'b', 'c').str(2));
        assertThrows(TnReject.class, () -> reader(5, 'a').str(10));
        assertThrows(TnReject.class, () -> reader(2, 0xC0, 0x80).str(10));       // overlong '\0'
        assertThrows(TnReject.class, () -> reader(3, 0xED, 0xA0, 0x80).str(10)); // surrogate
        assertThrows(TnReject.class, () -> reader(2, 0xFF).bytes(10));
        assertThrows(TnReject.class, () -> reader(0xFF, 0xFF, 0xFF, 0xFF, 0x0F).count(10, 0)); // n < 0
        assertThrows(TnReject.class, () -> reader(11).count(10, 0));
        // 3 elements of at least 2 bytes each need 6 bytes, but only 5 follow.
        assertThrows(TnReject.class, () -> reader(3, 0, 0, 0, 0, 0).count(10, 2));
        assertThrows(TnReject.class, () -> reader(0).end());
        assertEquals(10, reader(10).count(10, 0));
    }

    @Test
    void writerCutsAndCountsTruncations() {
        // Twelve 'Ж' take 24 bytes and are cut to 16, which is 8 characters. "a😀" at 4 drops the
        // emoji whole, null becomes empty, 20 clamps to 15, 3 bytes are cut to 2, and a count of 5
        // becomes 2.
        TnWriter w = new TnWriter(Unpooled.buffer());
        w.str("Ж".repeat(12), 16).str("a😀", 4).str(null, 4).varInt(20, 0, 15).bytes(new byte[]{1, 2, 3}, 2);
        assertEquals(2, w.count(5, 2));
        assertEquals(5, w.truncations);
        // Nothing here goes over its limit, so the truncation count stays at 5; a null byte array
        // is not counted.
        w.str("ok", 2).varInt(3, 0, 15).bytes(null, 2);
        assertEquals(1, w.count(1, 2));
        assertEquals(5, w.truncations);
        TnReader r = new TnReader(w.buf());
        assertEquals("Ж".repeat(8), r.str(16));
        assertEquals("a", r.str(4));
        assertEquals("", r.str(4));
        assertEquals(15, r.varInt());
        assertArrayEquals(new byte[]{1, 2}, r.bytes(2));
        assertEquals(2, r.varInt());
    }

    @Test
    void channelDecodeNeverThrowsAndCounts() {
        // The payload cap is 8 bytes and the rejected value is "REJ". The decoder maps the string
        // "null" to null, which the channel treats as a reject.
        TnChannel<String> ch = TnCodecs.channel("tnnet_test:codec", 8,
                TnCodec.of((w, v) -> w.str(v, 4), r -> {
                    String s = r.str(4);
                    return s.equals("null") ? null : s;
                }), "REJ");
        ByteBuf ok = bytes(w -> w.str("ab", 4));
        assertEquals("ab", ch.decode(ok));
        assertEquals(0, ok.readableBytes());
        // The four inputs are a string shorter than its length, a trailing byte, the null result,
        // and 9 bytes over the cap of 8. Each one is rejected and its buffer fully consumed.
        ByteBuf[] bad = {Unpooled.wrappedBuffer(new byte[]{3, 'a', 'b'}), bytes(w -> w.str("ab", 4).u8(1)),
                bytes(w -> w.str("null", 4)), Unpooled.wrappedBuffer(new byte[9])};
        for (ByteBuf b : bad) {
            assertSame(ch.rejected, ch.decode(b));
            assertEquals(0, b.readableBytes());
        }
        assertEquals("payload 9 > 8 bytes", ch.lastReject);
        assertEquals(1, ch.decoded.get());
        assertEquals(4, ch.rejects.get());

        ByteBuf out = Unpooled.buffer();
        ch.stream().encode(out, "abcdef");
        assertEquals(1, ch.encoded.get());
        // "abcdef" at a limit of 4 is cut to "abcd", which is 5 bytes out with the length byte,
        // and counts one truncation.
        assertEquals(5, ch.bytesOut.get());
        assertEquals(1, ch.truncated.get());
        assertSame(ch, TnCodecs.ofStream(ch.stream()));
        assertEquals(ch, TnCodecs.all().get(TnCodecs.all().size() - 1));
    }

    @Test
    void wrappedForeignCodecFailuresAreRejects() {
        // A foreign codec that throws DecoderException on negative values; the 2-byte buffer fails
        // inside readInt instead. Both failures come back as the rejected value.
        StreamCodec<ByteBuf, Integer> foreign = StreamCodec.of(ByteBuf::writeInt, b -> {
            int v = b.readInt();
            if (v < 0) throw new DecoderException("negative");
            return v;
        });
        TnChannel<Integer> ch = TnCodecs.wrap("tnnet_test:foreign", 64, foreign, -1);
        assertEquals(7, ch.decode(Unpooled.buffer().writeInt(7)));
        assertSame(ch.rejected, ch.decode(Unpooled.buffer().writeInt(-3)));
        assertEquals("io.netty.handler.codec.DecoderException: negative", ch.lastReject);
        ByteBuf shortBuf = Unpooled.wrappedBuffer(new byte[]{1, 2});
        assertSame(ch.rejected, ch.decode(shortBuf));
        assertEquals(0, shortBuf.readableBytes());
        assertEquals(2, ch.rejects.get());
    }
}
