// Stand-in for Mojang brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: a plain replacement written from this program's callers.
package com.mojang.brigadier.exceptions;

/**
 * A command line (or other typed text, such as SNBT) that could not be parsed, with the position
 * where reading stopped when it is known.
 */
public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message without the input context. */
    public String getRawMessage() {
        return rawMessage;
    }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return rawMessage;
        }
        int at = Math.min(cursor, input.length());
        return rawMessage + " at position " + at + ": " + input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
    }

    /** The text that was being read, or null. */
    public String getInput() {
        return input;
    }

    /** Where reading stopped, or -1 when unknown. */
    public int getCursor() {
        return cursor;
    }
}
