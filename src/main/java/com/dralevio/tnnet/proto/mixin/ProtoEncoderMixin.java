/*
 * Does for outbound encoding what ProtoDecoderMixin does for decoding: the channel taken from the
 * handler context stays current in TnEncodeContext for the whole original encode call, and any
 * outer context is restored afterwards.
 */
package com.dralevio.tnnet.proto.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.dralevio.tnnet.proto.TnEncodeContext;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import net.minecraft.network.PacketEncoder;
import net.minecraft.network.protocol.Packet;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Sets the connection context for the whole inner encode; nested calls restore the previous context.
 */
@Mixin(PacketEncoder.class)
public abstract class ProtoEncoderMixin {

    /**
     * Targets the three-argument encode overload by its full descriptor, so only that method is
     * wrapped.
     */
    @WrapMethod(method = "encode(Lio/netty/channel/ChannelHandlerContext;Lnet/minecraft/network/protocol/Packet;Lio/netty/buffer/ByteBuf;)V")
    private void tnnetProto$context(ChannelHandlerContext ctx, Packet<?> packet, ByteBuf out,
                                    Operation<Void> original) {
        Channel prev = TnEncodeContext.current();
        TnEncodeContext.enter(ctx.channel());
        try {
            original.call(ctx, packet, out);
        } finally {
            if (prev == null) TnEncodeContext.exit();
            else TnEncodeContext.enter(prev);
        }
    }
}
