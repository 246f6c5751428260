/*
 * Declares the weighted sum node, which has a variable number of inputs of one shared signal type
 * and a single output of that same type. onDefineOptions declares signal_mode (default REAL),
 * input_count of the INPUT_COUNT_1_TO_6 type (default 1) and six weight options. onDefinePorts
 * reads the mode and the count back to build the ports.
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
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.BoundedFamilySupport;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.WeightedSignalMode;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;

import net.minecraft.network.chat.Component;

@NodeAttribute(name = "weighted_sum", group = "circuit", graphTypes = CircuitLdGraph.class)
public class WeightedSumLdNode extends Node {
    public Component getDisplayName() {
        return CircuitLdGraphText.node("weighted_sum");
    }

    @Override
    public void onDefineOptions(IOptionDefinitionContext context) {
        super.onDefineOptions(context);
        context.addOption("signal_mode", WeightedSignalMode.class)
                .withDefaultValue(WeightedSignalMode.REAL)
                .build();
        context.addOption("input_count", CircuitLdGraphTypes.INPUT_COUNT_1_TO_6)
                .withDefaultValue(1)
                .build();
        // All six weight options are declared whatever input_count is set to, each defaulting to
        // 1.0 and sharing the display text weight; their ids come from
        // CircuitLdGraphTypes.weightOption(i) for i from 0 to 5.
        for (int i = 0; i < 6; i++) {
            context.addOption(CircuitLdGraphTypes.weightOption(i), TypeHandles.DOUBLE)
                    .withDisplayName(CircuitLdGraphText.option("weight"))
                    .withDefaultValue(1.0)
                    .build();
        }
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);
        WeightedSignalMode mode = signalMode();
        SignalType type = mode.signalType();
        // The stored count, read with a fallback of 1, is passed to clampInputCount with bounds 1
        // and 6 before it drives the loop; for example, a count of 3 yields the ports
        // inputName(0), inputName(1) and inputName(2).
        int inputCount = BoundedFamilySupport.clampInputCount(CircuitLdGraphNodeOptions.intOption(this, "input_count", 1), 1, 6);
        for (int i = 0; i < inputCount; i++) {
            String portId = BoundedFamilySupport.inputName(i);
            // Every input uses the mode's signal type, as does out, so all ports change type
            // together when signal_mode changes.
            CircuitLdGraphTypes.addInputPortWithoutEmbedded(this, portId, CircuitLdGraphTypes.typeHandle(type), Component.literal(portId));
        }
        context.addOutputPort("out", CircuitLdGraphTypes.typeHandle(type))
                .build();
    }

    /**
     * The fallback REAL repeats the declared default of signal_mode, so the two must be changed
     * together.
     */
    private WeightedSignalMode signalMode() {
        return CircuitLdGraphNodeOptions.enumOption(this, "signal_mode", WeightedSignalMode.class, WeightedSignalMode.REAL);
    }
}
