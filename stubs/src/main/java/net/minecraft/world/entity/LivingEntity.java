// Stand-in for the game's net.minecraft.world.entity.LivingEntity (only what the mod and the host call).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** An entity with health and a head that can turn. */
public class LivingEntity extends Entity {
    private float health = 20.0F;
    public float yHeadRot;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = health; }

    @Override public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    @Override public float getYHeadRot() { return yHeadRot; }

    @Override public void setYHeadRot(float v) { yHeadRot = v; }

    @Override public boolean isPickable() { return !isRemoved(); }

    @Override protected double getDefaultGravity() { return 0.08; }

    @Override protected double getDrag() { return 0.98; }

    @Override protected double getGroundFriction() { return 0.6; }
}
