// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.api.graph.Graph: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.api.graph;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandle;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.graph.CustomGraphModelImpl;

import java.util.List;

/** A graph document: its model, and the node classes and value types it supports. */
public class Graph {
    public final CustomGraphModelImpl graphModel;

    public Graph() {
        this.graphModel = createGraphModel();
    }

    protected CustomGraphModelImpl createGraphModel() {
        return new CustomGraphModelImpl(this);
    }

    public List<Class<? extends Node>> getSupportNodes() {
        return List.of();
    }

    public List<TypeHandle> getSupportTypes() {
        return List.of();
    }
}
