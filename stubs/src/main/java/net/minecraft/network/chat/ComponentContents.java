// Stand-in for the game's net.minecraft.network.chat.ComponentContents (only what the mod and the host call).
package net.minecraft.network.chat;

/** What a component itself says, before its siblings. */
public interface ComponentContents {
    /** The contents as plain text. */
    String getPlainText();
}
