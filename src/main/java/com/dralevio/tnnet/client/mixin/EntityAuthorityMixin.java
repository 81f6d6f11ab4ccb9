/*
 * Makes sure the client never treats server-authoritative vehicles as driven by itself. The check
 * runs at the start of isControlledByLocalInstance and cancels it with false in that case.
 */
package com.dralevio.tnnet.client.mixin;

import com.dralevio.tnnet.client.vehicle.TnVehicles;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Техника, движением которой владеет сервер, на клиенте никогда не считается управляемой
 * локальным клиентом.
 */
@Mixin(Entity.class)
public abstract class EntityAuthorityMixin {
    @Inject(method = "isControlledByLocalInstance", at = @At("HEAD"), cancellable = true)
    private void tnnet$serverAuthority(CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        // Both conditions are needed: on the server level the original result is kept, and
        // vehicles that are not server-authoritative are left alone on the client as well.
        if (TnVehicles.isServerAuthoritative(self) && self.level().isClientSide) {
            cir.setReturnValue(false);
        }
    }
}
