package com.brabefen.synaxis.foundation.ui.ldgraph;

import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.GraphView;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.WireDragHelper;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.WireElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.wire.IGhostWireModel;

import java.util.List;

import org.joml.Vector2f;

/**
 * Wire drag helper that, when wires are dropped outside a port, removes only
 * ghost wires from the graph view and leaves all other wires alone.
 */
public class SynaxisWireDragHelper extends WireDragHelper {
    public SynaxisWireDragHelper(GraphView graphView) {
        super(graphView);
    }

    /**
     * Only ghost wires are removed here. Other wires dropped outside a port stay where they are.
     */
    protected void dropWiresOutside(
            List<WireElement> wires,
            List<PortModel> ports,
            Vector2f worldPosition
    ) {
        for (WireElement wire : wires) {
            // Null entries in the list are skipped.
            if (wire != null
                    && wire.getModel() instanceof IGhostWireModel) {
                graphView.removeElement(wire);
            }
        }
    }
}
