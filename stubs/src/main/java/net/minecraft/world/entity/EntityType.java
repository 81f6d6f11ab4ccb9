// Stand-in for the game's net.minecraft.world.entity.EntityType (only what the mod and the host call).
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

/**
 * A kind of entity: its id (from the entity type registry), size, how far and how often it is
 * tracked to players, and how to make one.
 */
public class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25F, 0.25F, 6, 20, true);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", ExperienceOrb::new, 0.5F, 0.5F, 6, 20, false);
    public static final EntityType<Arrow> ARROW = register("arrow", Arrow::new, 0.5F, 0.5F, 4, 20, true);
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = register("falling_block", FallingBlockEntity::new, 0.98F, 0.98F, 10, 20, true);
    public static final EntityType<Cow> COW = register("cow", Cow::new, 0.9F, 1.4F, 10, 3, true);
    public static final EntityType<Player> PLAYER = register("player", null, 0.6F, 1.8F, 32, 2, false);

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final boolean trackDeltas;

    public EntityType(EntityFactory<T> factory, float width, float height, int clientTrackingRange,
                      int updateInterval, boolean trackDeltas) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.trackDeltas = trackDeltas;
    }

    private static <T extends Entity> EntityType<T> register(String path, EntityFactory<T> factory, float w, float h,
                                                            int range, int interval, boolean deltas) {
        return BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(path),
                new EntityType<>(factory, w, h, range, interval, deltas));
    }

    /**
     * The type registered under id; an id not registered yet gets a plain type (a 1x1 entity that
     * keeps its velocity, tracked to 10 chunks, sent every tick), so an entity of any id can be made.
     */
    @SuppressWarnings("unchecked")
    public static synchronized EntityType<?> getOrRegisterPlain(ResourceLocation id) {
        EntityType<?> t = BuiltInRegistries.ENTITY_TYPE.get(id);
        if (t != null) return t;
        EntityFactory<Entity> f = Entity::new;
        return BuiltInRegistries.ENTITY_TYPE.register(id, new EntityType<>(f, 1.0F, 1.0F, 10, 1, true));
    }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(rl);
    }

    /** A new entity of this type in level, or null when this type cannot be made this way (players). */
    public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    public boolean is(TagKey<EntityType<?>> tag) { return BuiltInRegistries.ENTITY_TYPE.isInTag(tag, this); }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    /** Tracking range in chunks. */
    public int clientTrackingRange() { return clientTrackingRange; }

    /** Ticks between position updates sent to players. */
    public int updateInterval() { return updateInterval; }

    public boolean trackDeltas() { return trackDeltas; }

    @Override public String toString() { return "EntityType[" + getKey(this) + "]"; }
}
