// Stand-in for the game's net.minecraft.client.player.LocalPlayer (only what the mod and the host call).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.world.entity.Entity;

/** The player this client controls, with the connection it plays through. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    @Override
    public boolean isLocalPlayer() { return true; }

    /** A player that steers its root vehicle itself tells the server where the vehicle went, each tick. */
    @Override
    public void tick() {
        super.tick();
        Entity root = getRootVehicle();
        if (root != this && root.isControlledByLocalInstance()) connection.send(new ServerboundMoveVehiclePacket(root));
    }
}
