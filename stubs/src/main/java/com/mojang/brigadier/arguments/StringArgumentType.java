// Stand-in for Brigadier's com.mojang.brigadier.arguments.StringArgumentType (only what the mod and the host call).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    public enum StringType { SINGLE_WORD, QUOTABLE_PHRASE, GREEDY_PHRASE }

    private final StringType type;

    private StringArgumentType(StringType type) {
        this.type = type;
    }

    /** One unquoted word (letters, digits and {@code _-.+}). */
    public static StringArgumentType word() { return new StringArgumentType(StringType.SINGLE_WORD); }

    /** A word, or a quoted phrase in double or single quotes. */
    public static StringArgumentType string() { return new StringArgumentType(StringType.QUOTABLE_PHRASE); }

    /** Everything to the end of the line. */
    public static StringArgumentType greedyString() { return new StringArgumentType(StringType.GREEDY_PHRASE); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    public StringType getType() { return type; }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        switch (type) {
            case GREEDY_PHRASE: {
                String rest = reader.getRemaining();
                reader.setCursor(reader.getString().length());
                return rest;
            }
            case SINGLE_WORD: {
                String w = reader.readUnquotedString();
                // Brigadier's word() returns an empty string when no word character follows the
                // cursor, while this stub throws instead.
                if (w.isEmpty()) throw reader.error("Expected a word");
                return w;
            }
            default: {
                // Brigadier's string() just calls readString, which yields an empty string at a
                // character that is neither a quote nor allowed unquoted; this stub throws
                // "Expected a string" there.
                if (reader.canRead() && !StringReader.isQuotedStringStart(reader.peek())
                        && !StringReader.isAllowedInUnquotedString(reader.peek())) throw reader.error("Expected a string");
                return reader.readString();
            }
        }
    }
}
