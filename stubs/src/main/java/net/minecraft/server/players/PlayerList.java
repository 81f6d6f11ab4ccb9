// Stand-in for the game's net.minecraft.server.players.PlayerList (only what the mod and the host call).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The players on the server and the operator list. Operators are kept by name (case-insensitive),
 * so a player can be made an operator before joining; an operator's permission level is the
 * server's operator level, everyone else's is 0.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    public List<ServerPlayer> getPlayers() { return players; }

    public int getPlayerCount() { return players.size(); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    // ---- operators ----

    private static String key(GameProfile profile) { return profile.getName().toLowerCase(Locale.ROOT); }

    public boolean isOp(GameProfile profile) { return ops.contains(key(profile)); }

    public void op(GameProfile profile) {
        ops.add(key(profile));
        refreshPermission(profile);
    }

    public void deop(GameProfile profile) {
        ops.remove(key(profile));
        refreshPermission(profile);
    }

    private void refreshPermission(GameProfile profile) {
        ServerPlayer p = getPlayerByName(profile.getName());
        if (p != null) p.setPermissionLevel(server.getProfilePermissions(p.getGameProfile()));
    }

    // ---- joining and leaving ----

    /**
     * A player whose connection finished configuration joins: it gets its permission level, is
     * added to this list and to its level, then PlayerLoggedInEvent is posted.
     */
    public void placeNewPlayer(ServerPlayer player) {
        player.setPermissionLevel(server.getProfilePermissions(player.getGameProfile()));
        players.add(player);
        player.serverLevel().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A player leaves: PlayerLoggedOutEvent is posted, then it is taken out of its level and this list. */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    public void removeAll() {
        for (ServerPlayer p : List.copyOf(players)) remove(p);
    }

    /** Sends a system message to every player and to the console. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : players) p.sendSystemMessage(message);
    }
}
