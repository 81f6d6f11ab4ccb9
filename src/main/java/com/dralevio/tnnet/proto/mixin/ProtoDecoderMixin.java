/*
 * Makes the decoding connection's channel current in TnEncodeContext for the whole decode call, so
 * code running inside the decode can see which connection it serves. Afterwards it puts the
 * previous channel back, or clears the context if there was none, even when decoding throws.
 */
package com.dralevio.tnnet.proto.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.dralevio.tnnet.proto.TnEncodeContext;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.List;

import net.minecraft.network.PacketDecoder;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Sets the connection context for the whole frame decode (mirror of the encoder hook).
 */
@Mixin(PacketDecoder.class)
public abstract class ProtoDecoderMixin {

    @WrapMethod(method = "decode")
    private void tnnetProto$context(ChannelHandlerContext ctx, ByteBuf in, List<Object> out,
                                    Operation<Void> original) {
        // The channel is saved before entering so that a decode nested in another encode or decode
        // restores the outer channel instead of clearing it.
        Channel prev = TnEncodeContext.current();
        TnEncodeContext.enter(ctx.channel());
        try {
            original.call(ctx, in, out);
        } finally {
            if (prev == null) TnEncodeContext.exit();
            else TnEncodeContext.enter(prev);
        }
    }
}
