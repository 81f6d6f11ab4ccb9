// Stand-in for the loader's net.neoforged.neoforge.network.handling.IPayloadHandler (only what the mod and the host call).
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

@FunctionalInterface
public interface IPayloadHandler<T extends CustomPacketPayload> {
    void handle(T payload, IPayloadContext context);
}
