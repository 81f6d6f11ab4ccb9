// Example: stands for a mod with missiles and drones that uses TN-Net's far-tracking API.
package com.example.track;

import com.dralevio.tnnet.track.FarExtensions;
import com.dralevio.tnnet.track.FarType;
import com.dralevio.tnnet.track.client.FarExtensionsClient;
import com.dralevio.tnnet.track.client.FarPoints;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Entity types tnexample:missile and tnexample:drone (tracked to 8 chunks, sent every 3 ticks),
 * given far types with FarType.register; a far provider that takes the drones and tells what it got;
 * on the client, a predicate that claims drone points (this mod would draw them itself).
 */
public final class TrackExample {
    public static class Missile extends Entity {
        public Missile(EntityType<?> type, Level level) { super(type, level); }
    }

    public static class Drone extends Entity {
        public Drone(EntityType<?> type, Level level) { super(type, level); }
    }

    private static final Map<String, List<Integer>> LAST = new ConcurrentHashMap<>();

    private TrackExample() {}

    public static void init(IEventBus modBus) {
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("tnexample", "missile"),
                new EntityType<>(Missile::new, 0.5F, 0.5F, 8, 3, true));
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("tnexample", "drone"),
                new EntityType<>(Drone::new, 1.0F, 0.5F, 8, 3, true));
        FarType.register(Missile.class.getName(), FarType.MISSILE);
        FarType.register(Drone.class.getName(), FarType.DRONE);
        FarExtensions.register(new FarExtensions.Provider() {
            @Override public boolean accepts(Entity entity) { return entity instanceof Drone; }

            @Override public void send(ServerPlayer player, long tick, List<Entity> entities) {
                List<Integer> ids = entities.stream().map(Entity::getId).toList();
                if (!ids.equals(LAST.put(player.getGameProfile().getName(), ids)))
                    System.out.println("[tnexample] far drones for " + player.getGameProfile().getName() + ": " + ids);
            }
        });
        // A new drone joins the far cloud at once instead of at the next rescan.
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, e -> {
            if (e.getEntity() instanceof Drone && e.getLevel() instanceof ServerLevel sl) FarExtensions.invalidate(sl);
        });
        if (FMLEnvironment.dist.isClient()) FarExtensionsClient.register(id -> {
            FarPoints.Point p = FarPoints.get(id);
            return p != null && p.type() == FarType.DRONE;
        });
    }
}
