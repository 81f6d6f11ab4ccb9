/*
 * Reads fields from a ByteBuf and advances it. Every bound is checked before the bytes are read or
 * anything is allocated, so any malformed input ends in TnReject and never in an
 * IndexOutOfBoundsException or a huge allocation.
 */
package com.dralevio.tnnet.codec;

import io.netty.buffer.ByteBuf;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

/** Strict field reader: bad input throws {@link TnReject}. */
public final class TnReader {
    final ByteBuf buf;

    public TnReader(ByteBuf buf) {
        this.buf = buf;
    }

    private void need(int n) {
        if (buf.readableBytes() < n) throw new TnReject("truncated: need " + n + ", have " + buf.readableBytes());
    }

    public int u8() {
        need(1);
        return buf.readUnsignedByte();
    }

    /** At most 5 bytes. */
    public int varInt() {
        int v = 0;
        for (int i = 0; i < 5; i++) {
            int b = u8();
            v |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return v;
        }
        throw new TnReject("varInt longer than 5 bytes");
    }

    public int varInt(int min, int max) {
        int v = varInt();
        if (v < min || v > max) throw new TnReject("varInt " + v + " not in [" + min + ".." + max + "]");
        return v;
    }

    /** At most 10 bytes. */
    public long varLong() {
        long v = 0;
        for (int i = 0; i < 10; i++) {
            int b = u8();
            v |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return v;
        }
        throw new TnReject("varLong longer than 10 bytes");
    }

    public int zigInt() {
        int v = varInt();
        return (v >>> 1) ^ -(v & 1);
    }

    public long zigLong() {
        long v = varLong();
        return (v >>> 1) ^ -(v & 1);
    }

    public int i32() {
        need(4);
        return buf.readInt();
    }

    public long i64() {
        need(8);
        return buf.readLong();
    }

    public float f32() {
        return Float.intBitsToFloat(i32());
    }

    public double f64() {
        return Double.longBitsToDouble(i64());
    }

    /** varInt byte length (≤ maxBytes) + strict UTF-8. */
    public String str(int maxBytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes(maxBytes))).toString();
        } catch (CharacterCodingException e) {
            throw new TnReject("bad UTF-8");
        }
    }

    public byte[] bytes(int max) {
        byte[] b = new byte[count(max, 1)];
        buf.readBytes(b);
        return b;
    }

    /**
     * Element count in [0;max] whose elements, at minBytes each at least, fit the bytes left;
     * minBytes 0 skips the payload check.
     */
    public int count(int max, int minBytes) {
        int n = varInt();
        if (n < 0 || n > max) throw new TnReject("count " + n + " not in [0.." + max + "]");
        if ((long) n * minBytes > buf.readableBytes()) throw new TnReject("count " + n + " exceeds payload");
        return n;
    }

    /** Refuses leftover bytes. */
    public void end() {
        if (buf.isReadable()) throw new TnReject(buf.readableBytes() + " trailing bytes");
    }
}
