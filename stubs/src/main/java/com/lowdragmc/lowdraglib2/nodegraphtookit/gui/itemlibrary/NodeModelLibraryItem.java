// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.gui.itemlibrary.NodeModelLibraryItem: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.gui.itemlibrary;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.graph.GraphModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.AbstractNodeModel;

import java.util.UUID;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;

/** A library entry that creates a node when chosen. */
public class NodeModelLibraryItem extends ItemLibraryItem {
    /** Where the chosen node goes. */
    public record CreationData(GraphModel graphModel, Vector2f position, @Nullable UUID uid) {
    }

    private final String name;
    private final Function<CreationData, AbstractNodeModel> creator;

    public NodeModelLibraryItem(String name, Function<CreationData, AbstractNodeModel> creator) {
        this.name = name;
        this.creator = creator;
        setSearchableName(name);
    }

    public String getName() {
        return name;
    }

    public AbstractNodeModel createNode(CreationData data) {
        return creator.apply(data);
    }
}
