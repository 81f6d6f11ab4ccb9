// Stand-in for the game's net.minecraft.network.protocol.game.ClientGamePacketListener (only what the mod and the host call).
package net.minecraft.network.protocol.game;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.common.ClientCommonPacketListener;

/**
 * Declares far fewer handlers than the game's play listener, so only the play packets listed here
 * can be dispatched to it.
 */
public interface ClientGamePacketListener extends ClientCommonPacketListener {
    @Override
    default ConnectionProtocol protocol() {
        return ConnectionProtocol.PLAY;
    }

    void handleLogin(ClientboundLoginPacket packet);

    void handleAddEntity(ClientboundAddEntityPacket packet);

    void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet);

    void handleMoveEntity(ClientboundMoveEntityPacket packet);

    void handleTeleportEntity(ClientboundTeleportEntityPacket packet);

    void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet);

    void handleRotateMob(ClientboundRotateHeadPacket packet);

    void handleSystemChat(ClientboundSystemChatPacket packet);

    void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet);

    void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet);
}
