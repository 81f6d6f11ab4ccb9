// Stand-in for the game's net.minecraft.server.network.ServerGamePacketListenerImpl (only what the mod and the host call).
package net.minecraft.server.network;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The server side of play for one player; making it sets {@code player.connection}. */
public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl
        implements ServerGamePacketListener, ServerPlayerConnection {
    private static final Logger LOG = LoggerFactory.getLogger("ServerGame");

    public final ServerPlayer player;
    private final BiConsumer<ServerPlayer, String> commands;

    /** @param commands runs a command the player typed (main thread), without its slash */
    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player,
                                        BiConsumer<ServerPlayer, String> commands) {
        // Unlike the game, this stub starts the keep-alive right here, and assigning
        // player.connection in this constructor is what lets the rest of the host find the
        // listener.
        super(server, connection, player.getGameProfile());
        this.player = player;
        this.commands = commands;
        player.connection = this;
        startKeepAlive();
    }

    @Override
    protected void onLatencyUpdated() {
        send(new ClientboundPlayerInfoUpdatePacket(List.of(new ClientboundPlayerInfoUpdatePacket.Entry(
                player.getUUID(), player.getGameProfile().getName(), latency()))));
    }

    @Override
    protected Player payloadPlayer() {
        return player;
    }

    @Override
    public void handleChat(ServerboundChatPacket packet) {
        String msg = packet.message();
        server.execute(() -> server.getPlayerList().broadcastSystemMessage(
                Component.literal("<" + player.getGameProfile().getName() + "> " + msg), false));
    }

    @Override
    public void handleChatCommand(ServerboundChatCommandPacket packet) {
        String cmd = packet.command();
        server.execute(() -> commands.accept(player, cmd));
    }

    @Override
    public void handleInteract(ServerboundInteractPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, player.serverLevel());
        Entity target = player.serverLevel().getEntity(packet.entityId());
        if (target != null && target != player && player.distanceToSqr(target) < 36.0) target.interact(player, packet.hand());
    }

    /** The vehicle the player steers goes where the player's client says. */
    @Override
    public void handleMoveVehicle(ServerboundMoveVehiclePacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, player.serverLevel());
        Entity vehicle = player.getRootVehicle();
        if (vehicle == player || vehicle.getControllingPassenger() != player) return;
        vehicle.absMoveTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
        for (Entity p : vehicle.getPassengers()) vehicle.positionRider(p);
    }

    @Override
    public void onDisconnect(Component reason) {
        super.onDisconnect(reason);
        LOG.info("{} lost connection: {}", player.getGameProfile().getName(), reason.getString());
        server.execute(() -> {
            player.disconnect();
            server.getPlayerList().remove(player);
        });
    }

    @Override
    public ServerPlayer getPlayer() {
        return player;
    }
}
