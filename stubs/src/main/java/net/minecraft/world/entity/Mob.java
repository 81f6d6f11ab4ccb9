// Stand-in for the game's net.minecraft.world.entity.Mob (only what the mod and the host call).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A living entity that moves by itself. */
public class Mob extends LivingEntity {
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public void setPersistenceRequired() { persistenceRequired = true; }

    public boolean isPersistenceRequired() { return persistenceRequired; }
}
