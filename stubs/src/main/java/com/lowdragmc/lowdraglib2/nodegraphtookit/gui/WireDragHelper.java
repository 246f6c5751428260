// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.gui.WireDragHelper: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.gui;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;

import java.util.List;

import org.joml.Vector2f;

/** Handles dragging wires in a graph view; dropping on a port wires it, elsewhere calls dropWiresOutside. */
public class WireDragHelper {
    protected final GraphView graphView;

    public WireDragHelper(GraphView graphView) {
        this.graphView = graphView;
    }

    /** Ends a drag over a port: wires each dragged port to it. */
    public void dropWiresOnPort(List<PortModel> ports, PortModel target) {
        var graph = graphView.getGraph();
        if (graph == null || target == null) {
            return;
        }
        for (PortModel port : ports) {
            graph.graphModel.createWire(target, port);
        }
    }

    /** Ends a drag over empty space; nothing happens by default. */
    protected void dropWiresOutside(List<WireElement> wires, List<PortModel> ports, Vector2f worldPosition) {
    }
}
