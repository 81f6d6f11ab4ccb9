/*
 * Mixin into ChunkMap that gives each map one TrackState, created lazily for its level, and
 * exposes the raw entity map through ChunkMapAccess. beginTick runs at the start of every ChunkMap
 * tick and endTick at its end, receiving this map. That brackets the entity broadcasts made during
 * the tick.
 */
package com.dralevio.tnnet.track.mixin;

import com.dralevio.tnnet.track.ChunkMapAccess;
import com.dralevio.tnnet.track.TrackState;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds the per-dimension {@link TrackState} and opens/closes the broadcast-intercept
 * window around {@code ChunkMap.tick()}.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapMixin implements ChunkMapAccess {

    @Shadow @Final
    ServerLevel level;

    /**
     * Vanilla's id-keyed map of tracked entities, returned as-is with no copy.
     */
    @Shadow @Final
    private Int2ObjectMap entityMap;

    @Unique
    private TrackState tnnet$state;

    @Override
    public TrackState tnnet$trackState() {
        // Created on first access, from either the tick hook or a broadcast hook, and reused for
        // the life of this ChunkMap.
        TrackState state = tnnet$state;
        if (state == null) {
            state = new TrackState(level);
            tnnet$state = state;
        }
        return state;
    }

    @Override
    public Int2ObjectMap<?> tnnet$entityMap() {
        return entityMap;
    }

    @Inject(method = "tick()V", at = @At("HEAD"))
    private void tnnet$tickHead(CallbackInfo ci) {
        // Runs before any vanilla tick work, so the state is open before broadcasts arrive.
        tnnet$trackState().beginTick();
    }

    @Inject(method = "tick()V", at = @At("TAIL"))
    private void tnnet$tickTail(CallbackInfo ci) {
        // Runs only when tick returns normally. An exception inside tick skips endTick.
        tnnet$trackState().endTick(this);
    }
}
