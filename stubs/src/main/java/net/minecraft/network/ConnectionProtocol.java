// Stand-in for the game's net.minecraft.network.ConnectionProtocol (only what the mod and the host call).
package net.minecraft.network;

/** The phases of a connection, in the order they run. */
public enum ConnectionProtocol {
    LOGIN("login"),
    CONFIGURATION("configuration"),
    PLAY("play");

    private final String id;

    ConnectionProtocol(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
