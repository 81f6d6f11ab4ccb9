/*
 * Defines the wire layout of country, border, income, banner, live map, tab list and moderation
 * records as paired write and read lambdas built with TnCodec.of. It also provides generic list
 * helpers that put a count before the items. Each writer and its reader must handle the fields in
 * the same order, with the same string caps and numeric ranges. Writers clamp numbers into the
 * ranges the reader checks and turn null strings into empty ones, so out-of-range values from this
 * side never trip the reader's range checks.
 */
package com.dralevio.tnnet.core.wire;

import com.dralevio.tnnet.codec.TnCodec;
import com.dralevio.tnnet.codec.TnReader;
import com.dralevio.tnnet.codec.TnReject;
import com.dralevio.tnnet.codec.TnWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Economy payload shapes and their codecs. Pure data + codecs (no state,
 * no lookups).
 */
public final class EconWire {
    private EconWire() {}

    /** Homogeneous list: count, then items. */
    public static <T> void writeList(TnWriter w, List<T> l, TnCodec<T> c, int max) {
        // A null list is sent as an empty one; the loop writes exactly as many items as w.count
        // returns for the size and max, so the reading side must pass the same max to readList.
        int n = w.count(l == null ? 0 : l.size(), max);
        for (int i = 0; i < n; i++) c.write(w, l.get(i));
    }
    /** Reader-side twin of {@link #writeList}; minBytes is the item floor. */
    public static <T> List<T> readList(TnReader r, TnCodec<T> c, int max, int minBytes) {
        // minBytes is handed to count as the smallest encoded size of one item, together with the
        // same max used by writeList.
        int n = r.count(max, minBytes);
        List<T> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(c.read(r));
        return out;
    }
    /** null -> "". */
    static String nn(String s) { return s == null ? "" : s; }

    // ═══════ country ═════════════════════════════════════════════════════
    public static final int COUNTRY_MAX = 1024;
    public record Country(String id, String name, long treasury, int members, long turnover) {}
    /**
     * Fields go in the order id, name, treasury, members, turnover; members is clamped to
     * 0..1,000,000 on write, so -5 is sent as 0 and 2,000,000 as 1,000,000, matching the reader's
     * varInt range, while treasury and turnover use zigLong and may be negative.
     */
    public static final TnCodec<Country> COUNTRY = TnCodec.of(
            (w, v) -> w.str(nn(v.id()), 32).str(nn(v.name()), 128)
                    .zigLong(v.treasury())
                    .varInt(Math.max(0, Math.min(1_000_000, v.members())))
                    .zigLong(v.turnover()),
            r -> new Country(r.str(32), r.str(128), r.zigLong(),
                    r.varInt(0, 1_000_000), r.zigLong()));

    // ═══════ borders ═════════════════════════════════════════════════════
    public static final int BORDER_MAX = 256;
    public record Border(String id, String name, int rgb, String dim, int x, int z, int radius) {}
    /**
     * rgb is a fixed i32, so any colour value, including one with the top bit set, round-trips; x
     * and z may be negative, and radius is clamped to 0..1,000,000 like country members.
     */
    public static final TnCodec<Border> BORDER = TnCodec.of(
            (w, v) -> w.str(nn(v.id()), 32).str(nn(v.name()), 128).i32(v.rgb())
                    .str(nn(v.dim()), 64).zigInt(v.x()).zigInt(v.z())
                    .varInt(Math.max(0, Math.min(1_000_000, v.radius()))),
            r -> new Border(r.str(32), r.str(128), r.i32(), r.str(64),
                    r.zigInt(), r.zigInt(), r.varInt(0, 1_000_000)));

    // ═══════ econ income ═════════════════════════════════════════════════
    public record IncomeHead(boolean full, boolean canGov, long treasury,
            long periodIn, long periodOut, long my, int myPermille,
            int activeSec, int needSec, long invLast, long invCap,
            int qualified, String country) {
        /**
         * Placeholder with both flags off, all amounts zero and an empty country string.
         */
        public static final IncomeHead EMPTY = new IncomeHead(false, false,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "");
    }
    /** Flags byte: bit 0 = full, bit 1 = canGov. */
    public static final TnCodec<IncomeHead> INCOME_HEAD = TnCodec.of(
            (w, v) -> w.u8((v.full ? 1 : 0) | (v.canGov ? 2 : 0))
                    .zigLong(v.treasury).zigLong(v.periodIn).zigLong(v.periodOut)
                    .zigLong(v.my).zigInt(v.myPermille).zigInt(v.activeSec)
                    .zigInt(v.needSec).zigLong(v.invLast).zigLong(v.invCap)
                    .zigInt(v.qualified).str(nn(v.country), 128),
            r -> {
                // Bit 0 maps to full and bit 1 to canGov, so full alone is 1 and both together are
                // 3.
                int f = r.u8();
                // A byte with any higher bit set, such as 4 or 5, rejects the frame instead of
                // having unknown flags ignored.
                if ((f & ~3) != 0) throw new TnReject("income flags " + f);
                return new IncomeHead((f & 1) != 0, (f & 2) != 0, r.zigLong(),
                        r.zigLong(), r.zigLong(), r.zigLong(), r.zigInt(),
                        r.zigInt(), r.zigInt(), r.zigLong(), r.zigLong(),
                        r.zigInt(), r.str(128));
            });
    public static final int SHARE_MAX = 16;
    public record Share(String group, long amount) {}
    /**
     * Group names are capped at 16 on both sides; amount uses zigLong and may be negative.
     */
    public static final TnCodec<Share> SHARE = TnCodec.of(
            (w, v) -> w.str(nn(v.group), 16).zigLong(v.amount),
            r -> new Share(r.str(16), r.zigLong()));

    // ═══════ баннеры — по хешу + id страны ═══════════════════════════════
    public static final int BANNER_MAX = 64;
    public record Banner(String country, String hash, int w, int h,
                         String byName, int bytes, long at) {}
    /**
     * Width and height are clamped to 0..1024 and the byte count to 0..600,000 before writing, so
     * a width of 2000 goes out as 1024; at uses zigLong and is not range-checked by the reader.
     */
    public static final TnCodec<Banner> BANNER = TnCodec.of(
            (w, v) -> w.str(nn(v.country()), 16).str(nn(v.hash()), 64)
                    .varInt(clamp(v.w(), 0, 1024)).varInt(clamp(v.h(), 0, 1024))
                    .str(nn(v.byName()), 128)
                    .varInt(clamp(v.bytes(), 0, 600_000))
                    .zigLong(v.at()),
            r -> new Banner(r.str(16), r.str(64), r.varInt(0, 1024),
                    r.varInt(0, 1024), r.str(128), r.varInt(0, 600_000),
                    r.zigLong()));

    // ═══════ живая карта — y не шлём ═════════════════════════════════════
    public static final int MAP_PLAYER_MAX = 512;
    /** rel — 0..15. */
    public record MapPlayer(String name, int x, int z, int rel) {}
    /**
     * rel is clamped to 0..15, so 20 is sent as 15 and -1 as 0; only x and z are carried for
     * position.
     */
    public static final TnCodec<MapPlayer> MAP_PLAYER = TnCodec.of(
            (w, v) -> w.str(nn(v.name()), 64).zigInt(v.x()).zigInt(v.z())
                    .varInt(clamp(v.rel(), 0, 15)),
            r -> new MapPlayer(r.str(64), r.zigInt(), r.zigInt(),
                    r.varInt(0, 15)));

    // ═══════ Tab: полные ряды + флаги ════════════════════════════════════
    public static final int TAB_MAX = 1024;
    /** A null uuid is written as the nil UUID. */
    public record TabRow(UUID uuid, String nick, String label, int rgb,
                         String rank, String flags) {}
    public static final TnCodec<TabRow> TAB_ROW = TnCodec.of(
            (w, v) -> {
                UUID u = v.uuid() == null ? new UUID(0, 0) : v.uuid();
                // The UUID travels as two fixed 64-bit halves, most significant first, and the
                // reader rebuilds it in that same order.
                w.i64(u.getMostSignificantBits()).i64(u.getLeastSignificantBits())
                        .str(nn(v.nick()), 64).str(nn(v.label()), 128).i32(v.rgb())
                        .str(nn(v.rank()), 64).str(nn(v.flags()), 8);
            },
            r -> new TabRow(new UUID(r.i64(), r.i64()), r.str(64), r.str(128),
                    r.i32(), r.str(64), r.str(8)));

    // ═══════════ модерация ═══════════════════════════════════════════════
    public static final int MOD_CHECK_MAX = 256;
    public static final int MOD_REPORT_MAX = 64;
    public static final int MOD_LOG_MAX = 128;

    public record ModCheck(String player, String moderator, long seconds) {}
    /**
     * seconds is floored at zero on write, so -30 is sent as 0; the reader applies no range check
     * to it.
     */
    public static final TnCodec<ModCheck> MOD_CHECK = TnCodec.of(
            (w, v) -> w.str(nn(v.player()), 64).str(nn(v.moderator()), 64)
                    .varLong(Math.max(0, v.seconds())),
            r -> new ModCheck(r.str(64), r.str(64), r.varLong()));

    public record ModReport(String time, String from, String target, String reason) {}
    /**
     * All four fields are strings, time included; reason has the largest cap, 1024.
     */
    public static final TnCodec<ModReport> MOD_REPORT = TnCodec.of(
            (w, v) -> w.str(nn(v.time()), 32).str(nn(v.from()), 64)
                    .str(nn(v.target()), 64).str(nn(v.reason()), 1024),
            r -> new ModReport(r.str(32), r.str(64), r.str(64), r.str(1024)));

    public record ModLog(String time, String moderator, String action, String target, String detail) {}
    /**
     * Same all-string layout as ModReport with an extra action field capped at 128; detail also
     * takes the 1024 cap.
     */
    public static final TnCodec<ModLog> MOD_LOG = TnCodec.of(
            (w, v) -> w.str(nn(v.time()), 32).str(nn(v.moderator()), 64)
                    .str(nn(v.action()), 128).str(nn(v.target()), 64).str(nn(v.detail()), 1024),
            r -> new ModLog(r.str(32), r.str(64), r.str(128), r.str(64), r.str(1024)));

    // ═══════ clamps ══════════════════════════════════════════════════════
    static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
}
