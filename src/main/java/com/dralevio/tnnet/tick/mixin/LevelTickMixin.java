/*
 * Wraps the level's block-entity loop in ParallelTicker's begin, tickOrCollect and end (server
 * levels only), checks entity query boxes made from region workers and stops a TnScheduler compute
 * task from setting a block.
 */
package com.dralevio.tnnet.tick.mixin;

import com.dralevio.tnnet.tick.par.Guards;
import com.dralevio.tnnet.tick.par.ParallelTicker;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** {@link Level} — block-entity loop, entity query boxes, compute-thread guard. */
@Mixin(Level.class)
public abstract class LevelTickMixin {

    /**
     * At the head of tickBlockEntities a server level opens the pass with
     * ParallelTicker.beginBlockEntities, so begin, then tickOrCollect for each ticker, then end
     * run in that order on every call of the loop.
     */
    @Inject(method = "tickBlockEntities", at = @At("HEAD"))
    private void tnnet$beginBlockEntities(CallbackInfo ci) {
        // Casting through Object lets the instanceof test the real Level at run time; client
        // levels skip all three hooks.
        if ((Object) this instanceof ServerLevel sl) ParallelTicker.beginBlockEntities(sl);
    }

    /**
     * Replaces each TickingBlockEntity.tick call inside the loop: on a server level ParallelTicker
     * decides whether to tick it now or collect it, and any other level ticks it directly as
     * before.
     */
    @Redirect(method = "tickBlockEntities", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/entity/TickingBlockEntity;tick()V"))
    private void tnnet$tickOrCollect(TickingBlockEntity t) {
        if ((Object) this instanceof ServerLevel sl) ParallelTicker.tickOrCollect(sl, t);
        else t.tick();
    }

    /**
     * Runs after the loop returns, closing the pass the head hook opened for the same server
     * level.
     */
    @Inject(method = "tickBlockEntities", at = @At("RETURN"))
    private void tnnet$endBlockEntities(CallbackInfo ci) {
        if ((Object) this instanceof ServerLevel sl) ParallelTicker.endBlockEntities(sl);
    }

    /**
     * Every call passes its query box to Guards.checkBox before the lookup; the injection never
     * cancels, so the query runs whenever checkBox returns normally.
     */
    @Inject(method = "getEntities(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;"
            + "Ljava/util/function/Predicate;)Ljava/util/List;", at = @At("HEAD"))
    private void tnnet$getEntities(Entity except, AABB area, Predicate<? super Entity> filter,
                                   CallbackInfoReturnable<List<Entity>> cir) {
        Guards.checkBox(area);
    }

    @Inject(method = "getEntitiesOfClass", at = @At("HEAD"))
    private <T extends Entity> void tnnet$getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter,
                                                             CallbackInfoReturnable<List<T>> cir) {
        Guards.checkBox(area);
    }

    /**
     * Not cancellable: the block is set as usual once Guards.assertNotCompute returns for the
     * "setBlock" label.
     */
    @Inject(method = "setBlock", at = @At("HEAD"))
    private void tnnet$setBlock(BlockPos pos, BlockState state, int flags, CallbackInfoReturnable<Boolean> cir) {
        Guards.assertNotCompute("setBlock");
    }
}
