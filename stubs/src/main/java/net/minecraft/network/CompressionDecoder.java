// Stand-in for the game's net.minecraft.network.CompressionDecoder (only what the mod and the host call).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderException;

import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Pipeline handler "decompress": undoes CompressionEncoder, one frame at a time. */
public class CompressionDecoder extends ByteToMessageDecoder {
    public static final int MAXIMUM_UNCOMPRESSED_LENGTH = 8 * 1024 * 1024;
    private final Inflater inflater = new Inflater();
    private int threshold;

    public CompressionDecoder(int threshold) {
        this.threshold = threshold;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        if (in.readableBytes() == 0) return;
        int len = FriendlyByteBuf.readVarInt(in);
        if (len == 0) {
            out.add(in.readRetainedSlice(in.readableBytes()));
            return;
        }
        // A compressed frame shorter than this side's threshold is accepted: the sender may use a lower one.
        if (len > MAXIMUM_UNCOMPRESSED_LENGTH) throw new DecoderException("Badly compressed packet: size " + len + " over the maximum");
        byte[] src = new byte[in.readableBytes()];
        in.readBytes(src);
        byte[] dst = new byte[len];
        inflater.setInput(src);
        try {
            int got = inflater.inflate(dst);
            if (got != len || !inflater.finished()) throw new DecoderException("Badly compressed packet: got " + got + " of " + len + " bytes");
        } catch (DataFormatException e) {
            throw new DecoderException(e);
        } finally {
            inflater.reset();
        }
        out.add(ctx.alloc().buffer(len).writeBytes(dst));
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    @Override
    protected void handlerRemoved0(ChannelHandlerContext ctx) {
        inflater.end();
    }
}
