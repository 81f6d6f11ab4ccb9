// Stand-in for the loader's net.neoforged.neoforge.entity.PartEntity (only what the mod and the host call).
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;

/** A part of a multi-part entity; it belongs to its parent and is not a level entity of its own. */
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    public PartEntity(T parent) {
        super(parent.getType(), parent.level());
        this.parent = parent;
    }

    public T getParent() { return parent; }
}
