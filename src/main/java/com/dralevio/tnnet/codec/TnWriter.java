/*
 * Appends fields to a ByteBuf. Values that do not fit their bound (a clamped varInt, a string past
 * its byte limit, a list past its count) are cut rather than refused, and every cut adds one to
 * truncations, which TnChannel.encode reports per channel.
 */
package com.dralevio.tnnet.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/** Fluent field writer; bounded fields clamp and count a truncation. */
public final class TnWriter {
    private final ByteBuf buf;
    /** Сколько раз значение пришлось обрезать под лимит. */
    public int truncations;

    public TnWriter(ByteBuf buf) {
        this.buf = buf;
    }

    public ByteBuf buf() {
        return buf;
    }

    public TnWriter u8(int v) {
        buf.writeByte(v);
        return this;
    }

    /** Unsigned 7-bit groups, low first: a negative int takes 5 bytes. */
    public TnWriter varInt(int v) {
        while ((v & ~0x7F) != 0) {
            buf.writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        buf.writeByte(v);
        return this;
    }

    /** Clamps into [min;max], counting a truncation when it had to. */
    public TnWriter varInt(int v, int min, int max) {
        if (v < min || v > max) {
            truncations++;
            v = Math.max(min, Math.min(max, v));
        }
        return varInt(v);
    }

    public TnWriter varLong(long v) {
        while ((v & ~0x7FL) != 0) {
            buf.writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        buf.writeByte((int) v);
        return this;
    }

    public TnWriter zigInt(int v) {
        return varInt((v << 1) ^ (v >> 31));
    }

    public TnWriter zigLong(long v) {
        return varLong((v << 1) ^ (v >> 63));
    }

    public TnWriter i32(int v) {
        buf.writeInt(v);
        return this;
    }

    public TnWriter i64(long v) {
        buf.writeLong(v);
        return this;
    }

    public TnWriter f32(float v) {
        buf.writeFloat(v);
        return this;
    }

    public TnWriter f64(double v) {
        buf.writeDouble(v);
        return this;
    }

    /** varInt byte length + UTF-8; null is "", past maxBytes cut on a code-point boundary. */
    public TnWriter str(String s, int maxBytes) {
        byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        int n = b.length;
        if (n > maxBytes) {
            truncations++;
            // Back off continuation bytes (10xxxxxx) so no character is split.
            for (n = Math.max(0, maxBytes); n > 0 && (b[n] & 0xC0) == 0x80; ) n--;
        }
        varInt(n);
        buf.writeBytes(b, 0, n);
        return this;
    }

    /** varInt length + bytes; null is empty, past max cut (count). */
    public TnWriter bytes(byte[] b, int max) {
        int n = count(b == null ? 0 : b.length, max);
        if (n > 0) buf.writeBytes(b, 0, n);
        return this;
    }

    /** Writes min(n, max) as a varInt and returns it; a cut counts as a truncation. */
    public int count(int n, int max) {
        if (n > max) {
            truncations++;
            n = max;
        }
        varInt(n);
        return n;
    }
}
