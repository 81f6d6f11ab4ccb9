// Stand-in host: the dedicated server's Netty listener on loopback.
package host.net;

import com.mojang.authlib.GameProfile;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry points (server program):
 * <pre>
 *   NetServer net = NetServer.start(server, port, hooks);   // port 0 picks a free one; net.port() tells it
 *   net.connections();                                      // open Connections
 *   net.stop();
 * </pre>
 * Pipeline of each connection: "splitter", ["decompress"], "decoder" (PacketDecoder), "prepender",
 * ["compress"] (CompressionEncoder, zlib, from MinecraftServer.getCompressionThreshold() when &gt;= 0),
 * "encoder" (PacketEncoder), "packet_handler" (Connection).
 * <p>
 * Phases: login (the client names itself, its mods and payload channels; offline profile),
 * configuration (main thread: missing required channels refuse through
 * ServerCommonPacketListenerImpl.disconnect with "neoforge.network.negotiation.missing_channels";
 * RegisterConfigurationTasksEvent is posted on every mod bus and its tasks run one at a time), then
 * play: on the main thread {@link Hooks#createPlayer} makes the ServerPlayer, a
 * ServerGamePacketListenerImpl is attached (it sets player.connection), ClientboundLoginPacket is
 * sent and PlayerList.placeNewPlayer adds the player.
 */
public final class NetServer {
    private static final Logger LOG = LoggerFactory.getLogger("NetServer");

    /** What the host decides about players; every method has a plain default. */
    public interface Hooks {
        /** Main thread: the player for a profile that finished configuration. */
        default ServerPlayer createPlayer(MinecraftServer server, GameProfile profile) {
            return new ServerPlayer(server, server.overworld(), profile);
        }

        /** Main thread: a command a player typed (without its slash). */
        default void runCommand(ServerPlayer player, String command) {
            LOG.info("{} issued command /{} (the host runs no player commands)", player.getGameProfile().getName(), command);
        }
    }

    private final MinecraftServer server;
    private final Hooks hooks;
    private final EventLoopGroup boss = new NioEventLoopGroup(1);
    private final EventLoopGroup workers = new NioEventLoopGroup(2);
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private Channel listener;

    private NetServer(MinecraftServer server, Hooks hooks) {
        this.server = server;
        this.hooks = hooks;
    }

    public static NetServer start(MinecraftServer server, int port, Hooks hooks) throws InterruptedException {
        NetServer n = new NetServer(server, hooks == null ? new Hooks() { } : hooks);
        n.bind(port);
        return n;
    }

    private void bind(int port) throws InterruptedException {
        ServerBootstrap b = new ServerBootstrap()
                .group(boss, workers)
                .channel(NioServerSocketChannel.class)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        Connection c = new Connection(PacketFlow.SERVERBOUND);
                        ch.pipeline()
                                .addLast("splitter", new Frames.Splitter())
                                .addLast("decoder", new net.minecraft.network.PacketDecoder<>(Protocols.LOGIN_SERVERBOUND))
                                .addLast("prepender", new Frames.Prepender())
                                .addLast("encoder", new net.minecraft.network.PacketEncoder<>(Protocols.LOGIN_CLIENTBOUND))
                                .addLast("packet_handler", c);
                        connections.add(c);
                        ch.closeFuture().addListener(f -> connections.remove(c));
                        c.setListener(new ServerLoginPacketListenerImpl(server, c, NetServer.this::toConfiguration));
                    }
                });
        listener = b.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)).sync().channel();
        LOG.info("Listening on {}", listener.localAddress());
    }

    /** Network thread: login acknowledged, both directions switch to configuration. */
    private ServerConfigurationPacketListenerImpl toConfiguration(ServerLoginPacketListenerImpl login) {
        Connection c = login.getConnection();
        ServerConfigurationPacketListenerImpl cfg = new ServerConfigurationPacketListenerImpl(
                server, c, login.getProfile(), login.getClientMods(), this::toPlay);
        c.setupOutboundProtocol(Protocols.CONFIGURATION_CLIENTBOUND);
        c.setupInboundProtocol(Protocols.CONFIGURATION_SERVERBOUND, cfg);
        return cfg;
    }

    /** Network thread: configuration acknowledged; packets wait until the player exists. */
    private void toPlay(ServerConfigurationPacketListenerImpl cfg) {
        Connection c = cfg.getConnection();
        c.setupOutboundProtocol(Protocols.PLAY_CLIENTBOUND);
        c.setupInboundProtocol(Protocols.PLAY_SERVERBOUND, null);
        server.execute(() -> {
            if (!c.isConnected()) return;
            ServerPlayer player = hooks.createPlayer(server, cfg.getOwner());
            ServerGamePacketListenerImpl game = new ServerGamePacketListenerImpl(server, c, player, hooks::runCommand);
            c.send(new ClientboundLoginPacket(player.getId(), player.level().dimension().location(),
                    player.getX(), player.getY(), player.getZ()));
            server.getPlayerList().placeNewPlayer(player);
            c.setListener(game);
            LOG.info("{} joined (entity {})", cfg.getOwner().getName(), player.getId());
        });
    }

    public int port() {
        return ((InetSocketAddress) listener.localAddress()).getPort();
    }

    public List<Connection> connections() {
        return List.copyOf(connections);
    }

    public void stop() {
        if (listener != null) listener.close().syncUninterruptibly();
        for (Connection c : connections) c.disconnect(Component.translatable("multiplayer.disconnect.server_shutdown"));
        for (Connection c : connections) {
            Channel ch = c.channel();
            if (ch != null) ch.closeFuture().awaitUninterruptibly(2000);
        }
        workers.shutdownGracefully().syncUninterruptibly();
        boss.shutdownGracefully().syncUninterruptibly();
    }
}
