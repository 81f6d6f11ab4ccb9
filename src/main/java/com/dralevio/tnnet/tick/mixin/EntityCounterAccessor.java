/*
 * Exposes the static ENTITY_COUNTER of Entity, which is the AtomicInteger used for entity ids.
 */
package com.dralevio.tnnet.tick.mixin;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** {@link Entity#ENTITY_COUNTER} — entity id sequence. */
@Mixin(Entity.class)
public interface EntityCounterAccessor {

    /**
     * The accessor is static, so callers reach it through the interface without an Entity
     * instance.
     */
    @Accessor("ENTITY_COUNTER")
    static AtomicInteger tnnet$counter() {
        throw new AssertionError(); // @Accessor replaces the body
    }
}
