/*
 * Hands the server level's entity tick loop to ParallelTicker, routes the level's own event posts
 * through Guards (so a post made from a region worker is escalated or serialized) and stops a
 * TnScheduler compute task from adding an entity.
 */
package com.dralevio.tnnet.tick.mixin;

import com.dralevio.tnnet.tick.par.Guards;
import com.dralevio.tnnet.tick.par.ParallelTicker;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityTickList;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** {@link ServerLevel} — entity loop, event posts from workers, compute-thread guard. */
@Mixin(ServerLevel.class)
public abstract class ServerLevelTickMixin {

    @Redirect(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/entity/EntityTickList;forEach(Ljava/util/function/Consumer;)V"))
    private void tnnet$tickEntities(EntityTickList list, Consumer<Entity> vanilla) {
        ParallelTicker.tickEntities((ServerLevel) (Object) this, list, vanilla);
    }

    @Redirect(method = {"addEntity", "onEntityRemoved", "removeEntityForTransfer"}, at = @At(value = "INVOKE",
            target = "Lnet/neoforged/bus/api/IEventBus;post(Lnet/neoforged/bus/api/Event;)Lnet/neoforged/bus/api/Event;"))
    private Event tnnet$post(IEventBus bus, Event ev) {
        return Guards.post(bus, ev);
    }

    @Inject(method = "addEntity", at = @At("HEAD"))
    private void tnnet$addEntity(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        Guards.assertNotCompute("addEntity");
    }
}
