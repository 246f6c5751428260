// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.model.graph.CustomGraphModelImpl: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.graph;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.graph.Graph;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.itemlibrary.NodeModelLibraryItem;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.AbstractNodeModel;

import org.joml.Vector2f;

/** The graph model of graphs made of user Nodes. */
public class CustomGraphModelImpl extends GraphModel {
    public CustomGraphModelImpl(Graph graph) {
        super(graph);
    }

    /** Creates a node of the class (by its no-argument constructor) in the data's graph model. */
    public static AbstractNodeModel createNodeFromData(NodeModelLibraryItem.CreationData data, Class<? extends Node> nodeType) {
        Node node;
        try {
            node = nodeType.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create node " + nodeType, e);
        }
        var position = data.position() == null ? new Vector2f() : data.position();
        return data.graphModel().createNodeModel(node, position);
    }
}
