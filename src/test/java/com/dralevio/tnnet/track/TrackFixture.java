/*
 * Registers two test entity types under the tntest namespace and maps their classes to far-point
 * types. It then wraps the running mod's console verbs so tests can spawn, retune, step and remove
 * entities, and can count the move packets the client handled. Registration runs when the class
 * loads, so the first use of any member makes both types spawnable.
 */
package com.dralevio.tnnet.track;

import com.dralevio.tnnet.RunningMod;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Test entity types standing for another mod's missiles and drones (tracked to 8 chunks, sent every 3 ticks). */
final class TrackFixture {
    static class Missile extends Entity {
        Missile(EntityType<?> type, Level level) { super(type, level); }
    }

    static class Drone extends Entity {
        Drone(EntityType<?> type, Level level) { super(type, level); }
    }

    static final EntityType<Missile> MISSILE = BuiltInRegistries.ENTITY_TYPE.register(
            ResourceLocation.fromNamespaceAndPath("tntest", "missile"), new EntityType<>(Missile::new, 0.5F, 0.5F, 8, 3, true));
    static final EntityType<Drone> DRONE = BuiltInRegistries.ENTITY_TYPE.register(
            ResourceLocation.fromNamespaceAndPath("tntest", "drone"), new EntityType<>(Drone::new, 1F, 0.5F, 8, 3, true));

    static {
        // FarType is keyed by class name, so these lines tag both classes; a plain Entity built
        // with the MISSILE type stays unclassified.
        FarType.register(Missile.class.getName(), FarType.MISSILE);
        FarType.register(Drone.class.getName(), FarType.DRONE);
    }

    private TrackFixture() {}

    /** Spawns with the host verb; returns the entity id. */
    static int spawn(String type, double x, double z, double vz) throws Exception {
        // The y is fixed at -58 and two zeros come before vz; the reply must end with "id=" and
        // the number alone, or parseInt fails.
        String out = RunningMod.console("spawn tntest:" + type + " " + x + " -58 " + z + " 0 0 " + vz);
        return Integer.parseInt(out.substring(out.indexOf("id=") + 3).trim());
    }

    static void set(String id, Object value) throws Exception { RunningMod.console("/tnnet set " + id + " " + value); }

    static void step(int ticks) throws Exception { RunningMod.console("step " + ticks); }

    /** Move and teleport packets the client has handled for this entity. */
    static int moves(int id) { return Minecraft.getInstance().getConnection().movesReceived.getOrDefault(id, 0); }

    static void remove(int... ids) throws Exception { for (int id : ids) RunningMod.console("remove " + id); }
}
