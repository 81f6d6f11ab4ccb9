/*
 * Encodes '|'-separated rows, lists of rows and multi-line text through TnWriter and TnReader.
 * writeRow splits a row into fields and tags each as empty, canonical integer or string; readRow
 * rebuilds the row from the tags and rejects field counts, tags or string contents that writeRow
 * never produces. Text goes through lines into writeRows and back through readRows and join, so
 * each line travels as one row.
 */
package com.dralevio.tnnet.codec;

import java.util.ArrayList;
import java.util.List;

/**
 * Codecs for '|'-separated rows and '\n'-separated text.
 * <p>
 * <b>row codec</b>: each field is sent with a tag — empty, canonical integer
 * (zig-zag varint) or plain string.<br>
 * <b>text codec</b>: every line is sent as one row.
 */
public final class Rows {
    public static final int T_STR = 0;    // plain / arbitrary string
    public static final int T_INT = 1;    // canonical integer -> zig-zag varint
    public static final int T_EMPTY = 2;  // "" (only the tag is written)

    /** Canonical base-10 int of at most 18 digits: ASCII digits, no '+', no leading zeros; "-0" is not canonical. */
    static boolean canonicalInt(String s) {
        int n = s.length();
        // 19 characters allows a minus sign plus 18 digits, and 18 digits always fit in a long.
        if (n == 0 || n > 19) return false;
        int i = 0;
        if (s.charAt(0) == '-') { if (n == 1) return false; i = 1; }
        if (n - i > 18) return false;
        char first = s.charAt(i);
        // A leading zero is allowed only for "0" itself, so "007" and "-0" are not canonical and
        // travel as strings, keeping their exact text.
        if (first == '0') return n == 1;
        for (int k = i; k < n; k++) { char c = s.charAt(k); if (c < '0' || c > '9') return false; }
        return true;
    }

    private Rows() {}

    public record Limits(int maxRows, int maxFields, int maxFieldBytes) {}

    /* ---------------- row codec ---------------- */

    public static void writeRow(TnWriter w, String row, Limits lim) {
        if (row == null) row = "";
        // The -1 limit keeps trailing empty fields, so "a||12|" gives four fields, and "" still
        // yields one field, so n is at least 1.
        String[] f = row.split("\\|", -1);
        int n = f.length;
        // Fields beyond maxFields are dropped and counted as one truncation.
        if (n > lim.maxFields()) { w.truncations++; n = lim.maxFields(); }
        w.varInt(n);
        for (int i = 0; i < n; i++) {
            // A '\n' inside a field would break the text codec; replace it and count a truncation.
            String s = f[i];
            if (s.indexOf('\n') >= 0) { w.truncations++; s = s.replace('\n', ' '); }
            // For "a||12" the output is count 3, then T_STR with "a", T_EMPTY alone, and T_INT
            // with 12 as a zig-zag varint.
            if (s.isEmpty()) {
                w.u8(T_EMPTY);                          // just the tag
            } else if (canonicalInt(s)) {
                // Canonical integers always fit a long and round-trip exactly.
                w.u8(T_INT); w.zigLong(Long.parseLong(s));
            } else {
                w.u8(T_STR); w.str(s, lim.maxFieldBytes());
            }
        }
    }

    public static String readRow(TnReader r, Limits lim) {
        int n = r.varInt();
        // A count of zero never comes from writeRow, which always writes at least one field.
        if (n < 1 || n > lim.maxFields()) throw new TnReject("row fields " + n);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Separators are reinserted between fields, mirroring the split in writeRow.
            if (i > 0) sb.append('|');
            int t = r.u8();
            switch (t) {
                case T_EMPTY -> { }
                case T_INT -> sb.append(r.zigLong());
                case T_STR -> {
                    String s = r.str(lim.maxFieldBytes());
                    // "" has its own tag, and a '|' or '\n' inside a field would
                    // corrupt the separators: either proves a malformed sender.
                    if (s.isEmpty()) throw new TnReject("empty T_STR");
                    if (s.indexOf('|') >= 0 || s.indexOf('\n') >= 0) throw new TnReject("separator inside field");
                    sb.append(s);
                }
                default -> throw new TnReject("bad field type " + t);
            }
        }
        return sb.toString();
    }

    public static void writeRows(TnWriter w, List<String> rows, Limits lim) {
        int n = w.count(rows == null ? 0 : rows.size(), lim.maxRows());
        for (int i = 0; i < n; i++) writeRow(w, rows.get(i), lim);
    }

    public static List<String> readRows(TnReader r, Limits lim) {
        // A row needs at least a field-count byte and one tag byte, hence 2.
        int n = r.count(lim.maxRows(), 2);
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(readRow(r, lim));
        return out;
    }

    /* ---------------- text codec — one row per line ---------------- */

    public static List<String> lines(String text) {
        List<String> l = new ArrayList<>();
        if (text == null) text = "";
        int from = 0;
        // Splits on '\n' only and keeps empty lines: "a\n\nb\n" gives "a", "", "b" and "".
        for (int i = 0; i < text.length(); i++) if (text.charAt(i) == '\n') {
            l.add(text.substring(from, i));
            from = i + 1;
        }
        // The tail after the last newline is always added, so the result is never empty and join
        // restores the original text.
        l.add(text.substring(from));
        return l;
    }

    public static String join(List<String> lines) { return String.join("\n", lines); }

    /** Text is written as its lines, each line through the row codec. */
    public static void writeText(TnWriter w, String text, Limits lim) {
        writeRows(w, lines(text), lim);
    }

    public static String readText(TnReader r, Limits lim) {
        List<String> l = readRows(r, lim);
        // lines always yields at least one line, so a zero count never comes from writeText.
        if (l.isEmpty()) throw new TnReject("text without lines");
        return join(l);
    }
}
