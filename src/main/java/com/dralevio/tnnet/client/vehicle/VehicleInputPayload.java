/*
 * Encodes one TnVehicleInput for one entity id as the tnnet:client_veh_in payload. write quantises
 * the values through TnVehicleInput.axis and angle. read checks the size and the id, decodes the
 * same fields in the same order and clamps the aim angles, giving the values that
 * TnVehicleInput.quantized predicts.
 */
package com.dralevio.tnnet.client.vehicle;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Клиент → сервер: ввод водителя.
 *
 * <p>Wire: varInt entityId + {@code short seq} + {@code byte pitch/roll/yaw/throttle}
 * + {@code short buttons} + {@code byte flags}; при бите прицела во flags — ещё два
 * {@code short} (aimYaw, aimPitch).</p>
 */
public record VehicleInputPayload(int entityId, TnVehicleInput input) implements CustomPacketPayload {

    /** Предел размера пакета: entityId(до 5) + seq(2) + оси(4) + кнопки(2) + flags(1) + прицел(4). */
    public static final int MAX_BYTES = 18;

    public static final CustomPacketPayload.Type<VehicleInputPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("tnnet", "client_veh_in"));

    public static final StreamCodec<FriendlyByteBuf, VehicleInputPayload> CODEC = StreamCodec.of(
            (buf, p) -> VehicleInputPayload.write(buf, p),
            VehicleInputPayload::read);

    static void write(FriendlyByteBuf b, VehicleInputPayload p) {
        TnVehicleInput i = p.input;
        b.writeVarInt(p.entityId);
        b.writeShort(i.seq() & 0xFFFF);
        b.writeByte(TnVehicleInput.axis(i.pitch()));
        b.writeByte(TnVehicleInput.axis(i.roll()));
        b.writeByte(TnVehicleInput.axis(i.yaw()));
        b.writeByte(TnVehicleInput.axis(i.throttle()));
        b.writeShort(i.buttons() & 0xFFFF);
        // Without aim the packet is 9 bytes after the id, and with aim it is 13, because the two
        // aim shorts follow only when bit 0 is set.
        b.writeByte(i.hasAim() ? 1 : 0);
        if (i.hasAim()) {
            b.writeShort(TnVehicleInput.angle(i.aimYaw(), 180f));
            b.writeShort(TnVehicleInput.angle(i.aimPitch(), 90f));
        }
    }

    static VehicleInputPayload read(FriendlyByteBuf b) {
        // The whole buffer is rejected before anything is decoded if it is longer than the largest
        // valid encoding. Shorter buffers can still fail later, when a read runs past the end.
        if (b.readableBytes() > MAX_BYTES)
            throw new DecoderException(
                    "tnnet:client_veh_in too large: " + b.readableBytes());
        int id = b.readVarInt();
        // readVarInt can decode a five-byte value to a negative int, which is refused as an entity
        // id.
        if (id < 0) throw new DecoderException("tnnet:client_veh_in bad entity id");
        // The unsigned reads give seq and buttons in the range 0 to 65535, matching the 0xFFFF
        // masks in write.
        int seq = b.readUnsignedShort();
        float pitch = TnVehicleInput.axis(b.readByte());
        float roll  = TnVehicleInput.axis(b.readByte());
        float yaw   = TnVehicleInput.axis(b.readByte());
        float thr   = TnVehicleInput.axis(b.readByte());
        int buttons = b.readUnsignedShort();
        int flags   = b.readUnsignedByte();
        // Only bit 0 of flags is used; any other bits are ignored.
        boolean aim = (flags & 1) != 0;
        float ay = 0f, ap = 0f;
        if (aim) {
            // A short divided by 100 can reach ±327.67, so this clamp keeps aimYaw within ±180 and
            // aimPitch within ±90 whatever the sender wrote.
            ay = Math.max(-180f, Math.min(180f, b.readShort() / 100f));
            ap = Math.max(-90f, Math.min(90f, b.readShort() / 100f));
        }
        return new VehicleInputPayload(id, new TnVehicleInput(seq, pitch, roll, yaw, thr, buttons, aim, ay, ap));
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
