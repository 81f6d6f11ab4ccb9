// Stand-in for the game's net.minecraft.world.item.Items (only what the mod and the host call).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The built-in items the mod and the host use. */
public final class Items {
    private Items() {}

    public static final Item AIR = register("air", 64);
    public static final Item COBBLESTONE = register("cobblestone", 64);
    public static final Item STICK = register("stick", 64);
    public static final Item STONE = register("stone", 64);
    public static final Item ARROW = register("arrow", 64);

    private static Item register(String path, int maxStack) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(path), new Item(maxStack));
    }
}
