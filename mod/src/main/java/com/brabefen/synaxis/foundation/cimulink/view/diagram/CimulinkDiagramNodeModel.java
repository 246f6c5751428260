package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.GraphElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.CustomNodeModelImpl;
import com.brabefen.synaxis.foundation.ui.ldgraph.SynaxisNodeElement;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

/**
 * The node model of the Cimulink diagram and circuit layer graphs. Its element uses the diagram's
 * port elements, and scope nodes get their trace elements.
 */
public class CimulinkDiagramNodeModel extends CustomNodeModelImpl {
    @Override
    @Nullable
    public GraphElement<?> createElementUI() {
        // Element UI is built only on the physical client.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return null;
        }
        Node node = getNode();
        if (node instanceof CimulinkOscilloscopeNode) {
            return new CimulinkOscilloscopeNodeElement(this);
        }
        if (node instanceof CimulinkVectorOscilloscopeNode) {
            return new CimulinkVectorOscilloscopeNodeElement(this);
        }
        return new SynaxisNodeElement(this, CimulinkDiagramPortElement::new);
    }
}
