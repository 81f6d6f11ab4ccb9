// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket (only what the mod and the host call).
package net.minecraft.network.protocol.game;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;

/** Player-list entries: who is online and each one's measured latency in ms. */
public record ClientboundPlayerInfoUpdatePacket(List<Entry> entries) implements Packet<ClientGamePacketListener> {
    public record Entry(UUID id, String name, int latency) {
    }

    public static final PacketType<ClientboundPlayerInfoUpdatePacket> TYPE =
            new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("player_info_update"));
    /**
     * Entry carries only the id, name and latency, and the codec writes just a count and those
     * three fields per entry; the game's packet first writes an enum set of actions and can also
     * carry the profile, the listed flag, the game mode and the display name.
     */
    public static final StreamCodec<FriendlyByteBuf, ClientboundPlayerInfoUpdatePacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.entries.size());
                for (Entry e : p.entries) {
                    buf.writeLong(e.id.getMostSignificantBits());
                    buf.writeLong(e.id.getLeastSignificantBits());
                    buf.writeUtf(e.name, 16);
                    buf.writeVarInt(e.latency);
                }
            },
            buf -> {
                int n = buf.readVarInt();
                if (n < 0 || n > 4096) throw new DecoderException("bad player count " + n);
                List<Entry> l = new ArrayList<>(n);
                for (int i = 0; i < n; i++)
                    l.add(new Entry(new UUID(buf.readLong(), buf.readLong()), buf.readUtf(16), buf.readVarInt()));
                return new ClientboundPlayerInfoUpdatePacket(l);
            });

    @Override
    public PacketType<ClientboundPlayerInfoUpdatePacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handlePlayerInfoUpdate(this);
    }
}
