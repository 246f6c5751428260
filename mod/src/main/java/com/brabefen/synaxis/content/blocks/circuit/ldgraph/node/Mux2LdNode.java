/*
 * Declares the editor node for a two-way selector in the circuit graph. It has a boolean SEL
 * input, two data inputs A and B, and one output OUT, all named from Mux2Component constants. The
 * data ports have no fixed type: it comes from the signal_mode option, so changing the mode
 * retypes A, B and OUT together while SEL stays boolean. The node holds no fields, and every port
 * definition rereads the option through signalMode.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.NodeAttribute;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandles;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IOptionDefinitionContext;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IPortDefinitionContext;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraph;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphNodeOptions;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphText;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphTypes;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.GenericSignalMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.Mux2Component;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;

import net.minecraft.network.chat.Component;

@NodeAttribute(
        name = "mux2",
        group = "circuit",
        graphTypes = CircuitLdGraph.class
)
public class Mux2LdNode extends Node {
    /**
     * Uses the text key mux rather than the registered name mux2, so renaming one leaves the other
     * unchanged.
     */
    public Component getDisplayName() {
        return CircuitLdGraphText.node("mux");
    }

    @Override
    public void onDefineOptions(IOptionDefinitionContext context) {
        super.onDefineOptions(context);
        // Keep this default equal to the fallback passed in signalMode, so that an unset option
        // and a stored default produce the same port types.
        context.addOption("signal_mode", GenericSignalMode.class)
                .withDefaultValue(GenericSignalMode.REAL)
                .build();
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);

        // The mode is read once into signal, so A, B and OUT always receive the same type handle;
        // SEL is BOOL whatever the mode.
        SignalType signal = signalMode().signalType();
        CircuitLdGraphTypes.addInputPortWithoutEmbedded(this, Mux2Component.SEL.name(), TypeHandles.BOOL, Component.literal(Mux2Component.SEL.name()));
        CircuitLdGraphTypes.addInputPortWithoutEmbedded(this, Mux2Component.A.name(), CircuitLdGraphTypes.typeHandle(signal), Component.literal(Mux2Component.A.name()));
        CircuitLdGraphTypes.addInputPortWithoutEmbedded(this, Mux2Component.B.name(), CircuitLdGraphTypes.typeHandle(signal), Component.literal(Mux2Component.B.name()));
        context.addOutputPort(Mux2Component.OUT.name(), CircuitLdGraphTypes.typeHandle(signal)).withDisplayName(Component.literal(Mux2Component.OUT.name())).build();
    }

    private GenericSignalMode signalMode(){
        // If the node has no stored value for signal_mode, REAL is returned, matching the option's
        // declared default.
        return CircuitLdGraphNodeOptions.enumOption(this, "signal_mode", GenericSignalMode.class, GenericSignalMode.REAL);
    }
}
