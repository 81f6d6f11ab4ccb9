// Stand-in for the game's net.minecraft.server.network.ServerCommonPacketListenerImpl (only what the mod and the host call).
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import io.netty.util.concurrent.ScheduledFuture;

import java.util.concurrent.TimeUnit;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.common.ServerCommonPacketListener;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundKeepAlivePacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The server side of the configuration and play phases: keep-alive round trips give the latency,
 * custom payloads go to their registered handlers, disconnect tells the client why.
 */
public abstract class ServerCommonPacketListenerImpl implements ServerCommonPacketListener {
    private static final long KEEP_ALIVE_MS = 1000L;

    protected final MinecraftServer server;
    protected final Connection connection;
    private final GameProfile profile;
    private volatile int latency;
    private volatile boolean hasLatency;
    private volatile long keepAliveId;
    private ScheduledFuture<?> keepAliveTask;

    protected ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection, GameProfile profile) {
        this.server = server;
        this.connection = connection;
        this.profile = profile;
    }

    /** Starts sending a keep-alive every second (network thread). */
    protected void startKeepAlive() {
        keepAliveTask = connection.channel().eventLoop().scheduleAtFixedRate(() -> {
            if (!connection.isConnected()) return;
            keepAliveId = System.nanoTime();
            send(new ClientboundKeepAlivePacket(keepAliveId));
        }, 0, KEEP_ALIVE_MS, TimeUnit.MILLISECONDS);
    }

    protected void stopKeepAlive() {
        if (keepAliveTask != null) keepAliveTask.cancel(false);
    }

    @Override
    public void handleKeepAlive(ServerboundKeepAlivePacket packet) {
        if (packet.id() != keepAliveId) return;
        int sample = (int) ((System.nanoTime() - packet.id()) / 1_000_000L);
        latency = hasLatency ? (latency * 3 + sample) / 4 : sample;
        hasLatency = true;
        onLatencyUpdated();
    }

    /** Called on the network thread after each measured round trip. */
    protected void onLatencyUpdated() {
    }

    @Override
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        NetworkRegistry.handle(connection, this, packet.payload(), server, payloadPlayer());
    }

    /** The player a payload context reports; none before play. */
    protected Player payloadPlayer() {
        return null;
    }

    public void disconnect(Component reason) {
        connection.disconnect(reason);
    }

    @Override
    public void onDisconnect(Component reason) {
        stopKeepAlive();
    }

    @Override
    public boolean isAcceptingMessages() {
        return connection.isConnected();
    }

    @Override
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return connection.hasChannel(type.id());
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    public GameProfile getOwner() {
        return profile;
    }

    /** Smoothed keep-alive round trip in ms (0 before the first one). */
    public int latency() {
        return latency;
    }

    public Connection getConnection() {
        return connection;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
