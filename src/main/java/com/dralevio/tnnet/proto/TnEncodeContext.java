/*
 * Binds the Netty channel being encoded to the current thread and keeps per-connection, per-stream
 * state in a channel attribute. Callers bracket encoding with enter and exit; state returns null
 * outside that bracket and otherwise creates the stream's object on first use.
 */
package com.dralevio.tnnet.proto;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Дельта-состояние, привязанное к соединению. ThreadLocal хранит текущий
 * {@link Channel} на время encode; в атрибуте канала ключ — строка стрима,
 * значение — объект состояния.
 */
public final class TnEncodeContext {
    private static final ThreadLocal<Channel> CURRENT = new ThreadLocal<>();
    private static final AttributeKey<Map<String, Object>> STATE = AttributeKey.valueOf("tnnet_proto_state");

    private TnEncodeContext() {
    }

    /** Вход в encode этого канала. */
    public static void enter(Channel ch) {
        CURRENT.set(ch);
    }

    public static void exit() {
        // Must follow every enter, or the thread keeps pointing at the previous channel in later
        // work.
        CURRENT.remove();
    }

    /** Текущий канал энкодера, либо {@code null} вне контекста. */
    public static Channel current() {
        return CURRENT.get();
    }

    /**
     * Состояние стрима текущего канала, создаётся при первом обращении. Вне
     * контекста (нет канала) возвращает {@code null}.
     */
    @SuppressWarnings("unchecked")
    public static <S> S state(String stream, Supplier<S> create) {
        Channel ch = CURRENT.get();
        if (ch == null) {
            return null;
        }
        Map<String, Object> m = ch.attr(STATE).get();
        if (m == null) {
            m = new ConcurrentHashMap<>();
            // setIfAbsent lets threads race to create the map and still agree on one: the loser
            // adopts the winner's.
            Map<String, Object> prev = ch.attr(STATE).setIfAbsent(m);
            if (prev != null) {
                m = prev;
            }
        }
        // On a ConcurrentHashMap computeIfAbsent runs create at most once per stream; the
        // unchecked cast means a stream name must always be used with one type.
        return (S) m.computeIfAbsent(stream, k -> create.get());
    }
}
