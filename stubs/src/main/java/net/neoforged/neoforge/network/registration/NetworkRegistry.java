// Stand-in for the loader's net.neoforged.neoforge.network.registration.NetworkRegistry (only what the mod and the host call).
package net.neoforged.neoforge.network.registration;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.common.custom.DiscardedPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The payload channels of this program, filled through PayloadRegistrar when
 * RegisterPayloadHandlersEvent is posted (once per JVM). Connections encode and decode custom
 * payloads with the codecs kept here and dispatch them to the handlers kept here.
 */
public final class NetworkRegistry {
    private static final Logger LOG = LoggerFactory.getLogger("NetworkRegistry");

    /** One registered channel of one phase. */
    public record Entry(ConnectionProtocol protocol, CustomPacketPayload.Type<?> type, StreamCodec<?, ?> codec,
                        IPayloadHandler<?> handler, boolean toClient, boolean toServer, String version,
                        boolean optional, HandlerThread thread) {
        boolean allows(PacketFlow flow) {
            return flow == PacketFlow.CLIENTBOUND ? toClient : toServer;
        }
    }

    /** A channel as declared to the other side at login. */
    public record ChannelInfo(ResourceLocation id, String version, boolean optional) {
        public static void writeList(FriendlyByteBuf buf, List<ChannelInfo> list) {
            buf.writeVarInt(list.size());
            for (ChannelInfo c : list) {
                buf.writeUtf(c.id.toString(), 256);
                buf.writeUtf(c.version, 64);
                buf.writeBoolean(c.optional);
            }
        }

        public static List<ChannelInfo> readList(FriendlyByteBuf buf) {
            int n = buf.readVarInt();
            if (n < 0 || n > 4096) throw new DecoderException("bad channel count " + n);
            List<ChannelInfo> l = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                ResourceLocation id = ResourceLocation.tryParse(buf.readUtf(256));
                if (id == null) throw new DecoderException("bad channel id");
                l.add(new ChannelInfo(id, buf.readUtf(64), buf.readBoolean()));
            }
            return l;
        }
    }

    private static final Map<ConnectionProtocol, Map<ResourceLocation, Entry>> ENTRIES = new ConcurrentHashMap<>();

    private NetworkRegistry() {}

    /**
     * This stub accepts registrations at any time, whereas NeoForge refuses to register a payload
     * once its registration phase has ended; only duplicate ids are rejected here.
     */
    static void register(Entry e) {
        Map<ResourceLocation, Entry> m = ENTRIES.computeIfAbsent(e.protocol(), p -> new ConcurrentHashMap<>());
        if (m.putIfAbsent(e.type().id(), e) != null)
            throw new IllegalStateException("Payload " + e.type().id() + " is already registered for " + e.protocol().id());
    }

    public static Entry get(ConnectionProtocol protocol, ResourceLocation id) {
        Map<ResourceLocation, Entry> m = ENTRIES.get(protocol);
        return m == null ? null : m.get(id);
    }

    public static List<Entry> entries() {
        List<Entry> l = new ArrayList<>();
        for (Map<ResourceLocation, Entry> m : ENTRIES.values()) l.addAll(m.values());
        return l;
    }

    /** Every registered channel, one per id (a channel registered for both phases is listed once). */
    public static List<ChannelInfo> channels() {
        Map<ResourceLocation, ChannelInfo> m = new java.util.LinkedHashMap<>();
        for (Entry e : entries()) m.putIfAbsent(e.type().id(), new ChannelInfo(e.type().id(), e.version(), e.optional()));
        return new ArrayList<>(m.values());
    }

    /** The codec of the payloads of one phase and direction: the id, then the channel's codec. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static StreamCodec<FriendlyByteBuf, CustomPacketPayload> payloadCodec(ConnectionProtocol protocol, PacketFlow flow) {
        return StreamCodec.of(
                (buf, payload) -> {
                    ResourceLocation id = payload.type().id();
                    Entry e = get(protocol, id);
                    if (e == null || !e.allows(flow))
                        throw new EncoderException("Payload " + id + " is not registered for " + protocol.id() + " " + flow);
                    buf.writeUtf(id.toString(), 32767);
                    ((StreamCodec) e.codec()).encode(buf, payload);
                },
                buf -> {
                    String raw = buf.readUtf(32767);
                    ResourceLocation id = ResourceLocation.tryParse(raw);
                    if (id == null) throw new DecoderException("Bad payload id " + raw);
                    Entry e = get(protocol, id);
                    if (e == null || !e.allows(flow)) {
                        buf.skipBytes(buf.readableBytes());
                        return new DiscardedPayload(id);
                    }
                    return (CustomPacketPayload) ((StreamCodec) e.codec()).decode(buf);
                });
    }

    /**
     * Runs the handler of a received payload, on the network thread or through {@code mainThread}
     * as the channel was registered.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void handle(Connection connection, PacketListener listener, CustomPacketPayload payload,
                              Executor mainThread, Player player) {
        if (payload instanceof DiscardedPayload d) {
            LOG.debug("Discarded payload {} ({} {})", d.id(), listener.protocol().id(), listener.flow());
            return;
        }
        Entry e = get(listener.protocol(), payload.type().id());
        if (e == null) return;
        IPayloadContext ctx = new Context(connection, listener, listener.flow(), player);
        IPayloadHandler h = e.handler();
        Runnable run = () -> {
            try {
                h.handle(payload, ctx);
            } catch (Throwable t) {
                LOG.error("Payload handler for {} failed", e.type().id(), t);
            }
        };
        if (e.thread() == HandlerThread.NETWORK) run.run();
        else mainThread.execute(run);
    }

    private record Context(Connection connection, PacketListener listener, PacketFlow flow, Player player0)
            implements IPayloadContext {
        @Override
        public Player player() {
            if (player0 == null) throw new UnsupportedOperationException("No player in the " + listener.protocol().id() + " phase");
            return player0;
        }

        @Override
        public void reply(CustomPacketPayload payload) {
            connection.send(flow == PacketFlow.SERVERBOUND
                    ? new ClientboundCustomPayloadPacket(payload)
                    : new ServerboundCustomPayloadPacket(payload));
        }

        @Override
        public void finishCurrentTask(ConfigurationTask.Type type) {
            if (!(listener instanceof ServerConfigurationPacketListenerImpl l))
                throw new UnsupportedOperationException("finishCurrentTask outside the server configuration phase");
            l.finishCurrentTask(type);
        }
    }
}
