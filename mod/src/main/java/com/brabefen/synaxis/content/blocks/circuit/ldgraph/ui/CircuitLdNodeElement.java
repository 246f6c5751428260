/*
 * Node widget for the circuit graph editor. It chooses its parts from the runtime type of the node
 * model and passes the per-node UI hooks and the shared UI context down to those parts.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.ui;

import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.node.NodeElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.node.NodeTitleElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.node.PortContainerElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.AbstractNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortNodeModel;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphUiContext;

public class CircuitLdNodeElement extends NodeElement {

    private final CircuitLdNodeUi nodeUi;
    private final CircuitLdGraphUiContext uiContext;

    /**
     * A null context is replaced with CircuitLdGraphUiContext.EMPTY, so the option parts never
     * receive null.
     */
    public CircuitLdNodeElement(AbstractNodeModel nodeModel, CircuitLdNodeUi nodeUi, CircuitLdGraphUiContext uiContext) {
        super(nodeModel);
        this.nodeUi = nodeUi;
        this.uiContext = uiContext == null ? CircuitLdGraphUiContext.EMPTY : uiContext;
    }

    @Override
    protected void buildPartList() {
        parts.add(nodeTittle = new NodeTitleElement((AbstractNodeModel) getModel()));
        if (getModel() instanceof NodeModel nodeModel) {
            parts.add(nodeOptionContainer = new CircuitNodeOptionsElement(nodeModel, nodeUi, uiContext));
        }
        if ((Object) getModel() instanceof PortNodeModel portNode) {
            parts.add(portContainerElement = new CircuitInOutPortContainerElement(portNode, PortContainerElement.HORIZONTAL_PORT_FILTER, nodeUi));
        }
    }
}
