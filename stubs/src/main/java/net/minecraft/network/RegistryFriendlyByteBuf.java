// Stand-in for the game's net.minecraft.network.RegistryFriendlyByteBuf (only what the mod and the host call).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** The play-phase buffer; the stand-in has no registries to carry, so it only marks the phase. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
