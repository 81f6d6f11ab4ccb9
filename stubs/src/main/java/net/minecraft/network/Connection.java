// Stand-in for the game's net.minecraft.network.Connection (only what the mod and the host call).
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.socket.DuplexChannel;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.login.ClientboundLoginDisconnectPacket;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pipeline handler "packet_handler": hands each decoded packet to the current listener (on the
 * network thread) and writes packets out. Packets that arrive while no listener is set (between
 * phases) wait until one is.
 */
public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private static final Logger LOG = LoggerFactory.getLogger("Connection");

    private final PacketFlow receiving;
    private volatile Channel channel;
    private volatile PacketListener packetListener;
    private volatile ConnectionProtocol outboundProtocol = ConnectionProtocol.LOGIN;
    private final Queue<Packet<?>> waiting = new ArrayDeque<>();
    /** Payload channels the other side declared at login: id to version. */
    private final Map<ResourceLocation, String> remoteChannels = new ConcurrentHashMap<>();
    private volatile Component disconnectReason;
    private boolean disconnectHandled;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    public PacketFlow getReceiving() {
        return receiving;
    }

    public PacketFlow getSending() {
        return receiving.getOpposite();
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        channel = ctx.channel();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        handleDisconnection();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LOG.error("Connection error ({})", receiving, cause);
        disconnect(Component.literal("Internal Exception: " + cause));
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Packet<?> packet) {
        if (!channel.isOpen() || receiving == PacketFlow.SERVERBOUND && disconnectReason != null) return;
        PacketListener l = packetListener;
        if (l == null) {
            waiting.add(packet);
            return;
        }
        dispatch(l, packet);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void dispatch(PacketListener l, Packet<?> packet) {
        if (!l.isAcceptingMessages()) return;
        try {
            ((Packet) packet).handle(l);
        } catch (net.minecraft.server.RunningOnDifferentThreadException e) {
            // handled later on the main thread
        } catch (RuntimeException e) {
            LOG.error("Failed to handle {} in {}", packet.type(), l.protocol().id(), e);
            disconnect(Component.literal("Failed to handle packet " + packet.type() + ": " + e));
        }
    }

    private void onLoop(Runnable r) {
        if (channel.eventLoop().inEventLoop()) r.run();
        else channel.eventLoop().execute(r);
    }

    /** Sets the listener; packets that waited for one are handed to it first, in order. */
    public void setListener(PacketListener listener) {
        onLoop(() -> {
            packetListener = listener;
            if (listener == null) return;
            Packet<?> p;
            while (packetListener == listener && (p = waiting.poll()) != null) dispatch(listener, p);
        });
    }

    /** Switches the "decoder" to another phase and sets its listener (null: packets wait). */
    public <T extends PacketListener> void setupInboundProtocol(ProtocolInfo<T> info, T listener) {
        onLoop(() -> {
            channel.pipeline().replace("decoder", "decoder", new PacketDecoder<>(info));
            setListener(listener);
        });
    }

    /** Switches the "encoder" to another phase; packets sent after this call use it. */
    public void setupOutboundProtocol(ProtocolInfo<?> info) {
        onLoop(() -> {
            channel.pipeline().replace("encoder", "encoder", new PacketEncoder<>(info));
            outboundProtocol = info.id();
        });
    }

    /**
     * Frames from now on go through zlib ("compress" before "encoder", "decompress" before
     * "decoder") with this threshold; a negative threshold removes both.
     */
    public void setupCompression(int threshold) {
        onLoop(() -> {
            ChannelPipeline p = channel.pipeline();
            if (threshold < 0) {
                if (p.get("decompress") != null) p.remove("decompress");
                if (p.get("compress") != null) p.remove("compress");
                return;
            }
            if (p.get("decompress") instanceof CompressionDecoder d) d.setThreshold(threshold);
            else p.addBefore("decoder", "decompress", new CompressionDecoder(threshold, receiving == PacketFlow.SERVERBOUND));
            if (p.get("compress") instanceof CompressionEncoder e) e.setThreshold(threshold);
            else p.addBefore("encoder", "compress", new CompressionEncoder(threshold));
        });
    }

    /** Runs an action on the network thread after everything sent so far has been written. */
    public void runOnNetworkThread(Runnable r) {
        onLoop(r);
    }

    public void send(Packet<?> packet) {
        Channel ch = channel;
        if (ch == null || !ch.isOpen() || receiving == PacketFlow.SERVERBOUND && disconnectReason != null) return;
        ResourceLocation payload = payloadId(packet);
        if (payload != null && !remoteChannels.containsKey(payload)) {
            LOG.debug("Not sending payload {}: the other side has no such channel", payload);
            return;
        }
        onLoop(() -> ch.writeAndFlush(packet).addListener((ChannelFutureListener) f -> {
            if (!f.isSuccess() && ch.isOpen() && disconnectReason == null) {
                LOG.error("Failed to send {}", packet.type(), f.cause());
                disconnect(Component.literal("Failed to send packet " + packet.type() + ": " + f.cause()));
            }
        }));
    }

    private static ResourceLocation payloadId(Packet<?> packet) {
        CustomPacketPayload p = packet instanceof ClientboundCustomPayloadPacket c ? c.payload()
                : packet instanceof ServerboundCustomPayloadPacket s ? s.payload() : null;
        return p == null ? null : p.type().id();
    }

    /**
     * Closes the connection with a reason. On the server side the client is told the reason first
     * (a disconnect packet of the current phase).
     */
    public void disconnect(Component reason) {
        Channel ch = channel;
        if (ch == null) return;
        onLoop(() -> {
            if (!ch.isOpen()) return;
            if (disconnectReason == null) disconnectReason = reason;
            if (receiving == PacketFlow.SERVERBOUND) {
                Packet<?> bye = outboundProtocol == ConnectionProtocol.LOGIN
                        ? new ClientboundLoginDisconnectPacket(reason) : new ClientboundDisconnectPacket(reason);
                // Closing with unread input would reset the connection and lose the farewell: read (and drop) what
                // the peer still sends, half-close after the farewell, and close when the peer does (or in 5 s).
                ch.config().setAutoRead(true);
                if (ch instanceof DuplexChannel d) {
                    ch.writeAndFlush(bye).addListener(f -> d.shutdownOutput());
                    ch.eventLoop().schedule((Runnable) ch::close, 5, TimeUnit.SECONDS);
                } else {
                    ch.writeAndFlush(bye).addListener(ChannelFutureListener.CLOSE);
                }
            } else {
                ch.close();
            }
        });
    }

    /** Remembers the reason the other side gave before it closes. */
    public void setDisconnectReason(Component reason) {
        if (disconnectReason == null) disconnectReason = reason;
    }

    public Component getDisconnectReason() {
        return disconnectReason;
    }

    private void handleDisconnection() {
        if (disconnectHandled) return;
        disconnectHandled = true;
        Component reason = disconnectReason != null ? disconnectReason : Component.translatable("disconnect.closed");
        disconnectReason = reason;
        PacketListener l = packetListener;
        if (l != null) {
            try {
                l.onDisconnect(reason);
            } catch (RuntimeException e) {
                LOG.error("onDisconnect failed", e);
            }
        }
    }

    public Channel channel() {
        return channel;
    }

    public boolean isConnected() {
        Channel ch = channel;
        return ch != null && ch.isOpen();
    }

    public boolean isMemoryConnection() {
        return channel instanceof LocalChannel;
    }

    public PacketListener getPacketListener() {
        return packetListener;
    }

    public ConnectionProtocol getOutboundProtocol() {
        return outboundProtocol;
    }

    public void setRemoteChannels(Map<ResourceLocation, String> channels) {
        remoteChannels.clear();
        remoteChannels.putAll(channels);
    }

    /** Whether the other side declared this channel with the same version as it is registered here. */
    public boolean hasChannel(ResourceLocation id) {
        return remoteChannels.containsKey(id);
    }

    public Map<ResourceLocation, String> getRemoteChannels() {
        return Map.copyOf(remoteChannels);
    }

    @Override
    public String toString() {
        return "Connection[" + receiving + ", " + channel + "]";
    }
}
