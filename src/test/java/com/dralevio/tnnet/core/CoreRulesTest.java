/*
 * Checks the rules the core's jobs rest on, mostly without real clients. These include loading,
 * saving, clamping and formatting settings, and how NetMeter names a channel. They also cover ping
 * smoothing and stale echoes, the handshake's version compare with its caps, and the panel's sort
 * orders and row caps. Packets go through `NetworkRegistry.handle` on Netty embedded channels, and
 * replies are read from the outbound queue. Rates are set and commands run in one server-thread
 * task.
 */
package com.dralevio.tnnet.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevio.tnnet.RunningMod;
import com.dralevio.tnnet.api.TnHandshake;
import com.dralevio.tnnet.api.TnSetting;
import com.dralevio.tnnet.api.TnSettings;

import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the core's jobs rest on. */
class CoreRulesTest {
    @TempDir
    Path tmp;

    @Test
    void settingsLoadSaveClampNaNFlagsFormatAndComments() throws Exception {
        Path running = RunningMod.dir().resolve("config/tnnet/settings.properties");
        // The checks below use 1 as the minimum, 10 as the maximum and 5 as the default.
        TnSetting num = TnSettings.register("test.num", "Тест число", 1, 10, 5, 0.5);
        TnSetting whole = TnSettings.register("test.whole", "Тест целое", 0, 100, 3, 1);
        TnSetting flag = TnSettings.flag("test.flag", "Тест флаг", false);
        Path f = tmp.resolve("settings.properties");
        // 99 is clamped to 10 and the flag turns on, "abc" cannot be parsed so the default 3
        // stays, and the unknown key is kept.
        Files.writeString(f, "test.num=99\ntest.flag=true\ntest.whole=abc\nunknown.key=7\n");
        try {
            TnSettings.load(f);
            assertEquals(10, num.get());
            assertTrue(flag.on());
            assertEquals(3, whole.get());
            // NaN falls back to the default 5, and -3 is clamped up to the minimum 1.
            TnSettings.set("test.num", Double.NaN);
            assertEquals(5, num.get());
            TnSettings.set("test.num", -3);
            assertEquals(1, num.get());
            TnSettings.set("test.num", 2.25);
            // A fractional value is shown as it is, and a whole number with no decimals.
            assertEquals("2.25", num.format());
            assertEquals("3", whole.format());
            TnSettings.set("test.flag", 0);
            assertEquals("ВЫКЛ", flag.format());
            // A flag stores any non-zero value as 1.
            TnSettings.set("test.flag", 5);
            assertEquals(1, flag.get());
            assertEquals("ВКЛ", flag.format());
            TnSettings.set("test.flag", 0);
            // Setting an unknown id returns false.
            assertFalse(TnSettings.set("test.none", 1));

            String saved = Files.readString(f);
            assertTrue(saved.startsWith("# TN-Net settings."));
            // Each saved setting has a comment line above it with its label, range and default.
            assertTrue(saved.contains("\n# Тест число [1.0..10.0, по умолч. 5.0]\ntest.num=2.25\n"), saved);
            assertTrue(saved.contains("\n# Тест флаг [0/1, по умолч. 0]\ntest.flag=0\n"));
            // A whole setting is still saved as "3.0", and the unknown key survives the save.
            assertTrue(saved.contains("\ntest.whole=3.0\n") && saved.contains("\nunknown.key=7\n"));

            Files.writeString(f, "test.num=4\n");
            TnSettings.reload();
            assertEquals(4, num.get());
            // The flag is missing from the new file, so reload puts it back to its default, off.
            assertFalse(flag.on());

            // "é" becomes a single Latin-1 byte, which is not valid UTF-8, so the file can only be
            // read in part.
            byte[] latin = "test.num=6\n# réglé\ntest.flag=1\n".getBytes(StandardCharsets.ISO_8859_1);
            Files.write(f, latin);
            TnSettings.reload();
            TnSettings.set("test.whole", 9);
            // The partly read file leaves the previous value 4 in place.
            assertEquals(4, num.get(), "a file read in part is not used");
            // A later set must not overwrite the file either.
            assertArrayEquals(latin, Files.readAllBytes(f), "nor rewritten");
        } finally {
            // Points the settings back at the running server's file.
            TnSettings.load(running);
        }
    }

    @Test
    void channelOfNamesPayloadsByIdAndVanillaByPath() {
        // A custom payload is named by its id in both directions, and a vanilla packet by '#' plus
        // its path.
        assertEquals("tnnet:ping", NetMeter.channelOf(new ServerboundCustomPayloadPacket(new PingService.Ping(1))));
        assertEquals("tnnet:ping", NetMeter.channelOf(new ClientboundCustomPayloadPacket(new PingService.Ping(1))));
        assertEquals("#chat", NetMeter.channelOf(new ServerboundChatPacket("hi")));
        assertTrue(NetMeter.INTERACTIONS.contains("#chat"));
        Packet<PacketListener> other = new Packet<>() {
            @Override public PacketType<? extends Packet<PacketListener>> type() {
                return new PacketType<>(PacketFlow.SERVERBOUND, ResourceLocation.fromNamespaceAndPath("othermod", "thing"));
            }
            @Override public void handle(PacketListener l) { }
        };
        // A packet type outside minecraft keeps its full namespace:path.
        assertEquals("othermod:thing", NetMeter.channelOf(other));
    }

    /** A connection on an embedded channel and a listener of one phase and side. */
    static Connection connection(EmbeddedChannel ch) {
        Connection c = new Connection(PacketFlow.SERVERBOUND);
        // Installed as "packet_handler" so the reply to a handshake can be read back with
        // `readOutbound`.
        ch.pipeline().addLast("packet_handler", c);
        return c;
    }

    static PacketListener listener(PacketFlow flow, ConnectionProtocol protocol) {
        // Only flow and protocol matter to these tests; the other members do nothing.
        return new PacketListener() {
            @Override public PacketFlow flow() { return flow; }
            @Override public ConnectionProtocol protocol() { return protocol; }
            @Override public void onDisconnect(Component reason) { }
            @Override public boolean isAcceptingMessages() { return true; }
        };
    }

    static void receive(Connection c, PacketListener l, CustomPacketPayload p) {
        // `Runnable::run` runs the handler inline on the test thread.
        NetworkRegistry.handle(c, l, p, Runnable::run, null);
    }

    @Test
    void pingSmoothingAndStaleEcho() throws Exception {
        RunningMod.server();
        EmbeddedChannel ch = new EmbeddedChannel();
        Connection c = connection(ch);
        PacketListener server = listener(PacketFlow.SERVERBOUND, ConnectionProtocol.PLAY);
        ConnStats s = NetMeter.stats(ch);
        // Ping 7 is treated as sent 40 ms ago, so its echo becomes the first sample unchanged and
        // clears the send time.
        s.pingSeq = 7;
        s.pingSentNanos = System.nanoTime() - 40_000_000L;
        receive(c, server, new PingService.Ping(7));
        int first = s.rttMs;
        assertTrue(first >= 40 && first < 1000, "first sample as is: " + first);
        assertEquals(0, s.pingSentNanos);
        // A second echo of 7 finds no ping in flight and changes nothing.
        receive(c, server, new PingService.Ping(7)); // a duplicate echo
        assertEquals(first, s.rttMs);

        s.pingSeq = 8;
        s.pingSentNanos = System.nanoTime() - 400_000_000L;
        // An echo of 7 while ping 8 is in flight is ignored, and ping 8 stays in flight.
        receive(c, server, new PingService.Ping(7)); // an echo of an older ping
        assertEquals(first, s.rttMs);
        assertTrue(s.pingSentNanos != 0);
        receive(c, server, new PingService.Ping(8));
        // A new sample is blended as 3/4 old plus 1/4 new; with a first sample of 40 and a new one
        // of 400, (120 + 400) / 4 gives 130.
        assertTrue(s.rttMs >= (first * 3 + 400) / 4 && s.rttMs < (first * 3 + 1400) / 4, "3/4 old + 1/4 new: " + s.rttMs);

        s.pingSeq = 9;
        // -1 means no sample, so the 60 s sample is taken as it is, capped at 30000.
        s.rttMs = -1;
        s.pingSentNanos = System.nanoTime() - 60_000_000_000L;
        receive(c, server, new PingService.Ping(9));
        assertEquals(30000, s.rttMs);
        ch.close();
    }

    @Test
    void handshakeAtLeastMavenOrderAndCaps() throws Exception {
        // Parts compare as numbers (1.10 beats 1.9), a missing part counts as 0, a qualifier such
        // as SNAPSHOT ranks below the release, and an empty or null version never satisfies.
        assertTrue(Handshake.atLeast("1.10", "1.9"));
        assertTrue(Handshake.atLeast("1.4.0", "1.4"));
        assertFalse(Handshake.atLeast("1.3.9", "1.4.0"));
        assertFalse(Handshake.atLeast("1.4.0-SNAPSHOT", "1.4.0"));
        assertFalse(Handshake.atLeast("", "0"));
        assertFalse(Handshake.atLeast(null, "0"));

        RunningMod.server();
        String longV = "1." + "9".repeat(80);
        // 40 requirements on top of tnnet, each with an 82-character version.
        for (int i = 0; i < 40; i++) TnHandshake.requireClientMod("cap" + i, longV);
        try {
            Map<String, String> hello = Handshake.helloVersions();
            // The hello lists at most 32 mods; each required version goes as ">=" plus its first
            // 62 characters.
            assertEquals(32, hello.size());
            assertEquals("1.0.0", hello.get("tnnet"));
            for (Map.Entry<String, String> e : hello.entrySet())
                if (!e.getKey().equals("tnnet")) assertEquals(">=" + longV.substring(0, 62), e.getValue());
        } finally {
            for (int i = 0; i < 40; i++) TnHandshake.clientMinimums().remove("cap" + i);
        }

        // The client answers at most 32 ids, each id and version cut to 64 characters.
        EmbeddedChannel ch = new EmbeddedChannel();
        Connection c = connection(ch);
        // Tells the connection that the peer takes HelloReply, so the client side may send it.
        c.setRemoteChannels(Map.of(Handshake.HelloReply.TYPE.id(), "1"));
        Map<String, String> asked = new LinkedHashMap<>();
        asked.put("tnnet", "1.0.0");
        // Forty extra ids of 81 or more characters, which test the reply's count cap and id cap.
        for (int i = 0; i < 40; i++) asked.put(i + "x".repeat(80), "1");
        receive(c, listener(PacketFlow.CLIENTBOUND, ConnectionProtocol.CONFIGURATION), new Handshake.Hello(1, asked));
        // Runs the queued tasks so the reply reaches the channel's outbound queue.
        ch.runPendingTasks();
        ServerboundCustomPayloadPacket sent = ch.readOutbound();
        Handshake.HelloReply reply = (Handshake.HelloReply) sent.payload();
        assertEquals(1, reply.protocol());
        assertEquals(32, reply.versions().size());
        assertEquals("1.0.0", reply.versions().get("tnnet"));
        assertTrue(reply.versions().containsKey(("0" + "x".repeat(80)).substring(0, 64)));
        ch.close();
    }

    /**
     * Sets rates and runs a console command in one server-thread task, so the once-a-second roll
     * (which runs on that thread too) cannot overwrite the rates in between.
     */
    static String withRates(Runnable rates, String cmd) throws Exception {
        MinecraftServer s = RunningMod.server().server;
        return s.submit(() -> {
            rates.run();
            StringBuilder out = new StringBuilder();
            // Console output is captured for this one command, and `finally` restores printing to
            // stdout.
            s.setConsole(l -> out.append(l).append('\n'));
            try {
                s.runConsoleCommand(cmd);
            } finally {
                s.setConsole(System.out::println);
            }
            return out.toString();
        }).get();
    }

    @Test
    void panelSortsAndCaps() throws Exception {
        RunningMod.server();
        List<EmbeddedChannel> chs = new ArrayList<>();
        List<ConnStats> conns = new ArrayList<>();
        try {
            // 75 fake connections, srt00 to srt74; every fifth one has no ping sample (-1).
            for (int i = 0; i < 75; i++) {
                EmbeddedChannel ch = new EmbeddedChannel();
                chs.add(ch);
                ConnStats s = NetMeter.stats(ch);
                conns.add(s);
                s.name = String.format("srt%02d", i);
                s.rttMs = i % 5 == 0 ? -1 : i;
            }
            // In rates rise with the index and out rates fall.
            Runnable rates = () -> {
                for (int i = 0; i < 75; i++) {
                    conns.get(i).inBRate = i;
                    conns.get(i).outBRate = 74 - i;
                }
            };
            int all = NetMeter.all().size();
            String in = withRates(rates, "/tnnet players in");
            // Only 60 rows are shown, and the rest are counted; sorted by in, srt74 comes first
            // and srt15 is the 60th.
            assertTrue(in.contains("игроки (" + all + "), сортировка: in") && in.contains("\n... и ещё " + (all - 60) + "\n"));
            assertTrue(in.indexOf("[srt74]") < in.indexOf("[srt73]") && in.contains("[srt15]") && !in.contains("[srt14]"));
            String out = withRates(rates, "/tnnet players");
            // The default sort is by out rate, so srt00 (74) comes first and srt59 is last.
            assertTrue(out.indexOf("[srt00]") < out.indexOf("[srt01]") && out.contains("[srt59]") && !out.contains("[srt60]"));
            String ping = withRates(rates, "/tnnet players ping");
            // Connections without a sample sort last, so srt70 (-1) is not among those shown.
            assertTrue(ping.indexOf("[srt74]") < ping.indexOf("[srt73]") && !ping.contains("[srt70]"), ping);
            String name = withRates(rates, "/tnnet players name");
            // Names sort as text, so srt01 comes before srt10.
            assertTrue(name.indexOf("[srt00]") < name.indexOf("[srt01]") && name.indexOf("[srt01]") < name.indexOf("[srt10]"));

            ConnStats big = conns.get(0);
            big.name = "chanbig";
            // 40 channels on one connection; out rates rise with the index and in rates fall.
            Runnable chanRates = () -> {
                for (int i = 0; i < 40; i++) {
                    ChanCounter cc = big.chan(String.format("cap:c%02d", i));
                    cc.outBRate = 1000 + i;
                    cc.inBRate = 1000 + 40 - i;
                    cc.outB.set(i);
                }
            };
            String player = withRates(chanRates, "/tnnet player chanbig");
            // A player's page shows 25 channels by out rate, c39 down to c15.
            assertEquals(25, player.lines().filter(l -> l.startsWith("cap:c")).count());
            assertTrue(player.contains("\ncap:c39  ") && player.contains("\ncap:c15  ") && !player.contains("\ncap:c14  "));
            List<String> rows = withRates(chanRates, "/tnnet channels").lines().filter(l -> l.startsWith("cap:c")).toList();
            // The channel list shows 30 rows: by out rate c39 down to c10, by in rate c00 up to
            // c29.
            assertEquals(30, rows.size());
            assertTrue(rows.get(0).startsWith("cap:c39  ") && rows.get(29).startsWith("cap:c10  "));
            List<String> inRows = withRates(chanRates, "/tnnet channels in").lines().filter(l -> l.startsWith("cap:c")).toList();
            assertTrue(inRows.get(0).startsWith("cap:c00  ") && inRows.get(29).startsWith("cap:c29  "));
        } finally {
            // The fake connections are closed once the test ends.
            for (EmbeddedChannel ch : chs) ch.close();
        }
    }
}
