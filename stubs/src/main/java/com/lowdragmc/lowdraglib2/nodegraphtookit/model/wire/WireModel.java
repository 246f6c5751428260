// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.model.wire.WireModel: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.wire;

import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.WireElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.GraphElementModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;

import org.jetbrains.annotations.Nullable;

/** A wire from an output port to an input port. */
public class WireModel extends GraphElementModel {
    private PortModel fromPort;
    private PortModel toPort;

    public WireModel() {
    }

    public PortModel getFromPort() {
        return fromPort;
    }

    public PortModel getToPort() {
        return toPort;
    }

    /** Sets both ends: the destination first, then the source. */
    public void setPorts(PortModel toPort, PortModel fromPort) {
        this.toPort = toPort;
        this.fromPort = fromPort;
    }

    public void setFromPort(PortModel fromPort) {
        this.fromPort = fromPort;
    }

    public void setToPort(PortModel toPort) {
        this.toPort = toPort;
    }

    @Override
    public @Nullable WireElement createElementUI() {
        return new WireElement(this);
    }
}
