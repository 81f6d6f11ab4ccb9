// Stand-in for Brigadier's com.mojang.brigadier.tree.LiteralCommandNode (only what the mod and the host call).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    public String getLiteral() { return literal; }

    @Override
    public String getName() { return literal; }

    /** True if the input at the cursor is exactly this literal, followed by a space or the end. */
    public boolean matches(StringReader reader) {
        String s = reader.getString();
        int at = reader.getCursor();
        int end = at + literal.length();
        return s.startsWith(literal, at) && (end == s.length() || s.charAt(end) == ' ');
    }

    @Override
    public void parse(StringReader reader, Map<String, ParsedArgument<S, ?>> args) throws CommandSyntaxException {
        if (!matches(reader)) throw reader.error("Expected literal " + literal);
        reader.setCursor(reader.getCursor() + literal.length());
    }
}
