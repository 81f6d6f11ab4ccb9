/*
 * Rewrites the component passed to disconnect before the original method runs, but only for
 * configuration-phase listeners and only while Handshake.ENABLED is on. The reason must be a
 * translatable component whose key is the vanilla incompatible-client key or starts with the
 * NeoForge negotiation prefix. In that case a new literal text carries a fixed Russian notice
 * telling the player to update their client build, with the original component appended. Every
 * other reason passes through unchanged.
 */
package com.dralevio.tnnet.core.mixin;

import com.dralevio.tnnet.core.Handshake;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Replaces the "incompatible" and negotiation kick reasons during the
 * configuration phase with a Russian explanation, keeping the original
 * reason below it.
 */
@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class ServerCommonPacketListenerImplMixin {

    @ModifyVariable(method = "disconnect(Lnet/minecraft/network/chat/Component;)V", at = @At("HEAD"), argsOnly = true)
    private Component tnnet$russianReason(Component reason) {
        // The cast through Object is needed because the mixin class is unrelated to the listener
        // subclass at compile time; the check keeps the rewrite to the configuration phase even
        // though the hook sits on the shared base class.
        if ((Object) this instanceof ServerConfigurationPacketListenerImpl && Handshake.ENABLED.on()) {
            // Null reasons and non-translatable ones, such as plain literals, skip the rewrite.
            if (reason != null && reason.getContents() instanceof TranslatableContents tc) {
                String key = tc.getKey();
                // The incompatible key must match exactly, while any key beginning with the
                // negotiation prefix matches, whatever follows it.
                if (key.equals("multiplayer.disconnect.incompatible") || key.startsWith("neoforge.network.negotiation")) {
                    return Component.literal("Ваша сборка устарела или в ней нет мода TN-Net.\n"
                            + "Обновите сборку через лаунчер Tri-Nation и зайдите снова.\n\n")
                            .append(reason);
                }
            }
        }
        // Returning the same object leaves the disconnect argument as it was.
        return reason;
    }
}
