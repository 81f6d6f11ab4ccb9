// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher (only what the mod and the host call).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * A command tree with a parser that walks it token by token. Tokens are separated by single
 * spaces; at each node a literal child that matches the next word is taken before any argument
 * child; children whose requirement fails for the source are invisible. Running a line executes
 * the command of the node the whole line led to.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    /** Adds the literal's tree; a root literal that is already registered is merged with it. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getError() != null) throw parse.getError();
        CommandContext<S> ctx = parse.getContext();
        if (ctx.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", parse.getInput(), parse.getInput().length());
        }
        return ctx.getCommand().run(ctx);
    }

    public ParseResults<S> parse(String input, S source) {
        Walk<S> w = walk(root, new StringReader(input), source, new LinkedHashMap<>());
        return new ParseResults<>(input, source, w.node, w.args, w.error);
    }

    private record Walk<S>(CommandNode<S> node, Map<String, ParsedArgument<S, ?>> args, CommandSyntaxException error) {}

    private Walk<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, ParsedArgument<S, ?>> args) {
        if (!reader.canRead()) return new Walk<>(node, args, null);
        if (node != root) {
            if (reader.peek() != ' ') return fail(reader.error("Expected a space after the argument"));
            reader.skip();
            if (!reader.canRead()) return fail(reader.error("Expected an argument"));
        }
        int start = reader.getCursor();
        CommandSyntaxException best = null;
        for (CommandNode<S> child : candidates(node, reader)) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(reader);
            Map<String, ParsedArgument<S, ?>> a = new LinkedHashMap<>(args);
            try {
                child.parse(r, a);
            } catch (CommandSyntaxException e) {
                best = further(best, e);
                continue;
            }
            if (r.canRead() && r.peek() != ' ') {
                best = further(best, r.error("Expected a space after the argument"));
                continue;
            }
            Walk<S> res = walk(child, r, source, a);
            if (res.error == null) return res;
            best = further(best, res.error);
        }
        if (best == null) {
            best = new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command",
                    reader.getString(), start);
        }
        return fail(best);
    }

    private Walk<S> fail(CommandSyntaxException e) {
        return new Walk<>(null, Map.of(), e);
    }

    private static CommandSyntaxException further(CommandSyntaxException a, CommandSyntaxException b) {
        return a == null || b.getCursor() > a.getCursor() ? b : a;
    }

    /** A literal child matching the next word hides every other child; otherwise all argument children. */
    private List<CommandNode<S>> candidates(CommandNode<S> node, StringReader reader) {
        List<CommandNode<S>> args = new ArrayList<>();
        for (CommandNode<S> c : node.getChildren()) {
            if (c instanceof LiteralCommandNode<S> lit) {
                if (lit.matches(reader)) return List.of(c);
            } else {
                args.add(c);
            }
        }
        return args;
    }

    /**
     * Completions for the last token of the parsed input: the words before it are walked through
     * the tree, then matching literal children are offered and argument children ask their
     * suggestion providers.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getInput();
        S source = parse.getSource();
        int cut = input.lastIndexOf(' ');
        int start = cut + 1;
        Walk<S> w = cut < 0 ? new Walk<>(root, new LinkedHashMap<>(), null)
                : walk(root, new StringReader(input.substring(0, cut)), source, new LinkedHashMap<>());
        if (w.error != null) return Suggestions.emptyFuture();
        String partial = input.substring(start);
        List<Suggestions> parts = new ArrayList<>();
        for (CommandNode<S> child : w.node.getChildren()) {
            if (!child.canUse(source)) continue;
            SuggestionsBuilder b = new SuggestionsBuilder(input, start);
            if (child instanceof LiteralCommandNode<S> lit) {
                if (lit.getLiteral().startsWith(partial)) parts.add(b.suggest(lit.getLiteral()).build());
            } else if (child instanceof ArgumentCommandNode<S, ?> arg && arg.getCustomSuggestions() != null) {
                SuggestionProvider<S> p = arg.getCustomSuggestions();
                try {
                    parts.add(p.getSuggestions(new CommandContext<>(source, input, w.args, null), b).join());
                } catch (CommandSyntaxException | RuntimeException e) {
                    // a failing provider offers nothing
                }
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(parts));
    }
}
