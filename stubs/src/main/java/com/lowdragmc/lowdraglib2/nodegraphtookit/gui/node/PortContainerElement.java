// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.gui.node.PortContainerElement: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.gui.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.PortDirection;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.ModelElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.dependency.ModelUpdateVisitor;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortNodeModel;

import java.util.function.Predicate;

/** The element holding a node's port elements: one per port the filter accepts. */
public class PortContainerElement extends ModelElement {
    /** Accepts the ports shown at the node's sides: inputs and outputs. */
    public static final Predicate<PortModel> HORIZONTAL_PORT_FILTER =
            port -> port.getDirection() == PortDirection.INPUT || port.getDirection() == PortDirection.OUTPUT;

    protected final PortNodeModel portNodeModel;
    protected final Predicate<PortModel> portFilter;

    public PortContainerElement(PortNodeModel portNodeModel, Predicate<PortModel> portFilter) {
        this.portNodeModel = portNodeModel;
        this.portFilter = portFilter == null ? port -> true : portFilter;
    }

    public PortNodeModel getPortNodeModel() {
        return portNodeModel;
    }

    @Override
    public void updateUIFromModel(ModelUpdateVisitor visitor) {
        clearAllChildren();
        for (PortModel port : portNodeModel.getPorts()) {
            if (portFilter.test(port)) {
                var element = new PortElement(port);
                addChild(element);
                element.doCompleteUpdate();
            }
        }
    }
}
