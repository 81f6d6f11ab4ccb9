// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestion (only what the mod and the host call).
package com.mojang.brigadier.suggestion;

/** One completion: the text that replaces the input from {@code start} to its end. */
public final class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) {
        this.start = start;
        this.text = text;
    }

    public int getStart() { return start; }

    public String getText() { return text; }

    @Override
    public String toString() { return text; }
}
