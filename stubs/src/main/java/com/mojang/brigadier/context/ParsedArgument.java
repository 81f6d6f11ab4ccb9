// Stand-in for Brigadier's com.mojang.brigadier.context.ParsedArgument (only what the mod and the host call).
package com.mojang.brigadier.context;

/** The value an argument node parsed, with where it stood in the input. */
public final class ParsedArgument<S, T> {
    private final int start;
    private final int end;
    private final T result;

    public ParsedArgument(int start, int end, T result) {
        this.start = start;
        this.end = end;
        this.result = result;
    }

    public int getStart() { return start; }

    public int getEnd() { return end; }

    public T getResult() { return result; }
}
