/*
 * Registry of every TnChannel in registration order. channel declares one over a TnCodec; wrap
 * turns a foreign StreamCodec into a channel whose decode failures become rejects. ofStream finds
 * the channel a StreamCodec from stream() belongs to, so a channel registered twice stays one.
 */
package com.dralevio.tnnet.codec;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Все каналы с кодеком TN-Net. */
public final class TnCodecs {
    private TnCodecs() {}

    private static final List<TnChannel<?>> ALL = new CopyOnWriteArrayList<>();
    private static final Map<StreamCodec<?, ?>, TnChannel<?>> BY_STREAM =
            Collections.synchronizedMap(new IdentityHashMap<>());

    public static <T> TnChannel<T> channel(String id, int maxBytes, TnCodec<T> codec, T rejected) {
        TnChannel<T> ch = new TnChannel<>(id, maxBytes, codec, rejected);
        ALL.add(ch);
        BY_STREAM.put(ch.stream(), ch);
        return ch;
    }

    /** A foreign stream codec as a channel: whatever it throws while decoding is a reject. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> TnChannel<T> wrap(String id, int maxBytes,
            StreamCodec<? super RegistryFriendlyByteBuf, ? extends T> codec, T rejected) {
        StreamCodec<ByteBuf, T> sc = (StreamCodec) codec;
        return channel(id, maxBytes, TnCodec.of((w, v) -> sc.encode(play(w.buf()), v), r -> {
            try {
                return sc.decode(play(r.buf));
            } catch (TnReject e) {
                throw e;
            } catch (RuntimeException e) { // DecoderException, IndexOutOfBounds, ClassCast…
                throw new TnReject(e.toString());
            }
        }), rejected);
    }

    /** HudDelta and CodecFuzz hand the codec a bare buffer; a foreign play codec reads a play-phase one. */
    private static ByteBuf play(ByteBuf b) {
        return b instanceof RegistryFriendlyByteBuf ? b : new RegistryFriendlyByteBuf(b);
    }

    /** The channel whose {@link TnChannel#stream()} this is, or null. */
    public static TnChannel<?> ofStream(StreamCodec<?, ?> codec) {
        return BY_STREAM.get(codec);
    }

    /** Registration order; safe to iterate while channels are added. */
    public static List<TnChannel<?>> all() {
        return Collections.unmodifiableList(ALL);
    }
}
