// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundSystemChatPacket (only what the mod and the host call).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;

/** A system message for the chat (or the action bar when overlay); the text crosses flattened. */
public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientGamePacketListener> {
    public static final PacketType<ClientboundSystemChatPacket> TYPE =
            new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("system_chat"));
    public static final StreamCodec<FriendlyByteBuf, ClientboundSystemChatPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUtf(p.content.getString(), 262144);
                buf.writeBoolean(p.overlay);
            },
            buf -> new ClientboundSystemChatPacket(Component.literal(buf.readUtf(262144)), buf.readBoolean()));

    @Override
    public PacketType<ClientboundSystemChatPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSystemChat(this);
    }
}
