// Stand-in for the game's net.minecraft.network.protocol.game.ServerboundChatCommandPacket (only what the mod and the host call).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;

/** A command typed by the player, without its leading slash. */
public record ServerboundChatCommandPacket(String command) implements Packet<ServerGamePacketListener> {
    public static final PacketType<ServerboundChatCommandPacket> TYPE =
            new PacketType<>(PacketFlow.SERVERBOUND, ResourceLocation.withDefaultNamespace("chat_command"));
    public static final StreamCodec<FriendlyByteBuf, ServerboundChatCommandPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeUtf(p.command, 32767), buf -> new ServerboundChatCommandPacket(buf.readUtf(32767)));

    @Override
    public PacketType<ServerboundChatCommandPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleChatCommand(this);
    }
}
