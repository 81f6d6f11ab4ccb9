// Stand-in for the game's net.minecraft.network.PacketEncoder (only what the mod and the host call).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import net.minecraft.network.protocol.Packet;

/** Pipeline handler "encoder": a packet of its protocol in, its bytes out. */
public class PacketEncoder<T extends PacketListener> extends MessageToByteEncoder<Packet<T>> {
    private final ProtocolInfo<T> protocolInfo;

    public PacketEncoder(ProtocolInfo<T> protocolInfo) {
        this.protocolInfo = protocolInfo;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, Packet<T> packet, ByteBuf out) {
        protocolInfo.codec().encode(out, packet);
    }
}
