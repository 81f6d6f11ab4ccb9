// Stand-in for the game's net.minecraft.network.CompressionEncoder (only what the mod and the host call).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.zip.Deflater;

/**
 * Pipeline handler "compress": a frame shorter than the threshold goes out as varint 0 and its
 * bytes; a longer one as its varint length and its zlib-deflated bytes.
 */
public class CompressionEncoder extends MessageToByteEncoder<ByteBuf> {
    private final byte[] chunk = new byte[8192];
    private final Deflater deflater;
    private int threshold;
    /** The deflater's level as last set (Deflater has no getter for it). */
    private volatile int level = Deflater.DEFAULT_COMPRESSION;

    public CompressionEncoder(int threshold) {
        this.threshold = threshold;
        this.deflater = new Deflater() {
            @Override
            public void setLevel(int l) {
                super.setLevel(l);
                level = l;
            }
        };
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
        int n = in.readableBytes();
        if (n < threshold) {
            FriendlyByteBuf.writeVarInt(out, 0);
            out.writeBytes(in);
            return;
        }
        byte[] data = new byte[n];
        in.readBytes(data);
        FriendlyByteBuf.writeVarInt(out, n);
        deflater.setInput(data, 0, n);
        deflater.finish();
        while (!deflater.finished()) {
            int k = deflater.deflate(chunk);
            out.writeBytes(chunk, 0, k);
        }
        deflater.reset();
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getThreshold() {
        return threshold;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        deflater.end();
        super.handlerRemoved(ctx);
    }
}
