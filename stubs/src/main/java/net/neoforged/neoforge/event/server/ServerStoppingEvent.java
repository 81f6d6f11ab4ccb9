// Stand-in for the loader's net.neoforged.neoforge.event.server.ServerStoppingEvent (only what the mod and the host call).
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
