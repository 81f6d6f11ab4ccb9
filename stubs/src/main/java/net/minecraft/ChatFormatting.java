// Stand-in for the game's net.minecraft.ChatFormatting (only what the mod and the host call).
package net.minecraft;

import java.util.Locale;

/** Text colours, plus the one format (italic) the host's admin echo uses. */
public enum ChatFormatting {
    DARK_GRAY(true),
    GRAY(true),
    GREEN(true),
    AQUA(true),
    RED(true),
    LIGHT_PURPLE(true),
    YELLOW(true),
    GOLD(true),
    WHITE(true),
    ITALIC(false);

    private final boolean color;

    ChatFormatting(boolean color) {
        this.color = color;
    }

    public boolean isColor() { return color; }

    public boolean isFormat() { return !color; }

    public String getName() { return name().toLowerCase(Locale.ROOT); }

    @Override
    public String toString() { return getName(); }
}
