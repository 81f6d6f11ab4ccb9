// Stand-in for the game's net.minecraft.network.protocol.PacketType (only what the mod and the host call).
package net.minecraft.network.protocol;

import net.minecraft.resources.ResourceLocation;

/** A packet kind: its direction and id. */
public record PacketType<T extends Packet<?>>(PacketFlow flow, ResourceLocation id) {
    @Override
    public String toString() {
        return flow.name().toLowerCase() + "/" + id;
    }
}
