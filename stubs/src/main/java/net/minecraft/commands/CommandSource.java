// Stand-in for the game's net.minecraft.commands.CommandSource (only what the mod and the host call).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Whoever a command's output goes to: the server console or a player. */
public interface CommandSource {
    void sendSystemMessage(Component message);

    boolean acceptsSuccess();

    boolean acceptsFailure();

    /** Whether sendSuccess(..., true) from this source is echoed to the other operators. */
    boolean shouldInformAdmins();
}
