/*
 * Holds the delta-sync settings and a registry of delta senders keyed first by player object, then
 * by stream name. lines and keyed return the stream's existing sender or create one from the
 * current FULL_EVERY and FULL_SEC. Setting changes therefore reach a stream only when its sender
 * is recreated, for example after reset. The outer map is locked while a player's inner map is
 * found or created, and each inner map is locked on its own for get-or-create and removal.
 */
package com.dralevio.tnnet.proto;

import com.dralevio.tnnet.api.TnSetting;
import com.dralevio.tnnet.api.TnSettings;
import com.dralevio.tnnet.delta.KeyedDelta;
import com.dralevio.tnnet.delta.LineDelta;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Настройки дельта-синхронизации: тумблер и интервалы полных снимков.
 *
 * <p>Реестр отправителей адресный по игроку и стриму. WeakHashMap отпускает
 * запись, когда объект игрока собран.
 */
public final class TnDeltaConfig {
    public static final TnSetting ENABLED = TnSettings.flag("proto.delta",
            "Дельта-синхронизация (карта, территории, метки игроков; военка после 2.8.2)", true);

    public static final TnSetting FULL_EVERY = TnSettings.register("proto.delta.full_every",
            "Полный снимок после N дельт", 1, 1000, 20, 1);

    public static final TnSetting FULL_SEC = TnSettings.register("proto.delta.full_sec",
            "Полный снимок не реже, секунд", 5, 3600, 60, 5);

    /**
     * All of one player's stream senders sit in a single inner map, so they are released together
     * with the player key.
     */
    private static final Map<Object, Map<String, Object>> SENDERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private TnDeltaConfig() {
    }

    private static Map<String, Object> of(Object player) {
        synchronized (SENDERS) {
            return SENDERS.computeIfAbsent(player, k -> new HashMap<>());
        }
    }

    /** Отправитель строковых потоков; пересоздаётся, если под ключом лежит другой тип. */
    public static LineDelta.Sender lines(Object player, String stream) {
        Map<String, Object> m = of(player);
        synchronized (m) {
            Object s = m.get(stream);
            if (!(s instanceof LineDelta.Sender)) {
                // FULL_SEC is in seconds and is multiplied by 1000 for the sender. A keyed sender
                // previously stored under this stream is replaced, discarding its state.
                s = new LineDelta.Sender(FULL_EVERY.getInt(), FULL_SEC.getLong() * 1000L);
                m.put(stream, s);
            }
            return (LineDelta.Sender) s;
        }
    }

    /** Отправитель ключаемых потоков. */
    @SuppressWarnings("unchecked")
    public static <V> KeyedDelta.Sender<V> keyed(Object player, String stream) {
        Map<String, Object> m = of(player);
        synchronized (m) {
            Object s = m.get(stream);
            if (!(s instanceof KeyedDelta.Sender)) {
                // The cast isn't checked against V, so one stream name must always be used with
                // one value type.
                s = new KeyedDelta.Sender<V>(FULL_EVERY.getInt(), FULL_SEC.getLong() * 1000L);
                m.put(stream, s);
            }
            return (KeyedDelta.Sender<V>) s;
        }
    }

    /** Забыть отправителя: следующий созданный отправитель начнёт заново. */
    public static void reset(Object player, String stream) {
        Map<String, Object> m = of(player);
        synchronized (m) {
            m.remove(stream);
        }
    }
}
