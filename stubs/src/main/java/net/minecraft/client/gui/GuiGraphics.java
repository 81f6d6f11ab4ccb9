// Stand-in for the game's net.minecraft.client.gui.GuiGraphics (only what the mod and the host call).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** A GUI frame of a given scaled size that records what is drawn on it instead of drawing. */
public class GuiGraphics {
    /** A filled rectangle from (x1, y1) inclusive to (x2, y2) exclusive, colour as ARGB. */
    public record Fill(int x1, int y1, int x2, int y2, int color) {
        @Override
        public String toString() {
            return String.format(Locale.ROOT, "fill %d,%d..%d,%d #%08X", x1, y1, x2, y2, color);
        }
    }

    private final int width;
    private final int height;
    private final List<Fill> fills = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    /** Records a rectangle; corners may come in any order. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills.add(new Fill(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color));
    }

    public List<Fill> fills() { return List.copyOf(fills); }
}
