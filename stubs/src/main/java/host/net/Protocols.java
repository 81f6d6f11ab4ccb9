// Stand-in host: the packet tables of each phase and direction (ids are the list order).
package host.net;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.common.ClientCommonPacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundKeepAlivePacket;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.network.protocol.configuration.ServerboundFinishConfigurationPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.network.protocol.login.ClientLoginPacketListener;
import net.minecraft.network.protocol.login.ClientboundLoginCompressionPacket;
import net.minecraft.network.protocol.login.ClientboundLoginDisconnectPacket;
import net.minecraft.network.protocol.login.ClientboundLoginFinishedPacket;
import net.minecraft.network.protocol.login.ServerLoginPacketListener;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.network.protocol.login.ServerboundLoginAcknowledgedPacket;

/** Each packet crosses as a varint id (its place in its table) followed by its stream codec. */
public final class Protocols {
    private Protocols() {}

    /**
     * The game's tables list many more packets per phase and direction, so ids here, which are
     * list positions, do not match the game's ids: a game client's serverbound login
     * acknowledgement, for example, uses an id this table decodes as another packet or refuses as
     * a bad id.
     */
    public static final ProtocolInfo<ServerLoginPacketListener> LOGIN_SERVERBOUND =
            new Table<ServerLoginPacketListener>(ConnectionProtocol.LOGIN, PacketFlow.SERVERBOUND)
                    .add(ServerboundHelloPacket.TYPE, ServerboundHelloPacket.STREAM_CODEC)
                    .add(ServerboundLoginAcknowledgedPacket.TYPE, ServerboundLoginAcknowledgedPacket.STREAM_CODEC)
                    .build();

    public static final ProtocolInfo<ClientLoginPacketListener> LOGIN_CLIENTBOUND =
            new Table<ClientLoginPacketListener>(ConnectionProtocol.LOGIN, PacketFlow.CLIENTBOUND)
                    .add(ClientboundLoginDisconnectPacket.TYPE, ClientboundLoginDisconnectPacket.STREAM_CODEC)
                    .add(ClientboundLoginCompressionPacket.TYPE, ClientboundLoginCompressionPacket.STREAM_CODEC)
                    .add(ClientboundLoginFinishedPacket.TYPE, ClientboundLoginFinishedPacket.STREAM_CODEC)
                    .build();

    public static final ProtocolInfo<ServerConfigurationPacketListener> CONFIGURATION_SERVERBOUND =
            new Table<ServerConfigurationPacketListener>(ConnectionProtocol.CONFIGURATION, PacketFlow.SERVERBOUND)
                    .add(ServerboundCustomPayloadPacket.TYPE, ServerboundCustomPayloadPacket.codec(ConnectionProtocol.CONFIGURATION))
                    .add(ServerboundKeepAlivePacket.TYPE, ServerboundKeepAlivePacket.STREAM_CODEC)
                    .add(ServerboundFinishConfigurationPacket.TYPE, ServerboundFinishConfigurationPacket.STREAM_CODEC)
                    .build();

    public static final ProtocolInfo<ClientConfigurationPacketListener> CONFIGURATION_CLIENTBOUND =
            new Table<ClientConfigurationPacketListener>(ConnectionProtocol.CONFIGURATION, PacketFlow.CLIENTBOUND)
                    .add(ClientboundCustomPayloadPacket.TYPE, ClientboundCustomPayloadPacket.codec(ConnectionProtocol.CONFIGURATION))
                    .add(ClientboundDisconnectPacket.TYPE, ClientboundDisconnectPacket.STREAM_CODEC)
                    .add(ClientboundKeepAlivePacket.TYPE, ClientboundKeepAlivePacket.STREAM_CODEC)
                    .add(ClientboundFinishConfigurationPacket.TYPE, ClientboundFinishConfigurationPacket.STREAM_CODEC)
                    .add(ClientboundUpdateTagsPacket.TYPE, ClientboundUpdateTagsPacket.STREAM_CODEC)
                    .build();

    public static final ProtocolInfo<ServerGamePacketListener> PLAY_SERVERBOUND =
            new Table<ServerGamePacketListener>(ConnectionProtocol.PLAY, PacketFlow.SERVERBOUND)
                    .add(ServerboundCustomPayloadPacket.TYPE, ServerboundCustomPayloadPacket.codec(ConnectionProtocol.PLAY))
                    .add(ServerboundKeepAlivePacket.TYPE, ServerboundKeepAlivePacket.STREAM_CODEC)
                    .add(ServerboundChatPacket.TYPE, ServerboundChatPacket.STREAM_CODEC)
                    .add(ServerboundChatCommandPacket.TYPE, ServerboundChatCommandPacket.STREAM_CODEC)
                    .add(ServerboundInteractPacket.TYPE, ServerboundInteractPacket.STREAM_CODEC)
                    .add(ServerboundMoveVehiclePacket.TYPE, ServerboundMoveVehiclePacket.STREAM_CODEC)
                    .build();

    /**
     * Only these clientbound play packets can be sent; any other, such as a chunk or block update,
     * makes the encoder throw EncoderException, while the game's play table covers every play
     * packet.
     */
    public static final ProtocolInfo<ClientGamePacketListener> PLAY_CLIENTBOUND =
            new Table<ClientGamePacketListener>(ConnectionProtocol.PLAY, PacketFlow.CLIENTBOUND)
                    .add(ClientboundCustomPayloadPacket.TYPE, ClientboundCustomPayloadPacket.codec(ConnectionProtocol.PLAY))
                    .add(ClientboundDisconnectPacket.TYPE, ClientboundDisconnectPacket.STREAM_CODEC)
                    .add(ClientboundKeepAlivePacket.TYPE, ClientboundKeepAlivePacket.STREAM_CODEC)
                    .add(ClientboundLoginPacket.TYPE, ClientboundLoginPacket.STREAM_CODEC)
                    .add(ClientboundAddEntityPacket.TYPE, ClientboundAddEntityPacket.STREAM_CODEC)
                    .add(ClientboundRemoveEntitiesPacket.TYPE, ClientboundRemoveEntitiesPacket.STREAM_CODEC)
                    .add(ClientboundMoveEntityPacket.Pos.TYPE, ClientboundMoveEntityPacket.Pos.STREAM_CODEC)
                    .add(ClientboundMoveEntityPacket.PosRot.TYPE, ClientboundMoveEntityPacket.PosRot.STREAM_CODEC)
                    .add(ClientboundMoveEntityPacket.Rot.TYPE, ClientboundMoveEntityPacket.Rot.STREAM_CODEC)
                    .add(ClientboundTeleportEntityPacket.TYPE, ClientboundTeleportEntityPacket.STREAM_CODEC)
                    .add(ClientboundSetEntityMotionPacket.TYPE, ClientboundSetEntityMotionPacket.STREAM_CODEC)
                    .add(ClientboundRotateHeadPacket.TYPE, ClientboundRotateHeadPacket.STREAM_CODEC)
                    .add(ClientboundSystemChatPacket.TYPE, ClientboundSystemChatPacket.STREAM_CODEC)
                    .add(ClientboundPlayerInfoUpdatePacket.TYPE, ClientboundPlayerInfoUpdatePacket.STREAM_CODEC)
                    .add(ClientboundSetPassengersPacket.TYPE, ClientboundSetPassengersPacket.STREAM_CODEC)
                    .add(ClientboundUpdateTagsPacket.TYPE, ClientboundUpdateTagsPacket.STREAM_CODEC)
                    .build();

    private record Info<T extends PacketListener>(ConnectionProtocol id, PacketFlow flow,
                                                  StreamCodec<ByteBuf, Packet<? super T>> codec) implements ProtocolInfo<T> {
    }

    private static final class Table<T extends PacketListener> {
        private final ConnectionProtocol protocol;
        private final PacketFlow flow;
        private final List<StreamCodec<? super FriendlyByteBuf, ?>> codecs = new ArrayList<>();
        private final Map<PacketType<?>, Integer> ids = new HashMap<>();

        Table(ConnectionProtocol protocol, PacketFlow flow) {
            this.protocol = protocol;
            this.flow = flow;
        }

        <P extends Packet<?>> Table<T> add(PacketType<P> type, StreamCodec<? super FriendlyByteBuf, P> codec) {
            if (type.flow() != flow) throw new IllegalArgumentException(type + " in a " + flow + " table");
            ids.put(type, codecs.size());
            codecs.add(codec);
            return this;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        ProtocolInfo<T> build() {
            List<StreamCodec<? super FriendlyByteBuf, ?>> cs = List.copyOf(codecs);
            Map<PacketType<?>, Integer> is = Map.copyOf(ids);
            boolean play = protocol == ConnectionProtocol.PLAY;
            StreamCodec<ByteBuf, Packet<? super T>> codec = StreamCodec.of(
                    (buf, packet) -> {
                        Integer id = is.get(packet.type());
                        if (id == null) throw new EncoderException("Packet " + packet.type() + " is not part of " + protocol.id() + " " + flow);
                        FriendlyByteBuf fb = play ? new RegistryFriendlyByteBuf(buf) : new FriendlyByteBuf(buf);
                        fb.writeVarInt(id);
                        ((StreamCodec) cs.get(id)).encode(fb, packet);
                    },
                    buf -> {
                        FriendlyByteBuf fb = play ? new RegistryFriendlyByteBuf(buf) : new FriendlyByteBuf(buf);
                        int id = fb.readVarInt();
                        if (id < 0 || id >= cs.size()) throw new DecoderException("Bad packet id " + id + " in " + protocol.id() + " " + flow);
                        return (Packet<? super T>) ((StreamCodec) cs.get(id)).decode(fb);
                    });
            return new Info<>(protocol, flow, codec);
        }
    }
}
