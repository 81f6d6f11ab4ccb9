// Stand-in for the game's net.minecraft.server.network.ServerLoginPacketListenerImpl (only what the mod and the host call).
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ClientboundLoginCompressionPacket;
import net.minecraft.network.protocol.login.ClientboundLoginFinishedPacket;
import net.minecraft.network.protocol.login.ServerLoginPacketListener;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.network.protocol.login.ServerboundLoginAcknowledgedPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server side of login (network thread): the client names itself, its mods and channels; the
 * server answers with the offline profile and its own channels, then waits for the acknowledgement.
 */
public class ServerLoginPacketListenerImpl implements ServerLoginPacketListener {
    private static final Logger LOG = LoggerFactory.getLogger("ServerLogin");

    private final MinecraftServer server;
    private final Connection connection;
    /** Makes the configuration listener once login is acknowledged (host: compression, hooks). */
    private final Function<ServerLoginPacketListenerImpl, ServerConfigurationPacketListenerImpl> toConfiguration;
    private volatile String userName;
    private GameProfile profile;
    private Map<String, String> clientMods = Map.of();

    public ServerLoginPacketListenerImpl(MinecraftServer server, Connection connection,
            Function<ServerLoginPacketListenerImpl, ServerConfigurationPacketListenerImpl> toConfiguration) {
        this.server = server;
        this.connection = connection;
        this.toConfiguration = toConfiguration;
    }

    @Override
    public void handleHello(ServerboundHelloPacket packet) {
        if (profile != null) {
            disconnect(Component.literal("Unexpected hello"));
            return;
        }
        String name = packet.name();
        // This stub accepts only letters, digits and underscores, up to 16 of them. The game's own
        // name check is looser and allows other printable characters.
        if (name.isEmpty() || !name.matches("[A-Za-z0-9_]{1,16}")) {
            disconnect(Component.translatable("multiplayer.disconnect.invalid_player_data"));
            return;
        }
        userName = name;
        clientMods = packet.mods();
        // The UUID is derived from the name the same way the game derives offline UUIDs, so it
        // matches what the game would give this player.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        profile = new GameProfile(id, name);
        // A channel counts as shared only with the same version on both sides.
        Map<ResourceLocation, String> shared = new HashMap<>();
        Map<ResourceLocation, String> mine = new HashMap<>();
        for (NetworkRegistry.ChannelInfo c : NetworkRegistry.channels()) mine.put(c.id(), c.version());
        for (NetworkRegistry.ChannelInfo c : packet.channels())
            if (c.version().equals(mine.get(c.id()))) shared.put(c.id(), c.version());
        connection.setRemoteChannels(shared);
        LOG.info("{} ({}) logging in with mods {} and {} shared channels", name, id, clientMods, shared.size());
        int threshold = server.getCompressionThreshold();
        if (threshold >= 0) {
            connection.send(new ClientboundLoginCompressionPacket(threshold));
            connection.setupCompression(threshold);
        }
        connection.send(new ClientboundLoginFinishedPacket(profile, NetworkRegistry.channels()));
    }

    @Override
    public void handleLoginAcknowledgement(ServerboundLoginAcknowledgedPacket packet) {
        if (profile == null) {
            disconnect(Component.literal("Unexpected login acknowledgement"));
            return;
        }
        ServerConfigurationPacketListenerImpl config = toConfiguration.apply(this);
        server.execute(config::startConfiguration);
    }

    public void disconnect(Component reason) {
        connection.disconnect(reason);
    }

    @Override
    public void onDisconnect(Component reason) {
        LOG.info("{} lost connection during login: {}", userName == null ? connection.channel().remoteAddress() : userName,
                reason.getString());
    }

    @Override
    public boolean isAcceptingMessages() {
        return connection.isConnected();
    }

    /** The name the client gave, or null before its hello. */
    public String getUserName() {
        return userName;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public Map<String, String> getClientMods() {
        return clientMods;
    }

    public Connection getConnection() {
        return connection;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
