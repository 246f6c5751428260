package com.brabefen.synaxis.foundation.ui.ldgraph;

import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.dependency.ModelUpdateVisitor;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.node.PortElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;

/**
 * A port element whose name gets a fixed width, 90 unless a subclass gives another, so the ports of
 * a node line up.
 */
public class SynaxisPortElement extends PortElement {
    private static final float DEFAULT_PORT_NAME_WIDTH = 90;

    public SynaxisPortElement(PortModel port) {
        super(port);
    }

    protected float portNameWidth() {
        return DEFAULT_PORT_NAME_WIDTH;
    }

    @Override
    public void updateUIFromModel(ModelUpdateVisitor visitor) {
        super.updateUIFromModel(visitor);
        float width = portNameWidth();
        getPortName().layout(layout -> layout.width(width));
    }
}
