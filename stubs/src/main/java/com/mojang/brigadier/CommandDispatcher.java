// Stand-in for Mojang brigadier's com.mojang.brigadier.CommandDispatcher: a plain replacement written from this program's callers.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the command tree. Registered commands are merged into it by name; a typed line is read
 * word by word against the nodes the source may use, and the command of the last node runs.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the node now in the tree under that name, which is the earlier node when the new
        // one was merged into it; Brigadier returns the freshly built node.
        @SuppressWarnings("unchecked")
        LiteralCommandNode<S> merged = (LiteralCommandNode<S>) root.getChild(node.getName());
        return merged;
    }

    /** Parses and runs the line (without a leading slash) as source; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getError() != null) {
            throw parse.getError();
        }
        CommandContext<S> context = parse.getContext();
        if (context.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", context.getInput(), context.getInput().length());
        }
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String input, S source) {
        Attempt<S> attempt = parseChildren(root, new StringReader(input), source, new HashMap<>(), true);
        if (attempt.error != null) {
            return new ParseResults<>(new CommandContext<>(source, input, Map.of(), null), attempt.error);
        }
        return new ParseResults<>(new CommandContext<>(source, input, attempt.arguments, attempt.node.getCommand()), null);
    }

    private Attempt<S> parseChildren(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments, boolean first) {
        if (!reader.canRead()) {
            return Attempt.done(node, arguments);
        }
        if (!first) {
            if (reader.peek() != ' ') {
                return Attempt.failed(reader.error("Expected whitespace to end one argument, but found trailing data"));
            }
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException furthest = null;
        // Every usable child is tried in tree order, and the first whose subtree matches the whole
        // line wins, with no ranking of candidates; Brigadier tries only a literal that matches
        // the word, else the argument nodes, and then ranks the results. Each failure keeps the
        // error with the furthest cursor, so "foo bar" failing at "bar" is reported there rather
        // than at the start.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> childArguments = new HashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
            } catch (CommandSyntaxException exception) {
                furthest = further(furthest, exception);
                continue;
            }
            if (reader.canRead() && reader.peek() != ' ') {
                furthest = further(furthest, reader.error("Expected whitespace to end one argument, but found trailing data"));
                continue;
            }
            Attempt<S> attempt = parseChildren(child, reader, source, childArguments, false);
            if (attempt.error == null) {
                return attempt;
            }
            furthest = further(furthest, attempt.error);
        }
        reader.setCursor(start);
        return Attempt.failed(furthest != null && furthest.getCursor() > start ? furthest : reader.error("Unknown or incomplete command"));
    }

    private static CommandSyntaxException further(CommandSyntaxException a, CommandSyntaxException b) {
        return a == null || b.getCursor() > a.getCursor() ? b : a;
    }

    private record Attempt<S>(CommandNode<S> node, Map<String, Object> arguments, CommandSyntaxException error) {
        static <S> Attempt<S> done(CommandNode<S> node, Map<String, Object> arguments) {
            return new Attempt<>(node, arguments, null);
        }

        static <S> Attempt<S> failed(CommandSyntaxException error) {
            return new Attempt<>(null, null, error);
        }
    }
}
