// Stand-in for the game's net.minecraft.network.protocol.login.ClientLoginPacketListener (only what the mod and the host call).
package net.minecraft.network.protocol.login;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.PacketFlow;

public interface ClientLoginPacketListener extends PacketListener {
    @Override
    default PacketFlow flow() {
        return PacketFlow.CLIENTBOUND;
    }

    @Override
    default ConnectionProtocol protocol() {
        return ConnectionProtocol.LOGIN;
    }

    /**
     * Only three handlers appear here; the game's interface also handles encryption requests,
     * custom queries and cookie requests.
     */
    void handleCompression(ClientboundLoginCompressionPacket packet);

    void handleLoginFinished(ClientboundLoginFinishedPacket packet);

    void handleDisconnect(ClientboundLoginDisconnectPacket packet);
}
