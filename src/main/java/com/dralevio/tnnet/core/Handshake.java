/*
 * Holds a player at the configuration phase until their installed mod versions match what the
 * server requires. register binds a server-to-client Hello and a client-to-server HelloReply, and
 * onRegisterTasks adds a Task that records its listener in PENDING and sends Hello. Hello carries
 * the server's exact versions plus minimum entries prefixed with ">=". The client answers with its
 * own versions for the same ids, and onServerReply removes the listener from PENDING, compares the
 * reply, and either disconnects with every mismatch listed or finishes the task. tick must be
 * called regularly so that clients that never answer are disconnected after TIMEOUT.
 */
package com.dralevio.tnnet.core;

import com.dralevio.tnnet.api.TnHandshake;
import com.dralevio.tnnet.api.TnLog;
import com.dralevio.tnnet.api.TnPayloads;
import com.dralevio.tnnet.api.TnSetting;
import com.dralevio.tnnet.api.TnSettings;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Подключение TN-Net: **user → TN-Net → server**. Серверный TN-Net присылает
 * в фазе CONFIGURATION hello со списком версий (точные версии + минимумы);
 * клиент отвечает версиями своих модов с теми же id.
 * Сошлось — игрок входит; разошлось — вылет с понятным «обновите через лаунчер».
 *
 * Защита СВЯЗАННЫХ модулей: серверный TN-Net сам задаёт минимум клиента на
 * компаньон ({@code serveauth_visual >= serveauth}).
 */
public final class Handshake {

    /**
     * Read in onRegisterTasks; when it is off no Task is registered, so every client joins without
     * a version check.
     */
    public static final TnSetting ENABLED = TnSettings.flag("handshake.enabled",
        "Проверка версии клиента при входе", true);

    /**
     * tick reads this as whole seconds and multiplies it by 1000 to compare against the
     * millisecond timestamps stored in PENDING.
     */
    public static final TnSetting TIMEOUT = TnSettings.register("handshake.timeout_sec",
        "Таймаут ответа клиента на проверку версии, сек", 5.0, 120.0, 30.0, 5.0);

    /**
     * Shared text for every refusal: onServerReply appends a blank line and one line per problem,
     * and tick appends a note that the client did not reply.
     */
    public static final String MSG_UPDATE =
        "Ваша сборка устарела или в ней нет мода TN-Net.\n"
        + "Обновите сборку через лаунчер Tri-Nation и зайдите снова.";

    // ── пакеты ────────────────────────────────────────────────────────────
    private static final int MAX_MODS = 32;
    /**
     * Both codecs accept at most MAX_MODS map entries and MAX_STR characters per key or value. The
     * map builders below stop early or truncate strings so that encoding stays within these
     * limits.
     */
    private static final int MAX_STR = 64;

    /** Сервер → клиент: точные версии проверяемых модов и минимумы модов сборки
     *  + протокол TN-Net. */
    public record Hello(int protocol, Map<String, String> versions) implements CustomPacketPayload {
        public static final Type<Hello> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tnnet", "hello"));
        /**
         * LinkedHashMap keeps insertion order, so the client's reply lists ids in the order the
         * server sent them.
         */
        public static final StreamCodec<ByteBuf, Hello> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Hello::protocol,
            ByteBufCodecs.map(LinkedHashMap::new, ByteBufCodecs.stringUtf8(MAX_STR), ByteBufCodecs.stringUtf8(MAX_STR), MAX_MODS),
            Hello::versions, Hello::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Клиент → сервер: версии запрошенных модов + протокол. */
    public record HelloReply(int protocol, Map<String, String> versions) implements CustomPacketPayload {
        public static final Type<HelloReply> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tnnet", "hello_reply"));
        /**
         * Same wire shape as Hello; the client always sends protocol 1.
         */
        public static final StreamCodec<ByteBuf, HelloReply> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, HelloReply::protocol,
            ByteBufCodecs.map(LinkedHashMap::new, ByteBufCodecs.stringUtf8(MAX_STR), ByteBufCodecs.stringUtf8(MAX_STR), MAX_MODS),
            HelloReply::versions, HelloReply::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private Handshake() {}

    /**
     * Both payloads are registered for the configuration phase only: Hello travels toward the
     * client and HelloReply toward the server.
     */
    static void register() {
        TnPayloads.raw(r -> {
            r.configurationToClient(Hello.TYPE, Hello.CODEC, Handshake::onClientHello);
            r.configurationToServer(HelloReply.TYPE, HelloReply.CODEC, Handshake::onServerReply);
        });
    }

    /**
     * Дефолты зависимостей: servearms у клиента должен совпадать по версии с
     * серверным; если на сервере стоит serveconomy/serveauth без своего
     * «-visual», клиент обязан иметь этот «-visual» не ниже версии серверного мода.
     */
    static void applyModDefaults() {
        ModList ml = ModList.get();
        // If no mod list is available, this returns early and no defaults are added.
        if (ml == null) return;
        // Makes servearms an exact-match mod, so it appears in serverVersions and the client must
        // report the identical version string.
        if (ml.isLoaded("servearms")) TnHandshake.requireSameVersion("servearms");
        // A client minimum is added only when the server lacks the visual companion itself. The
        // minimum is the server's own core version; for example, serveconomy 1.4.0 requires
        // serveconomy_visual 1.4.0 or later. Nothing is added if that version is empty.
        if (ml.isLoaded("serveconomy") && !ml.isLoaded("serveconomy_visual")) {
            String core = version("serveconomy");
            if (!core.isEmpty()) TnHandshake.requireClientMod("serveconomy_visual", core);
        }
        if (ml.isLoaded("serveauth") && !ml.isLoaded("serveauth_visual")) {
            String auth = version("serveauth");
            if (!auth.isEmpty()) TnHandshake.requireClientMod("serveauth_visual", auth);
        }
    }

    /** Версия {@code have} удовлетворяет минимуму {@code min} (сравнение версий Maven;
     *  при ошибке сравнения — строгое равенство). */
    static boolean atLeast(String have, String min) {
        // A missing mod, which the client reports as an empty string, never satisfies a minimum.
        if (have == null || have.isEmpty()) return false;
        try {
            // Maven ordering parses numeric parts, so 1.10 counts as newer than 1.9, where plain
            // string order would say the opposite.
            return new DefaultArtifactVersion(have)
                    .compareTo(new DefaultArtifactVersion(min)) >= 0;
        } catch (Throwable ignored) {
            // If parsing or comparison throws, only an exact string match passes.
            return have.equals(min);
        }
    }

    static void onRegisterTasks(RegisterConfigurationTasksEvent e) {
        if (!ENABLED.on()) return;
        // The defaults are applied before the Task exists, so the minimums are in place when
        // helloVersions builds the Hello.
        applyModDefaults(); // Core сам даёт дефолты фирменных зависимостей
        e.register(new Task(e.getListener()));
    }

    /**
     * An absent mod yields an empty string, and callers treat that empty string as "not
     * installed".
     */
    static String version(String modId) {
        Optional<? extends ModContainer> c = ModList.get().getModContainerById(modId);
        return c.map(m -> m.getModInfo().getVersion().toString()).orElse("");
    }

    /** Клиент отвечает СВОИМИ версиями для тех id, о которых спросил сервер
     *  (пустая строка — мода нет). */
    private static void onClientHello(Hello h, IPayloadContext ctx) {
        Map<String, String> mine = new LinkedHashMap<>();
        // Only the keys of Hello are used. The server's values, whether exact versions or ">="
        // minimums, are ignored, and the client reports what it actually has installed.
        for (String id : h.versions().keySet()) {
            // Stops at MAX_MODS entries, and ids and versions are cut to MAX_STR characters so the
            // reply fits the codec limits.
            if (mine.size() >= MAX_MODS) break;
            String v = version(id);
            mine.put(id.length() > MAX_STR ? id.substring(0, MAX_STR) : id,
                     v.length() > MAX_STR ? v.substring(0, MAX_STR) : v);
        }
        // Protocol 1 is the only value onServerReply accepts.
        ctx.reply(new HelloReply(1, mine));
    }

    /** Сервер сверяет ответ клиента: протокол, точные версии и минимумы.
     *  Есть расхождения — отказ со списком, иначе конфигурация идёт дальше. */
    private static void onServerReply(HelloReply r, IPayloadContext ctx) {
        // Replies that arrive on anything other than a server configuration listener are ignored.
        if (!(ctx.listener() instanceof ServerConfigurationPacketListener l)) return;
        // Ответ пришёл — снимаем ожидание.
        if (PENDING.remove(l) == null) return; // таймаут уже выкинул
        List<String> problems = new ArrayList<>();
        if (r.protocol() != 1)
            problems.add("протокол TN-Net: у вас " + r.protocol() + ", на сервере 1");
        // 1) наши моды должны СОВПАСТЬ (сервер рассылает свои версии).
        for (Map.Entry<String, String> e : serverVersions().entrySet()) {
            // Exact versions are recomputed now rather than taken from what was sent. An id
            // missing from the reply counts as empty and is reported as absent, with the required
            // version shown.
            String theirs = r.versions().getOrDefault(e.getKey(), "");
            if (!e.getValue().equals(theirs))
                problems.add(e.getKey() + ": у вас " + (theirs.isEmpty() ? "нет" : theirs)
                    + ", нужно " + e.getValue());
        }
        // 2) моды сборки должны быть НЕ НИЖЕ минимума.
        for (Map.Entry<String, String> e : TnHandshake.clientMinimums().entrySet()) {
            String theirs = r.versions().getOrDefault(e.getKey(), "");
            // For example, with a minimum of 1.4.0, a client version of 1.3.9 fails, while 1.4.0
            // or 1.10 passes.
            if (!atLeast(theirs, e.getValue()))
                problems.add(e.getKey() + ": у вас " + (theirs.isEmpty() ? "нет" : theirs)
                    + ", нужно не ниже " + e.getValue());
        }
        // The player name falls back to "?" when the listener is not the concrete implementation;
        // it is used for the log line and the metrics name.
        String who = l instanceof ServerConfigurationPacketListenerImpl impl
            ? impl.getOwner().getName() : "?";
        if (!problems.isEmpty()) {
            TnLog.LOG.info("Handshake: refusing {}: {}", who, problems);
            // All problems are collected before disconnecting, so the player sees every mismatch
            // in one message.
            l.disconnect(Component.literal(MSG_UPDATE + "\n\n" + String.join("\n", problems)));
            return;
        }
        // Имя в метрике появляется сразу после успешной проверки.
        ConnStats s = NetMeter.stats(ctx.connection().channel());
        // stats returns null only when the connection has no channel.
        if (s != null) s.name = who;
        // Completing the task lets configuration continue. A client that never reaches this point
        // stays held until tick disconnects it.
        ctx.finishCurrentTask(Task.TYPE); // идём фазу дальше, к остальным задачам/ванилле
    }

    /** Версии сервера: {@link TnHandshake#checkedMods()} и их установленные версии —
     *  клиент обязан совпасть с ними точно. */
    static Map<String, String> serverVersions() {
        Map<String, String> m = new LinkedHashMap<>();
        // Only mods installed on the server are included, so a checked id that is absent here is
        // skipped and not required from the client.
        for (String id : TnHandshake.checkedMods()) {
            String v = version(id);
            if (!v.isEmpty()) m.put(id, v);
            // The cap is checked after each insertion, so the map never exceeds MAX_MODS entries.
            if (m.size() >= MAX_MODS) break;
        }
        return m;
    }

    /** Содержимое {@link Hello}: точные версии наших модов + минимумы модов сборки. */
    static Map<String, String> helloVersions() {
        // Starts from serverVersions, and putIfAbsent keeps an exact-match entry when the same id
        // also has a minimum. Minimums are sent prefixed, so 1.4.0 becomes ">=1.4.0", cut to
        // MAX_STR.
        Map<String, String> m = serverVersions();
        for (Map.Entry<String, String> e : TnHandshake.clientMinimums().entrySet()) {
            if (m.size() >= MAX_MODS) break;
            String v = ">=" + e.getValue();
            m.putIfAbsent(e.getKey(), v.length() > MAX_STR ? v.substring(0, MAX_STR) : v);
        }
        return m;
    }

    // ── таймаут ожидания HelloReply ────────────────────────────────────────
    // Конфигурации, которым отправлен Hello, и время отправки; через TIMEOUT
    // без ответа — disconnect.
    private static final Map<ServerConfigurationPacketListener, Long> PENDING =
        new java.util.concurrent.ConcurrentHashMap<>();

    /** Серверная задача: шлёт Hello и держит конфигурацию, пока клиент не ответит. */
    record Task(ServerConfigurationPacketListener listener) implements ICustomConfigurationTask {
        /**
         * onServerReply passes this same type to finishCurrentTask, so it must stay the value
         * returned by type().
         */
        static final ConfigurationTask.Type TYPE = new ConfigurationTask.Type("tnnet:handshake");

        @Override public void run(Consumer<CustomPacketPayload> sender) {
            // Клиент БЕЗ TN-Net не ответит на Hello — отказываем сразу
            // с понятной причиной.
            if (!listener.hasChannel(Hello.TYPE)) {
                TnLog.LOG.info("Handshake: client without TN-Net refused ({})",
                    listener instanceof ServerConfigurationPacketListenerImpl impl
                        ? impl.getOwner().getName() : "?");
                listener.disconnect(Component.literal(MSG_UPDATE));
                return;
            }
            // The timestamp is stored before sending, so a reply always finds its entry and tick
            // measures from the moment Hello goes out.
            PENDING.put(listener, System.currentTimeMillis());
            sender.accept(new Hello(1, helloVersions()));
        }
        @Override public ConfigurationTask.Type type() { return TYPE; }
    }

    /** Тик сервера: кто дольше TIMEOUT не ответил на Hello — disconnect с понятным текстом. */
    static void tick() {
        // Returns early when no client is waiting.
        if (PENDING.isEmpty()) return;
        long now = System.currentTimeMillis();
        // For example, a TIMEOUT of 30 gives a limit of 30000 ms.
        long max = TIMEOUT.getLong() * 1000L;
        // The entry set of the concurrent map can be iterated and trimmed while replies remove
        // their own entries at the same time.
        java.util.Iterator<Map.Entry<ServerConfigurationPacketListener, Long>> it =
            PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ServerConfigurationPacketListener, Long> e = it.next();
            ServerConfigurationPacketListener l = e.getKey();
            if (!l.isAcceptingMessages()) { // вышел сам — чистим
                it.remove();
                continue;
            }
            // The entry is removed before disconnecting, so a reply that races in afterwards finds
            // nothing in PENDING and is ignored.
            if (now - e.getValue() > max) {
                it.remove();
                l.disconnect(Component.literal(MSG_UPDATE
                    + "\n\n(клиент не ответил на проверку версии)"));
            }
        }
    }

}
