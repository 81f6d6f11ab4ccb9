/*
 * One named payload channel: its codec, byte cap, rejected sentinel, samples for the fuzzer and
 * counters for the admin page. decode is the hardened entry for untrusted bytes: it never throws
 * for bad input, always consumes the whole payload and answers the sentinel instead. stream() gives
 * the game a StreamCodec over decode and encode.
 */
package com.dralevio.tnnet.codec;

import com.dralevio.tnnet.delta.HudDelta;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.network.codec.StreamCodec;

/** Канал с кодеком, лимитом размера и счётчиками. */
public final class TnChannel<T> {
    public final String id;
    /** Предел размера payload; TnGuardedRegistrar может только уменьшить его. */
    public volatile int maxBytes;
    /** Sentinel returned for every refused payload (compared by identity). */
    public final T rejected;
    /** Valid values the fuzzer mutates. */
    public final List<T> samples = new CopyOnWriteArrayList<>();
    public final AtomicLong decoded = new AtomicLong();
    public final AtomicLong rejects = new AtomicLong();
    public final AtomicLong encoded = new AtomicLong();
    public final AtomicLong bytesOut = new AtomicLong();
    public final AtomicLong truncated = new AtomicLong();
    public final AtomicLong rateDrops = new AtomicLong();
    public volatile String lastReject;

    private final TnCodec<T> codec;
    private final StreamCodec<ByteBuf, T> stream = StreamCodec.of(this::encode, this::decode);

    TnChannel(String id, int maxBytes, TnCodec<T> codec, T rejected) {
        this.id = id;
        this.maxBytes = maxBytes;
        this.rejected = rejected;
        // HUD-каналы получают дельту поверх кодека, остальные идут как есть.
        this.codec = HudDelta.wrap(id, () -> this.maxBytes, codec);
    }

    public TnChannel<T> sample(T value) {
        samples.add(value);
        return this;
    }

    /** Never throws for bad input: a refused payload is skipped whole and yields {@link #rejected}. */
    public T decode(ByteBuf buf) {
        try {
            int n = buf.readableBytes();
            if (n > maxBytes) throw new TnReject("payload " + n + " > " + maxBytes + " bytes");
            TnReader r = new TnReader(buf);
            T v = codec.read(r);
            r.end();
            if (v == null) throw new TnReject("null result");
            decoded.incrementAndGet();
            return v;
        } catch (TnReject e) {
            buf.skipBytes(buf.readableBytes());
            rejects.incrementAndGet();
            lastReject = e.getMessage();
            return rejected;
        }
    }

    public void encode(ByteBuf buf, T value) {
        int before = buf.writerIndex();
        TnWriter w = new TnWriter(buf);
        codec.write(w, value);
        encoded.incrementAndGet();
        bytesOut.addAndGet(buf.writerIndex() - before);
        if (w.truncations > 0) truncated.addAndGet(w.truncations);
    }

    /** The one StreamCodec of this channel, typed for whatever payload type it is registered under. */
    @SuppressWarnings("unchecked")
    public <P> StreamCodec<ByteBuf, P> stream() {
        return (StreamCodec<ByteBuf, P>) stream;
    }
}
