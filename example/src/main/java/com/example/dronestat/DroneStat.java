// Example mod part: stands for the other mod that owns the HUD payload servearms:drone_stat (not part of TN-Net).
package com.example.dronestat;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.Commands;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * A drone HUD snapshot sent whole each time, as a mod that knows nothing of TN-Net would. {@code /dronestat <n>}
 * sends n changing snapshots to every player; the client prints each snapshot it gets.
 */
public record DroneStat(int seq, List<Drone> drones) implements CustomPacketPayload {
    /**
     * Battery is a percentage from 0 to 100 that travels as a single byte, so it round-trips
     * unchanged; x and z are horizontal block coordinates.
     */
    public record Drone(String name, int battery, float x, float z) {}

    public static final Type<DroneStat> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("servearms", "drone_stat"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DroneStat> CODEC = StreamCodec.of(DroneStat::write, DroneStat::read);
    /**
     * Sequence counter shared by every /dronestat run for as long as the class is loaded: two runs
     * of /dronestat 3 send seq 1 to 3, then 4 to 6.
     */
    private static int sent;

    public static void init(IEventBus modBus) {
        modBus.addListener(RegisterPayloadHandlersEvent.class, e -> e.registrar("1")
                .playToClient(TYPE, CODEC, (p, ctx) -> System.out.println("[drone_stat] " + p.describe())));
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, e -> e.getDispatcher().register(
                Commands.literal("dronestat").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("n", IntegerArgumentType.integer(1, 100)).executes(c -> {
                            // The argument range makes n at least 1, so the loop assigns last at
                            // least once before describe is called on it.
                            DroneStat last = null;
                            for (int i = IntegerArgumentType.getInteger(c, "n"); i > 0; i--)
                                PacketDistributor.sendToAllPlayers(last = snapshot(++sent));
                            c.getSource().sendSystemMessage(Component.literal("sent up to " + last.describe()));
                            return 1;
                        }))));
    }

    /** Sixteen drones; the first flies east and drains its battery. */
    static DroneStat snapshot(int seq) {
        List<Drone> d = new ArrayList<>();
        // drone-1 loses one battery point per sequence and stays at 0 from seq 100 on; seq 30
        // gives 70% at (45.0, 10.0).
        d.add(new Drone("drone-1", Math.max(0, 100 - seq), seq * 1.5f, 10f));
        // Drones 2 to 16 are the same in every snapshot (drone-5 is 90% at (80, -40)), yet each
        // send carries all sixteen again.
        for (int i = 2; i <= 16; i++) d.add(new Drone("drone-" + i, 90, i * 16f, -i * 8f));
        return new DroneStat(seq, d);
    }

    String describe() {
        Drone f = drones.get(0);
        // Only the first drone is shown, e.g. "#30 16 drones, drone-1 70% at (45.0, 10.0)";
        // Locale.ROOT keeps the decimal separator a dot.
        return String.format(Locale.ROOT, "#%d %d drones, %s %d%% at (%.1f, %.1f)", seq, drones.size(), f.name, f.battery, f.x, f.z);
    }

    /**
     * Wire layout is varint seq, varint count, then per drone a name of at most 32 characters, one
     * battery byte, float x, float z; read must follow this exact order.
     */
    static void write(RegistryFriendlyByteBuf b, DroneStat s) {
        b.writeVarInt(s.seq);
        b.writeVarInt(s.drones.size());
        for (Drone d : s.drones) {
            b.writeUtf(d.name, 32);
            b.writeByte(d.battery);
            b.writeFloat(d.x);
            b.writeFloat(d.z);
        }
    }

    static DroneStat read(RegistryFriendlyByteBuf b) {
        int seq = b.readVarInt();
        int n = b.readVarInt();
        List<Drone> d = new ArrayList<>();
        // Java evaluates constructor arguments left to right, so the four reads happen in the
        // order write used; the 32-character cap matches write.
        for (int i = 0; i < n; i++) d.add(new Drone(b.readUtf(32), b.readByte(), b.readFloat(), b.readFloat()));
        return new DroneStat(seq, d);
    }

    @Override
    public Type<DroneStat> type() {
        return TYPE;
    }
}
