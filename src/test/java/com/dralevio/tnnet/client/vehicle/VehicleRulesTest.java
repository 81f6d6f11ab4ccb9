/*
 * Checks, without a connected client, the rules the client jobs rest on. The three payloads are
 * round-tripped through their codecs and fed bad bytes. NcSettings overrides are set and cleared,
 * VehicleServer's private rate check is called by reflection, and stored input is read at ticks
 * around its staleness limit. Authority is checked for vehicles on a server level and on a client
 * level.
 */
package com.dralevio.tnnet.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevio.tnnet.RunningMod;
import com.dralevio.tnnet.client.TestVehicle;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The rules under the client jobs: the three payload codecs, setting overrides, the input bucket and staleness, authority. */
class VehicleRulesTest {
    private static FriendlyByteBuf buf() { return new FriendlyByteBuf(Unpooled.buffer()); }

    /**
     * Encodes into a new buffer and decodes from the same one, so the result shows what survives
     * the wire format.
     */
    private static <T> T roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T value) {
        FriendlyByteBuf b = buf();
        codec.encode(b, value);
        return codec.decode(b);
    }

    @Test
    void inputPayloadQuantizesMasksAndRefuses() {
        TnVehicleInput in = new TnVehicleInput(70000, 0.5F, -2F, Float.NaN, 1F, 0x1_0003, true, 200F, -45.678F);
        VehicleInputPayload p = roundTrip(VehicleInputPayload.CODEC, new VehicleInputPayload(7, in));
        assertEquals(7, p.entityId());
        assertEquals(in.quantized(), p.input());
        // Worked result: 70000 - 65536 = 4464, 0.5 becomes 64/127 on a signed-byte axis, -2 clamps
        // to -1, NaN becomes 0, 0x1_0003 keeps only 3, 200 clamps to 180, and -45.678 rounds to
        // -45.68.
        assertEquals(new TnVehicleInput(4464, 64 / 127F, -1F, 0F, 1F, 3, true, 180F, -45.68F), p.input());
        assertEquals(-1F, TnVehicleInput.axis((byte) -128));

        FriendlyByteBuf aim = buf(); // a sender's aim angles beyond the limits are clamped
        // The fields are written by hand so that the aim values can be larger than the encoder
        // would send; 30000 and -30000 come back clamped to 180 and -90.
        aim.writeVarInt(1).writeShort(1).writeInt(0).writeShort(0).writeByte(1).writeShort(30000).writeShort(-30000);
        TnVehicleInput a = VehicleInputPayload.CODEC.decode(aim).input();
        assertEquals(180F, a.aimYaw());
        assertEquals(-90F, a.aimPitch());

        FriendlyByteBuf big = buf();
        big.writeBytes(new byte[VehicleInputPayload.MAX_BYTES + 1]);
        assertThrows(DecoderException.class, () -> VehicleInputPayload.CODEC.decode(big));
        FriendlyByteBuf neg = buf();
        // A negative first varint is refused even when enough bytes follow it.
        neg.writeVarInt(-1).writeBytes(new byte[9]);
        assertThrows(DecoderException.class, () -> VehicleInputPayload.CODEC.decode(neg));
    }

    @Test
    void statePayloadMasksClampsAndRefuses() {
        VehicleStatePayload s = roundTrip(VehicleStatePayload.CODEC,
                new VehicleStatePayload(3, true, 70000, 1.5, -2, 3, 250F, Float.NaN, -0.5F, 10F, Float.POSITIVE_INFINITY, 5F));
        // The seq wraps from 70000 to 4464 as in the input payload, 250 clamps to 100, and the NaN
        // and infinite values read back as 0.
        assertEquals(new VehicleStatePayload(3, true, 4464, 1.5, -2, 3, 100F, 0F, -0.5F, 0F, 0F, 0F), s);
        VehicleStatePayload noAck = roundTrip(VehicleStatePayload.CODEC,
                new VehicleStatePayload(3, false, VehicleStatePayload.NO_ACK, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        assertEquals(VehicleStatePayload.NO_ACK, noAck.ackSeq());
        assertFalse(noAck.onGround());

        FriendlyByteBuf far = buf();
        // The encoder writes a coordinate of 3.0e7 without complaint; only the decoder refuses it.
        VehicleStatePayload.CODEC.encode(far, new VehicleStatePayload(3, false, -1, 3.0e7, 0, 0, 0, 0, 0, 0, 0, 0));
        assertThrows(DecoderException.class, () -> VehicleStatePayload.CODEC.decode(far));
        FriendlyByteBuf big = buf();
        big.writeBytes(new byte[VehicleStatePayload.MAX_BYTES + 1]);
        assertThrows(DecoderException.class, () -> VehicleStatePayload.CODEC.decode(big));
    }

    @Test
    void settingsPayloadCapsAndRefusesCounts() {
        List<String> ids = new java.util.ArrayList<>();
        for (int i = 0; i < 70; i++) ids.add("client.x" + i);
        // 70 entries are written, but only MAX_ENTRIES come back.
        SettingsSyncPayload p = roundTrip(SettingsSyncPayload.CODEC, new SettingsSyncPayload(ids, new double[70]));
        assertEquals(SettingsSyncPayload.MAX_ENTRIES, p.ids().size());
        SettingsSyncPayload cur = roundTrip(SettingsSyncPayload.CODEC, SettingsSyncPayload.current());
        assertEquals(NcSettings.all().size(), cur.ids().size());
        assertEquals(NcSettings.SNAP.setting.get(), cur.values()[cur.ids().indexOf("client.smooth.snap")]);

        FriendlyByteBuf many = buf();
        // A count one over MAX_ENTRIES is refused even though no entries follow it.
        many.writeVarInt(SettingsSyncPayload.MAX_ENTRIES + 1);
        assertThrows(DecoderException.class, () -> SettingsSyncPayload.CODEC.decode(many));
    }

    @Test
    void overridesClampClearAndReplace() {
        try {
            // 300, 0.2 and 5 read back as 256, 1 and 1, so SNAP is clamped to 1 through 256 and
            // SMOOTH to at most 1.
            NcSettings.SNAP.setOverride(300);
            assertEquals(256.0, NcSettings.SNAP.get());
            NcSettings.SNAP.setOverride(0.2);
            assertEquals(1.0, NcSettings.SNAP.get());
            NcSettings.SMOOTH.setOverride(5);
            assertEquals(1.0, NcSettings.SMOOTH.get());
            NcSettings.SMOOTH.setOverride(Double.NaN);
            assertEquals(NcSettings.SMOOTH.setting.get(), NcSettings.SMOOTH.get());

            NcSettings.DELAY_MIN.setOverride(7);
            new SettingsSyncPayload(List.of("client.smooth.snap", "nope", "client.smooth.snap"), new double[] {20, 1, 30}).apply();
            assertEquals(30.0, NcSettings.SNAP.get(), "the later of two values for one id wins");
            assertEquals(NcSettings.DELAY_MIN.setting.get(), NcSettings.DELAY_MIN.get(), "apply clears what it does not name");
        } finally {
            NcSettings.clearOverrides();
        }
    }

    @Test
    void bucketRefusesBeyondTheRateAndStaleInputReadsAsNone() throws Exception {
        MinecraftServer server = RunningMod.server().server;
        ServerPlayer sp = server.submit(() -> new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.randomUUID(), "Bucket"))).get();
        Method rate = VehicleServer.class.getDeclaredMethod("rate", ServerPlayer.class);
        rate.setAccessible(true);
        int ok = 0;
        for (int i = 0; i < 100; i++) if ((Boolean) rate.invoke(null, sp)) ok++;
        int cap = NcSettings.INPUT_RATE.getInt();
        // One pass over the cap is allowed, for example 40 or 41 passes out of 100 at a rate of
        // 40.
        assertTrue(ok >= cap && ok <= cap + 1, "a fresh bucket lets a burst of the rate through: " + ok);

        TestVehicle v = new TestVehicle(TestVehicle.TYPE, server.overworld());
        TnVehicleInput in = new TnVehicleInput(9, 1, 0, 0, 0, 0, false, 0, 0);
        TnVehicles.Last last = new TnVehicles.Last();
        last.input = in;
        last.tick = 100;
        HashMap<UUID, TnVehicles.Last> byPlayer = new HashMap<>();
        byPlayer.put(sp.getUUID(), last);
        TnVehicles.INPUTS.put(v, byPlayer);
        try {
            // An input stored at tick 100 is still read exactly INPUT_STALE ticks later and is
            // stale one tick after that. A vehicle tick earlier than the stored tick also reads as
            // NONE.
            v.tickCount = 100 + NcSettings.INPUT_STALE.getInt();
            assertSame(in, TnVehicles.input(v, sp));
            v.tickCount++;
            assertSame(TnVehicleInput.NONE, TnVehicles.input(v, sp), "stale");
            v.tickCount = 99;
            assertSame(TnVehicleInput.NONE, TnVehicles.input(v, sp), "from the future");
            assertEquals(9, TnVehicles.lastSeq(v, sp), "the ack ignores staleness");
        } finally {
            // INPUTS is static and keyed by vehicle, so the entry is removed to keep it out of
            // other tests.
            TnVehicles.INPUTS.remove(v);
        }
    }

    /**
     * A vehicle is server-authoritative only when both SERVER_AUTH and its own
     * tnServerAuthoritative are true. A plain Entity of the same type never is, because it does
     * not implement TnServerVehicle.
     */
    @Test
    void authorityNeedsTheVehicleAndTheSettingAndDecidesTheSimulatingSide() throws Exception {
        MinecraftServer server = RunningMod.server().server;
        TestVehicle onServer = new TestVehicle(TestVehicle.TYPE, server.overworld());
        TestVehicle onClient = new TestVehicle(TestVehicle.TYPE, new ClientLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.withDefaultNamespace("overworld"))));
        try {
            assertTrue(TnVehicles.isServerAuthoritative(onServer));
            assertTrue(TnVehicles.simulatesHere(onServer));
            assertFalse(TnVehicles.simulatesHere(onClient));
            assertFalse(onClient.isControlledByLocalInstance());
            NcSettings.SERVER_AUTH.setOverride(0);
            assertFalse(TnVehicles.isServerAuthoritative(onServer));
            assertTrue(TnVehicles.simulatesHere(onServer), "without authority the entity decides: nobody drives it, so the server");
            NcSettings.SERVER_AUTH.setOverride(Double.NaN);
            onServer.serverAuthoritative = false;
            assertFalse(TnVehicles.isServerAuthoritative(onServer));
        } finally {
            NcSettings.clearOverrides();
        }
        assertFalse(TnVehicles.isServerAuthoritative(new net.minecraft.world.entity.Entity(TestVehicle.TYPE, server.overworld())));
    }
}
