// Example for the README run: another mod using TN-Net's core API (not part of TN-Net).
package com.example.core;

import com.dralevio.tnnet.api.TnAdmin;
import com.dralevio.tnnet.api.TnMetrics;
import com.dralevio.tnnet.api.TnThreads;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Registers a channel every client must have (a client without this mod is refused by the loader's
 * negotiation), an admin page, a counter of logins for /tnnet stats, and tells the admins online
 * of each login.
 */
public final class CoreExample {
    static final AtomicLong LOGINS = TnMetrics.counter("example.logins");

    public record Greeting(int n) implements CustomPacketPayload {
        public static final Type<Greeting> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tnexample", "greeting"));
        public static final StreamCodec<ByteBuf, Greeting> CODEC = ByteBufCodecs.VAR_INT.map(Greeting::new, Greeting::n);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private CoreExample() {}

    public static void init(IEventBus modBus) {
        modBus.addListener(RegisterPayloadHandlersEvent.class,
                e -> e.registrar("1").playToClient(Greeting.TYPE, Greeting.CODEC, (p, ctx) -> { }));
        TnAdmin.addPage("example", "Пример: входы игроков", server ->
                List.of(Component.literal("Входов с запуска: " + LOGINS.get())));
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
            LOGINS.incrementAndGet();
            String name = e.getEntity().getGameProfile().getName();
            TnThreads.runOnMain(() -> TnAdmin.notifyAdmins(TnThreads.server(),
                    Component.literal("[Пример] вошёл " + name)));
        });
    }
}
