/*
 * Writes a channel's rows either as a plain list behind kind byte 0 or as a LineDelta frame that
 * supplies its own kind byte, and reads either shape back by dispatching on that first byte. Plain
 * rows bypass the Receiver entirely and leave its state and version as they were, while FULL and
 * DELTA bodies go to the caller's Receiver.
 */
package com.dralevio.tnnet.delta;

import com.dralevio.tnnet.codec.Rows;
import com.dralevio.tnnet.codec.TnReader;
import com.dralevio.tnnet.codec.TnReject;
import com.dralevio.tnnet.codec.TnWriter;

import java.util.List;

/**
 * A channel's row stream with a leading kind byte: plain rows or a line-delta
 * frame. Decoding yields the full {@code List<String>} either way.
 * Layout: {@code kind:u8, Frame | Rows}.
 */
public final class RowStream {
    private RowStream() {
    }

    /** Encode a plain (non-delta) row stream: kind byte 0 then {@link Rows}. */
    public static void writePlain(TnWriter w, List<String> rows, Rows.Limits lim) {
        w.u8(LineDelta.KIND_PLAIN);
        Rows.writeRows(w, rows, lim);
    }

    public static void writePlainText(TnWriter w, String text, Rows.Limits lim) {
        // Rows.lines converts the text into a row list, which then goes through the same plain
        // encoding.
        writePlain(w, Rows.lines(text), lim);
    }

    /** Encode via a delta Frame (already carrying its own kind byte). */
    public static void writeFrame(TnWriter w, LineDelta.Frame f, Rows.Limits lim) {
        f.write(w, lim);
    }

    /**
     * Decode either shape into the full row list (delta frames are merged by the
     * caller-owned {@link LineDelta.Receiver}; if a delta cannot be applied the
     * {@code onResync} hook is run and {@code null} is returned).
     */
    public static List<String> read(TnReader r, LineDelta.Receiver rcv, Rows.Limits lim,
            Runnable onResync) {
        int kind = r.u8();
        if (kind == LineDelta.KIND_PLAIN) {
            return Rows.readRows(r, lim);
        }
        if (kind == LineDelta.KIND_FULL || kind == LineDelta.KIND_DELTA) {
            List<String> l = rcv.read(kind, r, lim);
            // For a refused delta the hook runs once for that frame. Any exception it throws is
            // swallowed and the caller still gets null, so callers must treat null as no update.
            if (l == null && onResync != null) {
                try {
                    onResync.run();
                } catch (RuntimeException ignored) {
                    // A failed resync request is non-fatal.
                }
            }
            return l;
        }
        throw new TnReject("bad kind " + kind);
    }
}
