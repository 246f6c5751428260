/*
 * Builds a node's parts as a title element followed, for port-bearing models, by a
 * SynaxisInOutPortContainerElement limited by the horizontal port filter. The constructor's port
 * element factory is passed down to that container, with SynaxisPortElement::new used when none is
 * given.
 */
package com.brabefen.synaxis.foundation.ui.ldgraph;

import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.node.NodeElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.node.NodeTitleElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.node.PortContainerElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.AbstractNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortNodeModel;

public class SynaxisNodeElement extends NodeElement {
    private final SynaxisPortContainer.PortElementFactory elementFactory;

    public SynaxisNodeElement(AbstractNodeModel nodeModel, SynaxisPortContainer.PortElementFactory elementFactory) {
        super(nodeModel);
        this.elementFactory = elementFactory == null ? SynaxisPortElement::new : elementFactory;
    }

    protected void buildPartList() {
        // The title is always the first part, so it sits above the ports.
        parts.add(nodeTittle = new NodeTitleElement((AbstractNodeModel) getModel()));
        // Models that are not PortNodeModel get only a title and no port container.
        if (getModel() instanceof PortNodeModel portNode) {
            parts.add(portContainerElement = new SynaxisInOutPortContainerElement(
                    portNode, PortContainerElement.HORIZONTAL_PORT_FILTER, elementFactory));
        }
    }
}
