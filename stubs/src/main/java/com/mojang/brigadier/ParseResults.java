// Stand-in for Mojang brigadier's com.mojang.brigadier.ParseResults: a plain replacement written from this program's callers.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * A command line read against the tree: the context to run (with the command of the last node
 * reached, possibly null), or the error that stopped the reading.
 */
public class ParseResults<S> {
    private final CommandContext<S> context;
    private final CommandSyntaxException error;

    public ParseResults(CommandContext<S> context, CommandSyntaxException error) {
        this.context = context;
        this.error = error;
    }

    public CommandContext<S> getContext() {
        return context;
    }

    /** The reason the line did not parse, or null when it did. */
    public CommandSyntaxException getError() {
        return error;
    }
}
