// Stand-in for Mojang brigadier's com.mojang.brigadier.arguments.StringArgumentType: a plain replacement written from this program's callers.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

/**
 * A string argument: one unquoted word, a word or quoted phrase, or the rest of the line.
 */
public final class StringArgumentType implements ArgumentType<String> {
    private enum Kind { WORD, QUOTABLE, GREEDY }

    private final Kind kind;

    private StringArgumentType(Kind kind) {
        this.kind = kind;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(Kind.WORD);
    }

    public static StringArgumentType string() {
        return new StringArgumentType(Kind.QUOTABLE);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(Kind.GREEDY);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return switch (kind) {
            case WORD -> reader.readUnquotedString();
            case QUOTABLE -> reader.readString();
            case GREEDY -> {
                String rest = reader.getRemaining();
                reader.setCursor(reader.getString().length());
                yield rest;
            }
        };
    }

    @Override
    public String toString() {
        return "string(" + kind.name().toLowerCase() + ")";
    }
}
