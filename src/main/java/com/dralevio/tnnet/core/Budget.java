/*
 * The anti-flood budget. onInbound runs on the network thread for every serverbound packet and
 * counts bytes, packets and interactions of the current second; a connection past a limit times
 * its tolerance is throttled: its channel stops reading until the next check. check runs once a
 * second on the main thread: it releases throttles, keeps the over-budget streak and kicks past
 * the limit, and clears violations once a minute. onViolation counts malformed or over-rate
 * packets reported through TnFlood and kicks past the per-minute limit. Throttles, violations and
 * kicks go to a bounded journal and to logs/tnnet-flood.log.
 */
package com.dralevio.tnnet.core;

import com.dralevio.tnnet.api.TnLog;
import com.dralevio.tnnet.api.TnSetting;
import com.dralevio.tnnet.api.TnSettings;
import com.dralevio.tnnet.api.TnThreads;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Анти-флуд: бюджет входящего трафика на соединение. Превышение — соединение
 * перестаёт читаться до следующей секунды; долгое превышение или много битых
 * пакетов — кик. Лимиты умножаются на допуск за пинг.
 */
public final class Budget {
    public static final TnSetting ENABLED = TnSettings.flag("flood.enabled",
            "Анти-флуд: ограничение входящего трафика и кик за флуд", true);
    public static final TnSetting IN_BYTES = TnSettings.register("flood.in_bytes",
            "Анти-флуд: входящих байт в секунду на игрока", 16384.0, 8388608.0, 131072.0, 16384.0);
    public static final TnSetting IN_PACKETS = TnSettings.register("flood.in_packets",
            "Анти-флуд: входящих пакетов в секунду на игрока", 50.0, 10000.0, 500.0, 50.0);
    public static final TnSetting INTERACTIONS = TnSettings.register("flood.interactions",
            "Анти-флуд: действий игрока в секунду (клики, использование, чат)", 5.0, 1000.0, 50.0, 5.0);
    public static final TnSetting KICK_SECONDS = TnSettings.register("flood.kick_seconds",
            "Анти-флуд: секунд подряд сверх лимита до кика", 1.0, 300.0, 10.0, 1.0);
    public static final TnSetting KICK_VIOLATIONS = TnSettings.register("flood.kick_violations",
            "Анти-флуд: битых пакетов и превышений частоты канала за минуту до кика", 1.0, 10000.0, 50.0, 5.0);

    /** Одно событие журнала. */
    public record Event(long timeMs, String kind, String name, String details) {}

    static final int JOURNAL = 500;
    private static final ArrayDeque<Event> EVENTS = new ArrayDeque<>();
    private static final AtomicIntegerFieldUpdater<ConnStats> VIOLATIONS =
            AtomicIntegerFieldUpdater.newUpdater(ConnStats.class, "violations");

    /** Start of the current window (nanoTime) and of the current violation minute (ms). */
    private static volatile long windowStart = System.nanoTime();
    private static long minuteStart = System.currentTimeMillis();

    private Budget() {}

    /** Допуск за пинг: 1 без замера, растёт с RTT до x3 при 1000 мс (эхо задерживает сам клиент, поэтому потолок). */
    public static double tolerance(ConnStats s) {
        int rtt = s.rttMs;
        return rtt <= 0 ? 1 : 1 + Math.min(rtt, 1000) / 500.0;
    }

    /** Limit scale: tolerance times the window length in seconds (at least 1, longer when the main thread lags). */
    private static double scale(ConnStats s) {
        return tolerance(s) * Math.max(1, (System.nanoTime() - windowStart) / 1e9);
    }

    /** Network thread, every inbound packet. */
    static void onInbound(ConnStats s, int bytes, boolean interaction) {
        if (!ENABLED.on()) return;
        long b = s.secBytes.addAndGet(bytes);
        int pk = s.secPackets.incrementAndGet();
        int in = interaction ? s.secInteractions.incrementAndGet() : s.secInteractions.get();
        if (s.throttledAt != 0) return;
        double k = scale(s);
        if (b > IN_BYTES.get() * k || pk > IN_PACKETS.get() * k || in > INTERACTIONS.get() * k) {
            // Канал не читается до следующей проверки: остальное ждёт в сокете.
            s.throttledAt = System.currentTimeMillis();
            s.throttleEvents++;
            s.channel.config().setAutoRead(false);
        }
    }

    /** An interaction a module reports: false while throttled or past the interaction limit. */
    public static boolean onInteraction(ConnStats s) {
        s.interactions.incrementAndGet();
        if (!ENABLED.on()) return true;
        int in = s.secInteractions.incrementAndGet();
        return s.throttledAt == 0 && in <= INTERACTIONS.get() * scale(s);
    }

    /** A malformed or over-rate packet on {@code channel}. */
    public static void onViolation(ConnStats s, String channel, String reason) {
        if (!ENABLED.on() || s.kicked.get()) return;
        int n = VIOLATIONS.incrementAndGet(s);
        journal("violation", s.name, channel + ": " + reason);
        if (n > KICK_VIOLATIONS.getInt())
            kick(s, "битых пакетов за минуту: " + n, "слишком много повреждённых пакетов");
    }

    /** Once a second on the main thread (CoreModule). */
    static void check() {
        long now = System.currentTimeMillis();
        boolean minute = now - minuteStart >= 60_000;
        if (minute) minuteStart = now;
        for (ConnStats s : NetMeter.all()) {
            if (minute) s.violations = 0;
            if (s.kicked.get()) continue; // уже отключаем: читать не возобновляем
            long at = s.throttledAt;
            if (at != 0) {
                s.throttledTotalMs += now - at;
                s.overSeconds++;
                journal("throttle", s.name, String.format(Locale.ROOT,
                        "за секунду %d Б, %d пак., %d действий; допуск x%.2f; подряд %d с",
                        s.secBytes.get(), s.secPackets.get(), s.secInteractions.get(), tolerance(s), s.overSeconds));
                s.channel.config().setAutoRead(true);
                s.throttledAt = 0;
                if (ENABLED.on() && s.overSeconds >= KICK_SECONDS.getInt())
                    kick(s, "сверх лимита " + s.overSeconds + " с подряд", "слишком много пакетов");
            } else s.overSeconds = 0;
            s.secBytes.set(0);
            s.secPackets.set(0);
            s.secInteractions.set(0);
        }
        windowStart = System.nanoTime();
    }

    /** Journals the kick once, stops reading at once and disconnects on the main thread. */
    private static void kick(ConnStats s, String details, String reason) {
        if (!s.kicked.compareAndSet(false, true)) return;
        journal("kick", s.name, details);
        s.channel.config().setAutoRead(false);
        Component msg = Component.literal("Отключено защитой TN-Net от флуда: " + reason + ".");
        TnThreads.runOnMain(() -> {
            Connection c = s.connection;
            if (c == null) s.channel.close();
            else if (c.getPacketListener() instanceof ServerCommonPacketListenerImpl l) l.disconnect(msg);
            else c.disconnect(msg);
        });
    }

    /** Journal, oldest first. */
    public static List<Event> events() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    static void journal(String kind, String name, String details) {
        Event e = new Event(System.currentTimeMillis(), kind, name, details);
        synchronized (EVENTS) {
            if (EVENTS.size() >= JOURNAL) EVENTS.removeFirst();
            EVENTS.addLast(e);
            try {
                Path log = FMLPaths.GAMEDIR.get().resolve("logs").resolve("tnnet-flood.log");
                Files.createDirectories(log.getParent());
                Files.writeString(log, String.format(Locale.ROOT, "%tF %<tT %s %s: %s%n", e.timeMs(), kind, name, details),
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException | RuntimeException ex) {
                TnLog.LOG.warn("Cannot append to tnnet-flood.log: {}", ex.toString());
            }
        }
    }
}
