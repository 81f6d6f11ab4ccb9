/*
 * Moves ServerPlayer.awardStat calls made on a worker to the main thread. The stat and amount are
 * unchanged.
 */
package com.dralevio.tnnet.tick.mixin;

import com.dralevio.tnnet.tick.par.ParRuntime;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * {@link ServerPlayer#awardStat} — in a worker the stat award is escalated to the main thread and
 * the worker call is cancelled.
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerStatMixin {

    @Inject(method = "awardStat", at = @At("HEAD"), cancellable = true)
    private void tnnet$awardStat(Stat<?> stat, int amount, CallbackInfo ci) {
        if (ParRuntime.inWorker()) {
            ServerPlayer self = (ServerPlayer) (Object) this;
            // The escalated call re-enters this hook, and the real award runs only where
            // inWorker() is false.
            ParRuntime.escalateRun("stat", () -> self.awardStat(stat, amount));
            // Without the cancel, the worker would also apply the award itself.
            ci.cancel();
        }
    }
}
