/*
 * Diagram node for one circuit layer entry: a component, or a public input or output. It holds the
 * entry's id, title, port schema and enterable flag. When the graph asks it to define ports, it
 * turns each schema port into a port with a generated id and records both directions of the
 * name/id mapping. The graph model uses that mapping to go from link port names to ports and back.
 * Public input nodes present their signals as outputs and public output nodes present theirs as
 * inputs, so links always run from an output to an input.
 */
package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.IOutputPortBuilder;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.PortDirection;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.PortModelOptions;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IPortDefinitionContext;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.ui.ldgraph.SynaxisLdGraphTypes;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

public final class CimulinkCircuitLayerNode extends Node {
    private final NodeId nodeId;
    private final Component displayName;
    private final ComponentSchema schema;
    private final boolean enterable;
    /**
     * These four maps are rebuilt each time onDefinePorts runs; for a given direction, the
     * name-to-id map and the id-to-name map are inverses of each other.
     */
    private final Map<String, String> inputPortIdsByName = new LinkedHashMap<>();
    private final Map<String, String> outputPortIdsByName = new LinkedHashMap<>();
    private final Map<String, String> inputNamesByPortId = new LinkedHashMap<>();
    private final Map<String, String> outputNamesByPortId = new LinkedHashMap<>();

    private CimulinkCircuitLayerNode(NodeId nodeId, Component displayName, ComponentSchema schema, boolean enterable) {
        // The id is required. A null title falls back to the id's value, and a null schema to one
        // with no ports.
        if (nodeId == null) {
            throw new IllegalArgumentException("Circuit layer node requires a node id");
        }
        this.nodeId = nodeId;
        this.displayName = displayName == null ? Component.literal(nodeId.value()) : displayName;
        this.schema = schema == null ? ComponentSchema.of(List.of(), List.of()) : schema;
        this.enterable = enterable;
    }

    public static CimulinkCircuitLayerNode component(NodeId nodeId, ComponentSchema schema, boolean enterable) {
        return new CimulinkCircuitLayerNode(nodeId, Component.literal(nodeId.value()), schema, enterable);
    }

    public static CimulinkCircuitLayerNode component(NodeId nodeId, Component displayName, ComponentSchema schema, boolean enterable) {
        return new CimulinkCircuitLayerNode(nodeId, displayName, schema, enterable);
    }

    /**
     * A single node that carries all public inputs, shown as its output ports.
     */
    public static CimulinkCircuitLayerNode publicInputs(List<PortDef> outputs) {
        return new CimulinkCircuitLayerNode(
                NodeId.PUBLIC_INPUTS,
                Component.literal("Inputs"),
                ComponentSchema.of(List.of(), asOutputs(outputs)),
                false);
    }

    public static CimulinkCircuitLayerNode publicInput(NodeId layoutId, PortDef output) {
        // A null port gives a node titled "Input: input" with no ports.
        String name = output == null ? "input" : output.name();
        return new CimulinkCircuitLayerNode(
                layoutId,
                Component.literal("Input: " + name),
                ComponentSchema.of(List.of(), asOutputs(output == null ? List.of() : List.of(output))),
                false);
    }

    /**
     * A single node that carries all public outputs, shown as its input ports.
     */
    public static CimulinkCircuitLayerNode publicOutputs(List<PortDef> inputs) {
        return new CimulinkCircuitLayerNode(
                NodeId.PUBLIC_OUTPUTS,
                Component.literal("Outputs"),
                ComponentSchema.of(asInputs(inputs), List.of()),
                false);
    }

    public static CimulinkCircuitLayerNode publicOutput(NodeId layoutId, PortDef input) {
        String name = input == null ? "output" : input.name();
        return new CimulinkCircuitLayerNode(
                layoutId,
                Component.literal("Output: " + name),
                ComponentSchema.of(asInputs(input == null ? List.of() : List.of(input)), List.of()),
                false);
    }

    public NodeId nodeId() {
        return nodeId;
    }

    public boolean enterable() {
        return enterable;
    }

    public Component getDisplayName() {
        return displayName;
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);
        // The maps are cleared first so a second port definition pass can't leave stale ids
        // behind.
        inputPortIdsByName.clear();
        outputPortIdsByName.clear();
        inputNamesByPortId.clear();
        outputNamesByPortId.clear();
        // Inputs are added straight to the node model, while outputs go through the context's
        // builder.
        defineInputs(schema.inputs());
        defineOutputs(context, schema.outputs());
    }

    public String inputPortId(String portName) {
        return inputPortIdsByName.get(portName);
    }

    public String outputPortId(String portName) {
        return outputPortIdsByName.get(portName);
    }

    /**
     * Returns an empty string for null. A port id that isn't in the map is returned as-is.
     */
    public String originalPortName(PortModel port) {
        if (port == null) {
            return "";
        }
        Map<String, String> names = port.getDirection() == PortDirection.INPUT
                ? inputNamesByPortId
                : outputNamesByPortId;
        // The port's direction decides which map is searched, since input and output ids are kept
        // apart.
        return names.getOrDefault(port.getPortId(), port.getPortId());
    }

    private void defineInputs(List<PortDef> ports) {
        // With no NodeModel attached, no input ports or input mappings are created, while outputs
        // are still defined.
        if (!(getNodeModel() instanceof NodeModel nodeModel)) {
            return;
        }
        for (int index = 0; index < ports.size(); index++) {
            PortDef port = ports.get(index);
            // The position index keeps ids distinct when names clean up to the same text: "a.b"
            // and "a b" become in_0_a_b and in_1_a_b.
            String portId = portId("in", index, port.name());
            inputPortIdsByName.put(port.name(), portId);
            inputNamesByPortId.put(portId, port.name());
            PortModel portModel = nodeModel.addInputPort(
                    portId,
                    SynaxisLdGraphTypes.typeHandle(port.type()),
                    null,
                    null,
                    PortModelOptions.NO_EMBEDDED_CONSTANT,
                    null,
                    null);
            portModel.setTitle(Component.literal(port.name()));
        }
    }

    private void defineOutputs(IPortDefinitionContext context, List<PortDef> ports) {
        for (int index = 0; index < ports.size(); index++) {
            PortDef port = ports.get(index);
            String portId = portId("out", index, port.name());
            outputPortIdsByName.put(port.name(), portId);
            outputNamesByPortId.put(portId, port.name());
            ((IOutputPortBuilder) context.addOutputPort(portId, SynaxisLdGraphTypes.typeHandle(port.type()))
                    .withDisplayName(Component.literal(port.name())))
                    .build();
        }
    }

    private static String portId(String prefix, int index, String name) {
        // The name is trimmed, then dots and any other character outside the allowed set become
        // underscores. A blank result becomes "port", and the whole id is lower-cased, so output 2
        // named "Clock In" becomes out_2_clock_in.
        String safeName = name == null ? "" : name.trim().replace('.', '_').replaceAll("[^A-Za-z0-9_@$.:-]", "_");
        if (safeName.isBlank()) {
            safeName = "port";
        }
        return (prefix + "_" + index + "_" + safeName).toLowerCase(Locale.ROOT);
    }

    private static List<PortDef> asInputs(List<PortDef> ports) {
        // Null entries are dropped, and each port is rebuilt as an input with the same name, type
        // and default value.
        return (ports == null ? List.<PortDef>of() : ports).stream()
                .filter(port -> port != null)
                .map(port -> PortDef.input(port.name(), port.type(), port.defaultValue()))
                .toList();
    }

    private static List<PortDef> asOutputs(List<PortDef> ports) {
        // The same as asInputs, but each port is rebuilt as an output definition.
        return (ports == null ? List.<PortDef>of() : ports).stream()
                .filter(port -> port != null)
                .map(port -> PortDef.output(port.name(), port.type(), port.defaultValue()))
                .toList();
    }
}
