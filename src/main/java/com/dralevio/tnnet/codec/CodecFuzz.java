/*
 * Feeds raw or mutated byte arrays to every channel decoder from TnCodecs.all() and tallies how
 * each decode ended. decodeOne is the single check: a decode counts as a crash if it throws,
 * leaves unread bytes or returns null, and otherwise as rejected when it returns the channel's
 * rejected sentinel or accepted when it returns anything else. decodeAll and fuzz fold many
 * decodeOne results with Result.plus. fuzz draws inputs from a seeded Random, either uniform
 * random bytes or mutate applied to encoded channel samples, so the same seed, iteration count,
 * maxLen and channel order replay the same inputs.
 */
package com.dralevio.tnnet.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Property-based fuzzing for channel decoders — the wire boundary is
 * adversarial input: a malicious or buggy peer may send ANY bytes.
 * Contract asserted for every registered channel:
 * <ul>
 *   <li>decode never THROWS (validator rejects → returns the channel's
 *       rejected sentinel, never an exception);</li>
 *   <li>decode consumes the entire payload exactly (no trailing-bytes accept);</li>
 *   <li>decode never returns null;</li>
 * </ul>
 * The slowest decode time is reported as well.
 */
public final class CodecFuzz {
    private CodecFuzz() {}

    /**
     * Counters from one or more decodes; firstCrash describes the earliest crash seen and maxNanos
     * is the slowest single decode time.
     */
    public record Result(long runs, long accepted, long rejected, long crashes,
                         String firstCrash, long maxNanos) {
        public Result plus(Result o) {
            // Counts add; the receiver's firstCrash wins over the argument's, so the earliest
            // crash survives left-to-right folding, and the larger time is kept.
            return new Result(runs + o.runs, accepted + o.accepted, rejected + o.rejected,
                    crashes + o.crashes, firstCrash != null ? firstCrash : o.firstCrash,
                    Math.max(maxNanos, o.maxNanos));
        }
        @Override public String toString() {
            return "runs=" + runs + " accepted=" + accepted + " rejected=" + rejected
                    + " crashes=" + crashes + " maxDecodeUs=" + (maxNanos / 1000)
                    + (firstCrash == null ? "" : " first=" + firstCrash);
        }
    }

    /** Decode one raw payload against every registered channel; never throw. */
    public static Result decodeAll(byte[] data) {
        Result total = new Result(0, 0, 0, 0, null, 0);
        for (TnChannel<?> ch : TnCodecs.all()) total = total.plus(decodeOne(ch, data));
        return total;
    }

    /** Decode one raw payload against one channel; bytes fully consumed or crash. */
    public static Result decodeOne(TnChannel<?> ch, byte[] data) {
        // A null payload is decoded as zero bytes.
        ByteBuf b = Unpooled.wrappedBuffer(data == null ? new byte[0] : data);
        long t0 = System.nanoTime();
        try {
            Object v = ch.decode(b);
            long dt = System.nanoTime() - t0;
            // Checks run in this order, so a decode that leaves bytes unread is reported as a
            // crash even if it also returned the sentinel.
            if (b.readableBytes() != 0)
                return new Result(1, 0, 0, 1, ch.id + ": unread bytes left", dt);
            if (v == null)
                return new Result(1, 0, 0, 1, ch.id + ": null result", dt);
            // Identity comparison, relying on the channel's rejected value being one shared
            // instance.
            boolean rej = v == ch.rejected;   // sentinel is a singleton
            return new Result(1, rej ? 0 : 1, rej ? 1 : 0, 0, null, dt);
        } catch (Throwable t) {
            return new Result(1, 0, 0, 1, ch.id + ": " + t, System.nanoTime() - t0);
        } finally {
            // The wrapper is released on every path, including after a throw.
            b.release();
        }
    }

    /** Encode a value with the channel's encoder, for generating valid + mutated payloads. */
    public static byte[] encode(TnChannel ch, Object value) {
        ByteBuf b = Unpooled.buffer();
        // Copies exactly the bytes the encoder wrote and releases the scratch buffer even if
        // encode throws.
        try { ch.encode(b, value); byte[] out = new byte[b.readableBytes()]; b.readBytes(out); return out; }
        finally { b.release(); }
    }

    /**
     * Rule-based fuzz: per channel, alternate fully-random bytes with mutations
     * of VALID encoded samples (bit-flips, truncation, length inflation,
     * trailing junk) so both deep-path and boundary code are exercised.
     */
    public static Result fuzz(long seed, int iterations, int maxLen) {
        Random rnd = new Random(seed);
        Result total = new Result(0, 0, 0, 0, null, 0);
        List<TnChannel<?>> chans = new ArrayList<>(TnCodecs.all());
        for (int it = 0; it < iterations; it++) {
            for (TnChannel<?> ch : chans) {
                byte[] in;
                // Channels without samples always get random bytes; otherwise about one input in
                // three is random and the rest are mutated samples.
                if (ch.samples.isEmpty() || rnd.nextInt(3) == 0) {
                    in = new byte[rnd.nextInt(maxLen + 1)];
                    rnd.nextBytes(in);
                } else {
                    byte[] base = encode(ch, ch.samples.get(rnd.nextInt(ch.samples.size())));
                    in = mutate(base, rnd, maxLen);
                }
                total = total.plus(decodeOne(ch, in));
            }
        }
        return total;
    }

    static byte[] mutate(byte[] base, Random rnd, int maxLen) {
        byte[] b = base.clone();
        switch (rnd.nextInt(6)) {
            case 0 -> { // bit-flips
                int n = 1 + rnd.nextInt(4);
                for (int i = 0; i < n && b.length > 0; i++)
                    b[rnd.nextInt(b.length)] ^= (byte) (1 << rnd.nextInt(8));
            }
            case 1 -> { // truncation
                // Keeps a strictly shorter prefix, from 0 to length minus 1 bytes.
                if (b.length > 0) b = Arrays.copyOf(b, rnd.nextInt(b.length));
            }
            case 2 -> { // inflate a varint to absurd (length lie)
                // Inserts the five pad bytes at a random offset and shifts the rest right; an
                // empty base becomes just the pad.
                int at = b.length == 0 ? 0 : rnd.nextInt(b.length);
                byte[] pad = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 7};
                byte[] o = new byte[b.length + pad.length];
                System.arraycopy(b, 0, o, 0, at);
                System.arraycopy(pad, 0, o, at, pad.length);
                System.arraycopy(b, at, o, at + pad.length, b.length - at);
                b = o;
            }
            case 3 -> { // trailing junk (must be rejected, not ignored)
                // Extends to twice the length plus one, capped at maxLen*4, repeating the base
                // cyclically: a 3-byte base with maxLen 64 becomes 7 bytes, with indices 3 to 6
                // copying b[0], b[1], b[2], b[0]. An empty base yields a single zero byte.
                int len = Math.min(maxLen * 4, b.length * 2 + 1);
                byte[] o = Arrays.copyOf(b, len);
                for (int i = b.length; i < len; i++) o[i] = b.length == 0 ? 0 : b[i % b.length];
                b = o;
            }
            case 4 -> { // overwrite random bytes
                int n = 1 + rnd.nextInt(8);
                for (int i = 0; i < n && b.length > 0; i++) b[rnd.nextInt(b.length)] = (byte) rnd.nextInt(256);
            }
            default -> { // set one byte to 0x80 (sign/overflow cases)
                if (b.length > 0) b[rnd.nextInt(b.length)] = (byte) 0x80;
            }
        }
        return b;
    }
}
