/*
 * Integration tests that run a server with joined clients and check the protocol layer end to end:
 * guards that drop malformed frames and rate-limit serverbound floods, the per-connection encode
 * context, HUD and row deltas over a real connection, the "/tnnet page proto" report, and the rate
 * bucket. register() declares the test channels once and registers some on a plain
 * PayloadRegistrar, wrapped in TnGuard by hand, and others through the event's registrar. Handlers
 * append to the shared got list, which each test clears and polls with until(). Settings changed
 * by a test are restored in finally blocks because the server is shared.
 */
package com.dralevio.tnnet.proto;

import static com.dralevio.tnnet.RunningMod.console;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevio.tnnet.RunningMod;
import com.dralevio.tnnet.api.TnMetrics;
import com.dralevio.tnnet.api.TnSettings;
import com.dralevio.tnnet.client.vehicle.VehicleInputPayload;
import com.dralevio.tnnet.codec.Rows;
import com.dralevio.tnnet.core.Budget;
import com.dralevio.tnnet.codec.TnChannel;
import com.dralevio.tnnet.codec.TnCodec;
import com.dralevio.tnnet.codec.TnCodecs;
import com.dralevio.tnnet.delta.LineDelta;
import com.dralevio.tnnet.delta.RowStream;

import host.ClientMain;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.PacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProtoJobsTest {
    /**
     * The record carries its own type, so one class serves several channels (UP, DOWN, CTX and the
     * bucket type).
     */
    record Msg(Type<Msg> t, String s) implements CustomPacketPayload {
        @Override public Type<Msg> type() { return t; }
    }

    /**
     * A payload under a foreign namespace with a plain StreamCodec, used to check that the event
     * registrar wraps a codec it did not declare.
     */
    record Snap(String text) implements CustomPacketPayload {
        static final Type<Snap> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("servearms", "drone_stat"));
        @Override public Type<Snap> type() { return TYPE; }
    }

    /**
     * On the sending side only frame is set; the decoder fills rows and leaves frame null.
     */
    record RowsMsg(List<String> rows, LineDelta.Frame frame) implements CustomPacketPayload {
        static final Type<RowsMsg> TYPE = ProtoJobsTest.type("rows");
        @Override public Type<RowsMsg> type() { return TYPE; }
    }

    /** A payload context of a flow on its own connection (a bucket per connection). */
    record Ctx(Connection connection, PacketFlow flow) implements IPayloadContext {
        /**
         * Each Ctx built this way gets a new Connection, so every run in the bucket test starts
         * with its own full bucket.
         */
        Ctx(PacketFlow flow) { this(new Connection(flow), flow); }
        @Override public PacketListener listener() { return null; }
        @Override public Player player() { return null; }
        @Override public void reply(CustomPacketPayload payload) { }
        @Override public void finishCurrentTask(ConfigurationTask.Type type) { }
    }

    /**
     * Type ids use the tnnet_test namespace; the bucket test relies on the path to form the
     * channel's setting key.
     */
    static <T extends CustomPacketPayload> Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("tnnet_test", path));
    }

    /** A declared channel: strings up to 64 bytes are written, the reader refuses more than 8. */
    static TnChannel<Msg> declare(String id, Type<Msg> t) {
        // The writer allows 64 bytes but the reader only 8, so "too long for the reader" encodes
        // fine and then fails to decode. A failed decode yields the Msg with text REJ, which
        // handlers must never receive.
        return TnCodecs.channel(id, 64, TnCodec.of((w, v) -> w.str(v.s(), 64), r -> new Msg(t, r.str(8))), new Msg(t, "REJ"));
    }

    static final Rows.Limits LIM = new Rows.Limits(64, 8, 64);
    static final Type<Msg> UP = type("guard_up"), DOWN = type("guard_down"), CTX = type("ctx");
    static TnChannel<Msg> upCh, downCh;
    static TnChannel<?> hudCh, rowsCh;
    /**
     * Handlers append from network and handler threads while the test thread polls, hence the
     * copy-on-write lists.
     */
    static final List<String> got = new CopyOnWriteArrayList<>();
    static final List<Object> encSeen = new CopyOnWriteArrayList<>(), decSeen = new CopyOnWriteArrayList<>(),
            handlerSeen = new CopyOnWriteArrayList<>();
    /**
     * One receiver shared by every decode on the rows channel, so its version carries from frame
     * to frame.
     */
    static final LineDelta.Receiver RCV = new LineDelta.Receiver();

    @BeforeAll
    static void register() throws Exception {
        // Ensures the server is running; the null check then skips declaring and registering the
        // channels a second time within this JVM.
        RunningMod.server();
        if (upCh != null) return;
        upCh = declare("tnnet_test:guard_up", UP);
        downCh = declare("tnnet_test:guard_down", DOWN);
        // A plain registrar: TnGuard alone guards these two.
        PayloadRegistrar plain = new PayloadRegistrar("1").optional();
        // The serverbound guard gets a rate of 5, which the flood test expects to let 10 to 15 of
        // 30 messages through.
        plain.playToServer(UP, upCh.stream(), TnGuard.server(upCh, 5, (p, c) -> got.add("up " + p.s())));
        // The clientbound guard takes no rate, and the tests expect clientbound frames never to be
        // rate-dropped.
        plain.playToClient(DOWN, downCh.stream(), TnGuard.client(downCh, (p, c) -> got.add("down " + p.s())));
        // The connection context as a codec and a network-thread handler see it.
        StreamCodec<ByteBuf, Msg> ctxCodec = StreamCodec.of((b, v) -> {
            encSeen.add(TnEncodeContext.current());
            b.writeInt(TnEncodeContext.state("tnnet_test:n", AtomicInteger::new).incrementAndGet());
        }, b -> {
            decSeen.add(TnEncodeContext.current());
            return new Msg(CTX, String.valueOf(b.readInt()));
        });
        // The handler runs on the network thread and records the context it sees, which the
        // context test expects to be null.
        plain.executesOn(HandlerThread.NETWORK).playToClient(CTX, ctxCodec, (p, c) -> {
            handlerSeen.add(TnEncodeContext.current());
            got.add("ctx " + p.s());
        });
        // Registered as another mod does, through the event's registrar.
        PayloadRegistrar guarded = new RegisterPayloadHandlersEvent().registrar("1").optional();
        StreamCodec<RegistryFriendlyByteBuf, Snap> snapCodec = StreamCodec.of((b, s) -> b.writeUtf(s.text()), b -> new Snap(b.readUtf()));
        guarded.playToClient(Snap.TYPE, snapCodec, (p, c) -> got.add("hud " + p.text()));
        // Looks up the codec that the event registrar registered for Snap and gets its TnChannel,
        // so the test can read bytesOut.
        hudCh = TnCodecs.ofStream(NetworkRegistry.get(ConnectionProtocol.PLAY, Snap.TYPE.id()).codec());
        // Frames are written from RowsMsg.frame and read through RCV with no resync callback; a
        // refused decode yields RowsMsg(null, null).
        rowsCh = TnCodecs.channel("tnnet_test:rows", 4096, TnCodec.of((w, v) -> RowStream.writeFrame(w, v.frame(), LIM),
                r -> new RowsMsg(RowStream.read(r, RCV, LIM, null), null)), new RowsMsg(null, null));
        guarded.playToClient(RowsMsg.TYPE, rowsCh.stream(), (p, c) -> got.add("rows " + p.rows()));
    }

    /**
     * Polls every 5 ms for up to 10 seconds and fails with the contents of got, to help diagnose a
     * timeout.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; got " + got);
            Thread.sleep(5);
        }
    }

    static ServerPlayer player(String name) throws Exception {
        return RunningMod.server().server.getPlayerList().getPlayerByName(name);
    }

    @Test
    void guardedRegistrationDropsMalformedFramesAndRateLimitsAFlood() throws Exception {
        // Gets the guard channel wrapped around the mod's own vehicle-input codec, to read its
        // counters.
        TnChannel<?> ch = TnCodecs.ofStream(NetworkRegistry.get(ConnectionProtocol.PLAY, VehicleInputPayload.TYPE.id()).codec());
        assertTrue(ch != null && ch.id.equals("tnnet:client_veh_in"), "the mod's own payload goes through the guard");
        ResourceLocation id = VehicleInputPayload.TYPE.id();
        // The rate setting key is "proto.rate." followed by the channel id with ":" replaced by
        // ".".
        console("/tnnet set proto.rate.tnnet.client_veh_in 5");
        ClientMain c = RunningMod.join("Flooder");
        try {
            long rej = ch.rejects.get(), drops = ch.rateDrops.get();
            long handled = TnMetrics.counter("client.inputs_dropped").get(); // the handler refuses entity 0
            // A lone 0xFF byte is malformed and must be counted as exactly one reject.
            c.net.sendRaw(id, new byte[]{(byte) 0xFF});
            for (int i = 0; i < 40; i++) c.net.sendRaw(id, new byte[10]);
            AtomicLong inputs = TnMetrics.counter("client.inputs_dropped");
            // Waits until each of the 40 well-formed frames has either been rate-dropped or
            // reached the handler, which counts it as a dropped input.
            until(() -> ch.rateDrops.get() - drops + inputs.get() - handled == 40);
            String page = console("/tnnet page proto");
            long dropped = ch.rateDrops.get() - drops;
            assertEquals(1, ch.rejects.get() - rej);
            // At a rate of 5 the bucket starts with 10 tokens, so at most 30 of 40 are dropped;
            // refill during the flood can let up to 10 more through.
            assertTrue(dropped >= 20 && dropped <= 30, "rate drops " + dropped);
            // The pause lets a late malformed frame show up in the handler count if it were to get
            // through.
            Thread.sleep(100);
            assertEquals(40 - dropped, inputs.get() - handled, "the malformed frame never reached the handler");
            // The page row shows decoded/rejects/rate drops for the channel.
            assertTrue(page.contains("tnnet:client_veh_in: " + ch.decoded.get() + "/" + ch.rejects.get() + "/" + ch.rateDrops.get()), page);
            assertTrue(page.contains("посл.: " + ch.lastReject), page);
            assertTrue(console("/tnnet flood").contains("violation Flooder: tnnet:client_veh_in: rate > 5/s"));
            // The malformed frame is recorded as a Budget event under the player's name, with the
            // reject reason.
            assertTrue(Budget.events().stream().anyMatch(e -> e.name().equals("Flooder")
                    && e.details().equals("tnnet:client_veh_in: malformed: " + ch.lastReject)));

            // With the rate limit off, all 40 new frames reach the handler, so the handled total
            // becomes 80 minus the earlier drops and the drop count stays still.
            console("/tnnet set proto.ratelimit 0");
            long drops2 = ch.rateDrops.get();
            for (int i = 0; i < 40; i++) c.net.sendRaw(id, new byte[10]);
            until(() -> inputs.get() - handled == 80 - dropped);
            assertEquals(drops2, ch.rateDrops.get());
        } finally {
            // Restores both rate settings so later tests run with limiting on.
            console("/tnnet set proto.ratelimit 1");
            console("/tnnet set proto.rate.tnnet.client_veh_in 40");
            c.console("disconnect");
        }
    }

    @Test
    void tnGuardDropsMalformedFramesBothWaysAndRateLimitsServerbound() throws Exception {
        ClientMain c = RunningMod.join("Guarded");
        try {
            got.clear();
            // This first message fails the server's 8-byte reader and must not reach the handler;
            // the 30 that follow fit.
            PacketDistributor.sendToServer(new Msg(UP, "too long for the reader"));
            for (int i = 0; i < 30; i++) PacketDistributor.sendToServer(new Msg(UP, "m" + i));
            until(() -> got.size() + upCh.rateDrops.get() == 30);
            Thread.sleep(100);
            long ups = got.stream().filter(s -> s.startsWith("up ")).count();
            // A bucket of 5 starting full lets 10 through at once and up to 5 more by refill;
            // every other valid message is counted as a drop.
            assertTrue(ups >= 10 && ups <= 15 && upCh.rateDrops.get() == 30 - ups, got + " drops " + upCh.rateDrops.get());
            assertFalse(got.contains("up REJ"));
            assertTrue(Budget.events().stream().anyMatch(e -> e.name().equals("Guarded")
                    && e.details().equals("tnnet_test:guard_up: malformed: " + upCh.lastReject)));

            ServerPlayer sp = player("Guarded");
            // The first message fails the client's reader and only "ok" is handled, so the
            // client-side reject count goes up by exactly one.
            PacketDistributor.sendToPlayer(sp, new Msg(DOWN, "too long for the reader"), new Msg(DOWN, "ok"));
            until(() -> got.contains("down ok"));
            assertEquals(1, downCh.rejects.get());
            assertEquals(1, got.stream().filter(s -> s.startsWith("down ")).count());
        } finally {
            c.console("disconnect");
        }
    }

    @Test
    void connectionContextIsSetForEveryEncodeAndDecodeKeepsStateAndIsClearedAfter() throws Exception {
        ClientMain c = RunningMod.join("Context");
        try {
            encSeen.clear();
            decSeen.clear();
            handlerSeen.clear();
            got.clear();
            ServerPlayer sp = player("Context");
            // Both messages carry empty text; the codec replaces it with the per-connection
            // counter.
            PacketDistributor.sendToPlayer(sp, new Msg(CTX, ""), new Msg(CTX, ""));
            until(() -> got.size() == 2);
            Channel server = sp.connection.getConnection().channel(), client = c.net.connection().channel();
            assertEquals(List.of("ctx 1", "ctx 2"), got, "per-connection state kept from frame to frame");
            // Encoding ran under the server's channel and decoding under the client's, once per
            // message.
            assertEquals(List.of(server, server), encSeen);
            assertEquals(List.of(client, client), decSeen);
            // Even on the network thread the handler sees no context, so the context is cleared
            // once decoding ends.
            assertEquals(Arrays.asList(null, null), handlerSeen);
            assertNull(TnEncodeContext.current());
        } finally {
            c.console("disconnect");
        }
    }

    @Test
    void hudPayloadOfAnotherModGoesWholeFirstThenAsDeltasUntilSwitchedOff() throws Exception {
        ClientMain c = RunningMod.join("Hud");
        try {
            got.clear();
            ServerPlayer sp = player("Hud");
            List<Long> sizes = new ArrayList<>();
            List<String> sent = new ArrayList<>();
            // Six sends; the fourth switches off the HUD delta and the fifth the general delta,
            // and the others run with both on.
            String[][] switches = {{}, {}, {}, {"proto.delta.hud"}, {"proto.delta"}, {}};
            for (String[] off : switches) {
                for (String s : off) TnSettings.set(s, 0);
                // Only d1's percentage and position change from send to send, so successive texts
                // differ by a few characters.
                String text = "drones: d1 " + (99 - sent.size()) + "% at " + (1.5 * sent.size()) + " | d2 90% | d3 90% | d4 90% | d5 90%";
                long before = hudCh.bytesOut.get();
                PacketDistributor.sendToPlayer(sp, new Snap(text));
                sent.add("hud " + text);
                until(() -> got.size() == sent.size());
                // The change in the channel's bytesOut is the size of the frame just sent.
                sizes.add(hudCh.bytesOut.get() - before);
                // Switches go back on right after their send, so the next send is compared with
                // deltas enabled.
                for (String s : off) TnSettings.set(s, 1);
            }
            assertEquals(sent, got);
            long full = sizes.get(0);
            assertTrue(full > 50 && sizes.get(1) < full / 4 && sizes.get(2) < full / 4, sizes.toString());
            // A 2-byte margin allows for the small length changes in d1's numbers from text to
            // text.
            assertTrue(sizes.get(3) >= full - 2 && sizes.get(4) >= full - 2, "whole frames when switched off: " + sizes);
            // After re-enabling, the sixth send is a delta on the whole fifth frame.
            assertTrue(sizes.get(5) < full / 4, sizes.toString());
        } finally {
            c.console("disconnect");
        }
    }

    @Test
    void lineDeltaRowsCrossTheConnectionWholeThenAsDeltas() throws Exception {
        ClientMain c = RunningMod.join("Rows");
        try {
            got.clear();
            ServerPlayer sp = player("Rows");
            // Gets the sender kept for this player and channel id; the check at the end shows the
            // same instance comes back.
            LineDelta.Sender sender = TnDeltaConfig.lines(sp, "tnnet_test:rows");
            // The second list changes Bob's score; the third drops Bob and appends Dan.
            List<List<String>> lists = List.of(List.of("1|Alice|100", "2|Bob|90", "3|Eve|80"),
                    List.of("1|Alice|100", "2|Bob|85", "3|Eve|80"), List.of("1|Alice|100", "3|Eve|80", "4|Dan|70"));
            List<Boolean> full = new ArrayList<>();
            for (List<String> l : lists) {
                // The global delta switch decides whether next may send a delta.
                LineDelta.Frame f = sender.next(l, TnDeltaConfig.ENABLED.on());
                full.add(f.isFull());
                PacketDistributor.sendToPlayer(sp, new RowsMsg(null, f));
            }
            until(() -> got.size() == 3);
            assertEquals(List.of(true, false, false), full);
            assertEquals(lists.stream().map(l -> "rows " + l).toList(), got);
            assertSame(sender, TnDeltaConfig.lines(sp, "tnnet_test:rows"));
        } finally {
            c.console("disconnect");
        }
    }

    @Test
    void protoPageShowsChannelCountSwitchesAndARowPerActiveChannel() throws Exception {
        // The active channel decodes one frame; the idle one never sees traffic.
        TnChannel<Msg> active = declare("tnnet_test:page_active", type("page_active"));
        declare("tnnet_test:page_idle", type("page_idle"));
        // A length prefix of 2 then "ok", which fits the reader's 8-byte cap.
        active.decode(Unpooled.wrappedBuffer(new byte[]{2, 'o', 'k'}));
        String page = console("/tnnet page proto");
        // The header reports the number of declared channels, which must equal
        // TnCodecs.all().size(), and the state of the rate-limit and delta switches.
        assertTrue(page.contains("Каналов с кодеком TN-Net: " + TnCodecs.all().size() + " | лимит частоты: ВКЛ | дельта: ВКЛ"), page);
        // One decode and no rejects or drops gives the row 1/0/0, with the remaining fields at
        // zero.
        assertTrue(page.contains("\ntnnet_test:page_active: 1/0/0 | 0 (0) | 0\n"), page);
        // A channel with no traffic gets no row.
        assertFalse(page.contains("tnnet_test:page_idle"), page);
        try {
            console("/tnnet set proto.ratelimit 0");
            console("/tnnet set proto.delta 0");
            assertTrue(console("/tnnet page proto").contains("| лимит частоты: ВЫКЛ | дельта: ВЫКЛ"));
        } finally {
            console("/tnnet set proto.ratelimit 1");
            console("/tnnet set proto.delta 1");
        }
    }

    @Test
    void guardBucketStartsFullCapsAtTwiceTheRateLimitsServerboundOnlyAndZeroMeansNoLimit() {
        Type<Msg> t = type("bucket");
        // The raw cast lets the channel's rejected value be passed to the handler as a Msg.
        @SuppressWarnings({"unchecked", "rawtypes"})
        TnChannel<Object> ch = (TnChannel) declare("tnnet_test:bucket_channel", t);
        // The limit is keyed by the payload type id, and applies to the channel declared under another id.
        TnGuardedRegistrar.limit(t.id().toString(), 5, -1);
        AtomicInteger n = new AtomicInteger();
        IPayloadHandler<Msg> h = (p, c) -> n.incrementAndGet();
        IPayloadHandler<Msg> toServer = TnGuardedRegistrar.guardForTest(t, ch, h, true, false);
        IPayloadHandler<Msg> toClient = TnGuardedRegistrar.guardForTest(t, ch, h, false, true);
        IPayloadHandler<Msg> both = TnGuardedRegistrar.guardForTest(t, ch, h, true, true);
        // The limit set under the type id has landed under the setting key built from the declared
        // channel's id.
        assertEquals(5, TnSettings.get("proto.rate.tnnet_test.bucket_channel"));
        Msg m = new Msg(t, "x");
        // Serverbound runs let 10 of 30 through, since the bucket starts full at twice the rate of
        // 5 and 30 calls take no time to refill it; clientbound runs are not limited, even on a
        // guard registered both ways.
        int[] expect = {10, 30, 30, 10};
        Object[][] runs = {{toServer, PacketFlow.SERVERBOUND}, {toClient, PacketFlow.CLIENTBOUND},
                {both, PacketFlow.CLIENTBOUND}, {both, PacketFlow.SERVERBOUND}};
        for (int i = 0; i < runs.length; i++) {
            @SuppressWarnings("unchecked") IPayloadHandler<Msg> g = (IPayloadHandler<Msg>) runs[i][0];
            Ctx ctx = new Ctx((PacketFlow) runs[i][1]);
            n.set(0);
            // The rejected value is given to the guard first and must not reach the handler, so it
            // is not counted in n.
            g.handle((Msg) ch.rejected, ctx);
            for (int k = 0; k < 30; k++) g.handle(m, ctx);
            assertEquals(expect[i], n.get(), "run " + i);
        }
        // Each of the two serverbound runs drops 20 of 30, giving 40.
        assertEquals(40, ch.rateDrops.get());
        try {
            // A rate of 0 turns the limit off, so all 30 serverbound calls reach the handler.
            TnSettings.set("proto.rate.tnnet_test.bucket_channel", 0);
            n.set(0);
            Ctx ctx = new Ctx(PacketFlow.SERVERBOUND);
            for (int k = 0; k < 30; k++) toServer.handle(m, ctx);
            assertEquals(30, n.get());
        } finally {
            TnSettings.set("proto.rate.tnnet_test.bucket_channel", 5);
        }
    }
}
