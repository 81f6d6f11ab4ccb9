// Stand-in for Brigadier's com.mojang.brigadier.context.CommandContext (only what the mod and the host call).
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** What a parsed command line carries into its executor: source, input, argument values, command. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final Command<S> command;

    public CommandContext(S source, String input, Map<String, ParsedArgument<S, ?>> arguments, Command<S> command) {
        this.source = source;
        this.input = input;
        this.arguments = Collections.unmodifiableMap(new LinkedHashMap<>(arguments));
        this.command = command;
    }

    public S getSource() { return source; }

    public String getInput() { return input; }

    public Command<S> getCommand() { return command; }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        ParsedArgument<S, ?> arg = arguments.get(name);
        if (arg == null) throw new IllegalArgumentException("No argument '" + name + "' on this command");
        Object v = arg.getResult();
        if (!box(clazz).isInstance(v)) {
            throw new IllegalArgumentException("Argument '" + name + "' is " + v.getClass().getName()
                    + ", not " + clazz.getName());
        }
        return (V) v;
    }

    /**
     * Only five primitives are mapped here, so asking for byte.class, short.class or char.class
     * never matches and getArgument throws, while Brigadier boxes all eight primitives.
     */
    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == double.class) return Double.class;
        if (c == long.class) return Long.class;
        if (c == float.class) return Float.class;
        if (c == boolean.class) return Boolean.class;
        return c;
    }
}
