/*
 * Declares the vector adapter node, whose ports are not fixed but come from the ComponentSchema of
 * the selected VectorAdapterMode. onDefineOptions declares vector_adapter_mode with the default
 * COMPOSE_VEC3. onDefinePorts reads the mode back through mode() and adds one input port per
 * schema input and one output port per schema output, each named and typed from its PortDef.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.NodeAttribute;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.IOutputPortBuilder;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IOptionDefinitionContext;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IPortDefinitionContext;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraph;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphNodeOptions;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphText;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphTypes;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.VectorAdapterMode;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;

import net.minecraft.network.chat.Component;

@NodeAttribute(name = "vector_adapter", group = "circuit", graphTypes = CircuitLdGraph.class)
public class VectorAdapterLdNode extends Node {
    public Component getDisplayName() {
        return CircuitLdGraphText.node("vector_adapter");
    }

    @Override
    public void onDefineOptions(IOptionDefinitionContext context) {
        super.onDefineOptions(context);
        context.addOption("vector_adapter_mode", VectorAdapterMode.class)
                .withDefaultValue(VectorAdapterMode.COMPOSE_VEC3)
                .build();
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);
        // Changing the mode therefore changes the node's whole port set, and the ports appear in
        // the order the schema lists them.
        ComponentSchema schema = mode().schema();
        for (PortDef port : schema.inputs()) {
            // Each port's id and label are both the PortDef name, and its type is mapped from the
            // schema's signal type through typeHandle.
            CircuitLdGraphTypes.addInputPortWithoutEmbedded(this, port.name(), CircuitLdGraphTypes.typeHandle(port.type()), Component.literal(port.name()));
        }
        for (PortDef port : schema.outputs()) {
            ((IOutputPortBuilder) context.addOutputPort(port.name(), CircuitLdGraphTypes.typeHandle(port.type()))
                    .withDisplayName(Component.literal(port.name())))
                    .build();
        }
    }

    /**
     * Reads the option through the shared helper; the fallback COMPOSE_VEC3 repeats the declared
     * default, so the two must be changed together.
     */
    private VectorAdapterMode mode() {
        return CircuitLdGraphNodeOptions.enumOption(this, "vector_adapter_mode", VectorAdapterMode.class, VectorAdapterMode.COMPOSE_VEC3);
    }
}
