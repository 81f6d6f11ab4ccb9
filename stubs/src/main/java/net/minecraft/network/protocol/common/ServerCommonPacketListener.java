// Stand-in for the game's net.minecraft.network.protocol.common.ServerCommonPacketListener (only what the mod and the host call).
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server-side packets shared by the configuration and play phases. */
public interface ServerCommonPacketListener extends PacketListener {
    @Override
    default PacketFlow flow() {
        return PacketFlow.SERVERBOUND;
    }

    void disconnect(Component reason);

    /** Whether the client declared this payload channel (with the version registered here). */
    boolean hasChannel(CustomPacketPayload.Type<?> type);

    void handleCustomPayload(ServerboundCustomPayloadPacket packet);

    void handleKeepAlive(ServerboundKeepAlivePacket packet);
}
