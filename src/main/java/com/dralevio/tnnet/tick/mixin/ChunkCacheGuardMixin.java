/*
 * Sends chunk lookups made from a region worker through Guards, which reports coordinates outside
 * the worker's region and answers from chunks already present. Other threads run the original.
 */
package com.dralevio.tnnet.tick.mixin;

import com.dralevio.tnnet.tick.par.Guards;
import com.dralevio.tnnet.tick.par.ParRuntime;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** {@link ServerChunkCache#getChunk} and {@code getChunkNow} — worker lookups go through Guards. */
@Mixin(ServerChunkCache.class)
public abstract class ChunkCacheGuardMixin {

    @Inject(method = "getChunk", at = @At("HEAD"), cancellable = true)
    private void tnnet$getChunk(int x, int z, ChunkStatus status, boolean require,
                                CallbackInfoReturnable<ChunkAccess> cir) {
        if (ParRuntime.inWorker())
            cir.setReturnValue(Guards.workerGetChunk((ServerChunkCache) (Object) this, x, z, status, require));
    }

    @Inject(method = "getChunkNow", at = @At("HEAD"), cancellable = true)
    private void tnnet$getChunkNow(int x, int z, CallbackInfoReturnable<LevelChunk> cir) {
        if (ParRuntime.inWorker()) cir.setReturnValue(Guards.workerGetChunkNow((ServerChunkCache) (Object) this, x, z));
    }
}
