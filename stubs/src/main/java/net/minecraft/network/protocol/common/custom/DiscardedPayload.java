// Stand-in for the game's net.minecraft.network.protocol.common.custom.DiscardedPayload (only what the mod and the host call).
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

/** A payload whose id has no codec registered for this phase and direction; its bytes were skipped. */
public record DiscardedPayload(ResourceLocation id) implements CustomPacketPayload {
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return new Type<>(id);
    }
}
