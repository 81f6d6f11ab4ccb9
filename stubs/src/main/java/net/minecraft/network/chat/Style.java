// Stand-in for the game's net.minecraft.network.chat.Style (only what the mod and the host call).
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

/** An immutable set of text attributes; null means "not set here", so styles can be layered. */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null);

    /**
     * The game's style holds a TextColor, which also allows any RGB value; here only a
     * ChatFormatting colour fits.
     */
    private final ChatFormatting color;
    private final Boolean italic;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, Boolean italic, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.italic = italic;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public static Style create(ChatFormatting color, Boolean italic, ClickEvent click, HoverEvent hover) {
        return new Style(color, italic, click, hover);
    }

    public ChatFormatting getColor() { return color; }

    public boolean isItalic() { return italic == Boolean.TRUE; }

    public Boolean getItalic() { return italic; }

    public ClickEvent getClickEvent() { return clickEvent; }

    public HoverEvent getHoverEvent() { return hoverEvent; }

    public boolean isEmpty() { return this.equals(EMPTY); }

    public Style withColor(ChatFormatting color) {
        if (color != null && !color.isColor()) throw new IllegalArgumentException(color + " is not a colour");
        return new Style(color, italic, clickEvent, hoverEvent);
    }

    public Style withItalic(Boolean italic) { return new Style(color, italic, clickEvent, hoverEvent); }

    public Style withClickEvent(ClickEvent e) { return new Style(color, italic, e, hoverEvent); }

    public Style withHoverEvent(HoverEvent e) { return new Style(color, italic, clickEvent, e); }

    public Style applyFormat(ChatFormatting f) {
        return f.isColor() ? withColor(f) : f == ChatFormatting.ITALIC ? withItalic(true) : this;
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style s = this;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return s;
    }

    /** This style laid over {@code base}: attributes set here win, unset ones come from base. */
    public Style applyTo(Style base) {
        return new Style(color != null ? color : base.color, italic != null ? italic : base.italic,
                clickEvent != null ? clickEvent : base.clickEvent, hoverEvent != null ? hoverEvent : base.hoverEvent);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && color == s.color && Objects.equals(italic, s.italic)
                && Objects.equals(clickEvent, s.clickEvent) && Objects.equals(hoverEvent, s.hoverEvent);
    }

    @Override
    public int hashCode() { return Objects.hash(color, italic, clickEvent, hoverEvent); }

    @Override
    public String toString() {
        return "Style{color=" + color + ", italic=" + italic + ", click=" + clickEvent + ", hover=" + hoverEvent + "}";
    }
}
