/*
 * Passes the graph view straight to SynaxisWireDragHelper and adds no behaviour of its own to the
 * inherited wire dragging.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.ui;

import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.GraphView;
import com.brabefen.synaxis.foundation.ui.ldgraph.SynaxisWireDragHelper;

public class CircuitWireDragHelper extends SynaxisWireDragHelper {
    public CircuitWireDragHelper(GraphView graphView) {
        super(graphView);
    }
}
