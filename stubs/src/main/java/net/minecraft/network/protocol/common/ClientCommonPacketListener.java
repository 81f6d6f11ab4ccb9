// Stand-in for the game's net.minecraft.network.protocol.common.ClientCommonPacketListener (only what the mod and the host call).
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.PacketFlow;

/** Client-side packets shared by the configuration and play phases. */
public interface ClientCommonPacketListener extends PacketListener {
    @Override
    default PacketFlow flow() {
        return PacketFlow.CLIENTBOUND;
    }

    void handleCustomPayload(ClientboundCustomPayloadPacket packet);

    void handleKeepAlive(ClientboundKeepAlivePacket packet);

    void handleDisconnect(ClientboundDisconnectPacket packet);

    void handleUpdateTags(ClientboundUpdateTagsPacket packet);
}
