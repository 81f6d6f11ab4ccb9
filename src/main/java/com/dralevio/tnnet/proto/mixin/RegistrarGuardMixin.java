/*
 * Hands every mod the guarded registrar: whatever RegisterPayloadHandlersEvent.registrar returns is
 * wrapped in TnGuardedRegistrar, so the play payloads of this mod and of every other mod are
 * decoded through a size-limited TnChannel and guarded before their handlers run.
 */
package com.dralevio.tnnet.proto.mixin;

import com.dralevio.tnnet.proto.TnGuardedRegistrar;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Guards the registrar the event hands out. */
@Mixin(RegisterPayloadHandlersEvent.class)
public abstract class RegistrarGuardMixin {

    @ModifyReturnValue(method = "registrar", at = @At("RETURN"))
    private PayloadRegistrar tnnetProto$guard(PayloadRegistrar original) {
        return TnGuardedRegistrar.of(original);
    }
}
