// Stand-in for the game's net.minecraft.core.registries.BuiltInRegistries (only what the mod and the host call).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * The registries of entity types, blocks and items. Entries are added by the static fields of
 * EntityType, Blocks and Items; touching a registry here loads those classes so the registries are
 * filled before any lookup.
 */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);

    static {
        bootstrap();
    }

    /** Loads the classes whose static fields register the built-in entries. */
    public static void bootstrap() {
        try {
            Class.forName("net.minecraft.world.level.block.Blocks", true, BuiltInRegistries.class.getClassLoader());
            Class.forName("net.minecraft.world.item.Items", true, BuiltInRegistries.class.getClassLoader());
            Class.forName("net.minecraft.world.entity.EntityType", true, BuiltInRegistries.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
