/*
 * Runs a self-check of the protocol layer and returns a text report. It covers row and text round
 * trips, line and keyed delta sync between a sender and a receiver, and rejection of truncated,
 * padded or malformed packets. It then checks the token-bucket arithmetic, and finishes with a
 * fuzz pass and a 3 MiB zero input over every registered channel. Each section calls check, which
 * counts failures in the shared static fails and appends to LOG; run clears both first and is
 * synchronized, so concurrent calls can't interleave their reports. main turns the failure count
 * into the process exit code.
 */
package com.dralevio.tnnet.proto;

import com.dralevio.tnnet.codec.CodecFuzz;
import com.dralevio.tnnet.codec.Lists;
import com.dralevio.tnnet.codec.Rows;
import com.dralevio.tnnet.codec.TnChannel;
import com.dralevio.tnnet.codec.TnCodec;
import com.dralevio.tnnet.codec.TnCodecs;
import com.dralevio.tnnet.codec.TnReader;
import com.dralevio.tnnet.codec.TnWriter;
import com.dralevio.tnnet.delta.KeyedDelta;
import com.dralevio.tnnet.delta.LineDelta;
import com.dralevio.tnnet.delta.RowStream;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Самотест протокола: раунд-трипы рядов, дельты строк и ключей, отсев плохих
 * пакетов, токен-бакет и фьюзер по всем зарегистрированным каналам.
 */
public final class ProtoSelfTest {
    /**
     * Failure count and report buffer shared by every section; they only describe one run between
     * the reset at the start of run and its return.
     */
    private static int fails;
    private static final StringBuilder LOG = new StringBuilder();

    private ProtoSelfTest() {
    }

    /**
     * An optional first argument sets the fuzz iteration count, 20000 otherwise; a non-numeric
     * argument throws from parseInt before any test runs. The exit status is 1 when any check
     * failed.
     */
    public static void main(String[] args) {
        int it = args.length > 0 ? Integer.parseInt(args[0]) : 20_000;
        String rep = run(it);
        System.out.println(rep);
        System.exit(fails == 0 ? 0 : 1);
    }

    /**
     * Records a failure without throwing, so one bad case doesn't stop the remaining cases or
     * sections.
     */
    private static void check(boolean ok, String what) {
        if (!ok) {
            fails++;
            LOG.append("FAIL: ").append(what).append('\n');
        }
    }

    /**
     * Sections run in a fixed order against shared static state, and fuzzIterations only affects
     * the fuzz pass. Exceptions thrown inside a section are not caught here and reach the caller.
     */
    public static synchronized String run(int fuzzIterations) {
        fails = 0;
        LOG.setLength(0);
        long t0 = System.currentTimeMillis();

        rows();
        lineDelta();
        keyedDelta();
        rejects();
        bucket();

        // ensure registers only once, so repeating it after rejects costs nothing and makes sure
        // TnCodecs.all() includes the test channels for the fuzz pass, whatever the section order.
        TestChannels.ensure();
        // The fixed seed makes the fuzz run repeatable; only crashes fail the check, while
        // accepted and rejected counts are just reported.
        CodecFuzz.Result fz = CodecFuzz.fuzz(12345L, fuzzIterations, 2048);
        check(fz.crashes() == 0, "fuzz crashes: " + fz);
        LOG.append("fuzz (").append(TnCodecs.all().size()).append(" channels): ").append(fz).append('\n');

        // 3 МиБ нулей: ни один канал не должен ни упасть, ни принять пакет
        CodecFuzz.Result big = CodecFuzz.decodeAll(new byte[3 * 1024 * 1024]);
        check(big.crashes() == 0 && big.accepted() == 0, "3 MiB zero input: " + big);
        LOG.append("3 MiB input: ").append(big).append('\n');

        LOG.append(fails == 0 ? "ALL PASSED" : "FAILED: " + fails)
                .append(" in ").append(System.currentTimeMillis() - t0).append(" ms\n");
        return LOG.toString();
    }

    // --- ряды ---

    static final Rows.Limits LIM = new Rows.Limits(4096, 64, 65535);

    /**
     * Writes one row into a fresh buffer and reads it back from that same buffer with the same
     * limits. The finally releases the buffer even when writing or reading throws.
     */
    private static String rowRT(String row) {
        ByteBuf b = Unpooled.buffer();
        try {
            Rows.writeRow(new TnWriter(b), row, LIM);
            TnReader r = new TnReader(b);
            String out = Rows.readRow(r, LIM);
            r.end();
            return out;
        } finally {
            b.release();
        }
    }

    private static void rows() {
        // Edge cases include the empty row and bare separators, and numeric-looking fields such as
        // -0 and 007 that must come back as the same text. Also covered are the long minimum and
        // maximum, multi-byte and surrogate-pair characters, and leading or trailing spaces.
        String[] cases = {"", "a", "a|b|c", "|", "||", "x|-0|007|0|-12|345|",
                "T|eu|4367861|Евросоюз|1:2;3:4", "R|1|Ok ✓",
                "9223372036854775807|-9223372036854775808|123456789012345678|1234567890123456789",
                "ü|€|😀", " lead| trail ", "-|--|-1-"};
        for (String c : cases) {
            check(c.equals(rowRT(c)), "row round trip: " + c);
        }
        // рандомные ряды из алфавита с разделителями и числами
        Random rnd = new Random(7);
        // Seed 7 yields the same 2000 rows every run; each row is 0 to 29 characters drawn from an
        // alphabet mixing the separator, digits, a minus sign, a space and non-ASCII characters.
        String alpha = "ab|0123-9 Ж€";
        for (int i = 0; i < 2000; i++) {
            StringBuilder sb = new StringBuilder();
            for (int k = rnd.nextInt(30), j = 0; j < k; j++) {
                sb.append(alpha.charAt(rnd.nextInt(alpha.length())));
            }
            String s = sb.toString();
            // Stops at the first mismatch, so a broken codec adds one failure instead of hundreds.
            if (!s.equals(rowRT(s))) {
                check(false, "random row: " + s);
                break;
            }
        }
        // текст + карты f32/vlong
        String text = "DM|minecraft:overworld\nI|0|0|32|1|eu|100\nT|eu|1|EU|1:2;3:4\n";
        ByteBuf b = Unpooled.buffer();
        Rows.writeText(new TnWriter(b), text, LIM);
        String back = Rows.readText(new TnReader(b), LIM);
        b.release();
        check(text.equals(back), "text round trip");

        ByteBuf c = Unpooled.buffer();
        HashMap<String, List<Float>> m = new HashMap<>();
        m.put("iron", List.of(1.0f, 1.5f));
        m.put("gold", List.of());
        TnWriter w = new TnWriter(c);
        // The map and the long list share one buffer, so they are read back in the order written.
        // The empty list under gold checks an entry with no values.
        Lists.writeF32Map(w, m, 256, 64, 512);
        Lists.writeVLongs(w, List.of(1L, -5L, Long.MAX_VALUE), 10);
        TnReader r = new TnReader(c);
        // HashMap equality ignores key order, so this holds whatever order the entries were
        // encoded in.
        check(m.equals(Lists.readF32Map(r, 256, 64, 512)), "f32 map");
        check(List.of(1L, -5L, Long.MAX_VALUE).equals(Lists.readVLongs(r, 10)), "vlongs");
        c.release();
    }

    // --- дельта строк ---

    private static void lineDelta() {
        // Seeded edits keep the 300-step sequence reproducible.
        Random rnd = new Random(42);
        LineDelta.Sender s = new LineDelta.Sender(1000, 0);
        LineDelta.Receiver rc = new LineDelta.Receiver();
        List<String> state = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            state.add("T|c" + i + "|" + rnd.nextInt(1000));
        }
        long fullBytes = 0, deltaBytes = 0;
        for (int step = 0; step < 300; step++) {
            // мутации: правка / вставка / удаление / перемещение / дубли
            int op = rnd.nextInt(5);
            if (op == 0 && !state.isEmpty()) {
                state.set(rnd.nextInt(state.size()), "M|" + rnd.nextInt(100_000));
            }
            if (op == 1) {
                // The insert position ranges up to size inclusive, so appending is possible and an
                // empty list still gets a line.
                state.add(rnd.nextInt(state.size() + 1), "C|" + rnd.nextInt(100_000) + "|x");
            }
            if (op == 2 && !state.isEmpty()) {
                state.remove(rnd.nextInt(state.size()));
            }
            if (op == 3 && state.size() > 2) {
                state.add(state.remove(0));
            }
            if (op == 4 && !state.isEmpty()) {
                // Appends a copy of an existing line, so the list can carry duplicate lines.
                state.add(state.get(rnd.nextInt(state.size())));
            }
            // After every step the receiver must rebuild exactly the sender's list. The first
            // mismatch ends the section so later steps don't pile up further failures.
            LineDelta.Frame f = s.next(state, true);
            List<String> got = LineDelta.applyForTest(rc, f, LIM);
            if (!state.equals(got)) {
                check(false, "line delta step " + step + " kind " + f.kind);
                return;
            }
            ByteBuf b = Unpooled.buffer();
            f.write(new TnWriter(b), LIM);
            // Full frames overwrite fullBytes, leaving the size of the last full frame, while
            // delta frame sizes accumulate for the average.
            if (f.isFull()) {
                fullBytes = b.readableBytes();
            } else {
                deltaBytes += b.readableBytes();
            }
            b.release();
        }
        // The average divides by 299, the 300 steps less one, treating the first frame as the full
        // one.
        LOG.append("line delta: full=").append(fullBytes).append("B, avg delta=")
                .append(deltaBytes / 299).append("B\n");

        // несовпадение состояния → receiver отбрасывает дельту
        LineDelta.Receiver other = new LineDelta.Receiver();
        // other has received nothing, while s has already sent frames, so its delta must be
        // refused with null. After reset the sender emits a full frame, and that alone brings
        // other into sync.
        LineDelta.Frame d = s.next(state, true);
        check(!d.isFull(), "expected delta");
        check(LineDelta.applyForTest(other, d, LIM) == null, "mismatch must return null");
        s.reset();
        LineDelta.Frame full = s.next(state, true);
        check(full.isFull() && state.equals(LineDelta.applyForTest(other, full, LIM)),
                "resync by FULL");

        // периодическая полная: fullEvery=3 → каждый третий кадр FULL
        LineDelta.Sender s2 = new LineDelta.Sender(3, 0);
        int fulls = 0;
        for (int i = 0; i < 10; i++) {
            if (s2.next(state, true).isFull()) {
                fulls++;
            }
        }
        check(fulls == 3, "fullEvery=3 over 10 frames gives 3 fulls, got " + fulls);

        // plain text формат
        ByteBuf b = Unpooled.buffer();
        // A plain-text write must be readable by RowStream.read even with a receiver that holds no
        // state.
        RowStream.writePlainText(new TnWriter(b), "R|1|ok", LIM);
        List<String> pl = RowStream.read(new TnReader(b), new LineDelta.Receiver(), LIM, null);
        b.release();
        check(pl != null && Rows.join(pl).equals("R|1|ok"), "row stream plain");
    }

    // --- keyed дельта ---

    record Pt(int x, int z, int cls) {
    }

    /**
     * x and z go out as zigzag ints, which keep negative coordinates short, and the class as a
     * varint bounded to 0..15. read consumes the fields in the same order.
     */
    static final TnCodec<Pt> PT = new TnCodec<>() {
        public void write(TnWriter w, Pt v) {
            w.zigInt(v.x).zigInt(v.z).varInt(v.cls, 0, 15);
        }

        public Pt read(TnReader r) {
            return new Pt(r.zigInt(), r.zigInt(), r.varInt(0, 15));
        }
    };

    private static void keyedDelta() {
        Random rnd = new Random(3);
        KeyedDelta.Sender<Pt> s = new KeyedDelta.Sender<>(1000, 0);
        KeyedDelta.Receiver<Pt> rc = new KeyedDelta.Receiver<>();
        Map<Long, Pt> state = new LinkedHashMap<>();
        for (int step = 0; step < 300; step++) {
            // изменения: добавить / сдвинуть / удалить
            for (int k = rnd.nextInt(4); k > 0; k--) {
                // Keys 0 to 39 are reused often, so puts overwrite existing points and removes hit
                // present keys as well as absent ones.
                long key = rnd.nextInt(40);
                if (rnd.nextBoolean()) {
                    // Coordinates span -1000 to 999, and nextInt(16) keeps the class inside the
                    // 0..15 range PT enforces.
                    state.put(key, new Pt(rnd.nextInt(2000) - 1000, rnd.nextInt(2000) - 1000, rnd.nextInt(16)));
                } else {
                    state.remove(key);
                }
            }
            KeyedDelta.Frame<Pt> f = s.next(state, true);
            // Empty deltas are skipped without writing anything, which leaves rc unchanged so the
            // next comparison is still against matching state.
            if (f.isEmptyDelta()) {
                continue;
            }
            ByteBuf b = Unpooled.buffer();
            f.write(new TnWriter(b), PT, 128);
            TnReader r = new TnReader(b);
            Map<Long, Pt> got = rc.read(r, PT, 128);
            // A frame that decodes to the right map but leaves bytes unread still counts as a
            // failure.
            boolean end = b.readableBytes() == 0;
            b.release();
            if (got == null || !got.equals(state) || !end) {
                check(false, "keyed delta step " + step);
                return;
            }
        }
    }

    // --- отсев плохих пакетов ---

    private static void rejects() {
        TestChannels.ensure();
        // валидный пакет принимается
        TnChannel<String> ch = TestChannels.TEXT;
        // This valid packet is the base for the truncation and padding cases; copyOf with a larger
        // length pads three zero bytes.
        byte[] ok = CodecFuzz.encode(ch, "A|1|2\nB|x");
        check(CodecFuzz.decodeOne(ch, ok).accepted() == 1, "valid text accepted");

        // усечение и лишние байты — отказ
        check(CodecFuzz.decodeOne(ch, Arrays.copyOf(ok, ok.length - 1)).rejected() == 1, "truncated rejected");
        byte[] trail = Arrays.copyOf(ok, ok.length + 3);
        check(CodecFuzz.decodeOne(ch, trail).rejected() == 1, "trailing bytes rejected");

        // контрабанда разделителя в поле — отказ
        ByteBuf b = Unpooled.buffer();
        TnWriter w = new TnWriter(b);
        // Hand-builds a packet whose field text contains the row separator; the decoder must
        // refuse it rather than split it into extra fields.
        w.u8(0).varInt(1).varInt(1).u8(0).str("a|b", 100);
        byte[] smug = new byte[b.readableBytes()];
        b.readBytes(smug);
        b.release();
        check(CodecFuzz.decodeOne(ch, smug).rejected() == 1, "separator smuggling rejected");

        // гигантский count ряда (0xffffffff малым числом байт) — не выделять память
        check(CodecFuzz.decodeOne(ch, new byte[]{0, -1, -1, -1, -1, 0x07}).rejected() == 1, "huge count rejected");

        // обрезка строки на кодировании — не бросает и возвращает валидное
        TnChannel<String> s = TestChannels.SHORT;
        // 1000 characters against a 16-byte limit must encode without throwing; the bound of 17
        // allows the 16 bytes plus one further byte.
        byte[] enc = CodecFuzz.encode(s, "x".repeat(1000));
        check(enc.length > 0 && enc.length <= 17, "string truncated on encode: " + enc.length);
        // обрезка по границам символов: 12 Ж = 24 байта при лимите 16
        byte[] enc2 = CodecFuzz.encode(s, "Ж".repeat(12));
        // Acceptance on decode shows the cut bytes still form a string the same channel reads
        // back.
        check(CodecFuzz.decodeOne(s, enc2).accepted() == 1, "utf-8 safe truncation");
    }

    // --- rate-limit ---

    private static void bucket() {
        // токен-бакет напрямую: burst = 2 с (10 шт при лимите 5/с), затем пополнение 5/с
        double[] b = {10, 0};
        int ok = 0;
        long t = 0;
        for (int i = 0; i < 100; i++) {
            // Starting with 10 tokens at time 0, each call spends one, so calls 1 to 10 pass. With
            // zero elapsed time nothing refills, and calls 11 to 100 see 0 tokens.
            if (TnGuard.allowForTest(b, 5, t)) {
                ok++;
            }
        }
        check(ok == 10, "burst = 2 s worth (10), got " + ok);
        t += 1_000_000_000L; // +1 с
        ok = 0;
        // One second at 5 per second adds 5 tokens (0 + 1 × 5, under the cap of 10), so exactly 5
        // of these calls pass.
        for (int i = 0; i < 100; i++) {
            if (TnGuard.allowForTest(b, 5, t)) {
                ok++;
            }
        }
        check(ok == 5, "refill 5/s, got " + ok);
    }

    /** Тестовые каналы самотеста; регистрируются один раз. */
    static final class TestChannels {
        /**
         * Null until ensure has run.
         */
        static TnChannel<String> TEXT;
        static TnChannel<String> SHORT;
        static TnChannel<Map<Long, Pt>> KEYED;
        private static boolean done;

        /**
         * synchronized together with done makes the channels register once even when several
         * threads call this.
         */
        static synchronized void ensure() {
            if (done) {
                return;
            }
            done = true;
            // The codec keeps its own line-delta receiver, so state carries across reads on this
            // channel, and a null result becomes the text !. new String gives an instance distinct
            // from any interned literal, so it can be told apart by reference from decoded text.
            TEXT = TnCodecs.channel("tnnet_test:text", 65536, new TnCodec<>() {
                final LineDelta.Receiver rcv = new LineDelta.Receiver();

                public void write(TnWriter w, String v) {
                    RowStream.writePlainText(w, v, LIM);
                }

                public String read(TnReader r) {
                    List<String> l = RowStream.read(r, rcv, LIM, null);
                    return l == null ? "!" : Rows.join(l);
                }
            }, new String("REJECTED")).sample("A|1|2\nB|x").sample("DM|minecraft:overworld\nT|eu|1|EU|1:2;3:4\n");
            // Writer and reader apply the same 16 limit to the string.
            SHORT = TnCodecs.channel("tnnet_test:short", 64, new TnCodec<>() {
                public void write(TnWriter w, String v) {
                    w.str(v, 16);
                }

                public String read(TnReader r) {
                    return r.str(16);
                }
            }, new String("REJECTED")).sample("hello");
            // One sender and one receiver live as long as the channel, so each encoded frame
            // depends on earlier writes. A null read becomes Map.of(), which is a different object
            // from the new HashMap passed after the codec.
            KEYED = TnCodecs.<Map<Long, Pt>>channel("tnnet_test:keyed", 8192, new TnCodec<>() {
                final KeyedDelta.Receiver<Pt> rcv = new KeyedDelta.Receiver<>();
                final KeyedDelta.Sender<Pt> snd = new KeyedDelta.Sender<>(1, 0);

                public void write(TnWriter w, Map<Long, Pt> v) {
                    snd.next(v, true).write(w, PT, 128);
                }

                public Map<Long, Pt> read(TnReader r) {
                    Map<Long, Pt> m = rcv.read(r, PT, 128);
                    return m == null ? Map.of() : m;
                }
            }, new HashMap<Long, Pt>()).sample(Map.of(1L, new Pt(1, 2, 3), 7L, new Pt(-5, 9, 0)));
        }
    }
}
