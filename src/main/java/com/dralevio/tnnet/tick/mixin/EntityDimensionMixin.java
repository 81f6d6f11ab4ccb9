/*
 * Sends Entity.changeDimension calls made on a worker to the main thread. The worker receives the
 * main-thread result as its return value.
 */
package com.dralevio.tnnet.tick.mixin;

import com.dralevio.tnnet.tick.par.ParRuntime;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.DimensionTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * {@link Entity#changeDimension} — in a worker, cross-dimension moves are escalated to the main
 * thread and their result is returned.
 */
@Mixin(Entity.class)
public abstract class EntityDimensionMixin {

    @Inject(method = "changeDimension", at = @At("HEAD"), cancellable = true)
    private void tnnet$changeDim(DimensionTransition t, CallbackInfoReturnable<Entity> cir) {
        // Off-worker calls fall through untouched and run the original body.
        if (ParRuntime.inWorker()) {
            Entity self = (Entity) (Object) this;
            // setReturnValue on a cancellable injector also cancels the original. The lambda calls
            // changeDimension again, and that call reaches the real body only where inWorker() is
            // false. The worker gets the Entity produced there.
            cir.setReturnValue(ParRuntime.escalate("changeDimension", () -> self.changeDimension(t)));
        }
    }
}
