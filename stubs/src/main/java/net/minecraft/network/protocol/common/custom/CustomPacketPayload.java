// Stand-in for the game's net.minecraft.network.protocol.common.custom.CustomPacketPayload (only what the mod and the host call).
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

/** A mod's payload; it travels in a custom payload packet under its type's id. */
public interface CustomPacketPayload {

    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
