// Stand-in for the game's net.minecraft.network.protocol.login.ServerLoginPacketListener (only what the mod and the host call).
package net.minecraft.network.protocol.login;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.PacketFlow;

public interface ServerLoginPacketListener extends PacketListener {
    @Override
    default PacketFlow flow() {
        return PacketFlow.SERVERBOUND;
    }

    @Override
    default ConnectionProtocol protocol() {
        return ConnectionProtocol.LOGIN;
    }

    /**
     * Only two handlers appear here; the game's interface also takes the encryption key, custom
     * query answers and cookie responses.
     */
    void handleHello(ServerboundHelloPacket packet);

    void handleLoginAcknowledgement(ServerboundLoginAcknowledgedPacket packet);
}
