// Stand-in for the loader's net.neoforged.neoforge.event.server.ServerStartingEvent (only what the mod and the host call).
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
