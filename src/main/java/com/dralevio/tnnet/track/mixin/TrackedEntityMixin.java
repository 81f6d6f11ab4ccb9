/*
 * Mixin into ChunkMap's inner TrackedEntity. It exposes the entity, its ServerEntity and the set
 * of watching connections through TrackedEntityAccess, and runs ahead of each broadcast. When
 * interception is on and the entity is in a server level, the packet goes to that level's
 * TrackState. A true result cancels the vanilla send to the watchers.
 */
package com.dralevio.tnnet.track.mixin;

import com.dralevio.tnnet.track.ChunkMapAccess;
import com.dralevio.tnnet.track.TrackSettings;
import com.dralevio.tnnet.track.TrackState;
import com.dralevio.tnnet.track.TrackedEntityAccess;

import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Exposes the inner {@code TrackedEntity} fields and hooks its broadcast for {@link TrackState}. */
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public abstract class TrackedEntityMixin implements TrackedEntityAccess {

    @Shadow @Final
    Entity entity;

    /**
     * Returned as the same set object, so callers see the watcher list as it changes.
     */
    @Shadow @Final
    private Set<ServerPlayerConnection> seenBy;

    @Shadow @Final
    ServerEntity serverEntity;

    @Override
    public ServerEntity tnnet$serverEntity() {
        return serverEntity;
    }

    @Override
    public Entity tnnet$entity() {
        return entity;
    }

    @Override
    public Set<ServerPlayerConnection> tnnet$seenBy() {
        return seenBy;
    }

    /**
     * Hands the broadcast to the level's {@link TrackState}; cancels the vanilla
     * broadcast when the state reports it handled the packet.
     */
    @Inject(method = "broadcast", at = @At("HEAD"), cancellable = true)
    private void tnnet$broadcast(Packet<?> packet, CallbackInfo ci) {
        // With interception off, vanilla broadcasts are left untouched.
        if (!TrackSettings.interceptBroadcast()) return;
        // Entities outside a ServerLevel have no ChunkMap state to consult, so vanilla handles
        // them.
        if (!(entity.level() instanceof ServerLevel sl)) return;
        // Goes through the level's ChunkMap accessor, which creates the state on first use.
        final TrackState state = ((ChunkMapAccess) sl.getChunkSource().chunkMap).tnnet$trackState();
        // A false result lets the vanilla broadcast run as normal.
        if (state.onBroadcast(this, packet)) ci.cancel();
    }
}
