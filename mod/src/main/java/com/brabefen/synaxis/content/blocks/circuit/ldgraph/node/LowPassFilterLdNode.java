/*
 * Defines the circuit-graph editor node for a low-pass filter, with port names taken from
 * LowPassFilterComponent's IN, RESET and OUT constants so the node's ports match that component's
 * ports. It declares two double options, tau (default 0.25) and initial_value (default 0.0), a
 * double IN input, a boolean RESET input and a double OUT output, and it permits self loops.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.NodeAttribute;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandles;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IOptionDefinitionContext;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IPortDefinitionContext;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraph;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphText;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphTypes;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdSelfLoopCapable;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.LowPassFilterComponent;

import net.minecraft.network.chat.Component;

@NodeAttribute(
        name = "low_pass_filter",
        group = "circuit/temporal",
        graphTypes = {CircuitLdGraph.class}
)
public class LowPassFilterLdNode extends Node implements CircuitLdSelfLoopCapable {
    public Component getDisplayName() {
        return CircuitLdGraphText.node("low_pass");
    }

    @Override
    public void onDefineOptions(IOptionDefinitionContext context) {
        super.onDefineOptions(context);
        // tau and initial_value are only declared here with their defaults; nothing in this class
        // reads them.
        context.addOption("tau", TypeHandles.DOUBLE)
                .withDisplayName(CircuitLdGraphText.option("tau"))
                .withDefaultValue(0.25)
                .build();
        context.addOption("initial_value", TypeHandles.DOUBLE)
                .withDisplayName(CircuitLdGraphText.option("initial"))
                .withDefaultValue(0.0)
                .build();
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);
        // IN and RESET are both added through the shared CircuitLdGraphTypes helper rather than
        // context.addInputPort, so both inputs are added the same way.
        CircuitLdGraphTypes.addInputPortWithoutEmbedded(
                this,
                LowPassFilterComponent.IN.name(),
                TypeHandles.DOUBLE,
                Component.literal(LowPassFilterComponent.IN.name())
        );
        CircuitLdGraphTypes.addInputPortWithoutEmbedded(
                this,
                LowPassFilterComponent.RESET.name(),
                TypeHandles.BOOL,
                Component.literal(LowPassFilterComponent.RESET.name())
        );
        // The output is built directly on the context with the same constant name used as its
        // display label.
        context.addOutputPort(LowPassFilterComponent.OUT.name(), TypeHandles.DOUBLE)
                .withDisplayName(Component.literal(LowPassFilterComponent.OUT.name()))
                .build();
    }

    // Returning true lets the circuit graph accept an edge from this node's OUT back into its own
    // inputs.
    @Override
    public boolean allowsSelfLoop() {
        return true;
    }
}
