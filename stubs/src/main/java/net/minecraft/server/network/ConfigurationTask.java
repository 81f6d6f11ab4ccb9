// Stand-in for the game's net.minecraft.server.network.ConfigurationTask (only what the mod and the host call).
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

/** One step of the configuration phase; it ends when the listener is told to finish its type. */
public interface ConfigurationTask {
    void start(Consumer<Packet<?>> sender);

    Type type();

    record Type(String id) {
        @Override
        public String toString() {
            return id;
        }
    }
}
