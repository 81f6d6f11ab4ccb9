/*
 * Measures the size of outgoing packets at the encoder: the head hook records where the output
 * buffer ends before encoding, the return hook reports the bytes written (before compression) and
 * the packet to NetMeter.outbound, on clientbound pipelines only.
 */
package com.dralevio.tnnet.core.mixin;

import com.dralevio.tnnet.core.NetMeter;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import net.minecraft.network.PacketEncoder;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports the encoded size of each clientbound packet to {@link NetMeter}. */
@Mixin(PacketEncoder.class)
public abstract class PacketEncoderMixin {
    private static final String ENCODE =
            "encode(Lio/netty/channel/ChannelHandlerContext;Lnet/minecraft/network/protocol/Packet;Lio/netty/buffer/ByteBuf;)V";

    @Shadow @Final private ProtocolInfo<?> protocolInfo;
    /** Writer index of the output buffer at the head of encode. */
    @Unique private int tnnet$start;

    @Inject(method = ENCODE, at = @At("HEAD"))
    private void tnnet$head(ChannelHandlerContext ctx, Packet<?> packet, ByteBuf out, CallbackInfo ci) {
        tnnet$start = out.writerIndex();
    }

    @Inject(method = ENCODE, at = @At("RETURN"))
    private void tnnet$ret(ChannelHandlerContext ctx, Packet<?> packet, ByteBuf out, CallbackInfo ci) {
        if (protocolInfo.flow() != PacketFlow.CLIENTBOUND) return;
        // Metering must never make encoding fail.
        try { NetMeter.outbound(ctx, packet, out.writerIndex() - tnnet$start); } catch (Throwable ignored) {}
    }
}
