/*
 * Node model for circuit graph nodes that adds three behaviors to the library default.
 * Self-connection is allowed only for nodes that implement CircuitLdSelfLoopCapable and opt in.
 * Redefining a node inside a CircuitLdGraphModel removes invalid wires touching it. On the client,
 * nodes with a registered UI get a CircuitLdNodeElement built with the graph's UI context.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.GraphElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.CustomNodeModelImpl;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.ui.CircuitLdNodeElement;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.ui.CircuitLdNodeUiRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

public class CircuitLdNodeModel extends CustomNodeModelImpl {
    @Override
    public boolean isAllowSelfConnect() {
        Node node = getNode();
        return node instanceof CircuitLdSelfLoopCapable capable && capable.allowsSelfLoop();
    }

    @Override
    public void defineNode() {
        super.defineNode();
        // Runs after super.defineNode so wires are checked against the node's newly defined ports.
        if (getGraphModel() instanceof CircuitLdGraphModel graphModel) {
            graphModel.deleteInvalidWiresTouching(this);
        }
    }

    @Override
    @Nullable
    public GraphElement<?> createElementUI() {
        // No element is built outside the client distribution.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return null;
        }
        Node node = getNode();
        var uiContext = getGraphModel() instanceof CircuitLdGraphModel graphModel
                ? graphModel.uiContext()
                : CircuitLdGraphUiContext.EMPTY;
        return CircuitLdNodeUiRegistry.find(node)
                .<GraphElement<?>>map(ui -> new CircuitLdNodeElement(this, ui, uiContext))
                .orElseGet(super::createElementUI);
    }
}
