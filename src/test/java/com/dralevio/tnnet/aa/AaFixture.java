package com.dralevio.tnnet.aa;

import com.dralevio.tnnet.RunningMod;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/** Runs test code on the server thread and makes extra levels and entities for the aa tests. */
final class AaFixture {
    private AaFixture() {}

    static MinecraftServer server() throws Exception { return RunningMod.server().server; }

    static ServerLevel overworld() throws Exception { return server().overworld(); }

    static <T> T onServer(Supplier<T> task) throws Exception { return server().submit(task).get(); }

    static void run(Runnable task) throws Exception { server().submit(task).get(); }

    /** A level of the running server that the server does not tick: tests tick it themselves. */
    static ServerLevel level(String name) throws Exception {
        return new ServerLevel(server(), ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("tnnet_test", name)));
    }

    static EntityType<?> type(String id) { return EntityType.getOrRegisterPlain(ResourceLocation.parse(id)); }

    /** Adds an entity of the type to the level (as the spawn verb does); on the server thread. */
    static Entity add(ServerLevel level, Entity e, Vec3 pos, Vec3 v) {
        e.moveTo(pos.x, pos.y, pos.z, 0, 0);
        e.setDeltaMovement(v);
        level.addFreshEntity(e);
        return e;
    }

    /** The spawn verb on the server console; returns the entity. */
    static Entity spawn(String args) throws Exception {
        String out = RunningMod.console("spawn " + args);
        return overworld().getEntity(Integer.parseInt(out.substring(out.indexOf("id=") + 3).trim()));
    }
}
