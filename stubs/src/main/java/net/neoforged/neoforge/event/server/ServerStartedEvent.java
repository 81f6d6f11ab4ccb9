// Stand-in for the loader's net.neoforged.neoforge.event.server.ServerStartedEvent (only what the mod and the host call).
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
