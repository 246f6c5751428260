/*
 * Declares an editor node that supplies a fixed quaternion. Four double options, x, y, z and w,
 * hold the components, and a single quaternion-typed output named out carries the value. This
 * class only declares the options and the port; reading the four values into a signal happens
 * elsewhere.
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
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;

import net.minecraft.network.chat.Component;

@NodeAttribute(
        name = "quaternion_constant",
        group = "circuit",
        graphTypes = CircuitLdGraph.class
)
public class QuaternionConstantLdNode extends Node {

    public Component getDisplayName() {
        return CircuitLdGraphText.node("quaternion_constant");
    }

    @Override
    public void onDefineOptions(IOptionDefinitionContext context) {
        super.onDefineOptions(context);
        // x, y and z default to 0 and w to 1, so a fresh node holds (0, 0, 0, 1), the identity
        // rotation when w is the scalar part.
        context.addOption("x", TypeHandles.DOUBLE)
                .withDisplayName(CircuitLdGraphText.option("x"))
                .withDefaultValue(0.0D)
                .build();
        context.addOption("y", TypeHandles.DOUBLE)
                .withDisplayName(CircuitLdGraphText.option("y"))
                .withDefaultValue(0.0D)
                .build();
        context.addOption("z", TypeHandles.DOUBLE)
                .withDisplayName(CircuitLdGraphText.option("z"))
                .withDefaultValue(0.0D)
                .build();
        context.addOption("w", TypeHandles.DOUBLE)
                .withDisplayName(CircuitLdGraphText.option("w"))
                .withDefaultValue(1.0D)
                .build();
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);
        // The output type is always SignalType.QUATERNION, with no option to change it, and the
        // port sets no display name.
        context.addOutputPort("out", CircuitLdGraphTypes.typeHandle(SignalType.QUATERNION)).build();
    }
}
