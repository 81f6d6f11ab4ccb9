/*
 * Times every packet decode that passes through the pipeline's PacketDecoder. The whole original
 * decode runs between RuntimeTelemetry.start and a finish call under the DECODE category.
 */
package com.dralevio.tnnet.bench.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.dralevio.tnnet.bench.RuntimeTelemetry;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.List;

import net.minecraft.network.PacketDecoder;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(PacketDecoder.class)
public abstract class DecodeTimingMixin {
    @WrapMethod(method = "decode")
    private void tnnetBench$decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out, Operation<Void> original) {
        long start = RuntimeTelemetry.start();
        try {
            original.call(ctx, in, out);
        } finally {
            // Finishing inside finally records the sample even when the original decode throws, so
            // failed frames still count toward decode time.
            RuntimeTelemetry.finish(RuntimeTelemetry.DECODE, start);
        }
    }
}
