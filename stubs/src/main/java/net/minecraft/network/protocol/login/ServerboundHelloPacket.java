// Stand-in for the game's net.minecraft.network.protocol.login.ServerboundHelloPacket (only what the mod and the host call).
package net.minecraft.network.protocol.login;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.NetworkRegistry.ChannelInfo;

/** The client's name, its mods (id to version) and the payload channels it registered. */
public record ServerboundHelloPacket(String name, Map<String, String> mods, List<ChannelInfo> channels)
        implements Packet<ServerLoginPacketListener> {
    public static final PacketType<ServerboundHelloPacket> TYPE =
            new PacketType<>(PacketFlow.SERVERBOUND, ResourceLocation.withDefaultNamespace("hello"));
    /**
     * The game's hello packet holds just the name and the profile UUID. This one sends no UUID and
     * instead adds a mod map, capped at 1024 entries when read, and a channel list.
     */
    public static final StreamCodec<FriendlyByteBuf, ServerboundHelloPacket> STREAM_CODEC = StreamCodec.of(
            ServerboundHelloPacket::write, ServerboundHelloPacket::read);

    private static final int MAX_MODS = 1024;

    private static void write(FriendlyByteBuf buf, ServerboundHelloPacket p) {
        buf.writeUtf(p.name, 16);
        buf.writeVarInt(p.mods.size());
        for (Map.Entry<String, String> e : p.mods.entrySet()) {
            buf.writeUtf(e.getKey(), 64);
            buf.writeUtf(e.getValue(), 256);
        }
        ChannelInfo.writeList(buf, p.channels);
    }

    private static ServerboundHelloPacket read(FriendlyByteBuf buf) {
        String name = buf.readUtf(16);
        int n = buf.readVarInt();
        if (n < 0 || n > MAX_MODS) throw new io.netty.handler.codec.DecoderException("bad mod count " + n);
        Map<String, String> mods = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) mods.put(buf.readUtf(64), buf.readUtf(256));
        return new ServerboundHelloPacket(name, mods, ChannelInfo.readList(buf));
    }

    @Override
    public PacketType<ServerboundHelloPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ServerLoginPacketListener listener) {
        listener.handleHello(this);
    }
}
