// Stand-in for the game's net.minecraft.network.PacketDecoder (only what the mod and the host call).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderException;

import java.util.List;

import net.minecraft.network.protocol.Packet;

/** Pipeline handler "decoder": one frame in, one packet of its protocol out. */
public class PacketDecoder<T extends PacketListener> extends ByteToMessageDecoder {
    private final ProtocolInfo<T> protocolInfo;

    public PacketDecoder(ProtocolInfo<T> protocolInfo) {
        this.protocolInfo = protocolInfo;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        int size = in.readableBytes();
        if (size == 0) return;
        Packet<? super T> packet = protocolInfo.codec().decode(in);
        if (in.readableBytes() > 0) {
            int extra = in.readableBytes();
            in.skipBytes(extra);
            throw new DecoderException("Packet " + protocolInfo.id().id() + "/" + packet.type() + " was larger than expected, "
                    + extra + " bytes extra of " + size);
        }
        out.add(packet);
    }
}
