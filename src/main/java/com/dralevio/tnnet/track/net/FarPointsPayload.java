/*
 * Carries far stream points between peers in one custom payload, packing positions as shorts
 * relative to a shared integer origin and velocities as bytes, serialized by write and parsed by
 * read through CODEC. Senders fill parallel arrays with packPos and packVel, where point i owns
 * ids[i], types[i], rel[i*3..i*3+2] and vel[i*3..i*3+2]; receivers rebuild values with abs and
 * unpackVel. read checks origin, counts and type bytes so a malformed buffer fails early with
 * DecoderException.
 */
package com.dralevio.tnnet.track.net;

import com.dralevio.tnnet.track.FarType;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A bundle of far stream points.
 *
 * <p>One payload carries a set of points (id, type, position, velocity), plus the ids of points
 * that were removed, and an optional clear flag.
 *
 * <p>Position precision: each axis is stored as a short: an integer origin plus a relative
 * {@code value * POS_SCALE} (scale 8 → precision 0.125 m, range ±4096 m). Velocity is stored as
 * a byte of {@code value * VEL_SCALE} (scale 4 → precision 0.25 m/s).
 */
public record FarPointsPayload(
        boolean clear,
        int ox, int oy, int oz,
        int[] ids,
        byte[] types,
        short[] rel,
        byte[] vel,
        int[] removed) implements CustomPacketPayload {

    /** Max stream points per payload (decode guard). */
    public static final int MAX_POINTS = 1024;
    /** Max entries of the removed list per payload (decode guard). */
    public static final int MAX_REMOVED = 4096;
    /** Per-axis pos scale (precision 0.125 m). */
    public static final double POS_SCALE = 8.0;
    /** Per-axis velocity scale (precision 0.25 m/s). */
    public static final double VEL_SCALE = 4.0;
    /**
     * Bound on each decoded origin component; read rejects any origin whose absolute value exceeds
     * it.
     */
    private static final int MAX_ORIGIN = 30_000_000;

    public static final CustomPacketPayload.Type<FarPointsPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("tnnet", "track_far"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FarPointsPayload> CODEC =
            StreamCodec.of(FarPointsPayload::write, FarPointsPayload::read);

    /** A payload that only carries the clear flag, without points. */
    public static FarPointsPayload clearOnly() {
        // Origin 0,0,0 and empty arrays give size() 0, so only the clear bit carries information
        // and write emits both counts as 0.
        return new FarPointsPayload(true, 0, 0, 0,
                new int[0], new byte[0], new short[0], new byte[0], new int[0]);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public int size() {
        return ids.length;
    }

    /* ---- shared pack/unpack math ---- */

    /** Relative pos → short (clamped to the shorts range, rounding to the nearest unit). */
    public static short packPos(double absolute, int origin) {
        // Example: absolute 100.3 with origin 96 gives 4.3*8=34.4, rounded to 34, which abs turns
        // back into 96+34/8=100.25; a point 5000 m away gives 40000 and clamps to 32767, read back
        // as 4095.875 m, so distant points pin to the range edge instead of wrapping.
        long s = Math.round((absolute - origin) * POS_SCALE);
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s));
    }

    /** Per-axis velocity → byte (clamped to the bytes range). */
    public static byte packVel(double v) {
        // Example: 1.1 m/s gives 4.4, rounded to 4, which unpackVel returns as 1.0; 40 m/s gives
        // 160 and clamps to 127, read back as 31.75 m/s.
        long s = Math.round(v * VEL_SCALE);
        return (byte) Math.max(Byte.MIN_VALUE, Math.min(Byte.MAX_VALUE, s));
    }

    public static double unpackVel(byte b) {
        return b / VEL_SCALE;
    }

    /** Absolute coordinate of point {@code i}, axis {@code axis} (0=x, 1=y, 2=z). */
    public double abs(int i, int axis) {
        // rel holds three shorts per point, so point i on axis a sits at index i*3+a; any axis
        // other than 0 or 1 selects oz.
        int o = axis == 0 ? ox : axis == 1 ? oy : oz;
        return o + rel[i * 3 + axis] / POS_SCALE;
    }

    /* ---- wire format ---- */
    // Wire field order (write/read must agree):
    //   byte clear (bit 0) | int ox, oy, oz | varInt count | [count ×
    //   (varInt id, byte type, short relX, short relY, short relZ, byte vx, byte vy, byte vz)]
    //   | varInt removedCount | [removedCount × varInt id]
    private static void write(FriendlyByteBuf buf, FarPointsPayload p) {
        // n comes from ids alone, so types must hold n entries and rel and vel 3n each for the
        // loop to index them.
        int n = p.ids.length;
        buf.writeByte(p.clear ? 1 : 0);
        buf.writeInt(p.ox);
        buf.writeInt(p.oy);
        buf.writeInt(p.oz);
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            buf.writeVarInt(p.ids[i]);
            buf.writeByte(p.types[i]);
            buf.writeShort(p.rel[i * 3]);
            buf.writeShort(p.rel[i * 3 + 1]);
            buf.writeShort(p.rel[i * 3 + 2]);
            buf.writeByte(p.vel[i * 3]);
            buf.writeByte(p.vel[i * 3 + 1]);
            buf.writeByte(p.vel[i * 3 + 2]);
        }
        buf.writeVarInt(p.removed.length);
        for (int id : p.removed) {
            buf.writeVarInt(id);
        }
    }

    private static FarPointsPayload read(FriendlyByteBuf buf) {
        int flags = buf.readUnsignedByte();
        int ox = buf.readInt();
        int oy = buf.readInt();
        int oz = buf.readInt();
        // Widening to long before Math.abs keeps Integer.MIN_VALUE from staying negative and
        // slipping under the bound.
        if (Math.abs((long) ox) > MAX_ORIGIN || Math.abs((long) oy) > MAX_ORIGIN
                || Math.abs((long) oz) > MAX_ORIGIN) {
            throw new DecoderException("track_far: bad origin");
        }
        int n = buf.readVarInt();
        if (n < 0 || n > MAX_POINTS) {
            throw new DecoderException("track_far: bad point count " + n);
        }
        // each point takes at least 11 bytes on the wire
        if (buf.readableBytes() < n * 11L) {
            throw new DecoderException("track_far: truncated");
        }
        // The 11-byte minimum is one varInt byte for the id, one type byte, six bytes of shorts
        // and three velocity bytes; checking it before these allocations stops a forged count from
        // reserving arrays for absent data.
        int[] ids = new int[n];
        byte[] types = new byte[n];
        short[] rel = new short[n * 3];
        byte[] vel = new byte[n * 3];
        for (int i = 0; i < n; i++) {
            ids[i] = buf.readVarInt();
            byte t = buf.readByte();
            // A type byte outside 0 to 7 aborts the whole decode rather than skipping the point.
            if (t < 0 || t >= FarType.COUNT) {
                throw new DecoderException("track_far: bad type " + t);
            }
            types[i] = t;
            rel[i * 3] = buf.readShort();
            rel[i * 3 + 1] = buf.readShort();
            rel[i * 3 + 2] = buf.readShort();
            vel[i * 3] = buf.readByte();
            vel[i * 3 + 1] = buf.readByte();
            vel[i * 3 + 2] = buf.readByte();
        }
        int m = buf.readVarInt();
        if (m < 0 || m > MAX_REMOVED) {
            throw new DecoderException("track_far: bad removed count " + m);
        }
        // Each removed id is a varInt of at least one byte, so m readable bytes is the least that
        // can hold them.
        if (buf.readableBytes() < (long) m) {
            throw new DecoderException("track_far: truncated");
        }
        int[] removed = new int[m];
        for (int i = 0; i < m; i++) {
            removed[i] = buf.readVarInt();
        }
        // Only bit 0 of the flags byte is used; any other bits are ignored.
        return new FarPointsPayload((flags & 1) != 0, ox, oy, oz, ids, types, rel, vel, removed);
    }
}
