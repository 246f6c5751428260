/*
 * Node view that adds a 156x58 vector trace element when its model wraps a
 * CimulinkVectorOscilloscopeNode. buildPartList creates the trace and registers it as a part, and
 * buildUI then attaches it as a child, so buildUI depends on buildPartList having run first. For
 * any other node the trace field stays null and nothing extra is added.
 */
package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.AbstractNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.ICustomNodeModel;
import com.brabefen.synaxis.foundation.ui.ldgraph.SynaxisNodeElement;

import java.util.Optional;

final class CimulinkVectorOscilloscopeNodeElement extends SynaxisNodeElement {
    private CimulinkVectorScopeTraceElement trace;

    CimulinkVectorOscilloscopeNodeElement(AbstractNodeModel nodeModel) {
        super(nodeModel, CimulinkDiagramPortElement::new);
    }

    @Override
    protected void buildPartList() {
        super.buildPartList();
        vectorScopeNode().ifPresent(node -> {
            trace = new CimulinkVectorScopeTraceElement(node);
            trace.layout(layout -> {
                layout.width(156.0F);
                layout.height(58.0F);
            });
            parts.add(trace);
        });
    }

    @Override
    protected void buildUI() {
        super.buildUI();
        if (trace != null) {
            addChild(trace);
        }
    }

    private Optional<CimulinkVectorOscilloscopeNode> vectorScopeNode() {
        if (getModel() instanceof ICustomNodeModel custom && custom.getNode() instanceof CimulinkVectorOscilloscopeNode node) {
            return Optional.of(node);
        }
        return Optional.empty();
    }
}
