// Stand-in for the game's net.minecraft.network.protocol.game.ServerGamePacketListener (only what the mod and the host call).
package net.minecraft.network.protocol.game;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.common.ServerCommonPacketListener;

public interface ServerGamePacketListener extends ServerCommonPacketListener {
    @Override
    default ConnectionProtocol protocol() {
        return ConnectionProtocol.PLAY;
    }

    /**
     * Only four play handlers are declared here; the game's interface declares many more.
     */
    void handleChat(ServerboundChatPacket packet);

    void handleChatCommand(ServerboundChatCommandPacket packet);

    void handleInteract(ServerboundInteractPacket packet);

    void handleMoveVehicle(ServerboundMoveVehiclePacket packet);
}
