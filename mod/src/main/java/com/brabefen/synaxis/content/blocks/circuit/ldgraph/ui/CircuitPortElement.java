package com.brabefen.synaxis.content.blocks.circuit.ldgraph.ui;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphNodeOptions;
import com.brabefen.synaxis.foundation.ui.ldgraph.SynaxisPortElement;

/**
 * A port drawn through the node UI's hooks: the name width comes from the node UI, and the port
 * also shows its inline option (an option of the node edited beside the port) and any inline
 * control the node UI gives it.
 */
public class CircuitPortElement extends SynaxisPortElement {
    private final CircuitLdNodeUi nodeUi;

    public CircuitPortElement(PortModel port, CircuitLdNodeUi nodeUi) {
        super(port);
        this.nodeUi = nodeUi;
    }

    @Override
    protected float portNameWidth() {
        return nodeUi.portNameWidth(getModel(), super.portNameWidth());
    }

    @Override
    protected void buildUI() {
        super.buildUI();
        PortModel port = getModel();
        if (port.getNodeModel() instanceof NodeModel nodeModel) {
            nodeUi.inlineOptionId(port)
                    .flatMap(optionId -> CircuitLdGraphNodeOptions.option(nodeModel, optionId))
                    .ifPresent(option -> addChild(CircuitNodeOptionsElement.optionControl(
                            nodeModel,
                            option,
                            nodeUi.inlineOptionDisplayName(port, option.getId(), option.getDisplayName()),
                            nodeUi.inlineOptionTooltip(port, option.getId()))));
        }
        nodeUi.inlinePortControl(port).ifPresent(this::addChild);
    }
}
