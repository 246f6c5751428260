// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.model.ContextualMenuHelpers: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model;

/** Named entries of the graph's context menu. */
public final class ContextualMenuHelpers {
    /** A menu entry name. */
    public record MenuItem(String name) {
        public String getName() {
            return name;
        }
    }

    public static final MenuItem CREATE_STICKY_NOTE_ITEM = new MenuItem("graph.commands.create_sticky_note");
    public static final MenuItem CREATE_PLACEMAT_ITEM = new MenuItem("graph.commands.create_placemat");

    private ContextualMenuHelpers() {
    }
}
