/*
 * Adjusts outgoing zlib compression per player by changing the threshold and Deflater level of the
 * CompressionEncoder in each Netty pipeline. apply reads the settings on the calling thread and
 * makes the change on the channel's event loop. It then records the applied threshold as a channel
 * attribute, which thresholdFor reads back for other code. applyAll runs apply for every connected
 * player.
 */
package com.dralevio.tnnet.track;

import com.dralevio.tnnet.api.TnLog;
import com.dralevio.tnnet.api.TnThreads;
import com.dralevio.tnnet.track.mixin.CompressionEncoderAccessor;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.util.AttributeKey;

import java.util.Map;

import net.minecraft.network.CompressionEncoder;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Настройка zlib для исходящих пакетов: порог и уровень сжатия правим прямо в Netty
 * {@link CompressionEncoder} каждого канала. Уровень выставляется после {@code setThreshold}.
 */
public final class ZlibTuner {
    private ZlibTuner() {}

    /** Per-channel фактически выставленный исходящий порог сжатия. */
    private static final AttributeKey<Integer> OUTGOING_THRESHOLD =
            AttributeKey.valueOf("tnnet.outgoingCompressionThreshold");

    /** Эффективный порог сжатия исходящих пакетов игроку: -1 для соединения в памяти,
     *  {@code fallback}, если канала нет или порог ещё не выставлен. */
    public static int thresholdFor(ServerPlayer player, int fallback) {
        Connection conn = player.connection.getConnection();
        // Checked before the memory test, so a missing channel yields fallback rather than -1.
        if (conn == null || conn.channel() == null) {
            return fallback;
        }
        // In-process connections get -1; apply never tunes them.
        if (conn.isMemoryConnection()) {
            return -1;
        }
        Integer thr = conn.channel().attr(OUTGOING_THRESHOLD).get();
        return thr == null ? fallback : thr;
    }

    /** Применить порог/уровень ко всем уже подключённым игрокам. */
    public static void applyAll() {
        MinecraftServer s = TnThreads.server();
        // Nothing happens when TnThreads provides no server.
        if (s == null) {
            return;
        }
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            apply(s, p);
        }
    }

    /** Применить порог/уровень к одному игроку. Если сжатие отключено
     *  (порог сервера < 0) — ничего не трогаем. */
    public static void apply(MinecraftServer server, ServerPlayer p) {
        if (server == null || p.connection == null) {
            return;
        }
        int base = server.getCompressionThreshold();
        // A negative server threshold means compression is off, so nothing is tuned, even with
        // ZLIB_ON.
        if (base < 0) {
            return;
        }
        Connection c = p.connection.getConnection();
        if (c == null || c.isMemoryConnection()) {
            return; // соединение в памяти — пропускаем
        }
        Channel ch = c.channel();
        if (ch == null || !ch.isOpen()) {
            return;
        }
        // The settings are read here and captured as finals, so the event-loop task applies the
        // values current at call time.
        final boolean on = TrackSettings.ZLIB_ON.on();
        final int threshold = on ? TrackSettings.ZLIB_THRESHOLD.getInt() : base;
        // With tuning off, the server threshold and Deflater.DEFAULT_COMPRESSION bring back
        // default behaviour.
        final int level = on ? TrackSettings.ZLIB_LEVEL.getInt() : java.util.zip.Deflater.DEFAULT_COMPRESSION;
        // The encoder and its Deflater are touched only on the channel's own event loop, the
        // thread Netty runs the pipeline on.
        ch.eventLoop().execute(() -> {
            try {
                CompressionEncoder enc = find(ch);
                // With no encoder found, the attribute stays unset and thresholdFor keeps
                // returning fallback.
                if (enc == null) {
                    return;
                }
                // Порог — первым…
                enc.setThreshold(threshold);
                // …публикуем реально выставленный порог…
                ch.attr(OUTGOING_THRESHOLD).set(threshold);
                // …затем выставляем уровень.
                ((CompressionEncoderAccessor) enc).tnnet$deflater().setLevel(level);
            } catch (Throwable t) {
                // Errors are logged and swallowed so they never escape the event-loop task. If
                // setLevel fails, the attribute already holds the new threshold.
                TnLog.of("track").warn("zlib tuning failed: {}", t.toString());
            }
        });
    }

    /**
     * Looks up the handler named "compress" first, then scans the whole pipeline by type; returns
     * null when no CompressionEncoder is present.
     */
    private static CompressionEncoder find(Channel ch) {
        ChannelHandler h = ch.pipeline().get("compress");
        if (h instanceof CompressionEncoder e) {
            return e;
        }
        for (Map.Entry<String, ChannelHandler> en : ch.pipeline()) {
            if (en.getValue() instanceof CompressionEncoder e) {
                return e;
            }
        }
        return null;
    }
}
