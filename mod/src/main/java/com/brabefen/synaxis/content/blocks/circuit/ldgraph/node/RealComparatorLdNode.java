/*
 * Declares the real-number comparator node for the circuit graph: two double inputs A and B, one
 * boolean output OUT, and two options. The options are a comparison mode that defaults to
 * GREATER_THAN and a double epsilon that defaults to 1.0E-9. Port ids and labels are taken from
 * RealComparatorComponent's constants, so the node's ports carry the same names as that
 * component's.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.NodeAttribute;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.IOutputPortBuilder;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandles;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IOptionDefinitionContext;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IPortDefinitionContext;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraph;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphText;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphTypes;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ComparisonMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealComparatorComponent;

import net.minecraft.network.chat.Component;

/**
 * The name real_comparator and the group circuit register the node, and graphTypes limits it to
 * CircuitLdGraph; the display name below uses the separate text key comparator.
 */
@NodeAttribute(name = "real_comparator", group = "circuit", graphTypes = CircuitLdGraph.class)
public class RealComparatorLdNode extends Node {
    public Component getDisplayName() {
        return CircuitLdGraphText.node("comparator");
    }

    @Override
    public void onDefineOptions(IOptionDefinitionContext context) {
        super.onDefineOptions(context);
        context.addOption("comparison_mode", ComparisonMode.class)
                .withDefaultValue(ComparisonMode.GREATER_THAN)
                .build();
        context.addOption("epsilon", TypeHandles.DOUBLE)
                .withDisplayName(CircuitLdGraphText.option("epsilon"))
                .withDefaultValue(1.0E-9)
                .build();
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);
        // Both inputs go through the shared CircuitLdGraphTypes helper rather than
        // context.addInputPort, and each uses the component constant's name as both its port id
        // and its literal label.
        CircuitLdGraphTypes.addInputPortWithoutEmbedded(this, RealComparatorComponent.A.name(), TypeHandles.DOUBLE, Component.literal(RealComparatorComponent.A.name()));
        // OUT is added after the two inputs with type BOOL; the cast to IOutputPortBuilder lets
        // build() be called on the value that withDisplayName returns.
        CircuitLdGraphTypes.addInputPortWithoutEmbedded(this, RealComparatorComponent.B.name(), TypeHandles.DOUBLE, Component.literal(RealComparatorComponent.B.name()));
        ((IOutputPortBuilder) context.addOutputPort(RealComparatorComponent.OUT.name(), TypeHandles.BOOL)
                .withDisplayName(Component.literal(RealComparatorComponent.OUT.name())))
                .build();
    }
}
