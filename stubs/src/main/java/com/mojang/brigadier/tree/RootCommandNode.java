// Stand-in for Mojang brigadier's com.mojang.brigadier.tree.RootCommandNode: a plain replacement written from this program's callers.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

import java.util.Map;

/** The unnamed top of a dispatcher's tree; it reads nothing. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, null);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) {
    }
}
