/*
 * Hands the positions the client receives for an entity (Entity.lerpTo, where the game's client
 * applies a move packet) to SmoothingManager.capture, and skips the vanilla interpolation when the
 * entity's track takes them.
 */
package com.dralevio.tnnet.client.mixin;

import com.dralevio.tnnet.client.side.SmoothingManager;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Обычные пакеты движения сглаживаемых сущностей идут в трек сглаживания. */
@Mixin(Entity.class)
public abstract class EntityLerpMixin {
    @Inject(method = "lerpTo", at = @At("HEAD"), cancellable = true)
    private void tnnet$capture(double x, double y, double z, float yRot, float xRot, int steps, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        if (self.level().isClientSide && SmoothingManager.capture(self, x, y, z, yRot, xRot)) ci.cancel();
    }
}
