// Stand-in for the game's net.minecraft.client.multiplayer.ClientPacketListener (only what the mod and the host call).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket;
import net.minecraft.network.protocol.common.ServerboundKeepAlivePacket;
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
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client side of play. Packets arrive on the network thread; everything that touches the
 * level or the player is queued to the client's main thread (Minecraft.execute), in order.
 */
public class ClientPacketListener implements ClientGamePacketListener {
    private static final Logger LOG = LoggerFactory.getLogger("ClientPacketListener");
    private static final int LERP_STEPS = 3;

    private final Minecraft minecraft;
    private final Connection connection;
    private final GameProfile localProfile;
    private final Consumer<Component> chat;
    private final Map<UUID, PlayerInfo> playerInfo = new ConcurrentHashMap<>();
    /** Move and teleport packets handled per entity id (the host's {@code moves} verb prints them). */
    public final Map<Integer, Integer> movesReceived = new ConcurrentHashMap<>();

    /** @param chat where system chat lines go (the host prints them) */
    public ClientPacketListener(Minecraft minecraft, Connection connection, GameProfile localProfile, Consumer<Component> chat) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.localProfile = localProfile;
        this.chat = chat;
    }

    public Connection getConnection() {
        return connection;
    }

    public GameProfile getLocalGameProfile() {
        return localProfile;
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfo.get(id);
    }

    public ClientLevel getLevel() {
        return minecraft.level;
    }

    @Override
    public boolean isAcceptingMessages() {
        return connection.isConnected();
    }

    @Override
    public void onDisconnect(Component reason) {
        LOG.info("Disconnected: {}", reason.getString());
        minecraft.execute(minecraft::disconnect);
    }

    @Override
    public void handleDisconnect(ClientboundDisconnectPacket packet) {
        connection.setDisconnectReason(packet.reason());
        connection.disconnect(packet.reason());
    }

    @Override
    public void handleKeepAlive(ClientboundKeepAlivePacket packet) {
        send(new ServerboundKeepAlivePacket(packet.id()));
    }

    @Override
    public void handleUpdateTags(ClientboundUpdateTagsPacket packet) {
        minecraft.execute(packet::bind);
    }

    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        NetworkRegistry.handle(connection, this, packet.payload(), minecraft, minecraft.player);
    }

    @Override
    public void handleLogin(ClientboundLoginPacket packet) {
        minecraft.execute(() -> {
            ClientLevel level = new ClientLevel(ResourceKey.create(Registries.DIMENSION, packet.dimension()));
            LocalPlayer player = new LocalPlayer(level, localProfile, this);
            player.setId(packet.playerId());
            player.setUUID(localProfile.getId());
            player.moveTo(packet.x(), packet.y(), packet.z(), 0.0F, 0.0F);
            player.syncPacketPositionCodec(packet.x(), packet.y(), packet.z());
            level.addEntity(player);
            minecraft.setLevel(level);
            minecraft.setPlayer(player);
        });
    }

    @Override
    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        minecraft.execute(() -> {
            ClientLevel level = minecraft.level;
            if (level == null) return;
            Entity e = EntityType.getOrRegisterPlain(packet.getType()).create(level);
            if (e == null && !packet.getPlayerName().isEmpty())
                e = new Player(level, new GameProfile(packet.getUUID(), packet.getPlayerName()));
            if (e == null) {
                LOG.warn("Cannot show entity {} of type {}", packet.getId(), packet.getType());
                return;
            }
            e.setId(packet.getId());
            e.setUUID(packet.getUUID());
            e.syncPacketPositionCodec(packet.getX(), packet.getY(), packet.getZ());
            e.moveTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
            e.setYHeadRot(packet.getYHeadRot());
            e.setDeltaMovement(packet.getMovement());
            level.addEntity(e);
        });
    }

    @Override
    public void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
        minecraft.execute(() -> {
            ClientLevel level = minecraft.level;
            if (level == null) return;
            for (int id : packet.getEntityIds()) level.removeEntity(id, Entity.RemovalReason.DISCARDED);
        });
    }

    @Override
    public void handleMoveEntity(ClientboundMoveEntityPacket packet) {
        minecraft.execute(() -> {
            Level level = minecraft.level;
            Entity e = level == null ? null : packet.getEntity(level);
            if (e == null) return;
            movesReceived.merge(e.getId(), 1, Integer::sum);
            Vec3 p = packet.hasPosition()
                    ? e.applyPacketDelta(packet.getXa(), packet.getYa(), packet.getZa())
                    : e.applyPacketDelta(0, 0, 0);
            float yRot = packet.hasRotation() ? Mth.unpackDegrees(packet.getyRot()) : e.getYRot();
            float xRot = packet.hasRotation() ? Mth.unpackDegrees(packet.getxRot()) : e.getXRot();
            if (!e.isControlledByLocalInstance()) e.lerpTo(p.x, p.y, p.z, yRot, xRot, LERP_STEPS);
            e.setOnGround(packet.isOnGround());
        });
    }

    @Override
    public void handleTeleportEntity(ClientboundTeleportEntityPacket packet) {
        minecraft.execute(() -> {
            Level level = minecraft.level;
            Entity e = level == null ? null : level.getEntity(packet.getId());
            if (e == null) return;
            movesReceived.merge(e.getId(), 1, Integer::sum);
            e.syncPacketPositionCodec(packet.getX(), packet.getY(), packet.getZ());
            if (!e.isControlledByLocalInstance())
                e.lerpTo(packet.getX(), packet.getY(), packet.getZ(),
                        Mth.unpackDegrees(packet.getyRot()), Mth.unpackDegrees(packet.getxRot()), LERP_STEPS);
            e.setOnGround(packet.isOnGround());
        });
    }

    @Override
    public void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet) {
        minecraft.execute(() -> {
            Level level = minecraft.level;
            Entity e = level == null ? null : level.getEntity(packet.getId());
            if (e != null) e.setDeltaMovement(packet.getXa(), packet.getYa(), packet.getZa());
        });
    }

    @Override
    public void handleRotateMob(ClientboundRotateHeadPacket packet) {
        minecraft.execute(() -> {
            Level level = minecraft.level;
            Entity e = level == null ? null : packet.getEntity(level);
            if (e != null) e.setYHeadRot(Mth.unpackDegrees(packet.getYHeadRot()));
        });
    }

    @Override
    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        minecraft.execute(() -> chat.accept(packet.content()));
    }

    @Override
    public void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet) {
        minecraft.execute(() -> {
            Level level = minecraft.level;
            Entity vehicle = level == null ? null : level.getEntity(packet.getVehicle());
            if (vehicle == null) return;
            vehicle.ejectPassengers();
            for (int id : packet.getPassengers()) {
                Entity p = level.getEntity(id);
                if (p != null) p.startRiding(vehicle);
            }
        });
    }

    @Override
    public void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet) {
        // Each entry is handled here on the network thread, whatever actions the packet names: an
        // unknown id gets a new entry and a known one only has its latency updated. The game's
        // client handles this packet on its main thread and acts according to each entry's action
        // set.
        for (ClientboundPlayerInfoUpdatePacket.Entry en : packet.entries()) {
            PlayerInfo info = playerInfo.get(en.id());
            if (info == null) playerInfo.put(en.id(), new PlayerInfo(new GameProfile(en.id(), en.name()), en.latency()));
            else info.setLatency(en.latency());
        }
    }
}
