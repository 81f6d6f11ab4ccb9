/*
 * Measures the size of incoming packets by hooking both ends of the decoder's decode method. The
 * head hook records how many bytes the frame holds before decoding consumes them. The return hook
 * runs only on serverbound pipelines, and it passes that count and the last decoded packet to
 * NetMeter.inbound. The two hooks share one per-decoder field, so the return hook depends on the
 * head hook having run for the same call.
 */
package com.dralevio.tnnet.core.mixin;

import com.dralevio.tnnet.core.NetMeter;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.List;

import net.minecraft.network.PacketDecoder;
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

/** Reports the frame size of each decoded serverbound packet to {@link NetMeter}. */
@Mixin(PacketDecoder.class)
public abstract class PacketDecoderMixin {
    @Shadow @Final private ProtocolInfo<?> protocolInfo;
    /**
     * Frame size taken at the head of decode, before decoding advances the buffer's reader index.
     */
    @Unique private int tnnet$size;

    @Inject(method = "decode", at = @At("HEAD"))
    private void tnnet$head(ChannelHandlerContext ctx, ByteBuf in, List<Object> out, CallbackInfo ci) {
        tnnet$size = in.readableBytes();
    }

    @Inject(method = "decode", at = @At("RETURN"))
    private void tnnet$ret(ChannelHandlerContext ctx, ByteBuf in, List<Object> out, CallbackInfo ci) {
        // Client-side decoders and calls that produced no output are skipped, and only the last
        // entry of out is examined.
        if (protocolInfo.flow() == PacketFlow.SERVERBOUND && !out.isEmpty()) {
            Object last = out.get(out.size() - 1);
            if (last instanceof Packet<?> p) {
                // Any failure inside metering is swallowed, so it can never make packet decoding
                // fail.
                try { NetMeter.inbound(ctx, p, tnnet$size); } catch (Throwable ignored) {}
            }
        }
    }
}
