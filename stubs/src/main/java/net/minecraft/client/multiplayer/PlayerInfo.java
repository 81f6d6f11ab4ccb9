// Stand-in for the game's net.minecraft.client.multiplayer.PlayerInfo (only what the mod and the host call).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

/** A player-list entry the server sent: profile and latency in ms. */
public class PlayerInfo {
    private final GameProfile profile;
    private volatile int latency;

    public PlayerInfo(GameProfile profile, int latency) {
        this.profile = profile;
        this.latency = latency;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public int getLatency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }
}
