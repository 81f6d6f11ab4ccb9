/*
 * Times packet encoding in PacketEncoder. It takes a start mark before the original encode runs
 * and reports the elapsed span under the ENCODE category once it returns or throws.
 */
package com.dralevio.tnnet.bench.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.dralevio.tnnet.bench.RuntimeTelemetry;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import net.minecraft.network.PacketEncoder;
import net.minecraft.network.protocol.Packet;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(PacketEncoder.class)
public abstract class EncodeTimingMixin {
    /**
     * The full descriptor picks the overload that takes a Packet and a ByteBuf, so no other method
     * named encode on the class is wrapped.
     */
    @WrapMethod(method = "encode(Lio/netty/channel/ChannelHandlerContext;Lnet/minecraft/network/protocol/Packet;Lio/netty/buffer/ByteBuf;)V")
    private void tnnetBench$encode(ChannelHandlerContext ctx, Packet<?> packet, ByteBuf out, Operation<Void> original) {
        long start = RuntimeTelemetry.start();
        try {
            original.call(ctx, packet, out);
        } finally {
            // The span is recorded in finally, so an exception during encoding still closes its
            // sample.
            RuntimeTelemetry.finish(RuntimeTelemetry.ENCODE, start);
        }
    }
}
