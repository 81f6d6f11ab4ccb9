// Stand-in host: the client's Netty connection to the server on loopback.
package host.net;

import com.mojang.authlib.GameProfile;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketDecoder;
import net.minecraft.network.PacketEncoder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket;
import net.minecraft.network.protocol.common.ServerboundKeepAlivePacket;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket;
import net.minecraft.network.protocol.configuration.ServerboundFinishConfigurationPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.login.ClientLoginPacketListener;
import net.minecraft.network.protocol.login.ClientboundLoginCompressionPacket;
import net.minecraft.network.protocol.login.ClientboundLoginDisconnectPacket;
import net.minecraft.network.protocol.login.ClientboundLoginFinishedPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.network.protocol.login.ServerboundLoginAcknowledgedPacket;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforgespi.language.IModInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry points (client program):
 * <pre>
 *   NetClient c = NetClient.connect(port, name, mods, channels, chat);
 *       // mods: id to version sent at login (null: the mods in ModList);
 *       // channels: payload channel ids to declare (null: every registered one);
 *       // chat: where system chat lines go (on the client main thread)
 *   c.chat("hello"); c.command("tnnet ping");      // ServerboundChatPacket / ServerboundChatCommandPacket
 *   c.connection(); c.playListener();              // null until play
 *   c.disconnect(); c.awaitClosed(); c.disconnectReason();
 * </pre>
 * Login sends the name, mods and channels; configuration payloads go to their registered handlers
 * (main-thread handlers through Minecraft.execute); on entering play a ClientPacketListener takes
 * over and ClientboundLoginPacket makes the ClientLevel and LocalPlayer on the main thread.
 */
public final class NetClient {
    private static final Logger LOG = LoggerFactory.getLogger("NetClient");

    /** Configuration payload ids this program never handles (a client that never answers them). */
    public static final Set<String> IGNORED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final Connection connection = new Connection(PacketFlow.CLIENTBOUND);
    private final Minecraft minecraft = Minecraft.getInstance();
    private final Consumer<Component> chat;
    private volatile ClientPacketListener play;
    private Channel channel;

    private NetClient(Consumer<Component> chat) {
        this.chat = chat;
    }

    public static NetClient connect(int port, String name, Map<String, String> mods, Set<ResourceLocation> channels,
                                    Consumer<Component> chat) throws InterruptedException {
        NetClient c = new NetClient(chat == null ? m -> System.out.println("[chat] " + m.getString()) : chat);
        c.open(port, name, mods == null ? modList() : mods, channels);
        return c;
    }

    private static Map<String, String> modList() {
        Map<String, String> m = new LinkedHashMap<>();
        for (IModInfo i : ModList.get().getMods()) m.put(i.getModId(), String.valueOf(i.getVersion()));
        return m;
    }

    private void open(int port, String name, Map<String, String> mods, Set<ResourceLocation> only) throws InterruptedException {
        Bootstrap b = new Bootstrap()
                .group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline()
                                .addLast("splitter", new Frames.Splitter())
                                .addLast("decoder", new PacketDecoder<>(Protocols.LOGIN_CLIENTBOUND))
                                .addLast("prepender", new Frames.Prepender())
                                .addLast("encoder", new PacketEncoder<>(Protocols.LOGIN_SERVERBOUND))
                                .addLast("packet_handler", connection);
                    }
                });
        // Connects only to the loopback address on the given port, whereas the game's client
        // connects to whatever server address it is given.
        ChannelFuture f = b.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)).sync();
        channel = f.channel();
        channel.closeFuture().addListener(x -> group.shutdownGracefully());
        List<NetworkRegistry.ChannelInfo> declared = NetworkRegistry.channels().stream()
                .filter(c -> only == null || only.contains(c.id())).toList();
        connection.setListener(new Login());
        // The hello here carries the mod list and payload channels, whereas the game's
        // ServerboundHelloPacket carries only the name and profile id, and NeoForge agrees
        // channels during configuration rather than at login.
        connection.send(new ServerboundHelloPacket(name, mods, declared));
    }

    public Connection connection() {
        return connection;
    }

    /** The play listener, or null before play. */
    public ClientPacketListener playListener() {
        return play;
    }

    public void chat(String message) {
        connection.send(new ServerboundChatPacket(message));
    }

    public void command(String command) {
        connection.send(new ServerboundChatCommandPacket(command.startsWith("/") ? command.substring(1) : command));
    }

    /** Sends {@code data} as the payload of channel {@code id} as it stands, past every codec (as a modified client could). */
    public void sendRaw(ResourceLocation id, byte[] data) {
        ByteBuf b = Unpooled.buffer();
        FriendlyByteBuf.writeVarInt(b, 0); // ServerboundCustomPayloadPacket, first in Protocols.PLAY_SERVERBOUND
        FriendlyByteBuf.writeUtf(b, id.toString(), 32767);
        channel.writeAndFlush(b.writeBytes(data));
    }

    public void disconnect() {
        connection.disconnect(Component.translatable("disconnect.quitting"));
    }

    public void awaitClosed() throws InterruptedException {
        channel.closeFuture().sync();
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    public Component disconnectReason() {
        return connection.getDisconnectReason();
    }

    private final class Login implements ClientLoginPacketListener {
        @Override
        public void handleCompression(ClientboundLoginCompressionPacket packet) {
            connection.setupCompression(packet.threshold());
        }

        @Override
        public void handleLoginFinished(ClientboundLoginFinishedPacket packet) {
            Map<ResourceLocation, String> mine = new HashMap<>();
            for (NetworkRegistry.ChannelInfo c : NetworkRegistry.channels()) mine.put(c.id(), c.version());
            Map<ResourceLocation, String> shared = new HashMap<>();
            for (NetworkRegistry.ChannelInfo c : packet.channels())
                if (c.version().equals(mine.get(c.id()))) shared.put(c.id(), c.version());
            connection.setRemoteChannels(shared);
            connection.send(new ServerboundLoginAcknowledgedPacket());
            connection.setupOutboundProtocol(Protocols.CONFIGURATION_SERVERBOUND);
            connection.setupInboundProtocol(Protocols.CONFIGURATION_CLIENTBOUND, new Configuration(packet.profile()));
            LOG.info("Logged in as {}; configuring", packet.profile().getName());
        }

        @Override
        public void handleDisconnect(ClientboundLoginDisconnectPacket packet) {
            connection.setDisconnectReason(packet.reason());
            connection.disconnect(packet.reason());
        }

        @Override
        public void onDisconnect(Component reason) {
            LOG.info("Disconnected during login: {}", reason.getString());
        }

        @Override
        public boolean isAcceptingMessages() {
            return connection.isConnected();
        }
    }

    private final class Configuration implements ClientConfigurationPacketListener {
        private final GameProfile profile;

        Configuration(GameProfile profile) {
            this.profile = profile;
        }

        @Override
        public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
            if (IGNORED.contains(packet.payload().type().id().toString())) return;
            NetworkRegistry.handle(connection, this, packet.payload(), minecraft, null);
        }

        @Override
        public void handleKeepAlive(ClientboundKeepAlivePacket packet) {
            connection.send(new ServerboundKeepAlivePacket(packet.id()));
        }

        @Override
        public void handleDisconnect(ClientboundDisconnectPacket packet) {
            connection.setDisconnectReason(packet.reason());
            connection.disconnect(packet.reason());
        }

        @Override
        public void handleUpdateTags(ClientboundUpdateTagsPacket packet) {
            minecraft.execute(packet::bind);
        }

        @Override
        public void handleConfigurationFinished(ClientboundFinishConfigurationPacket packet) {
            connection.send(new ServerboundFinishConfigurationPacket());
            connection.setupOutboundProtocol(Protocols.PLAY_SERVERBOUND);
            ClientPacketListener l = new ClientPacketListener(minecraft, connection, profile, chat);
            play = l;
            connection.setupInboundProtocol(Protocols.PLAY_CLIENTBOUND, l);
            LOG.info("Configuration done; playing");
        }

        @Override
        public void onDisconnect(Component reason) {
            LOG.info("Disconnected during configuration: {}", reason.getString());
        }

        @Override
        public boolean isAcceptingMessages() {
            return connection.isConnected();
        }
    }
}
