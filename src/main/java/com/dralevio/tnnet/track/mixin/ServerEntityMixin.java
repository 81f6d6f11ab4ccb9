/*
 * Mixin into ServerEntity for track.rate.boost: while the flag is on, a vehicle-like entity's
 * update interval reads as 1, so its changes go out every tick.
 */
package com.dralevio.tnnet.track.mixin;

import com.dralevio.tnnet.track.FarType;
import com.dralevio.tnnet.track.TrackSettings;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** Sends vehicles' and missiles' changes every tick while {@code track.rate.boost} is on. */
@Mixin(ServerEntity.class)
public abstract class ServerEntityMixin {

    @Shadow @Final
    private Entity entity;

    @ModifyExpressionValue(method = "sendChanges",
            at = @At(value = "FIELD", target = "Lnet/minecraft/server/level/ServerEntity;updateInterval:I"))
    private int tnnet$boost(int interval) {
        return TrackSettings.RATE_BOOST.on() && FarType.isVehicleLike(FarType.of(entity)) ? 1 : interval;
    }
}
