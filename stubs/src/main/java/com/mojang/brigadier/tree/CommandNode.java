// Stand-in for Brigadier's com.mojang.brigadier.tree.CommandNode (only what the mod and the host call).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/** A node of the command tree: a literal or an argument, with children, a requirement and an optional executor. */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement == null ? s -> true : requirement;
    }

    public abstract String getName();

    /** Reads this node's token at the reader's cursor; argument nodes store their value in {@code args}. */
    public abstract void parse(StringReader reader, Map<String, ParsedArgument<S, ?>> args) throws CommandSyntaxException;

    public Command<S> getCommand() { return command; }

    public Predicate<S> getRequirement() { return requirement; }

    public boolean canUse(S source) { return requirement.test(source); }

    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    public CommandNode<S> getChild(String name) { return children.get(name); }

    /**
     * Adds a child. A child with the same name as an existing one is merged into it: its executor
     * (if it has one) replaces the old one and its children are added the same way, so a tree
     * registered in several parts ends up as one.
     */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> have = children.get(node.getName());
        if (have == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.getCommand() != null) have.command = node.getCommand();
        for (CommandNode<S> c : node.getChildren()) have.addChild(c);
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "<" + getName() + ">"; }
}
