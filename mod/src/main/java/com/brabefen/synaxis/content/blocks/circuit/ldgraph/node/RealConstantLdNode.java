/*
 * Declares a constant source node for the circuit graph: it has no inputs, one double option named
 * value that defaults to 0.0, and one double output port named out.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.NodeAttribute;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandles;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IOptionDefinitionContext;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IPortDefinitionContext;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraph;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphText;

import net.minecraft.network.chat.Component;

@NodeAttribute(name = "real_constant", group = "circuit", graphTypes = CircuitLdGraph.class)
public class RealConstantLdNode extends Node {
    public Component getDisplayName() {
        return CircuitLdGraphText.node("real_constant");
    }

    @Override
    public void onDefineOptions(IOptionDefinitionContext context) {
        super.onDefineOptions(context);
        // Unlike most options in these nodes, value gets no display name from CircuitLdGraphText,
        // and its default 0.0 is a double literal to match the DOUBLE handle.
        context.addOption("value", TypeHandles.DOUBLE)
                .withDefaultValue(0.0)
                .build();
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);
        // Because no input port is defined, the node can only feed other nodes; out is a literal
        // id with no display name.
        context.addOutputPort("out", TypeHandles.DOUBLE)
                .build();
    }
}
