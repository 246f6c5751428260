/*
 * Declares an editor node that wraps a whole circuit and exposes that circuit's public inputs and
 * outputs as its own ports. The inner circuit and its layout are stored as SNBT strings in two
 * inspector-only options. The static helpers convert a CircuitDefinition or GraphLayout to that
 * text and back through CimulinkCircuitNbt, GraphLayout and TagParser. setDefinition and
 * definition are the write and read sides of one stored string, and onDefinePorts reads it again
 * each time it runs, so the port list follows the last stored definition.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.NodeAttribute;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandles;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IOptionDefinitionContext;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IPortDefinitionContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraph;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphNodeOptions;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphText;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphTypes;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CimulinkCircuitNbt;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;

import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;

@NodeAttribute(
        name = "nested_circuit",
        group = "circuit",
        graphTypes = CircuitLdGraph.class
)
public class NestedCircuitLdNode extends Node {

    public Component getDisplayName() {
        return CircuitLdGraphText.node("nested_circuit");
    }

    @Override
    public void onDefineOptions(IOptionDefinitionContext context) {
        super.onDefineOptions(context);
        // The default is the serialized empty definition, so a fresh node has no public ports.
        context.addOption("nested_definition", TypeHandles.STRING)
                .withDisplayName(CircuitLdGraphText.option("definition"))
                .withDefaultValue(definitionToSnbt(CircuitDefinition.empty()))
                .showInInspectorOnly()
                .build();
        context.addOption("nested_layout", TypeHandles.STRING)
                .withDisplayName(CircuitLdGraphText.option("layout"))
                .withDefaultValue(layoutToSnbt(GraphLayout.empty()))
                .showInInspectorOnly()
                .build();
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);
        CircuitDefinition definition = definition();
        // Each public input becomes an input port with the same name and the type handle of its
        // signal type; an inner circuit with inputs u and v yields ports u and v on this node.
        for (PortDef port : definition.publicInputs()) {
            CircuitLdGraphTypes.addInputPortWithoutEmbedded(
                    this,
                    port.name(),
                    CircuitLdGraphTypes.typeHandle(port.type()),
                    Component.literal(port.name())
            );
        }
        // Outputs follow the same rule, in the order publicOutputs returns them.
        for (PortDef port : definition.publicOutputs()) {
            context.addOutputPort(port.name(), CircuitLdGraphTypes.typeHandle(port.type()))
                    .withDisplayName(Component.literal(port.name()))
                    .build();
        }
    }

    public CircuitDefinition definition() {
        // A node not yet attached to a NodeModel, or whose model is not one, reports the empty
        // definition instead of failing.
        return getNodeModel() instanceof NodeModel node ? definition(node) : CircuitDefinition.empty();
    }

    public static CircuitDefinition definition(NodeModel node) {
        // A missing option falls back to the serialized empty definition. Text that TagParser
        // rejects with a CommandSyntaxException also yields the empty definition, so unparsable
        // text leaves the node with no ports.
        String snbt = CircuitLdGraphNodeOptions.stringOption(node, "nested_definition", definitionToSnbt(CircuitDefinition.empty()));
        try {
            var tag = TagParser.parseTag(snbt);
            return CimulinkCircuitNbt.definitionFromTag(tag);
        } catch (CommandSyntaxException ignored) {
            return CircuitDefinition.empty();
        }
    }

    public static void setDefinition(NodeModel node, CircuitDefinition definition) {
        // The definition is stored as text, so readers always receive a freshly parsed definition
        // rather than this object.
        CircuitLdGraphNodeOptions.setStringOption(node, "nested_definition", definitionToSnbt(definition));
    }

    public static GraphLayout layout(NodeModel node) {
        // Mirrors definition(node) for the layout option, with the same fallback to an empty
        // layout on missing or unparsable text.
        String snbt = CircuitLdGraphNodeOptions.stringOption(node, "nested_layout", layoutToSnbt(GraphLayout.empty()));
        try {
            var tag = TagParser.parseTag(snbt);
            return GraphLayout.fromTag(tag);
        } catch (CommandSyntaxException ignored) {
            return GraphLayout.empty();
        }
    }

    public static void setLayout(NodeModel node, GraphLayout layout) {
        CircuitLdGraphNodeOptions.setStringOption(node, "nested_layout", layoutToSnbt(layout));
    }

    private static String definitionToSnbt(CircuitDefinition definition) {
        return CimulinkCircuitNbt.definitionToTag(definition).toString();
    }

    private static String layoutToSnbt(GraphLayout layout) {
        // A null layout is stored as the empty layout's text.
        return (layout == null ? GraphLayout.empty() : layout).toTag().toString();
    }
}
