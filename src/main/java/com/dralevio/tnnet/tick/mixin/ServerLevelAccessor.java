/*
 * Lets code call ServerLevel's non-public shouldDiscardEntity check.
 */
package com.dralevio.tnnet.tick.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invoker for {@link ServerLevel#shouldDiscardEntity}. */
@Mixin(ServerLevel.class)
public interface ServerLevelAccessor {

    /**
     * Used by casting a ServerLevel to this interface.
     */
    @Invoker("shouldDiscardEntity")
    boolean tnnet$shouldDiscardEntity(Entity entity);
}
