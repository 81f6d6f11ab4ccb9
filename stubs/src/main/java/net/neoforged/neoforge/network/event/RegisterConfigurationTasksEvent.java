// Stand-in for the loader's net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent (only what the mod and the host call).
package net.neoforged.neoforge.network.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.server.network.ConfigurationTask;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on every mod bus for each connection entering configuration; tasks run in the order registered. */
public class RegisterConfigurationTasksEvent extends Event implements IModBusEvent {
    private final ServerConfigurationPacketListener listener;
    private final List<ConfigurationTask> tasks = new ArrayList<>();

    public RegisterConfigurationTasksEvent(ServerConfigurationPacketListener listener) {
        this.listener = listener;
    }

    public ServerConfigurationPacketListener getListener() {
        return listener;
    }

    public void register(ConfigurationTask task) {
        tasks.add(task);
    }

    public List<ConfigurationTask> getTasks() {
        return List.copyOf(tasks);
    }
}
