/*
 * Sends LevelChunk block-state writes and block-entity set, remove and create operations from
 * workers to the main thread. Each hook checks inWorker() at HEAD and replays the same call
 * through ParRuntime. Cancelling keeps the original from also running on the worker. Reads of
 * block entities that already exist stay on the worker.
 */
package com.dralevio.tnnet.tick.mixin;

import com.dralevio.tnnet.tick.par.ParRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * {@link LevelChunk} block and block-entity writes — in a worker each escalates to the main thread
 * (returning the value where the original produces one). {@code getBlockEntity(CHECK)} is never
 * escalated.
 */
@Mixin(LevelChunk.class)
public abstract class LevelChunkMixin {

    @Inject(method = "setBlockState", at = @At("HEAD"), cancellable = true)
    private void tnnet$setBlockState(BlockPos pos, BlockState state, boolean moving,
                                     CallbackInfoReturnable<BlockState> cir) {
        if (ParRuntime.inWorker()) {
            LevelChunk self = (LevelChunk) (Object) this;
            // The previous BlockState from the main-thread call becomes the worker's return value.
            cir.setReturnValue(ParRuntime.<BlockState>escalate("chunkSetBlock",
                    () -> self.setBlockState(pos, state, moving)));
        }
    }

    @Inject(method = "removeBlockEntity", at = @At("HEAD"), cancellable = true)
    private void tnnet$removeBE(BlockPos pos, CallbackInfo ci) {
        if (ParRuntime.inWorker()) {
            LevelChunk self = (LevelChunk) (Object) this;
            // Void methods use escalateRun. The explicit cancel then skips the worker-side body.
            ParRuntime.escalateRun("removeBlockEntity", () -> self.removeBlockEntity(pos));
            ci.cancel();
        }
    }

    @Inject(method = "setBlockEntity", at = @At("HEAD"), cancellable = true)
    private void tnnet$setBE(BlockEntity be, CallbackInfo ci) {
        if (ParRuntime.inWorker()) {
            LevelChunk self = (LevelChunk) (Object) this;
            ParRuntime.escalateRun("setBlockEntity", () -> self.setBlockEntity(be));
            ci.cancel();
        }
    }

    @Inject(method = "getBlockEntity(Lnet/minecraft/core/BlockPos;"
            + "Lnet/minecraft/world/level/chunk/LevelChunk$EntityCreationType;)"
            + "Lnet/minecraft/world/level/block/entity/BlockEntity;", at = @At("HEAD"), cancellable = true)
    private void tnnet$getBE(BlockPos pos, LevelChunk.EntityCreationType type,
                             CallbackInfoReturnable<BlockEntity> cir) {
        // Returning early for CHECK keeps the hook's own CHECK lookups below from recursing into
        // escalation. Those lookups run the original body directly.
        if (type == LevelChunk.EntityCreationType.CHECK || !ParRuntime.inWorker()) return;
        LevelChunk self = (LevelChunk) (Object) this;
        // Existing block entities are read directly with CHECK; only creation is escalated.
        BlockEntity be = self.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK);
        // Example: a worker asks with a non-CHECK type at a furnace position whose entity is not
        // yet made. CHECK returns null, but the state reports hasBlockEntity(). The request
        // therefore falls through to the escalated creation branch.
        if (be != null) {
            cir.setReturnValue(be);
        } else if (!self.getBlockState(pos).hasBlockEntity()) {
            cir.setReturnValue(null); // block has no block entity to create
        } else {
            // Block entity would have to be created — escalate.
            cir.setReturnValue(ParRuntime.escalate("createBlockEntity",
                    () -> self.getBlockEntity(pos, type)));
        }
    }
}
