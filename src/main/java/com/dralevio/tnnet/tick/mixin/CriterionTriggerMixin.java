/*
 * Runs advancement criterion triggers on the main thread when they are fired from a parallel
 * worker. The head hook checks ParRuntime.inWorker(). If it is true, it hands the whole trigger
 * pass to ParRuntime.escalateRun and cancels the worker's own call.
 */
package com.dralevio.tnnet.tick.mixin;

import com.dralevio.tnnet.tick.par.ParRuntime;

import java.util.function.Predicate;

import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * {@link SimpleCriterionTrigger#trigger} — in a worker the whole trigger pass is escalated to the
 * main thread and the worker call is cancelled.
 */
@Mixin(SimpleCriterionTrigger.class)
public abstract class CriterionTriggerMixin<T extends SimpleCriterionTrigger.SimpleInstance> {

    /**
     * Shadow of the target's trigger, so the escalated lambda can call the real method on the
     * instance being mixed into.
     */
    @Shadow
    protected abstract void trigger(ServerPlayer player, Predicate<T> predicate);

    @Inject(method = "trigger", at = @At("HEAD"), cancellable = true)
    private void tnnet$trigger(ServerPlayer player, Predicate<T> predicate, CallbackInfo ci) {
        if (ParRuntime.inWorker()) {
            // The lambda calls trigger again, which passes through this hook once more. The
            // original body runs only when inWorker() reports false.
            ParRuntime.escalateRun("advancement", () -> trigger(player, predicate));
            // Cancelling stops the worker from also running the original body after the
            // escalation.
            ci.cancel();
        }
    }
}
