/*
 * The server half of client authority: a vehicle move reported by a client is dropped when
 * VehicleServer.ignoreClientVehicleMove says the player's vehicle is moved by the server. The check
 * runs on the server thread, right after the packet has been moved there.
 */
package com.dralevio.tnnet.client.mixin;

import com.dralevio.tnnet.client.vehicle.VehicleServer;

import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Движение техники с серверной моделью от клиента не принимается. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerVehicleMoveMixin {
    @Inject(method = "handleMoveVehicle", cancellable = true, at = @At(value = "INVOKE", shift = At.Shift.AFTER,
            target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/server/level/ServerLevel;)V"))
    private void tnnet$serverAuthority(ServerboundMoveVehiclePacket packet, CallbackInfo ci) {
        if (VehicleServer.ignoreClientVehicleMove(((ServerGamePacketListenerImpl) (Object) this).player)) ci.cancel();
    }
}
