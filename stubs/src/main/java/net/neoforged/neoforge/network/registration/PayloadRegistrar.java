// Stand-in for the loader's net.neoforged.neoforge.network.registration.PayloadRegistrar (only what the mod and the host call).
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Registers payload channels into NetworkRegistry. The modifiers (executesOn, versioned, optional)
 * return a new registrar and leave this one as it is.
 */
public class PayloadRegistrar {
    private final String version;
    private final HandlerThread thread;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, HandlerThread.MAIN, false);
    }

    private PayloadRegistrar(String version, HandlerThread thread, boolean optional) {
        this.version = version;
        this.thread = thread;
        this.optional = optional;
    }

    private <T extends CustomPacketPayload> void add(ConnectionProtocol protocol, CustomPacketPayload.Type<T> type,
            StreamCodec<?, T> codec, IPayloadHandler<T> handler, boolean toClient, boolean toServer) {
        NetworkRegistry.register(new NetworkRegistry.Entry(protocol, type, codec, handler, toClient, toServer,
                version, optional, thread));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        add(ConnectionProtocol.PLAY, type, codec, handler, true, false);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        add(ConnectionProtocol.PLAY, type, codec, handler, false, true);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        add(ConnectionProtocol.PLAY, type, codec, handler, true, true);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        add(ConnectionProtocol.CONFIGURATION, type, codec, handler, true, false);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        add(ConnectionProtocol.CONFIGURATION, type, codec, handler, false, true);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationBidirectional(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        add(ConnectionProtocol.CONFIGURATION, type, codec, handler, true, true);
        return this;
    }

    /** Common channels work in both the configuration and the play phase. */
    public <T extends CustomPacketPayload> PayloadRegistrar commonToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        configurationToClient(type, codec, handler);
        return playToClient(type, codec, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar commonToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        configurationToServer(type, codec, handler);
        return playToServer(type, codec, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar commonBidirectional(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        configurationBidirectional(type, codec, handler);
        return playBidirectional(type, codec, handler);
    }

    public PayloadRegistrar executesOn(HandlerThread thread) {
        return new PayloadRegistrar(version, thread, optional);
    }

    public PayloadRegistrar versioned(String version) {
        return new PayloadRegistrar(version, thread, optional);
    }

    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, thread, true);
    }
}
