// Stand-in for the game's net.minecraft.network.protocol.game.ServerboundInteractPacket (only what the mod and the host call).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;

/** The player uses (right-clicks) an entity with a hand. */
public record ServerboundInteractPacket(int entityId, InteractionHand hand, boolean usingSecondaryAction)
        implements Packet<ServerGamePacketListener> {
    public static final PacketType<ServerboundInteractPacket> TYPE =
            new PacketType<>(PacketFlow.SERVERBOUND, ResourceLocation.withDefaultNamespace("interact"));
    /**
     * Unlike the game's interact packet, which also sends an action kind (attack, interact, or
     * interact at a point), this stub carries only a hand use.
     */
    public static final StreamCodec<FriendlyByteBuf, ServerboundInteractPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.entityId);
                buf.writeVarInt(p.hand.ordinal());
                buf.writeBoolean(p.usingSecondaryAction);
            },
            buf -> new ServerboundInteractPacket(buf.readVarInt(), InteractionHand.values()[Math.floorMod(buf.readVarInt(), 2)], buf.readBoolean()));

    @Override
    public PacketType<ServerboundInteractPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleInteract(this);
    }
}
