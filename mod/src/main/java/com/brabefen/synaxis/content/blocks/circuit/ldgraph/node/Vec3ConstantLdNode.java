/*
 * Declares a three-component vector constant node: three double options x, y and z, each
 * defaulting to 0.0 with a display name from CircuitLdGraphText, and a single output out that
 * carries a VEC3 signal; the node has no inputs.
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

@NodeAttribute(name = "vec3_constant", group = "circuit", graphTypes = CircuitLdGraph.class)
public class Vec3ConstantLdNode extends Node {
    public Component getDisplayName() {
        return CircuitLdGraphText.node("vec3_constant");
    }

    @Override
    public void onDefineOptions(IOptionDefinitionContext context) {
        super.onDefineOptions(context);
        // The options x, y and z differ only in their id and text key; each default 0.0 is a
        // double literal that matches the DOUBLE type handle.
        context.addOption("x", TypeHandles.DOUBLE)
                .withDisplayName(CircuitLdGraphText.option("x"))
                .withDefaultValue(0.0)
                .build();
        context.addOption("y", TypeHandles.DOUBLE)
                .withDisplayName(CircuitLdGraphText.option("y"))
                .withDefaultValue(0.0)
                .build();
        context.addOption("z", TypeHandles.DOUBLE)
                .withDisplayName(CircuitLdGraphText.option("z"))
                .withDefaultValue(0.0)
                .build();
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);
        // The output type comes from CircuitLdGraphTypes.typeHandle(SignalType.VEC3) rather than
        // from a TypeHandles constant, so the port uses whatever handle that mapping gives for
        // VEC3.
        context.addOutputPort("out", CircuitLdGraphTypes.typeHandle(SignalType.VEC3))
                .build();
    }
}
