// Stand-in for the game's net.minecraft.network.protocol.PacketFlow (only what the mod and the host call).
package net.minecraft.network.protocol;

/** Which way a packet travels: to the server or to the client. */
public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND;

    public PacketFlow getOpposite() {
        return this == SERVERBOUND ? CLIENTBOUND : SERVERBOUND;
    }
}
