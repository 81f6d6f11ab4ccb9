/*
 * Counts packets and bytes per connection and per channel name, keeping one ConnStats attached to
 * each Netty channel. inbound and outbound create those stats lazily through stats(Channel), which
 * also adds them to ALL and hooks the channel's close. bind links stats to a player's UUID in
 * BY_PLAYER. When a channel closes, its per-channel counters are merged into CLOSED. global then
 * reports totals over live and closed connections, while roll refreshes rates for live connections
 * only.
 */
package com.dralevio.tnnet.core;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.AttributeKey;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

/**
 * Живой учёт каждого соединения. Счётчики висят прямо на нетти-канале через
 * {@code AttributeKey} и крутятся в нетти-потоке; скорости пересчитываются в {@link #roll}.
 */
public final class NetMeter {

    /**
     * Channel attribute holding that channel's ConnStats; setIfAbsent on it decides which instance
     * wins when two threads create stats at once.
     */
    public static final AttributeKey<ConnStats> KEY = AttributeKey.valueOf("tnnet_stats");

    /**
     * Every live ConnStats, read by roll, global and all; an entry leaves only when its channel
     * closes.
     */
    static final Set<ConnStats> ALL = ConcurrentHashMap.newKeySet();
    /**
     * Filled by bind. closed removes an entry only if it still maps to the closing stats, so a
     * newer connection of the same player stays mapped.
     */
    static final Map<UUID, ConnStats> BY_PLAYER = new ConcurrentHashMap<>();
    /** Итоги по каналам закрывшихся соединений — чтобы сумма по каналам
     *  сходилась с общими total_in/out и после выхода игроков. */
    static final Map<String, ChanCounter> CLOSED = new ConcurrentHashMap<>();

    /** Ванильные пакеты-действия игрока (по имени канала из {@link #channelOf});
     *  движение сюда не входит. */
    static final Set<String> INTERACTIONS = Set.of(
        "#use_item_on", "#use_item", "#interact", "#player_action",
        "#container_click", "#container_button_click", "#place_recipe",
        "#sign_update", "#edit_book", "#command_suggestion", "#chat_command",
        "#chat_command_signed", "#rename_item", "#set_creative_mode_slot",
        "#pick_item", "#select_trade", "#set_command_block",
        "#set_command_minecart", "#set_structure_block", "#set_jigsaw_block",
        "#jigsaw_generate", "#block_entity_tag_query", "#entity_tag_query",
        "#set_beacon", "#chat");

    private NetMeter() {}

    /** Мета для канала (создаётся, если ещё нет) — и так же заезжает в пул. */
    public static ConnStats stats(Channel ch) {
        if (ch == null) return null;
        // Fast path: the attribute is already set.
        ConnStats s = ch.attr(KEY).get();
        if (s != null) return s;
        ConnStats n = new ConnStats(ch);
        // If another thread stored its instance first, that instance is returned and the new one
        // is discarded. Only the winner is added to ALL and gets a close listener.
        s = ch.attr(KEY).setIfAbsent(n);
        if (s != null) return s;
        ALL.add(n);
        // При отключении тянем канальные счётчики в общий пул «итоги
        // закрытых»: иначе после выхода игроков суммы по каналам уходят в
        // ноль, сколько бы ни говорил total_in/out.
        ch.closeFuture().addListener(f -> closed(n));
        return n;
    }

    /** Мета по игроку: сначала по привязке, иначе по каналу {@code player.connection}. */
    public static ConnStats stats(ServerPlayer p) {
        if (p == null) return null;
        // BY_PLAYER is tried first. Before bind, the lookup falls back to the player's connection
        // channel, which also creates the stats if needed.
        ConnStats s = BY_PLAYER.get(p.getUUID());
        if (s != null) return s;
        if (p.connection == null) return null;
        Connection c = p.connection.getConnection();
        return c == null ? null : stats(c.channel());
    }

    /** То же — по UUID привязанного игрока. */
    public static ConnStats stats(UUID id) { return BY_PLAYER.get(id); }

    private static void closed(ConnStats s) {
        ALL.remove(s);
        if (s.uuid != null) BY_PLAYER.remove(s.uuid, s);
        // Each per-channel counter is merged through addTo into the CLOSED entry with the same
        // name, which is created on first use.
        for (ChanCounter c : s.chans.values())
            c.addTo(CLOSED.computeIfAbsent(c.channel, ChanCounter::new));
    }

    /** Привязывает метрику соединения к игроку (UUID, имя, Connection). */
    static void bind(ServerPlayer p) {
        // Looks the stats up by channel, because BY_PLAYER has no entry yet. A later bind for the
        // same UUID replaces the mapping.
        ConnStats s = stats(p.connection.getConnection().channel());
        if (s == null) return;
        s.uuid = p.getUUID();
        s.name = p.getGameProfile().getName();
        s.connection = p.connection.getConnection();
        BY_PLAYER.put(p.getUUID(), s);
    }

    static Connection connectionOf(ChannelHandlerContext ctx) {
        // Returns null until a Connection handler is registered in the pipeline under
        // "packet_handler".
        ChannelHandler h = ctx.pipeline().get("packet_handler");
        return h instanceof Connection c ? c : null;
    }

    private static void resolveName(ConnStats s) {
        try {
            Object l = s.connection.getPacketListener();
            // Configuration and play listeners give the owner's profile name. Login listeners may
            // not have a user name yet, in which case the name is left unchanged.
            if (l instanceof ServerCommonPacketListenerImpl c) s.name = c.getOwner().getName();
            else if (l instanceof ServerLoginPacketListenerImpl lg) {
                String n = lg.getUserName();
                if (n != null) s.name = n;
            }
        } catch (RuntimeException ignored) {} // имя пока недоступно — попробуем на следующем пакете
    }

    /** Имя канала пакета: id custom payload как есть, ванильные пакеты — «#путь». */
    public static String channelOf(Packet<?> p) {
        // Любой custom payload несём под ЕГО ресурс-локейшном: чужие каналы
        // видны как есть, а не слипаются в общий «#custom».
        if (p instanceof ServerboundCustomPayloadPacket sp)
            return sp.payload().type().id().toString();
        if (p instanceof ClientboundCustomPayloadPacket cp)
            return cp.payload().type().id().toString();
        // Vanilla packets become "#" plus their path, so minecraft:chat becomes "#chat" and can
        // match INTERACTIONS. Other namespaces keep their full id.
        ResourceLocation id = p.type().id();
        return "minecraft".equals(id.getNamespace()) ? "#" + id.getPath() : id.toString();
    }

    public static void inbound(ChannelHandlerContext ctx, Packet<?> packet, int bytes) {
        ConnStats s = stats(ctx.channel());
        // The connection and name are filled lazily on inbound packets until bind sets a UUID,
        // because early listeners may not expose a name.
        if (s.connection == null) s.connection = connectionOf(ctx);
        if (s.uuid == null && s.connection != null) resolveName(s);

        String ch = channelOf(packet);
        s.inPk.incrementAndGet();
        s.inB.addAndGet(bytes);
        ChanCounter c = s.chan(ch);
        c.inPk.incrementAndGet();
        c.inB.addAndGet(bytes);

        // Interaction packets are counted separately and passed to Budget along with the byte
        // count.
        boolean inter = INTERACTIONS.contains(ch);
        if (inter) s.interactions.incrementAndGet();
        Budget.onInbound(s, bytes, inter);
    }

    public static void outbound(ChannelHandlerContext ctx, Packet<?> packet, int bytes) {
        ConnStats s = stats(ctx.channel());
        // Outbound traffic only updates counters; it neither resolves names nor goes through
        // Budget.
        s.outPk.incrementAndGet();
        s.outB.addAndGet(bytes);
        ChanCounter c = s.chan(channelOf(packet));
        c.outPk.incrementAndGet();
        c.outB.addAndGet(bytes);
    }

    /** Пересчёт скоростей всех соединений за окно длиной {@code seconds}. */
    static void roll(double seconds) {
        // Only live connections get fresh rates; closed ones live on in CLOSED as totals without
        // rates.
        for (ConnStats s : ALL) s.roll(seconds);
    }

    /** Канальные счётчики по всем соединениям, включая закрытые. */
    public static Map<String, ChanCounter> global() {
        // A new map is built on every call, so callers receive fresh counters rather than the live
        // ones.
        Map<String, ChanCounter> g = new HashMap<>();
        for (Map.Entry<String, ChanCounter> e : CLOSED.entrySet()) {
            ChanCounter c = g.computeIfAbsent(e.getKey(), ChanCounter::new);
            e.getValue().addTo(c); // total включая отвалившихся
        }
        // Live counters contribute both totals and current rates, while CLOSED contributes totals
        // only, so the rates in the result reflect live traffic.
        for (ConnStats s : ALL) for (ChanCounter src : s.chans.values()) {
            ChanCounter c = g.computeIfAbsent(src.channel, ChanCounter::new);
            src.addTo(c);
            c.inPkRate += src.inPkRate;
            c.inBRate += src.inBRate;
            c.outPkRate += src.outPkRate;
            c.outBRate += src.outBRate;
        }
        return g;
    }

    /**
     * Returns the live set itself, not a copy.
     */
    public static Set<ConnStats> all() { return ALL; }
}
