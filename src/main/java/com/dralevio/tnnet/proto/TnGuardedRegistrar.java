/*
 * Puts a guard in front of mod payload registration so that every play-phase protocol is decoded
 * through a size-limited TnChannel and handled by a wrapper before the mod's own handler runs.
 * Each play method first resolves the channel. It reuses the channel TnCodecs already knows for
 * the codec, or wraps the codec in a new one. It then registers that channel's stream codec and
 * the guarded handler on the wrapped registrar. Per-protocol rates and byte caps sit in two static
 * maps shared by all instances, and registration reads them, so limit has to run before the
 * protocol is registered. Configuration payloads, common payloads and the builder-style modifiers
 * are forwarded to the wrapped registrar.
 */
package com.dralevio.tnnet.proto;

import com.dralevio.tnnet.api.TnSetting;
import com.dralevio.tnnet.codec.TnChannel;
import com.dralevio.tnnet.codec.TnCodecs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Wraps {@link PayloadRegistrar} so every play protocol gets uniform hardening regardless of how the mod
 * registers it: an already declared channel keeps the smaller of its own and the configured size limit,
 * rejected frames never reach the original handler, and the rate limit applies to serverbound frames only.
 */
public class TnGuardedRegistrar extends PayloadRegistrar {

    public static final int DEFAULT_RATE = 40; // serverbound frames per second per protocol
    /**
     * Default byte cap for clientbound and bidirectional channels: 1 << 20 = 1,048,576 bytes.
     */
    public static final int MAX_S2C = 1 << 20;
    /**
     * Default byte cap for serverbound-only channels, 32767 bytes. Bidirectional channels use
     * MAX_S2C as their default instead, unless MAX_BYTES has an entry for them.
     */
    public static final int MAX_C2S = Short.MAX_VALUE;

    /**
     * Serverbound rate overrides keyed by the payload type id string. limit writes them and guard
     * reads them when a protocol is registered; ids with no entry use DEFAULT_RATE.
     */
    public static final Map<String, Integer> RATES = new ConcurrentHashMap<>();
    /**
     * Byte cap overrides keyed by the same id string. channel reads them, and ids with no entry
     * use the default for the registration direction.
     */
    public static final Map<String, Integer> MAX_BYTES = new ConcurrentHashMap<>();

    /**
     * Every registration is forwarded to this registrar. executesOn, versioned and optional each
     * wrap the registrar that inner returns in a new guard.
     */
    private final PayloadRegistrar inner;

    private TnGuardedRegistrar(PayloadRegistrar inner) {
        // The superclass gets a fixed name here, but the overridden registration methods all
        // forward to inner.
        super("tnnet-guard");
        this.inner = inner;
    }

    public static PayloadRegistrar of(PayloadRegistrar inner) {
        // An already guarded registrar is returned as it is, so wrapping it again does not stack a
        // second guard.
        return inner instanceof TnGuardedRegistrar ? inner : new TnGuardedRegistrar(inner);
    }

    /**
     * Per-protocol knobs. A negative rate or a non-positive size leaves the respective setting untouched.
     */
    public static void limit(String channelId, int ratePerSec, int maxBytes) {
        // A rate of zero is stored. For example, limit(id, 0, -1) sets rate 0 and leaves any byte
        // cap already stored for id as it was.
        if (ratePerSec >= 0) RATES.put(channelId, ratePerSec);
        if (maxBytes > 0) MAX_BYTES.put(channelId, maxBytes);
    }

    /**
     * Picks the channel whose stream codec and reject sentinel the guard uses. For example, on
     * playToServer, an undeclared codec for a type with no MAX_BYTES entry gets a new channel
     * capped at 32767 bytes.
     */
    private static <T extends CustomPacketPayload> TnChannel<Object> channel(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, int defMax) {
        TnChannel<?> existing = TnCodecs.ofStream(codec);
        // A declared channel's cap can only shrink: its own 4096 against a configured 65536 keeps
        // 4096. The shared channel object is changed in place, so a later registration with a
        // lower limit tightens it for everyone who uses that codec.
        if (existing != null) {
            // declared protocol: enforce the tighter of its own and our limit
            existing.maxBytes = Math.min(existing.maxBytes,
                    MAX_BYTES.getOrDefault(type.id().toString(), defMax));
            return (TnChannel<Object>) existing;
        }
        String id = type.id().toString();
        int max = MAX_BYTES.getOrDefault(id, defMax);
        // The Rejected placeholder carries this payload type, so a frame that fails to decode
        // still reports under the right type.
        return TnCodecs.wrap(id, max, codec, new Rejected(type));
    }

    /** Placeholder for unknown frames; the guarded handler drops it before the original handler. */
    public record Rejected(CustomPacketPayload.Type<?> t) implements CustomPacketPayload {
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return t;
        }
    }

    /**
     * Frames pass three checks in order: malformed frames are dropped first, then serverbound
     * frames go through the rate check, and only then does the original handler run. The rate
     * setting is resolved once, here. A clientbound-only channel never creates one and leaves rate
     * null.
     */
    private static <T extends CustomPacketPayload> IPayloadHandler<T> guard(CustomPacketPayload.Type<T> type,
            TnChannel<Object> ch, IPayloadHandler<T> h, boolean toServer, boolean toClient) {
        TnSetting rate = toServer ? TnGuard.rateSetting(ch.id, RATES.getOrDefault(type.id().toString(), DEFAULT_RATE)) : null;
        return (payload, ctx) -> {
            // A serverbound-only channel always counts as server side, a bidirectional one checks
            // the context flow, and a clientbound-only one never counts. Because of this gate, the
            // null rate of a clientbound channel is never dereferenced.
            boolean serverSide = toServer && (!toClient || isServerbound(ctx));
            // Both checks are needed: the channel's own sentinel is matched by identity, and any
            // other Rejected is matched by type. Rejected frames are reported only on the server
            // side and are never forwarded.
            if (payload == ch.rejected || payload instanceof Rejected) {
                if (serverSide) TnGuard.reportPublic(ctx, ch.id, "malformed: " + ch.lastReject);
                return;
            }
            // allow is consulted only while the global toggle is on. The setting is read again for
            // each frame, so a changed rate takes effect on the next frame.
            if (serverSide && TnGuard.RATE_ON.on() && !TnGuard.allow(ctx, ch.id, rate.get())) {
                // The drop is counted on the channel before it is reported.
                ch.rateDrops.incrementAndGet();
                TnGuard.reportPublic(ctx, ch.id, "rate > " + rate.format() + "/s");
                return;
            }
            h.handle(payload, ctx);
        };
    }

    /**
     * Package-private entry point that exposes guard unchanged to tests.
     */
    static <T extends CustomPacketPayload> IPayloadHandler<T> guardForTest(CustomPacketPayload.Type<T> type,
            TnChannel<Object> ch, IPayloadHandler<T> h, boolean toServer, boolean toClient) {
        return guard(type, ch, h, toServer, toClient);
    }

    /**
     * guard calls this only for bidirectional channels, to tell which way a frame travelled.
     */
    static boolean isServerbound(IPayloadContext ctx) {
        return ctx.flow() == PacketFlow.SERVERBOUND;
    }

    @Override
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // For a clientbound channel serverSide is always false, so rejected frames are dropped
        // without a report and no rate check runs.
        TnChannel<Object> ch = channel(type, codec, MAX_S2C);
        inner.playToClient(type, ch.stream(), guard(type, ch, handler, false, true));
        return this;
    }

    @Override
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // Serverbound-only channels take the smaller MAX_C2S cap as their default.
        TnChannel<Object> ch = channel(type, codec, MAX_C2S);
        inner.playToServer(type, ch.stream(), guard(type, ch, handler, true, false));
        return this;
    }

    @Override
    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // A bidirectional channel uses the MAX_S2C default in both directions, and the guard
        // applies the rate limit only to frames whose flow is serverbound.
        TnChannel<Object> ch = channel(type, codec, MAX_S2C);
        inner.playBidirectional(type, ch.stream(), guard(type, ch, handler, true, true));
        return this;
    }

    // Configuration and common payloads are passed through without hardening.
    @Override
    public <T extends CustomPacketPayload> PayloadRegistrar configurationToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        inner.configurationToClient(type, codec, handler);
        return this;
    }

    @Override
    public <T extends CustomPacketPayload> PayloadRegistrar configurationToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        inner.configurationToServer(type, codec, handler);
        return this;
    }

    @Override
    public <T extends CustomPacketPayload> PayloadRegistrar configurationBidirectional(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        inner.configurationBidirectional(type, codec, handler);
        return this;
    }

    @Override
    public <T extends CustomPacketPayload> PayloadRegistrar commonToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        inner.commonToClient(type, codec, handler);
        return this;
    }

    @Override
    public <T extends CustomPacketPayload> PayloadRegistrar commonToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        inner.commonToServer(type, codec, handler);
        return this;
    }

    @Override
    public <T extends CustomPacketPayload> PayloadRegistrar commonBidirectional(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        inner.commonBidirectional(type, codec, handler);
        return this;
    }

    @Override
    public PayloadRegistrar executesOn(HandlerThread thread) {
        // Wraps the modified inner registrar again, so registrations made through the returned
        // registrar are still guarded.
        return new TnGuardedRegistrar(inner.executesOn(thread));
    }

    @Override
    public PayloadRegistrar versioned(String version) {
        // Same as executesOn: the versioned registrar stays guarded.
        return new TnGuardedRegistrar(inner.versioned(version));
    }

    @Override
    public PayloadRegistrar optional() {
        // Same as executesOn: the optional registrar stays guarded.
        return new TnGuardedRegistrar(inner.optional());
    }
}
