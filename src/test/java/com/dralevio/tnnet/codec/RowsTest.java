/*
 * Checks the row codec. A row is a '|'-separated line sent as a field count and then a tag and a
 * payload for each field. Every test reads with the `LIM` bounds. The tests round-trip rows and
 * text and check that each reader throws `TnReject` on encodings its writer never emits. The last
 * test does the same for the list, block-position, byte and country helpers, which share one
 * buffer.
 */
package com.dralevio.tnnet.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dralevio.tnnet.core.wire.EconWire;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class RowsTest {
    /**
     * As the tests use it: a row holds at most 3 fields, a field holds at most 32 characters, and
     * `readRows` refuses a count of 5.
     */
    static final Rows.Limits LIM = new Rows.Limits(4, 3, 32);

    /**
     * The writer fills a fresh heap buffer and the reader wraps that same buffer, so reading
     * starts where writing began.
     */
    static TnReader written(Consumer<TnWriter> w) {
        ByteBuf b = Unpooled.buffer();
        w.accept(new TnWriter(b));
        return new TnReader(b);
    }

    @Test
    void rowFieldsAreTaggedEmptyCanonicalIntOrString() {
        // "-12||007" gives 3 fields: -12 is canonical and goes as a zigzag long, the empty field
        // is a bare T_EMPTY tag, and "007" stays a string because its leading zeros would not
        // survive a round trip as a number.
        TnReader r = written(w -> Rows.writeRow(w, "-12||007", LIM));
        assertEquals(List.of(3, Rows.T_INT, -12L, Rows.T_EMPTY, Rows.T_STR, "007"),
                List.of(r.varInt(), r.u8(), r.zigLong(), r.u8(), r.u8(), r.str(32)));
        // Each row must come back unchanged, including the non-canonical "-0" and "+5" and the 18-
        // and 19-digit runs of digits.
        for (String row : List.of("0", "-0", "+5", "123456789012345678", "1234567890123456789", "a b"))
            assertEquals(row, Rows.readRow(written(w -> Rows.writeRow(w, row, LIM)), LIM));
        // Byte 0 is the one-byte field count, so byte 1 is the first tag; the 19-digit field is
        // stored as a string.
        assertEquals(Rows.T_STR, written(w -> Rows.writeRow(w, "1234567890123456789", LIM)).buf.getByte(1));
        TnWriter cut = new TnWriter(Unpooled.buffer());
        // The two truncations are the newline turned into a space and the fourth field dropped
        // under the 3-field limit.
        Rows.writeRow(cut, "a\nb|c|d|e", LIM);
        assertEquals(2, cut.truncations);
        assertEquals("a b|c|d", Rows.readRow(new TnReader(cut.buf()), LIM));
        // Text, unlike a row, keeps its newlines, the empty line between them and the '|'.
        assertEquals("x\n\ny|1", Rows.readText(written(w -> Rows.writeText(w, "x\n\ny|1", LIM)), LIM));
    }

    @Test
    void rowReadersRefuseWhatWritersNeverProduce() {
        // Each entry is an encoding no writer emits; the trailing comments name the rule it
        // breaks.
        List<Consumer<TnWriter>> bad = new ArrayList<>(List.of(
                w -> w.varInt(0),                                // no fields
                w -> w.varInt(4).u8(Rows.T_EMPTY),               // more than maxFields
                w -> w.varInt(1).u8(3),                          // unknown tag
                w -> w.varInt(1).u8(Rows.T_STR).str("", 8),      // "" has its own tag
                w -> w.varInt(1).u8(Rows.T_STR).str("a|b", 8),   // separator smuggled in a field
                w -> w.varInt(1).u8(Rows.T_STR).str("a\nb", 8),
                w -> w.varInt(1).u8(Rows.T_STR).str("x".repeat(33), 40)));
        for (Consumer<TnWriter> w : bad) assertThrows(TnReject.class, () -> Rows.readRow(written(w), LIM));
        // A row count of 5 is past the limit, and text with zero lines is refused.
        assertThrows(TnReject.class, () -> Rows.readRows(written(w -> w.varInt(5)), LIM));
        assertThrows(TnReject.class, () -> Rows.readText(written(w -> w.varInt(0)), LIM));
    }

    @Test
    void listMcAndEconHelpersRoundTripAndRefuseWhatTheirReadersRefuse() {
        // The four helpers write one after another into a single buffer and are read back in the
        // same order.
        TnReader r = written(w -> {
            Lists.writeF32Map(w, Map.of("k", List.of(1f, 2f)), 4, 8, 4);
            Mc.pos(w, new BlockPos(-5, 70, 1_000_000));
            Mc.i8(w, (byte) -128);
            EconWire.COUNTRY.write(w, new EconWire.Country("c", null, -7, 2_000_000, 3));
        });
        assertEquals(Map.of("k", List.of(1f, 2f)), Lists.readF32Map(r, 4, 8, 4));
        assertEquals(new BlockPos(-5, 70, 1_000_000), Mc.pos(r));
        assertEquals(-128, Mc.i8(r));
        // The null member comes back as "", and 2,000,000 comes back as 1,000,000, so the writer
        // clamps that value; the reader refuses 1,000,001.
        assertEquals(new EconWire.Country("c", "", -7, 1_000_000, 3), EconWire.COUNTRY.read(r));
        // `end()` is called once all four values have been read back.
        r.end();
        // Readers and malformed inputs pair by index, so both lists must keep the same order.
        List<Consumer<TnReader>> refused = List.of(
                x -> Lists.readF32Map(x, 4, 8, 4),
                x -> Lists.readF32s(x, 4),
                Mc::i8,
                x -> EconWire.COUNTRY.read(x));
        List<Consumer<TnWriter>> input = List.of(
                w -> w.varInt(2).str("k", 8).varInt(0).str("k", 8).varInt(0),  // duplicate key
                w -> w.varInt(3).f32(1),                                      // count past the payload
                w -> w.zigInt(128),                                           // not a byte
                w -> w.str("c", 32).str("", 128).zigLong(0).varInt(1_000_001).zigLong(0)); // members out of range
        for (int i = 0; i < refused.size(); i++) {
            // The lambda needs an effectively final copy of the loop index.
            int k = i;
            assertThrows(TnReject.class, () -> refused.get(k).accept(written(input.get(k))), "case " + i);
        }
    }
}
