// Stand-in for the game's net.minecraft.server.network.ServerConfigurationPacketListenerImpl (only what the mod and the host call).
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.network.protocol.configuration.ServerboundFinishConfigurationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server side of the configuration phase (main thread): channel negotiation, then the tasks
 * registered through RegisterConfigurationTasksEvent one at a time, then the switch to play.
 */
public class ServerConfigurationPacketListenerImpl extends ServerCommonPacketListenerImpl
        implements ServerConfigurationPacketListener {
    private static final Logger LOG = LoggerFactory.getLogger("ServerConfiguration");

    private final Map<String, String> clientMods;
    private final Consumer<ServerConfigurationPacketListenerImpl> onFinished;
    private final Queue<ConfigurationTask> tasks = new ArrayDeque<>();
    private ConfigurationTask currentTask;
    private volatile boolean tasksDone;
    private volatile boolean finished;

    /**
     * @param onFinished runs on the network thread when the client acknowledged the end of
     *                   configuration; both directions are already switched to play by then
     */
    public ServerConfigurationPacketListenerImpl(MinecraftServer server, Connection connection, GameProfile profile,
                                                 Map<String, String> clientMods,
                                                 Consumer<ServerConfigurationPacketListenerImpl> onFinished) {
        super(server, connection, profile);
        this.clientMods = Map.copyOf(clientMods);
        this.onFinished = onFinished;
    }

    /** The mods the client named at login (id to version). */
    public Map<String, String> getClientMods() {
        return clientMods;
    }

    /** Main thread: negotiates channels, collects the tasks and starts the first one. */
    public void startConfiguration() {
        startKeepAlive();
        List<String> missing = new ArrayList<>();
        for (NetworkRegistry.ChannelInfo c : NetworkRegistry.channels()) {
            if (c.optional()) continue;
            Map<ResourceLocation, String> theirs = connection.getRemoteChannels();
            if (!theirs.containsKey(c.id())) missing.add(c.id() + " (" + c.version() + ")");
        }
        if (!missing.isEmpty()) {
            LOG.info("Refusing {}: missing channels {}", getOwner().getName(), missing);
            disconnect(Component.translatable("neoforge.network.negotiation.missing_channels", String.join(", ", missing)));
            return;
        }
        send(server.tagsPacket());
        RegisterConfigurationTasksEvent event = new RegisterConfigurationTasksEvent(this);
        for (ModContainer c : ModList.get().getContainers()) c.getEventBus().post(event);
        tasks.addAll(event.getTasks());
        startNextTask();
    }

    private void startNextTask() {
        if (currentTask != null) throw new IllegalStateException("Task " + currentTask.type() + " has not finished yet");
        if (!isAcceptingMessages()) return;
        ConfigurationTask next = tasks.poll();
        if (next == null) {
            tasksDone = true;
            send(new ClientboundFinishConfigurationPacket());
            return;
        }
        currentTask = next;
        LOG.debug("{}: configuration task {}", getOwner().getName(), next.type());
        next.start(this::send);
    }

    /** Ends the running task (it must be of this type) and starts the next; hops to the main thread. */
    public void finishCurrentTask(ConfigurationTask.Type type) {
        if (!server.isSameThread()) {
            server.execute(() -> finishCurrentTask(type));
            return;
        }
        if (currentTask == null || !currentTask.type().equals(type))
            throw new IllegalStateException("Unexpected request to finish task " + type + ", running: "
                    + (currentTask == null ? "none" : currentTask.type()));
        currentTask = null;
        startNextTask();
    }

    /** The type of the running task, or null. */
    public ConfigurationTask.Type currentTaskType() {
        ConfigurationTask t = currentTask;
        return t == null ? null : t.type();
    }

    @Override
    public void handleConfigurationFinished(ServerboundFinishConfigurationPacket packet) {
        if (!tasksDone || finished) {
            disconnect(Component.literal("Unexpected end of configuration"));
            return;
        }
        finished = true;
        stopKeepAlive();
        onFinished.accept(this);
    }

    @Override
    public void onDisconnect(Component reason) {
        super.onDisconnect(reason);
        LOG.info("{} lost connection during configuration: {}", getOwner().getName(), reason.getString());
    }
}
