/*
 * Payload registration is deferred. Each typed helper wraps one registrar call in a hook and
 * queues it through raw. onRegister replays the hooks in queue order against a single optional
 * registrar for VERSION, and sets done only after all of them succeed. From then on raw rejects
 * new hooks, so every queue call has to happen before the event fires.
 */
package com.dralevio.tnnet.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Central payload registration. Modules queue their registrations from {@code init()};
 * they are applied to a single optional registrar on {@code RegisterPayloadHandlersEvent}.
 * The {@code *Net} variants run the handler on the network thread.
 */
public final class TnPayloads {
    private TnPayloads() {}

    public static final String VERSION = "1";

    private static final List<Consumer<PayloadRegistrar>> HOOKS = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so a late raw call on any thread sees the flag once onRegister has finished.
     */
    private static volatile boolean done;

    public static void raw(Consumer<PayloadRegistrar> hook) {
        // Throwing here, instead of queuing, makes a registration that arrives too late fail
        // loudly rather than never being applied.
        if (done) throw new IllegalStateException("TN-Net payloads already registered; call TnPayloads in module init()");
        HOOKS.add(hook);
    }

    public static <T extends CustomPacketPayload> void toClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        raw(r -> r.playToClient(type, codec, handler));
    }

    public static <T extends CustomPacketPayload> void toServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        raw(r -> r.playToServer(type, codec, handler));
    }

    public static <T extends CustomPacketPayload> void both(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        raw(r -> r.playBidirectional(type, codec, handler));
    }

    public static <T extends CustomPacketPayload> void toClientNet(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // Handlers registered this way run on the netty thread. Anything that touches world or
        // player state needs a hop to the main thread, for instance through TnThreads.runOnMain.
        raw(r -> r.executesOn(HandlerThread.NETWORK).playToClient(type, codec, handler));
    }

    public static <T extends CustomPacketPayload> void toServerNet(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        raw(r -> r.executesOn(HandlerThread.NETWORK).playToServer(type, codec, handler));
    }

    /** Applies all queued registrations on {@code RegisterPayloadHandlersEvent}. */
    public static void onRegister(RegisterPayloadHandlersEvent event) {
        // optional() lets a peer that lacks these payloads still connect instead of being refused.
        PayloadRegistrar reg = event.registrar(VERSION).optional();
        for (Consumer<PayloadRegistrar> h : HOOKS) {
            try {
                h.accept(reg);
            } catch (Throwable t) {
                TnLog.LOG.error("Payload registration hook failed", t);
                // The failure is logged with its cause and rethrown, so the remaining hooks are
                // skipped and done stays false.
                throw t;
            }
        }
        done = true;
    }
}
