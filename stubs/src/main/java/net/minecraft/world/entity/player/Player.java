// Stand-in for the game's net.minecraft.world.entity.player.Player (only what the mod and the host call).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A player; its position comes from the player's client, so it does not run the motion rule. */
public class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private boolean spectator;

    public Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        setUUID(profile.getId());
    }

    public GameProfile getGameProfile() { return gameProfile; }

    public Component getName() { return Component.literal(gameProfile.getName()); }

    public String getScoreboardName() { return gameProfile.getName(); }

    /** Whether this is the player of the client this code runs in. */
    public boolean isLocalPlayer() { return false; }

    @Override public boolean isSpectator() { return spectator; }

    public void setSpectator(boolean spectator) { this.spectator = spectator; }

    @Override
    public void tick() {
        baseTick();
    }
}
