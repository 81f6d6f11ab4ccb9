// Stand-in for the game's net.minecraft.network.PacketListener (only what the mod and the host call).
package net.minecraft.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;

/** Receives the packets of one phase on one side. */
public interface PacketListener {
    /** The flow of the packets this listener receives. */
    PacketFlow flow();

    ConnectionProtocol protocol();

    /** Called once when the connection closes, with the reason. */
    void onDisconnect(Component reason);

    /** False once the connection is closed. */
    boolean isAcceptingMessages();
}
