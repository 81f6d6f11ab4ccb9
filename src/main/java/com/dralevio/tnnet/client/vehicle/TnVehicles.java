/*
 * Keeps each vehicle's latest input per rider and decides which side simulates movement. INPUTS
 * maps a vehicle to, per player UUID, the input and the vehicle tick on which it arrived. input
 * and driverInput read that map and return NONE when the entry is missing or stale.
 * isServerAuthoritative combines the entity's own answer with the SERVER_AUTH setting.
 */
package com.dralevio.tnnet.client.vehicle;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Серверная часть управления техникой: последний полученный ввод пассажиров.
 */
public final class TnVehicles {
    private TnVehicles() {}

    /** Последний ввод игрока и тик техники, на котором он получен. */
    static final class Last { TnVehicleInput input = TnVehicleInput.NONE; int tick; }
    /**
     * Because the keys are weak, this map does not itself keep a vehicle entity reachable.
     */
    static final Map<Entity, Map<UUID, Last>>
            INPUTS = new WeakHashMap<>();

    /** Движение техники моделируется на сервере: техника это поддерживает и настройка включена. */
    public static boolean isServerAuthoritative(Entity e) {
        return e instanceof TnServerVehicle v
                && (NcSettings.SERVER_AUTH.on() && v.tnServerAuthoritative());
    }

    /** Симулируется ли движение техники на этой стороне. */
    public static boolean simulatesHere(Entity e) {
        // On the server, a server-authoritative vehicle is always simulated. Otherwise the
        // entity's isControlledByLocalInstance decides, on either side.
        if (!e.level().isClientSide && isServerAuthoritative(e)) return true;
        return e.isControlledByLocalInstance();
    }

    /** Последний ввод игрока для этой техники либо {@code NONE}, если его нет или он устарел. */
    public static TnVehicleInput input(Entity vehicle, ServerPlayer player) {
        var m = INPUTS.get(vehicle);
        if (m == null) return TnVehicleInput.NONE;
        Last l = m.get(player.getUUID());
        if (l == null) return TnVehicleInput.NONE;
        // With INPUT_STALE at 8 and tickCount at 100, input stored at tick 92 is used but input
        // from tick 91 is not. A stored tick ahead of tickCount also yields NONE.
        if (vehicle.tickCount - l.tick > NcSettings.INPUT_STALE.getInt() || l.tick > vehicle.tickCount)
            return TnVehicleInput.NONE;
        return l.input;
    }

    /** Ввод управляющего пассажира, если это игрок; иначе {@code NONE}. */
    public static TnVehicleInput driverInput(Entity vehicle) {
        return vehicle.getControllingPassenger() instanceof ServerPlayer sp
                ? input(vehicle, sp) : TnVehicleInput.NONE;
    }

    /** Номер последнего полученного пакета ввода игрока либо -1. */
    public static int lastSeq(Entity vehicle, ServerPlayer player) {
        var m = INPUTS.get(vehicle);
        Last l = m == null ? null : m.get(player.getUUID());
        // Unlike input, this ignores staleness and returns the seq of whatever entry is stored.
        return l == null ? VehicleStatePayload.NO_ACK : l.input.seq();
    }
}
