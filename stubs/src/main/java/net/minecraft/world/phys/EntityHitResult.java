// Stand-in for the game's net.minecraft.world.phys.EntityHitResult (only what the mod and the host call).
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/** A ray hit on an entity at a location. */
public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity) { this(entity, entity.position()); }

    public EntityHitResult(Entity entity, Vec3 location) {
        super(location);
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }

    @Override public Type getType() { return Type.ENTITY; }
}
