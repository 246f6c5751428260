/*
 * Defines a circuit-graph boolean node with two to six boolean inputs, a reduce mode defaulting to
 * AND, and one boolean output. The input_count option decides how many input ports onDefinePorts
 * creates. The per-input invert flags and the output invert flag are kept as plain options.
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
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.BooleanReduceMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.BoundedFamilySupport;

import net.minecraft.network.chat.Component;

@NodeAttribute(name = "flexible_boolean", group = "circuit", graphTypes = CircuitLdGraph.class)
public class FlexibleBooleanLdNode extends Node {

    public Component getDisplayName() {
        return CircuitLdGraphText.node("flexible_boolean");
    }

    @Override
    public void onDefineOptions(IOptionDefinitionContext context) {
        super.onDefineOptions(context);
        // The default of 2 matches the lower bound and the fallback used when onDefinePorts reads
        // this option.
        context.addOption("input_count", CircuitLdGraphTypes.INPUT_COUNT_2_TO_6)
            .withDefaultValue(2)
            .build();
        context.addOption("reduce_mode", BooleanReduceMode.class)
            .withDefaultValue(BooleanReduceMode.AND)
            .build();
        // All six input invert options are declared whatever input_count is, so a flag exists for
        // every possible input even while its port is absent. Their keys come from
        // inputInvertOption(i) for i from 0 to 5.
        for (int i = 0; i < 6; i++) {
            context.addOption(CircuitLdGraphTypes.inputInvertOption(i), TypeHandles.BOOL)
                .withDisplayName(CircuitLdGraphText.option("invert"))
                .withDefaultValue(false)
                .build();
        }
        context.addOption("output_invert", TypeHandles.BOOL)
            .withDisplayName(CircuitLdGraphText.option("invert"))
            .withDefaultValue(false)
            .build();
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);
        // The stored count is bounded to 2..6, with 2 used when no value is read. For example, a
        // stored 9 gives six input ports and a stored 1 gives two.
        int inputCount = BoundedFamilySupport.clampInputCount(
            CircuitLdGraphNodeOptions.intOption(this, "input_count", 2),
            2,
            6
        );
        for (int i = 0; i < inputCount; i++) {
            // The same generated name serves as both the port id and its displayed label.
            String portId = BoundedFamilySupport.inputName(i);
            CircuitLdGraphTypes.addInputPortWithoutEmbedded(this, portId, TypeHandles.BOOL, Component.literal(portId));
        }
        context.addOutputPort("out", TypeHandles.BOOL).build();
    }

}
