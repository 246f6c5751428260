/*
 * Declares a circuit-graph node that holds a single boolean option, "value", which defaults to
 * false, and exposes one boolean output port named "out".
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

@NodeAttribute(name = "bool_constant", group = "circuit", graphTypes = CircuitLdGraph.class)
public class BoolConstantLdNode extends Node {

    public Component getDisplayName() {
        return CircuitLdGraphText.node("boolean_constant");
    }

    @Override
    public void onDefineOptions(IOptionDefinitionContext context) {
        super.onDefineOptions(context);
        // The stored constant lives in this option. The class adds no input ports of its own, so
        // this option is the node's only data source.
        context.addOption("value", TypeHandles.BOOL)
            .withDefaultValue(false)
            .build();
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);
        context.addOutputPort("out", TypeHandles.BOOL)
            .build();
    }

}
