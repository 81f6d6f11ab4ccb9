// Stand-in for the game's net.minecraft.commands.CommandSourceStack (only what the mod and the host call).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Who runs a command and from where: the output target, a permission level, an optional entity,
 * the server, the level and the position.
 */
public class CommandSourceStack implements SharedSuggestionProvider {
    private final CommandSource source;
    private final Vec3 worldPosition;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, ServerLevel level, int permissionLevel,
            String textName, Component displayName, MinecraftServer server, Entity entity) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    /** A player's source: output goes to the player's chat, with the player's permission level and place. */
    public static CommandSourceStack forPlayer(ServerPlayer player) {
        CommandSource out = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { player.sendSystemMessage(message); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return true; }
        };
        return new CommandSourceStack(out, player.position(), player.serverLevel(), player.getPermissionLevel(),
                player.getScoreboardName(), player.getName(), player.server, player);
    }

    public CommandSourceStack withPermission(int level) {
        return new CommandSourceStack(source, worldPosition, this.level, level, textName, displayName, server, entity);
    }

    public CommandSource getSource() { return source; }

    public MinecraftServer getServer() { return server; }

    public ServerLevel getLevel() { return level; }

    public Vec3 getPosition() { return worldPosition; }

    public Entity getEntity() { return entity; }

    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        ServerPlayer p = getPlayer();
        if (p == null) throw new CommandSyntaxException("A player is required to run this command here");
        return p;
    }

    public String getTextName() { return textName; }

    public Component getDisplayName() { return displayName; }

    public int getPermissionLevel() { return permissionLevel; }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    /** Plain output to the source. */
    public void sendSystemMessage(Component message) {
        source.sendSystemMessage(message);
    }

    /**
     * A success message to the source; with {@code allowLogging} it is also echoed, grey and
     * italic as "[name: message]", to every other online operator and to the server console.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        boolean toSelf = source.acceptsSuccess();
        boolean toAdmins = allowLogging && source.shouldInformAdmins();
        if (!toSelf && !toAdmins) return;
        Component m = message.get();
        if (toSelf) source.sendSystemMessage(m);
        if (toAdmins) broadcastToAdmins(m);
    }

    private void broadcastToAdmins(Component message) {
        Component echo = Component.literal("[" + textName + ": ").append(message).append("]")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p != entity && server.getPlayerList().isOp(p.getGameProfile())) p.sendSystemMessage(echo);
        }
        if (source != server) server.sendSystemMessage(echo);
    }

    /** An error message to the source, in red. */
    public void sendFailure(Component message) {
        if (source.acceptsFailure()) source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
