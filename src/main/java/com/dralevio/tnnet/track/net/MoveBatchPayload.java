/*
 * Packs a sequence of vanilla entity move, rotate, teleport, motion and head-rotation packets into
 * one custom payload so they travel together in their original order. kindOf maps each packet to a
 * kind number; write prefixes every packet with that kind byte and hands the body to the packet's
 * own STREAM_CODEC, and read switches on the kind to pick the matching decoder. The kind constants
 * are therefore the wire contract between write and read.
 */
package com.dralevio.tnnet.track.net;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.resources.ResourceLocation;

/**
 * A batch of entity move/rotate/teleport/motion/head packets in one custom payload.
 *
 * <p>The packet order is kept. Each packet is written as a kind byte followed by the vanilla
 * stream codec of the respective {@link Packet} class.
 */
public record MoveBatchPayload(List<Packet<?>> packets) implements CustomPacketPayload {

    /** Max packet count per batch (decode guard). */
    public static final int MAX_RECORDS = 4096;

    /**
     * Identifier tnnet:track_batch returned by type().
     */
    public static final CustomPacketPayload.Type<MoveBatchPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("tnnet", "track_batch"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MoveBatchPayload> CODEC =
            StreamCodec.of(MoveBatchPayload::write, MoveBatchPayload::read);

    /**
     * These values are written as the kind byte, so renumbering them changes the wire format and
     * both sides must share the same table.
     */
    public static final int K_POS = 0;
    public static final int K_POSROT = 1;
    public static final int K_ROT = 2;
    public static final int K_TELEPORT = 3;
    public static final int K_MOTION = 4;
    public static final int K_HEAD = 5;

    /** Maps a batchable packet to its kind (-1 = not batchable). */
    public static int kindOf(Packet<?> p) {
        // Pos, PosRot and Rot are separate subclasses, so each instanceof matches at most one of
        // them; any packet not listed here yields -1.
        if (p instanceof ClientboundMoveEntityPacket.Pos) {
            return K_POS;
        }
        if (p instanceof ClientboundMoveEntityPacket.PosRot) {
            return K_POSROT;
        }
        if (p instanceof ClientboundMoveEntityPacket.Rot) {
            return K_ROT;
        }
        if (p instanceof ClientboundTeleportEntityPacket) {
            return K_TELEPORT;
        }
        if (p instanceof ClientboundSetEntityMotionPacket) {
            return K_MOTION;
        }
        if (p instanceof ClientboundRotateHeadPacket) {
            return K_HEAD;
        }
        return -1;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void write(FriendlyByteBuf buf, MoveBatchPayload p) {
        // The count goes first so read can bound and presize its list before decoding records.
        buf.writeVarInt(p.packets.size());
        for (Packet<?> pk : p.packets) {
            // A packet that is not batchable reaches the default branch and throws
            // EncoderException after its kind byte is already written, so callers should check
            // kindOf for -1 before adding a packet to a batch.
            int k = kindOf(pk);
            buf.writeByte(k);
            switch (k) {
                case K_POS -> ClientboundMoveEntityPacket.Pos.STREAM_CODEC.encode(buf, (ClientboundMoveEntityPacket.Pos) pk);
                case K_POSROT -> ClientboundMoveEntityPacket.PosRot.STREAM_CODEC.encode(buf, (ClientboundMoveEntityPacket.PosRot) pk);
                case K_ROT -> ClientboundMoveEntityPacket.Rot.STREAM_CODEC.encode(buf, (ClientboundMoveEntityPacket.Rot) pk);
                case K_TELEPORT -> ClientboundTeleportEntityPacket.STREAM_CODEC.encode(buf, (ClientboundTeleportEntityPacket) pk);
                case K_MOTION -> ClientboundSetEntityMotionPacket.STREAM_CODEC.encode(buf, (ClientboundSetEntityMotionPacket) pk);
                case K_HEAD -> ClientboundRotateHeadPacket.STREAM_CODEC.encode(buf, (ClientboundRotateHeadPacket) pk);
                default -> throw new EncoderException("track_batch: not batchable " + pk);
            }
        }
    }

    private static MoveBatchPayload read(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // Rejecting negative or oversized counts caps the list at MAX_RECORDS before any record is
        // decoded.
        if (n < 0 || n > MAX_RECORDS) {
            throw new DecoderException("track_batch: bad count " + n);
        }
        // each record takes at least 3 bytes on the wire
        if (buf.readableBytes() < n * 3L) {
            throw new DecoderException("track_batch: truncated");
        }
        List<Packet<?>> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Reading unsigned gives 0 to 255, so every value above K_HEAD, including a written -1
            // which reads back as 255, lands in the default branch.
            int k = buf.readUnsignedByte();
            switch (k) {
                case K_POS -> out.add(ClientboundMoveEntityPacket.Pos.STREAM_CODEC.decode(buf));
                case K_POSROT -> out.add(ClientboundMoveEntityPacket.PosRot.STREAM_CODEC.decode(buf));
                case K_ROT -> out.add(ClientboundMoveEntityPacket.Rot.STREAM_CODEC.decode(buf));
                case K_TELEPORT -> out.add(ClientboundTeleportEntityPacket.STREAM_CODEC.decode(buf));
                case K_MOTION -> out.add(ClientboundSetEntityMotionPacket.STREAM_CODEC.decode(buf));
                case K_HEAD -> out.add(ClientboundRotateHeadPacket.STREAM_CODEC.decode(buf));
                default -> throw new DecoderException("track_batch: bad kind " + k);
            }
        }
        // List.copyOf returns an unmodifiable list, so receivers cannot alter the decoded batch.
        return new MoveBatchPayload(List.copyOf(out));
    }
}
