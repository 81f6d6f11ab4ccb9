// Stand-in for Brigadier's com.mojang.brigadier.ParseResults (only what the mod and the host call).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Map;

/**
 * The outcome of parsing one line: either the node the whole line led to (with the argument
 * values read on the way), or the error that stopped every path through the tree.
 */
public final class ParseResults<S> {
    private final String input;
    private final S source;
    private final CommandNode<S> node;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final CommandSyntaxException error;

    ParseResults(String input, S source, CommandNode<S> node, Map<String, ParsedArgument<S, ?>> arguments,
            CommandSyntaxException error) {
        this.input = input;
        this.source = source;
        this.node = node;
        this.arguments = arguments;
        this.error = error;
    }

    public String getInput() { return input; }

    public S getSource() { return source; }

    /** The last node matched, or null when parsing failed. */
    public CommandNode<S> getNode() { return node; }

    public CommandSyntaxException getError() { return error; }

    public CommandContext<S> getContext() {
        return new CommandContext<>(source, input, arguments, node == null ? null : node.getCommand());
    }
}
