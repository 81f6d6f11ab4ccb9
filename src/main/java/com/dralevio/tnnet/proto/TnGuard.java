/*
 * Wraps payload handlers so packets the decoder rejected never reach them; on the server it also
 * throttles each channel per connection with a token bucket. A rejected packet is recognised by
 * reference equality with the channel's rejected value and reported to TnFlood. On the server an
 * over-limit packet is counted in rateDrops, reported and dropped. Buckets are two-element arrays
 * of token count and last nanoTime, created full and refilled on each call. allowForTest repeats
 * the same arithmetic on a caller-owned array so the self-test can set time directly.
 */
package com.dralevio.tnnet.proto;

import com.dralevio.tnnet.api.TnFlood;
import com.dralevio.tnnet.api.TnSetting;
import com.dralevio.tnnet.api.TnSettings;
import com.dralevio.tnnet.codec.TnChannel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Обёртки обработчиков пакетов. Отклонённый декодером payload
 * ({@code ch.rejected}) не доходит до обработчика.
 *
 * <p>На сервере дополнительно действует токен-бакет на канал и соединение;
 * нарушения уходят в {@link TnFlood}. Бакеты хранятся по {@link Connection}
 * в WeakHashMap.
 */
public final class TnGuard {
    /** Выключатель лимита частоты; malformed-пакеты отсеиваются всегда. */
    public static final TnSetting RATE_ON = TnSettings.flag("proto.ratelimit",
            "Лимит частоты пакетов наших каналов (Core/Visual/Military)", true);

    /** Connection → (канал → [токены, последнее время nanos]). */
    private static final Map<Connection, Map<String, double[]>> BUCKETS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private TnGuard() {
    }

    /** Ручка лимита канала в конфиге, {@code 0} = без лимита. */
    public static TnSetting rateSetting(String channelId, int defPerSec) {
        // Colons in the channel id become dots to form the setting key; a value of 0 disables the
        // limit in allow.
        String key = "proto.rate." + channelId.replace(':', '.');
        return TnSettings.register(key,
                "Лимит пакетов/с канала " + channelId + " (0 = без лимита)",
                0, 1000, defPerSec, 1);
    }

    /** Серверный обработчик: malformed → отсев, сверх лимита → дроп (+violation). */
    public static <T extends CustomPacketPayload> IPayloadHandler<T> server(TnChannel<T> ch, int defPerSec, IPayloadHandler<T> handler) {
        // ручка регистрируется сразу (видна и при RATE_ON=off), читается на каждом пакете
        TnSetting rate = rateSetting(ch.id, defPerSec);
        return (payload, ctx) -> {
            // Malformed packets are checked before the rate limit, so they never spend tokens.
            if (payload == ch.rejected) {
                report(ctx, ch.id, "malformed: " + ch.lastReject);
                return;
            }
            // rate.get() is read for each packet, so a changed limit applies without rebuilding
            // the handler.
            if (RATE_ON.on() && !allow(ctx, ch.id, rate.get())) {
                ch.rateDrops.incrementAndGet();
                report(ctx, ch.id, "rate > " + rate.format() + "/s");
                return;
            }
            handler.handle(payload, ctx);
        };
    }

    /** Клиентский обработчик: только отсев malformed. */
    public static <T extends CustomPacketPayload> IPayloadHandler<T> client(TnChannel<T> ch, IPayloadHandler<T> handler) {
        return (payload, ctx) -> {
            // The client has no bucket, and malformed packets are dropped silently without a
            // report.
            if (payload == ch.rejected) {
                return;
            }
            handler.handle(payload, ctx);
        };
    }

    /** То же зачисление нарушения в TnFlood для других обёрток пакета. */
    static void reportPublic(IPayloadContext ctx, String ch, String why) {
        report(ctx, ch, why);
    }

    private static void report(IPayloadContext ctx, String ch, String why) {
        try {
            TnFlood.violation(ctx, ch, why);
        } catch (Throwable ignored) {
            // ошибка отчёта не должна ломать обработку пакета
        }
    }

    /** Токен-бакет. {@code rate <= 0} — без лимита. */
    static boolean allow(IPayloadContext ctx, String ch, double rate) {
        if (rate <= 0) {
            return true;
        }
        Connection c;
        // If the connection can't be obtained or is null, the packet passes without any bucket.
        try {
            c = ctx.connection();
        } catch (Throwable t) {
            return true;
        }
        if (c == null) {
            return true;
        }
        long now = System.nanoTime();
        Map<String, double[]> m;
        // The outer lock only covers finding or creating the connection's map. Bucket updates lock
        // that inner map, so different connections don't contend.
        synchronized (BUCKETS) {
            m = BUCKETS.computeIfAbsent(c, k -> new HashMap<>());
        }
        synchronized (m) {
            double[] b = m.get(ch);
            // Worked values: rate 5 gives a cap of 10, and rate 0.3 gives 1 because of the floor.
            double cap = Math.max(1, rate * 2); // burst = 2 с
            if (b == null) {
                // A new bucket starts full and its elapsed time is zero, so the first burst can
                // use the whole capacity.
                b = new double[]{cap, now};
                m.put(ch, b);
            }
            double dt = (now - b[1]) / 1_000_000_000.0;
            b[1] = now;
            // Example at rate 5: 0 tokens and 0.5 s elapsed give 2.5, so the call passes and
            // leaves 1.5.
            b[0] = Math.min(cap, b[0] + dt * rate);
            // Below one whole token the call is refused and nothing is spent, though the refill
            // and timestamp are still stored.
            if (b[0] < 1) {
                return false;
            }
            b[0] -= 1;
            return true;
        }
    }

    /**
     * Логика бакета без контекста — для самотеста.
     * {@code bucket = {tokens, lastNanos}}.
     */
    static boolean allowForTest(double[] bucket, double rate, long nowNanos) {
        // Must stay identical to the arithmetic in allow, since the self-test only exercises this
        // copy.
        double cap = Math.max(1, rate * 2);
        double dt = (nowNanos - bucket[1]) / 1_000_000_000.0;
        bucket[1] = nowNanos;
        bucket[0] = Math.min(cap, bucket[0] + dt * rate);
        if (bucket[0] < 1) {
            return false;
        }
        bucket[0] -= 1;
        return true;
    }
}
