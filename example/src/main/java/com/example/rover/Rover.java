// Example mod: registers the rover entity type and, on a client, the rover's controls (not part of TN-Net).
package com.example.rover;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;

public final class Rover {
    private Rover() {}

    public static final EntityType<RoverEntity> TYPE = BuiltInRegistries.ENTITY_TYPE.register(
            ResourceLocation.fromNamespaceAndPath("tnexample", "rover"),
            new EntityType<>(RoverEntity::new, 1.5F, 1.0F, 10, 3, true));

    public static void init(IEventBus modBus) {
        if (FMLEnvironment.dist.isClient()) RoverClient.init();
    }
}
