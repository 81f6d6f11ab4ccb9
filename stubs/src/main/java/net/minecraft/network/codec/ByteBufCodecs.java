// Stand-in for the game's net.minecraft.network.codec.ByteBufCodecs (only what the mod and the host call).
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.Map;
import java.util.function.IntFunction;

import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {

    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);

    /** A varint byte length and UTF-8 bytes; at most {@code maxChars} characters. */
    static StreamCodec<ByteBuf, String> stringUtf8(int maxChars) {
        return StreamCodec.of((buf, s) -> FriendlyByteBuf.writeUtf(buf, s, maxChars),
                buf -> FriendlyByteBuf.readUtf(buf, maxChars));
    }

    /** A varint entry count (at most {@code maxSize}), then key and value of each entry. */
    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values, int maxSize) {
        return new StreamCodec<>() {
            @Override public M decode(B buf) {
                int n = FriendlyByteBuf.readVarInt(buf);
                if (n < 0 || n > maxSize) throw new DecoderException("Map size " + n + " out of range (max " + maxSize + ")");
                M m = factory.apply(Math.min(n, 65536));
                for (int i = 0; i < n; i++) {
                    K k = keys.decode(buf);
                    m.put(k, values.decode(buf));
                }
                return m;
            }
            @Override public void encode(B buf, M m) {
                if (m.size() > maxSize) throw new EncoderException("Map size " + m.size() + " over " + maxSize);
                FriendlyByteBuf.writeVarInt(buf, m.size());
                for (Map.Entry<K, V> e : m.entrySet()) {
                    keys.encode(buf, e.getKey());
                    values.encode(buf, e.getValue());
                }
            }
        };
    }
}
