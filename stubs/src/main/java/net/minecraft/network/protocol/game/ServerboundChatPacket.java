// Stand-in for the game's net.minecraft.network.protocol.game.ServerboundChatPacket (only what the mod and the host call).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;

/** A chat line typed by the player. */
public record ServerboundChatPacket(String message) implements Packet<ServerGamePacketListener> {
    public static final PacketType<ServerboundChatPacket> TYPE =
            new PacketType<>(PacketFlow.SERVERBOUND, ResourceLocation.withDefaultNamespace("chat"));
    /**
     * Only the text crosses; the game's chat packet also sends a timestamp, a salt, an optional
     * signature and last-seen message acknowledgements.
     */
    public static final StreamCodec<FriendlyByteBuf, ServerboundChatPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeUtf(p.message, 256), buf -> new ServerboundChatPacket(buf.readUtf(256)));

    @Override
    public PacketType<ServerboundChatPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleChat(this);
    }
}
