// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException (only what the mod and the host call).
package com.mojang.brigadier.exceptions;

/** A parse or command error with the input and the cursor where it was found. */
public class CommandSyntaxException extends Exception {
    private static final int CONTEXT = 10;
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    /** The message without the input context. */
    public String getRawText() { return rawMessage; }

    public String getInput() { return input; }

    public int getCursor() { return cursor; }

    /** The input up to the cursor (at most ten characters before it), marked with {@code <-- here}. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int at = Math.min(cursor, input.length());
        StringBuilder sb = new StringBuilder();
        if (at > CONTEXT) sb.append("...");
        sb.append(input, Math.max(0, at - CONTEXT), at);
        sb.append(" <-- here");
        return sb.toString();
    }

    @Override
    public String getMessage() {
        String ctx = getContext();
        return ctx == null ? rawMessage : rawMessage + " (position " + cursor + ": " + ctx + ")";
    }
}
