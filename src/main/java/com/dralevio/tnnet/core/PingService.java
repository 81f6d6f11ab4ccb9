/*
 * Measures each player's round-trip time with a custom ping payload. tick sends a Ping with an
 * incremented sequence number to players whose connection has the channel, and stores the send
 * time on their ConnStats. The client echoes the payload back unchanged, and the server-side
 * branch of handle turns the matching echo into a smoothed rttMs. Both directions are handled on
 * the network thread.
 */
package com.dralevio.tnnet.core;

import com.dralevio.tnnet.api.TnPayloads;
import com.dralevio.tnnet.api.TnSetting;
import com.dralevio.tnnet.api.TnSettings;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.HandlerThread;

/**
 * Свой замер пинга: сервер шлёт {@code tnnet:ping}, клиент возвращает эхо,
 * сервер считает время отклика.
 */
public final class PingService {

    public static final TnSetting ENABLED = TnSettings.flag("core.ping_enabled",
        "Свой замер пинга (tnnet:ping)", true);
    /**
     * tick reads this as a period in server ticks, floored at 1.
     */
    public static final TnSetting INTERVAL = TnSettings.register("core.ping_interval_ticks",
        "Интервал замера пинга, тиков", 5.0, 200.0, 20.0, 5.0);

    public record Ping(int seq) implements CustomPacketPayload {
        public static final Type<Ping> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tnnet", "ping"));
        /**
         * The payload carries only the sequence number, encoded as a VarInt.
         */
        public static final StreamCodec<ByteBuf, Ping> CODEC =
            ByteBufCodecs.VAR_INT.map(Ping::new, Ping::seq);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private PingService() {}

    static void register() {
        // Обработка прямо в сетевом потоке, без очереди главного потока.
        TnPayloads.raw(r ->
            r.executesOn(HandlerThread.NETWORK).playBidirectional(Ping.TYPE, Ping.CODEC, PingService::handle));
    }

    private static void handle(Ping p, IPayloadContext ctx) {
        // The same handler runs on both sides, and the packet flow tells them apart.
        if (ctx.flow() == PacketFlow.CLIENTBOUND) { ctx.reply(p); return; } // клиент: отправляем эхо
        ConnStats s = NetMeter.stats(ctx.connection().channel());
        // Учитываем только эхо последнего отправленного и ещё не отвеченного пинга.
        if (s == null || p.seq() != s.pingSeq || s.pingSentNanos == 0) return;
        // Converts elapsed nanoseconds to milliseconds, capped at 30000; for example, 42500000 ns
        // gives 42 ms.
        int sample = (int) Math.min(30000, (System.nanoTime() - s.pingSentNanos) / 1_000_000L);
        s.pingSentNanos = 0; // дубль-эхо не должно попасть в выборку дважды
        // Сглаживание: 3/4 старого значения + 1/4 нового; первое значение берём как есть.
        int old = s.rttMs;
        // A negative rttMs means no sample yet. For example, an old value of 40 and a sample of 80
        // give (120 + 80) / 4 = 50.
        s.rttMs = old < 0 ? sample : (old * 3 + sample) / 4;
    }

    static void tick(MinecraftServer server, long tick) {
        if (!ENABLED.on()) return;
        int every = Math.max(1, INTERVAL.getInt());
        // With a period of 20, tick 40 sends pings while tick 41 skips.
        if (tick % every != 0) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            ConnStats s = NetMeter.stats(p);
            // Players without stats, without a connection, or whose client lacks the ping channel
            // are skipped.
            if (s == null || p.connection == null || !p.connection.hasChannel(Ping.TYPE)) continue;
            // Пока ответ на прошлый пинг ждём меньше 10 с, новый не шлём.
            if (s.pingSentNanos != 0 && System.nanoTime() - s.pingSentNanos < 10_000_000_000L) continue;
            // The new sequence number lets handle reject late echoes of earlier pings.
            s.pingSeq++;
            s.pingSentNanos = System.nanoTime();
            PacketDistributor.sendToPlayer(p, new Ping(s.pingSeq));
        }
    }
}
