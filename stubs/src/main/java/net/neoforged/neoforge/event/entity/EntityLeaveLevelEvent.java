// Stand-in for the loader's net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent (only what the mod and the host call).
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Posted when an entity leaves a level (removed, unloaded or changing dimension). */
public class EntityLeaveLevelEvent extends EntityEvent {
    private final Level level;

    public EntityLeaveLevelEvent(Entity entity, Level level) {
        super(entity);
        this.level = level;
    }

    public Level getLevel() { return level; }
}
