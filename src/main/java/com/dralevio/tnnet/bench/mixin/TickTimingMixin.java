/*
 * Measures each server tick by wrapping MinecraftServer.tickServer. The time from start to finish
 * is reported to RuntimeTelemetry under the TICK category, even if the tick throws.
 */
package com.dralevio.tnnet.bench.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.dralevio.tnnet.bench.RuntimeTelemetry;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(MinecraftServer.class)
public abstract class TickTimingMixin {
    @WrapMethod(method = "tickServer")
    private void tnnetBench$tick(BooleanSupplier hasTime, Operation<Void> original) {
        long start = RuntimeTelemetry.start();
        try {
            original.call(hasTime);
        } finally {
            RuntimeTelemetry.finish(RuntimeTelemetry.TICK, start);
        }
    }
}
