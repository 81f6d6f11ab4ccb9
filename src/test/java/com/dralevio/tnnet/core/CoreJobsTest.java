/*
 * Runs the mod's server end to end with real clients. Host clients come from `RunningMod.join`,
 * and extra `NetClient` connections capture their own chat. Commands go through the server
 * console. The tests cover the admin panel and its settings commands, per-channel metering, flood
 * throttling and kicking, ping, the version handshake and the API offered to modules. Clients and
 * the server run on other threads, so each step polls with `await` until the expected state
 * appears. Most settings a test changes are set back before it ends.
 */
package com.dralevio.tnnet.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevio.tnnet.RunningMod;
import com.dralevio.tnnet.api.TnAdmin;
import com.dralevio.tnnet.api.TnHandshake;
import com.dralevio.tnnet.api.TnMetrics;
import com.dralevio.tnnet.api.TnPayloads;
import com.dralevio.tnnet.api.TnSettings;
import com.dralevio.tnnet.api.TnThreads;

import host.ClientMain;
import host.net.NetClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** The core's jobs through the running mod: panel, metering, anti-flood, ping, version check, API. */
class CoreJobsTest {
    /** A client's chat lines. */
    static final class Chat implements Consumer<Component> {
        /**
         * Lines arrive from the client's side while the test thread polls them, hence a concurrent
         * list.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();
        @Override public void accept(Component c) { lines.add(c.getString()); }
        String text() { return String.join("\n", lines); }
    }

    /**
     * Polls every 20 ms for up to 15 s and then fails with an AssertionError that names what was
     * awaited.
     */
    static void await(BooleanSupplier cond, String what) throws InterruptedException {
        long until = System.currentTimeMillis() + 15_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out: " + what);
            Thread.sleep(20);
        }
    }

    static MinecraftServer server() throws Exception {
        return RunningMod.server().server;
    }

    /** Another client (a ClientMain must be running: it runs the client's main-thread work). */
    static NetClient connect(String name, Set<ResourceLocation> channels, Chat chat) throws Exception {
        // Connects to the port the running server's listener uses.
        return NetClient.connect(RunningMod.server().net.port(), name, null, channels, chat);
    }

    /**
     * Waits first for the client to reach play, then for the server's player list to hold the
     * name, and returns the server-side player.
     */
    static ServerPlayer joined(NetClient c, String name) throws Exception {
        await(() -> c.playListener() != null, name + " plays");
        MinecraftServer s = server();
        await(() -> s.getPlayerList().getPlayerByName(name) != null, name + " is on the server");
        return s.getPlayerList().getPlayerByName(name);
    }

    static String closedReason(NetClient c) throws Exception {
        // Waits for the connection to drop, then returns the reason text the client was given.
        await(() -> !c.isConnected(), "disconnect");
        return c.disconnectReason().getString();
    }

    static void bye(NetClient c) throws Exception {
        c.disconnect();
        // Waits for the close so the connection has ended before the test goes on.
        c.awaitClosed();
    }

    @Test
    void panelPagesSettingsFailuresAndAdminGate() throws Exception {
        // The host client stays joined for the whole test and leaves through its own console at
        // the end.
        ClientMain host = RunningMod.join("PanelHost");
        Chat admin = new Chat(), pan = new Chat();
        NetClient a = connect(RunningMod.ADMIN, null, admin), p = connect("Pan", null, pan);
        joined(a, RunningMod.ADMIN);
        joined(p, "Pan");
        // With no arguments the panel shows its overview page, checked here piece by piece in its
        // Russian text.
        String o = RunningMod.console("/tnnet");
        for (String s : List.of("TPS ", "MSPT ", "minecraft:overworld: ", "(без сжатия)", "Анти-флуд: ВКЛ",
                "[Ядро: трафик, пинг, проверка версии и анти-флуд]", "Страницы: ", "[Обзор] [Игроки]"))
            assertTrue(o.contains(s), s + " in " + o);
        assertTrue(RunningMod.console("/tnnet players name").contains("[Pan] пинг "));
        assertTrue(RunningMod.console("/tnnet player pan").contains("допуск за пинг x"));
        assertTrue(RunningMod.console("/tnnet channels in").contains("#keep_alive  "));
        assertTrue(RunningMod.console("/tnnet settings core.").contains("core.ping_interval_ticks"));
        assertTrue(RunningMod.console("/tnnet flood").contains("Полный журнал: logs/tnnet-flood.log"));
        assertTrue(RunningMod.console("/tnnet stats").contains("==== TN-Net: счётчики модулей ===="));
        String page = TnAdmin.pages().keySet().iterator().next();
        assertTrue(RunningMod.console("/tnnet page " + page).contains(TnAdmin.pages().get(page).titleRu()));

        // set: clamped, saved, echoed to ops only
        Path file = RunningMod.dir().resolve("config/tnnet/settings.properties");
        // 9 is above the maximum and is clamped to 4, which is then saved as "4.0" and echoed to
        // the op's chat.
        assertTrue(RunningMod.console("/tnnet set admin.level 9").contains("= 4 (admin.level)"));
        assertTrue(Files.readString(file).contains("\nadmin.level=4.0\n"));
        await(() -> admin.text().contains("[Server: [TN-Net] Уровень оператора для админ-панели TN-Net = 4"), "echo to op");
        // Level 2 is set back, so the op joined above and later tests keep admin rights.
        RunningMod.console("/tnnet set admin.level 2");
        // Toggling reports the new state and switches the live flag; the second toggle restores
        // it.
        assertTrue(RunningMod.console("/tnnet toggle flood.enabled").contains("= ВЫКЛ (flood.enabled)"));
        assertFalse(Budget.ENABLED.on());
        RunningMod.console("/tnnet toggle flood.enabled");
        // reload picks up a hand edit
        Files.writeString(file, Files.readString(file).replace("flood.kick_seconds=10.0", "flood.kick_seconds=7"));
        assertTrue(RunningMod.console("/tnnet reload").contains("настройки перечитаны"));
        assertEquals(7, Budget.KICK_SECONDS.getInt());
        TnSettings.set(Budget.KICK_SECONDS.id, Budget.KICK_SECONDS.def);

        // Unknown players, settings and pages get a message, not an error.
        assertTrue(RunningMod.console("/tnnet player Nobody").contains("Нет соединения с именем Nobody"));
        assertTrue(RunningMod.console("/tnnet set no.such 1").contains("Нет настройки no.such"));
        assertTrue(RunningMod.console("/tnnet toggle no.such").contains("Нет настройки no.such"));
        assertTrue(RunningMod.console("/tnnet page nope").contains("Нет страницы nope"));

        // A non-op gets the vanilla "Unknown command" and sees neither the panel nor any op echo.
        p.command("tnnet");
        a.command("tnnet players");
        await(() -> admin.text().contains("==== TN-Net: игроки"), "panel for the op");
        await(() -> pan.text().contains("Unknown command"), "refusal for a non-op");
        assertFalse(pan.text().contains("TN-Net: обзор") || pan.text().contains("[Server: "));
        bye(a);
        bye(p);
        host.console("disconnect");
    }

    @Test
    void meteringCountsBothDirectionsPerChannelAndKeepsClosedTotals() throws Exception {
        ClientMain c = RunningMod.join("Meter");
        // The stats are looked up by the server-side player.
        ConnStats s = NetMeter.stats(server().getPlayerList().getPlayerByName("Meter"));
        assertEquals("Meter", s.name);
        c.console("chat metered");
        // After one chat message the in and out rates have rolled above 0, and #chat has counted
        // exactly one inbound packet.
        await(() -> s.inPkRate > 0 && s.outPkRate > 0 && s.chan("#chat").inPk.get() == 1, "rates roll");
        for (String ch : List.of("#keep_alive", "tnnet:ping"))
            await(() -> s.chan(ch).inB.get() > 0 && s.chan(ch).outB.get() > 0, ch);
        // Channels from before the play phase are metered too.
        assertTrue(s.chan("#hello").inB.get() > 0 && s.chan("#login_finished").outB.get() > 0);
        assertTrue(s.chan("#system_chat").outPk.get() >= 1);
        // The global #chat total taken before the disconnect must stay the same after the
        // connection leaves `NetMeter.all`.
        long chat = NetMeter.global().get("#chat").inB.get();
        c.console("disconnect");
        await(() -> !NetMeter.all().contains(s), "closed");
        assertEquals(chat, NetMeter.global().get("#chat").inB.get());
        assertTrue(RunningMod.console("/tnnet channels in").contains("\n#chat  "));
    }

    @Test
    void floodIsThrottledJournaledAndKicked() throws Exception {
        TnSettings.set(Budget.KICK_SECONDS.id, 2);
        ClientMain c = RunningMod.join("Flooder");
        ConnStats s = NetMeter.stats(server().getPlayerList().getPlayerByName("Flooder"));
        c.console("flood 10000"); // ~140 KB: past two reads of at most 64 KB, so over the limit in 2 checks running
        String seen = "";
        // Polls the panel up to 200 times until the player shows as throttled or the client drops.
        for (int i = 0; i < 200 && c.isConnected() && !seen.contains("ОГРАНИЧЕН"); i++)
            seen = RunningMod.console("/tnnet players");
        assertTrue(seen.contains("[Flooder] пинг ") && seen.contains("  ОГРАНИЧЕН"), seen);
        String player = RunningMod.console("/tnnet player Flooder");
        assertTrue(player.contains("Анти-флуд: ограничений ") && player.contains("допуск за пинг x"), player);
        await(() -> !c.isConnected(), "kick");
        assertEquals("Отключено защитой TN-Net от флуда: слишком много пакетов.", c.net.disconnectReason().getString());
        // With KICK_SECONDS = 2 the kick follows at least two throttled seconds.
        assertTrue(s.throttleEvents >= 2);
        String flood = RunningMod.console("/tnnet flood");
        // The kick line appears both in the panel's journal and in the log file.
        assertTrue(flood.contains(" throttle Flooder: за секунду ") && flood.contains(" kick Flooder: сверх лимита 2 с подряд"), flood);
        String log = Files.readString(FMLPaths.GAMEDIR.get().resolve("logs/tnnet-flood.log"));
        assertTrue(log.contains(" kick Flooder: сверх лимита 2 с подряд"));
        c.console("disconnect");
        TnSettings.set(Budget.KICK_SECONDS.id, Budget.KICK_SECONDS.def);
    }

    @Test
    void pingIsMeasuredShownAndStopsWhenOff() throws Exception {
        ClientMain c = RunningMod.join("Pinger");
        ConnStats s = NetMeter.stats(server().getPlayerList().getPlayerByName("Pinger"));
        // The RTT stays below 0 until the first ping echo is measured.
        await(() -> s.rttMs >= 0, "a ping sample");
        assertTrue(RunningMod.console("/tnnet players").matches("(?s).*\\[Pinger\\] пинг \\d+ мс.*"));
        RunningMod.console("/tnnet toggle core.ping_enabled");
        RunningMod.console("step 10");
        // The count is taken after `step 10`, once ping is off.
        long sent = s.chan("tnnet:ping").outPk.get();
        RunningMod.console("step " + 3 * PingService.INTERVAL.getInt());
        // Three whole ping intervals pass without another ping being sent.
        assertEquals(sent, s.chan("tnnet:ping").outPk.get());
        RunningMod.console("/tnnet toggle core.ping_enabled");
        // Turning ping back on makes pings resume.
        await(() -> s.chan("tnnet:ping").outPk.get() > sent, "pings again");
        c.console("disconnect");
    }

    @Test
    void versionCheckRefusesWithReasonsAndHonoursTimeoutAndSwitch() throws Exception {
        // The host has the same mods and versions, so it joins.
        ClientMain host = RunningMod.join("Same");  // same mods and versions: joins
        // A client that offers every registered channel except the tnnet ones is refused with the
        // update message.
        Set<ResourceLocation> noMod = NetworkRegistry.channels().stream().map(NetworkRegistry.ChannelInfo::id)
                .filter(id -> !id.getNamespace().equals("tnnet")).collect(Collectors.toSet());
        assertEquals(Handshake.MSG_UPDATE, closedReason(connect("NoMod", noMod, null)));

        // A required client mod the client lacks is named in the reason with its minimum version;
        // the requirement is removed in `finally` so it cannot leak.
        TnHandshake.requireClientMod("tntest_visual", "1.4.0");
        try {
            assertEquals(Handshake.MSG_UPDATE + "\n\ntntest_visual: у вас нет, нужно не ниже 1.4.0",
                    closedReason(connect("Old", null, null)));
        } finally {
            TnHandshake.clientMinimums().remove("tntest_visual");
        }

        TnSettings.set(Handshake.TIMEOUT.id, 5);
        // The clients ignore `tnnet:hello`, so "Mute" never answers, and a 5 s timeout applies to
        // it.
        NetClient.IGNORED.add("tnnet:hello");
        try {
            NetClient mute = connect("Mute", null, null);
            // a configuration-phase refusal with the loader's keys gets the Russian text above it
            for (String key : List.of("multiplayer.disconnect.incompatible", "neoforge.network.negotiation.failure")) {
                // The two keys differ in length, so each pass uses a different player name.
                String name = "Held" + key.length();
                NetClient held = connect(name, null, null);
                ServerConfigurationPacketListenerImpl cfg = null;
                long until = System.currentTimeMillis() + 15_000;
                while (cfg == null && System.currentTimeMillis() < until) {
                    for (var conn : RunningMod.server().net.connections())
                        if (conn.getPacketListener() instanceof ServerConfigurationPacketListenerImpl l
                                && l.getOwner().getName().equals(name) && l.currentTaskType() != null) cfg = l;
                    Thread.sleep(20);
                }
                // The lambda needs an effectively final copy of the listener found by the loop.
                ServerConfigurationPacketListenerImpl heldCfg = cfg;
                server().submit(() -> heldCfg.disconnect(Component.translatable(key, "1.0"))).get();
                String r = closedReason(held);
                assertTrue(r.startsWith("Ваша сборка устарела или в ней нет мода TN-Net.\n") && r.endsWith("\n\n" + key + " (1.0)"), r);
            }
            // Timed from here, after the two held cases, so the 8 s bound covers only what is left
            // of Mute's wait.
            long t0 = System.currentTimeMillis();
            assertEquals(Handshake.MSG_UPDATE + "\n\n(клиент не ответил на проверку версии)", closedReason(mute));
            assertTrue(System.currentTimeMillis() - t0 < 8000);
        } finally {
            NetClient.IGNORED.clear();
            TnSettings.set(Handshake.TIMEOUT.id, Handshake.TIMEOUT.def);
        }

        // With the handshake turned off, a client without the mod joins.
        TnSettings.set(Handshake.ENABLED.id, 0);
        try {
            NetClient in = connect("NoModIn2", noMod, null);
            joined(in, "NoModIn2");
            bye(in);
        } finally {
            TnSettings.set(Handshake.ENABLED.id, 1);
        }
        host.console("disconnect");
    }

    @Test
    void coreApiForModules() throws Exception {
        ClientMain host = RunningMod.join("ApiHost");
        Chat admin = new Chat(), pan = new Chat();
        NetClient a = connect(RunningMod.ADMIN, null, admin), p = connect("Pan2", null, pan);
        ServerPlayer op = joined(a, RunningMod.ADMIN);
        joined(p, "Pan2");
        op.setPermissionLevel(2);
        // At level 2 the op counts as admin while `admin.level` is 2, but not once it is 3; both
        // the player and a command source are checked.
        assertTrue(TnAdmin.isAdmin(op) && TnAdmin.isAdmin(op.createCommandSourceStack()));
        TnSettings.set("admin.level", 3);
        assertFalse(TnAdmin.isAdmin(op) || TnAdmin.isAdmin(op.createCommandSourceStack()));
        TnSettings.set("admin.level", 2);
        op.setPermissionLevel(4);

        MinecraftServer s = server();
        // The note is sent on the server thread; it reaches the op but not Pan2.
        s.submit(() -> TnAdmin.notifyAdmins(s, Component.literal("api-note"))).get();
        await(() -> admin.lines.contains("api-note"), "note to the op");
        // Pan2 first gets a line of its own, which proves its chat is live before its lack of the
        // note is checked.
        p.command("tnnet-not-a-command");
        await(() -> !pan.lines.isEmpty(), "Pan2's chat is live");
        assertFalse(pan.lines.contains("api-note"));

        TnMetrics.counter("test.api").addAndGet(3);
        assertTrue(RunningMod.console("/tnnet stats").contains("\ntest.api = 3\n"));
        // The per-player rates are polled until they have rolled above 0.
        await(() -> TnMetrics.inPacketsPerSec(op) > 0 && TnMetrics.outBytesPerSec(op) > 0, "per-player rates");
        assertTrue(TnMetrics.outBytesTotal(op) > 0 && TnMetrics.outPacketsPerSec(op) > 0 && TnMetrics.inBytesPerSec(op) > 0);

        CompletableFuture<String> thread = new CompletableFuture<>();
        // `runOnMain` runs the task on the thread named "Server thread".
        TnThreads.runOnMain(() -> thread.complete(Thread.currentThread().getName()));
        assertEquals("Server thread", thread.get(5, TimeUnit.SECONDS));
        // `TnPayloads.raw` called while the server runs throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> TnPayloads.raw(r -> { }));
        bye(a);
        bye(p);
        host.console("disconnect");
    }
}
