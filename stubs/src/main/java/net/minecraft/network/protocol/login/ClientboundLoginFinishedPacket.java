// Stand-in for the game's net.minecraft.network.protocol.login.ClientboundLoginFinishedPacket (only what the mod and the host call).
package net.minecraft.network.protocol.login;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.NetworkRegistry.ChannelInfo;

/** Login accepted: the player's profile and the payload channels the server registered. */
public record ClientboundLoginFinishedPacket(GameProfile profile, List<ChannelInfo> channels)
        implements Packet<ClientLoginPacketListener> {
    public static final PacketType<ClientboundLoginFinishedPacket> TYPE =
            new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("login_finished"));
    /**
     * Only the profile's id and name are written, followed by a channel list. The game's packet
     * sends the whole profile with its properties and carries no channel list.
     */
    public static final StreamCodec<FriendlyByteBuf, ClientboundLoginFinishedPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeLong(p.profile.getId().getMostSignificantBits());
                buf.writeLong(p.profile.getId().getLeastSignificantBits());
                buf.writeUtf(p.profile.getName(), 16);
                ChannelInfo.writeList(buf, p.channels);
            },
            buf -> {
                UUID id = new UUID(buf.readLong(), buf.readLong());
                GameProfile profile = new GameProfile(id, buf.readUtf(16));
                return new ClientboundLoginFinishedPacket(profile, ChannelInfo.readList(buf));
            });

    @Override
    public PacketType<ClientboundLoginFinishedPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientLoginPacketListener listener) {
        listener.handleLoginFinished(this);
    }
}
