// Stand-in for the game's net.minecraft.server.level.ServerPlayer (only what the mod and the host call).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.player.Player;

/** A player on the server: its connection, permission level and statistics. */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    /** The play connection; set by the connection's listener when it is made. */
    public ServerGamePacketListenerImpl connection;
    private final Map<Stat<?>, Integer> stats = new LinkedHashMap<>();
    private int permissionLevel;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        net.minecraft.core.BlockPos spawn = level.getSharedSpawnPos();
        moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    /** Adds amount to a statistic. */
    public void awardStat(Stat<?> stat, int amount) {
        stats.merge(stat, amount, Integer::sum);
    }

    public int getStat(Stat<?> stat) { return stats.getOrDefault(stat, 0); }

    public Map<Stat<?>, Integer> getStats() { return java.util.Collections.unmodifiableMap(stats); }

    public int getPermissionLevel() { return permissionLevel; }

    public void setPermissionLevel(int level) { permissionLevel = level; }

    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    /** Shows a system message in the player's chat. */
    public void sendSystemMessage(Component message) {
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, false));
    }

    /** Marks the player as gone (its connection closed). */
    public void disconnect() { disconnected = true; }

    public boolean hasDisconnected() { return disconnected; }

    /** The source this player's commands run as (output to this player's chat). */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return net.minecraft.commands.CommandSourceStack.forPlayer(this);
    }
}
