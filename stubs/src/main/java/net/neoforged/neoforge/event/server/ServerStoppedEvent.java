// Stand-in for the loader's net.neoforged.neoforge.event.server.ServerStoppedEvent (only what the mod and the host call).
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
