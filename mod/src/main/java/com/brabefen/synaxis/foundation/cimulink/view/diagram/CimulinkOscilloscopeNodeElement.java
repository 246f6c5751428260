/*
 * Draws an oscilloscope node in the graph. On top of the standard node parts it adds a button that
 * cycles the scope's channel type and a trace that draws the node's channel snapshots. Both are
 * created in buildPartList only when the model wraps a CimulinkOscilloscopeNode, and buildUI adds
 * them as children. Switching the type deletes the scope's wires from whichever graph model holds
 * them, then rebuilds the node's ports under the new type.
 */
package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.AbstractNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.ICustomNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.brabefen.synaxis.foundation.ui.ldgraph.SynaxisNodeElement;

import dev.vfyjxf.taffy.style.AlignContent;

import java.util.Optional;

import net.minecraft.network.chat.Component;

final class CimulinkOscilloscopeNodeElement extends SynaxisNodeElement {
    private Button typeButton;
    private CimulinkOscilloscopeTraceElement trace;

    CimulinkOscilloscopeNodeElement(AbstractNodeModel nodeModel) {
        super(nodeModel, CimulinkDiagramPortElement::new);
    }

    @Override
    protected void buildPartList() {
        super.buildPartList();
        // If the model holds no oscilloscope node, both fields stay null and buildUI adds neither.
        oscilloscopeNode().ifPresent(node -> {
            typeButton = new Button();
            typeButton.layout(layout -> {
                layout.width(132);
                layout.height(14);
                layout.justifyContent(AlignContent.STRETCH);
            });
            typeButton.textStyle(style -> style
                    .adaptiveWidth(false)
                    .adaptiveHeight(false)
                    .textWrap(TextWrap.HOVER_ROLL)
                    .textColor(0xFFFFFFFF)
                    .textShadow(false)
                    .fontSize(8)
                    .textAlignHorizontal(Horizontal.CENTER)
                    .textAlignVertical(Vertical.CENTER));
            typeButton.style(style -> style.appendTooltips(Component.literal("Switch all scope inputs")));
            typeButton.setOnClick(event -> cycleChannelType(node));
            updateTypeButton(node);
            // The trace pulls snapshots through a method reference, so it reads the node's current
            // channel state rather than a copy taken here.
            trace = new CimulinkOscilloscopeTraceElement(node::channelSnapshots);
            trace.layout(layout -> {
                layout.width(132);
                layout.height(34);
            });
            // Only the trace is registered as a part; the button is attached directly in buildUI.
            parts.add(trace);
        });
    }

    @Override
    protected void buildUI() {
        super.buildUI();
        if (typeButton != null) {
            addChild(typeButton);
        }
        if (trace != null) {
            addChild(trace);
        }
    }

    @Override
    public void screenTick() {
        super.screenTick();
        // The button text is refreshed each tick, so it follows type changes made outside this
        // element too.
        oscilloscopeNode().ifPresent(this::updateTypeButton);
    }

    private void cycleChannelType(CimulinkOscilloscopeNode node) {
        if (!(getModel() instanceof NodeModel nodeModel) || node == null) {
            return;
        }
        // Wires are removed before the type changes and the ports are redefined, so no wire stays
        // attached to ports of the old signal type.
        deleteOscilloscopeWires(node.scopeId());
        node.cycleChannelType();
        nodeModel.setTitle(node.getDisplayName());
        // Called after the type switch so the ports are defined again with the new type handle.
        nodeModel.defineNode();
        updateTypeButton(node);
    }

    private void deleteOscilloscopeWires(String scopeId) {
        // Without a graph view or a usable scope id, no wires are deleted.
        if (graphView == null || scopeId == null || scopeId.isBlank()) {
            return;
        }
        // Only these two graph kinds are handled; in any other graph, the wires are left as they
        // are.
        if (graphView.getGraph() instanceof CimulinkDiagramGraph diagramGraph) {
            diagramGraph.model().deleteOscilloscopeWires(scopeId);
        } else if (graphView.getGraph() instanceof CimulinkCircuitLayerGraph layerGraph) {
            layerGraph.model().deleteOscilloscopeWires(scopeId);
        }
    }

    private void updateTypeButton(CimulinkOscilloscopeNode node) {
        if (typeButton != null && node != null) {
            // Shows "Type: Real" or "Type: Bool", taken from the channel type's display name.
            typeButton.setText(Component.literal("Type: " + node.channelType().displayName().getString()));
        }
    }

    private Optional<CimulinkOscilloscopeNode> oscilloscopeNode() {
        // Returns empty unless the model is a custom node model whose node is an oscilloscope.
        if (getModel() instanceof ICustomNodeModel custom && custom.getNode() instanceof CimulinkOscilloscopeNode node) {
            return Optional.of(node);
        }
        return Optional.empty();
    }
}
