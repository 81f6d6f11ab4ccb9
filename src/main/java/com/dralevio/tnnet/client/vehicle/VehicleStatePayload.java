/*
 * Carries one vehicle's position, velocity, rotation, ground flag and per-rider input
 * acknowledgement from server to client with a custom wire layout. write packs the ground flag and
 * the presence of an ack into one flag byte and omits the ack field when ackSeq is negative. read
 * enforces the size cap, restores NO_ACK when the ack flag is absent, rejects non-finite or
 * out-of-box positions and clamps velocities with the same clamp that write uses.
 */
package com.dralevio.tnnet.client.vehicle;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server -> client. {@code ackSeq} = highest input seq applied for THIS
 * recipient (per-player ACK; {@link #NO_ACK} when nothing was applied yet).
 */
public record VehicleStatePayload(int entityId, boolean onGround, int ackSeq,
                                  double x, double y, double z,
                                  float vx, float vy, float vz,
                                  float yaw, float pitch, float roll) implements CustomPacketPayload {
    // varint entity id (up to 5) + flags + ack(2) + 3*f64 + 6*f32.
    public static final int MAX_BYTES = 56;

    public static final Type<VehicleStatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tnnet", "client_veh_st"));
    public static final StreamCodec<FriendlyByteBuf, VehicleStatePayload> CODEC = StreamCodec.of(
            (buf, value) -> write(buf, value), buf -> read(buf));

    /** No input applied for this rider yet. */
    public static final int NO_ACK = -1;

    static void write(FriendlyByteBuf b, VehicleStatePayload p) {
        b.writeVarInt(p.entityId);
        // Bit 0 is onGround; bit 1 says a 16-bit ack follows.
        int flags = (p.onGround ? 1 : 0) | (p.ackSeq >= 0 ? 2 : 0);
        b.writeByte(flags);
        // Only the low 16 bits are sent, so the reader sees ackSeq modulo 65536: 70000 arrives as
        // 4464.
        if (p.ackSeq >= 0) b.writeShort(p.ackSeq & 0xFFFF);
        b.writeDouble(p.x); b.writeDouble(p.y); b.writeDouble(p.z);
        b.writeFloat(clamp(p.vx)); b.writeFloat(clamp(p.vy)); b.writeFloat(clamp(p.vz));
        b.writeFloat(p.yaw); b.writeFloat(p.pitch); b.writeFloat(p.roll);
    }

    private static float clamp(float f) {
        // Velocity components are limited to -100..100 and non-finite values become 0; for example
        // 250 becomes 100 and NaN becomes 0.
        return Float.isFinite(f) ? Math.max(-100f, Math.min(100f, f)) : 0f;
    }

    static VehicleStatePayload read(FriendlyByteBuf b) {
        // The size check covers the whole remaining buffer before any field is read; payloads
        // shorter than the cap, such as those without the ack field, still pass.
        if (b.readableBytes() > MAX_BYTES) throw new DecoderException("tnnet:client_veh_st too large");
        int id = b.readVarInt();
        int flags = b.readUnsignedByte();
        int ack = (flags & 2) != 0 ? b.readUnsignedShort() : NO_ACK;
        double x = b.readDouble(), y = b.readDouble(), z = b.readDouble();
        float vx = b.readFloat(), vy = b.readFloat(), vz = b.readFloat();
        float yaw = b.readFloat(), pitch = b.readFloat(), roll = b.readFloat();
        // Finite + sane position box.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || Math.abs(x) >= 3.0e7 || Math.abs(z) >= 3.0e7 || Math.abs(y) >= 100000.0)
            throw new DecoderException("tnnet:client_veh_st bad position");
        // One non-finite angle zeroes all three angles instead of rejecting the packet.
        if (!Float.isFinite(yaw) || !Float.isFinite(pitch) || !Float.isFinite(roll))
            { yaw = pitch = roll = 0f; }
        return new VehicleStatePayload(id, (flags & 1) != 0, ack, x, y, z,
                clamp(vx), clamp(vy), clamp(vz), yaw, pitch, roll);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
