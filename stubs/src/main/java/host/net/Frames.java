// Stand-in host: the varint length framing under the packet codecs ("splitter" and "prepender").
package host.net;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.codec.EncoderException;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/** A frame is a varint length (at most 3 bytes) and that many bytes. */
public final class Frames {
    public static final int MAX_FRAME = (1 << 21) - 1;

    private Frames() {}

    /** "splitter": cuts the stream into frames. */
    public static final class Splitter extends ByteToMessageDecoder {
        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
            in.markReaderIndex();
            int len = 0;
            for (int i = 0; i < 3; i++) {
                if (!in.isReadable()) {
                    in.resetReaderIndex();
                    return;
                }
                byte b = in.readByte();
                len |= (b & 0x7F) << (7 * i);
                if ((b & 0x80) == 0) {
                    if (in.readableBytes() < len) {
                        in.resetReaderIndex();
                        return;
                    }
                    out.add(in.readRetainedSlice(len));
                    return;
                }
            }
            throw new CorruptedFrameException("length wider than 21 bits");
        }
    }

    /** "prepender": puts the length in front of each outgoing frame. */
    public static final class Prepender extends MessageToByteEncoder<ByteBuf> {
        @Override
        protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
            int len = msg.readableBytes();
            if (len > MAX_FRAME) throw new EncoderException("Frame of " + len + " bytes is over " + MAX_FRAME);
            FriendlyByteBuf.writeVarInt(out, len);
            out.writeBytes(msg);
        }
    }
}
