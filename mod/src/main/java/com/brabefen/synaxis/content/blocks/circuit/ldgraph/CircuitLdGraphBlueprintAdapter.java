/*
 * Translates a circuit's stored form (public port definitions, component nodes, links and a
 * layout) into the node-graph model the editor edits, and back again. fromBlueprint creates
 * public-port nodes first, then component nodes through createNode and applyConfig, and only then
 * wires links by resolving each PortRef to a port model. toBlueprint walks the node models and
 * rebuilds port defs and NodeDefs, reading each component's config back through typedConfig. It
 * then turns wires into links through an identity map from node model to PortRef. Both directions
 * build public-port layout keys from the same two prefixes, and names are made unique on the way
 * out. Anything one side cannot represent is skipped, not raised as an error.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph;

import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.BoolConstantLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.BusLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.FlexibleBooleanLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.FlipFlopLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.FunctionDispatchLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.ImuLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.LogicGateLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.LowPassFilterLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.LuacuitLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.Mux2LdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.NestedCircuitLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.PidControllerLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.PublicInputLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.PublicOutputLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.QuaternionConstantLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.RealComparatorLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.RealConstantLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.ShifterLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.Vec3ConstantLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.VectorAdapterLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.WeightedSumLdNode;
import com.brabefen.synaxis.foundation.cimulink.core.CimulinkNames;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.LinkDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeId;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.PortRef;
import com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.BoolConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.BoolConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.BooleanReduceMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ClockMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ComparisonMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlexibleBooleanComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlexibleBooleanConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlipFlopComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlipFlopConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlipFlopMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FunctionDispatchComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FunctionDispatchConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FunctionKind;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.GenericSignalMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.LogicGateComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.LogicGateConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.LowPassFilterComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.LowPassFilterConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.Mux2Component;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.Mux2Config;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.PidAntiWindupMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.PidControllerComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.PidControllerConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.PidDerivativeMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealComparatorComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealComparatorConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ShifterComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ShifterConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.VectorAdapterComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.VectorAdapterConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.VectorAdapterMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.WeightedSignalMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.WeightedSumComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.WeightedSumConfig;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CircuitBlueprint;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusComponent;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusConfig;
import com.brabefen.synaxis.foundation.cimulink.game.component.InertiaMeasurementUnitComponent;
import com.brabefen.synaxis.foundation.cimulink.game.component.InertiaMeasurementUnitConfig;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitComponent;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitComponentConfig;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.AbstractNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.CustomNodeModelImpl;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.wire.WireModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;

import org.joml.Vector2f;

/**
 * Converts between a circuit blueprint and the LDLib2 graph of the Circuit editor. Each node model
 * carries its node id (or, for public port nodes, the public port name) as its name, so ids,
 * sizes and summaries survive a round trip. Layout positions are editor grid cells; the graph
 * uses GRID_CELL pixels per cell. Nodes of a type the editor has no node for are left out of the
 * graph, with their links.
 */
public final class CircuitLdGraphBlueprintAdapter {
    /**
     * fromBlueprint's position() multiplies by this and toBlueprint divides by it, so cell values
     * keep their meaning both ways: cell (2.5, 4) is drawn at pixel (100, 160), and a node dragged
     * to pixel (100, 160) is saved as (2.5, 4.0). The default spacing of unplaced nodes is also a
     * multiple of it.
     */
    static final float GRID_CELL = 40.0f;
    /**
     * A public input's layout key is this prefix plus its port name, built the same way in
     * fromBlueprint and toBlueprint. A port named "speed" is positioned under
     * "public_input_speed", so it does not share a layout entry with a component whose id is
     * "speed".
     */
    private static final String PUBLIC_INPUT_LAYOUT_PREFIX = "public_input_";
    /**
     * Same scheme for public outputs. The prefixes differ, so an input and an output of the same
     * name in a blueprint keep separate positions.
     */
    private static final String PUBLIC_OUTPUT_LAYOUT_PREFIX = "public_output_";

    /**
     * Only static conversions; the class keeps no state between calls.
     */
    private CircuitLdGraphBlueprintAdapter() {
    }

    /**
     * Builds a fresh graph on each call. The order is fixed: public ports, then components, then
     * links. Links are resolved last because both ends must already exist, with their ports
     * rebuilt from the applied options.
     */
    public static CircuitLdGraph fromBlueprint(CircuitBlueprint blueprint) {
        // A null blueprint is treated as the empty one, so the result has no nodes or wires.
        CircuitBlueprint safeBlueprint = blueprint == null ? CircuitBlueprint.empty() : blueprint;
        CircuitLdGraph graph = new CircuitLdGraph();
        // The graph keeps the blueprint's metadata. toBlueprint reads the format version, name,
        // node sizes, summaries and link waypoints back from the graph, not from the node models.
        graph.captureMetadata(safeBlueprint);
        CircuitDefinition definition = safeBlueprint.definition();
        GraphLayout layout = safeBlueprint.layout();
        // A one-element array serves as a mutable counter shared by every addNode call below, so
        // each node without a stored position takes the next free row. Public ports are added
        // first, so they take the top rows.
        int[] cursor = {0};
        // Public port name to node model. Inputs serve as link sources and outputs as link
        // targets. If two ports share a name, the later put replaces the earlier, so links resolve
        // to the last node of that name.
        Map<String, NodeModel> inputs = new HashMap<>();
        Map<String, NodeModel> outputs = new HashMap<>();
        // Holds only the components that actually got a node, so a link to a skipped component
        // finds no model.
        Map<NodeId, NodeModel> nodes = new HashMap<>();
        for (PortDef port : definition.publicInputs()) {
            // The port name becomes the model name, and toBlueprint reads it back as the port
            // name.
            addNode(graph, publicInput(port), port.name(), layout, new NodeId(PUBLIC_INPUT_LAYOUT_PREFIX + port.name()), cursor, inputs);
        }
        for (PortDef port : definition.publicOutputs()) {
            addNode(graph, publicOutput(port), port.name(), layout, new NodeId(PUBLIC_OUTPUT_LAYOUT_PREFIX + port.name()), cursor, outputs);
        }
        for (NodeDef nodeDef : definition.nodes()) {
            // createNode chooses by type, and for some types by config too. A null result passes
            // through addNode, which then returns null, and the component is dropped.
            Node node = createNode(nodeDef.type(), nodeDef.config());
            NodeModel model = addNode(graph, node, nodeDef.id().value(), layout, nodeDef.id(), cursor, null);
            if (model != null) {
                // Options must be written before defineNode runs, or the node would keep the ports
                // of its default options and links to the extra ports would fail to resolve.
                applyConfig(model, nodeDef.config());
                // Option values can change the ports (input counts, nested definitions).
                model.defineNode();
                nodes.put(nodeDef.id(), model);
            }
        }
        // At this point every surviving node has its final ports.
        for (LinkDef link : definition.links()) {
            // A link's source is looked up among public inputs and its target among public
            // outputs. Component ends are looked up by port id in both cases.
            PortModel from = port(link.from(), inputs, nodes, true);
            PortModel to = port(link.to(), outputs, nodes, false);
            // The link is skipped if either end is a dropped node, an unsupported public port, or
            // a port id the rebuilt node lacks. Nothing else in the graph keeps it, so saving this
            // graph back loses it.
            if (from == null || to == null) {
                continue;
            }
            try {
                // createWire is given the target port first and the source second.
                graph.graphModel.createWire(to, from);
            } catch (IllegalArgumentException ignored) {
                // A link between ports of different signal types has no wire in the editor.
            }
        }
        return graph;
    }

    /**
     * A null graph becomes a new empty graph. That yields a blueprint with no ports, nodes or
     * links, carrying whatever metadata a new graph holds.
     */
    public static CircuitBlueprint toBlueprint(CircuitLdGraph graph) {
        CircuitLdGraph safeGraph = graph == null ? new CircuitLdGraph() : graph;
        List<PortDef> publicInputs = new ArrayList<>();
        List<PortDef> publicOutputs = new ArrayList<>();
        List<NodeDef> nodes = new ArrayList<>();
        // Insertion order follows the graph's node order, and this map's keys later decide which
        // sizes and summaries are kept.
        Map<NodeId, GraphLayout.Position> positions = new LinkedHashMap<>();
        // Inputs and outputs share one name set: an input "x" and an output "x" come out as "x"
        // and "x_2". Whichever model comes first in getNodeModels keeps the plain name.
        Set<String> usedPortNames = new HashSet<>();
        // Component ids are uniqued apart from port names, so a component may share a name with a
        // public port. Their layout keys still differ because of the prefixes.
        Set<NodeId> usedNodeIds = new HashSet<>();
        // Every node model maps to the reference its ports take in links: a node id, or a
        // public side plus the public port's name.
        Map<AbstractNodeModel, PortRef> refs = new IdentityHashMap<>();
        for (AbstractNodeModel model : safeGraph.graphModel.getNodeModels()) {
            // Models that are not custom nodes, or have no node, get no ref. Any wire touching
            // them is dropped in the wire loop below.
            if (!(model instanceof CustomNodeModelImpl custom) || custom.getNode() == null) {
                continue;
            }
            Node node = custom.getNode();
            // Pixels are divided back into cells without rounding. A node dragged to x = 100 is
            // stored as 2.5 cells.
            GraphLayout.Position position = new GraphLayout.Position(model.getPosition().x / GRID_CELL, model.getPosition().y / GRID_CELL);
            if (node instanceof PublicInputLdNode input) {
                // The model name is passed to CimulinkNames.requireNameOrDefault with "in" as the
                // fallback, then made unique. The port is stored under the resulting name, which
                // may differ from the model name.
                String name = uniqueName(model.getName(), "in", usedPortNames);
                publicInputs.add(PortDef.input(name, input.signalType()));
                positions.put(new NodeId(PUBLIC_INPUT_LAYOUT_PREFIX + name), position);
                refs.put(model, PortRef.publicInput(name));
            } else if (node instanceof PublicOutputLdNode output) {
                String name = uniqueName(model.getName(), "out", usedPortNames);
                publicOutputs.add(PortDef.output(name, output.signalType()));
                positions.put(new NodeId(PUBLIC_OUTPUT_LAYOUT_PREFIX + name), position);
                refs.put(model, PortRef.publicOutput(name));
            } else {
                // Null for node kinds with no component. Such a node gets no NodeDef, position or
                // ref, and its wires are dropped.
                TypedConfig typed = typedConfig(node, custom);
                if (typed == null) {
                    continue;
                }
                // The saved id can differ from the model name ("pid" twice gives "pid" and
                // "pid_2"). Sizes and summaries are then looked up under the new id.
                NodeId id = uniqueNodeId(model.getName(), usedNodeIds);
                nodes.add(new NodeDef(id, typed.type(), typed.config()));
                positions.put(id, position);
                // "node" is only a placeholder. linkEnd replaces it with the actual port id of
                // each wire end.
                refs.put(model, new PortRef(id, "node"));
            }
        }
        List<LinkDef> links = new ArrayList<>();
        for (WireModel wire : safeGraph.graphModel.getWireModels()) {
            PortModel from = wire.getFromPort();
            PortModel to = wire.getToPort();
            // refs is keyed by identity, so the lookup only hits if the port's node model is the
            // very object added above.
            PortRef fromNode = from == null ? null : refs.get((Object) from.getNodeModel());
            PortRef toNode = to == null ? null : refs.get((Object) to.getNodeModel());
            // The wire is dropped if a port is missing or its node was skipped above.
            if (fromNode == null || toNode == null) {
                continue;
            }
            // Public ports become links whose end is the side-plus-name ref itself. Component ends
            // become the node id plus the wire port's id.
            links.add(new LinkDef(linkEnd(fromNode, from), linkEnd(toNode, to)));
        }
        Map<NodeId, GraphLayout.Size> sizes = new LinkedHashMap<>();
        Map<NodeId, String> summaries = new LinkedHashMap<>();
        // Only ids that were just positioned are kept, so sizes and summaries of nodes no longer
        // in the graph are dropped. Public ports are found under their prefixed keys.
        for (NodeId id : positions.keySet()) {
            if (safeGraph.nodeSizes().containsKey(id)) {
                sizes.put(id, safeGraph.nodeSizes().get(id));
            }
            if (safeGraph.nodeSummaries().containsKey(id)) {
                summaries.put(id, safeGraph.nodeSummaries().get(id));
            }
        }
        // Waypoints go through unfiltered, unlike sizes and summaries.
        return new CircuitBlueprint(
                safeGraph.blueprintFormatVersion(),
                safeGraph.blueprintName(),
                new CircuitDefinition(publicInputs, publicOutputs, nodes, links),
                new GraphLayout(positions, sizes, safeGraph.linkWaypoints(), summaries)
        );
    }

    /**
     * Pairs a component type id with the config to store for it. It is the return value of
     * typedConfig.
     */
    private record TypedConfig(ComponentTypeId type, ComponentConfig config) {
    }

    /**
     * Null when the node cannot be placed (an unknown type, or a public port of a signal type the
     * editor has no node for).
     */
    private static NodeModel addNode(CircuitLdGraph graph, Node node, String name, GraphLayout layout, NodeId layoutId,
                                     int[] cursor, Map<String, NodeModel> byName) {
        // Reached when createNode, publicInput or publicOutput returned null.
        if (node == null) {
            return null;
        }
        NodeModel model = graph.graphModel.createNodeModel(node, position(layout, layoutId, cursor));
        // The name is a port name for public ports and the node id's value for components.
        // toBlueprint reads it back from here.
        model.setName(name);
        // Only public ports pass a map. Components are recorded by NodeId in the caller instead.
        if (byName != null) {
            byName.put(name, model);
        }
        return model;
    }

    /**
     * Nodes without a stored position are placed one per row down the left edge.
     */
    private static Vector2f position(GraphLayout layout, NodeId layoutId, int[] cursor) {
        // Looked up by the same key toBlueprint writes: the node id, or a prefixed port name.
        GraphLayout.Position position = layout.nodePositions().get(layoutId);
        if (position != null) {
            return new Vector2f((float) position.x() * GRID_CELL, (float) position.y() * GRID_CELL);
        }
        // The cursor is read and then advanced. Values 0, 1 and 2 place nodes at (40, 40), (40,
        // 160) and (40, 280): three cells per row in one column.
        return new Vector2f(GRID_CELL, GRID_CELL * (1 + 3 * cursor[0]++));
    }

    private static Node publicInput(PortDef port) {
        // Rejection of the signal type turns into null, so fromBlueprint drops the port and, with
        // it, every link that names it.
        try {
            return PublicInputLdNode.create(port.type());
        } catch (IllegalArgumentException unsupported) {
            return null;
        }
    }

    private static Node publicOutput(PortDef port) {
        // Same handling as publicInput, for the output side.
        try {
            return PublicOutputLdNode.create(port.type());
        } catch (IllegalArgumentException unsupported) {
            return null;
        }
    }

    private static PortModel port(PortRef ref, Map<String, NodeModel> publicNodes, Map<NodeId, NodeModel> nodes, boolean source) {
        // A system ref names a public port. Its port field holds the port name, which is the key
        // the public-node maps use.
        if (ref.node().isSystem()) {
            NodeModel model = publicNodes.get(ref.port());
            // A public input node feeds through its "out" port, a public output takes "in".
            return model == null ? null : source ? model.getOutputsById().get(CircuitLdGraphTypes.OUT_PORT) : model.getInputsById().get(CircuitLdGraphTypes.IN_PORT);
        }
        NodeModel model = nodes.get(ref.node());
        // For a component, the ref's port field is a port id on the node. Null if the node was
        // dropped or has no port with that id.
        return model == null ? null : source ? model.getOutputsById().get(ref.port()) : model.getInputsById().get(ref.port());
    }

    private static PortRef linkEnd(PortRef node, PortModel port) {
        // Public-port refs already carry side and name, so they are returned as they are.
        // Component refs swap the "node" placeholder for the wire port's id.
        return node.node().isSystem() ? node : new PortRef(node.node(), port.getPortId());
    }

    private static String uniqueName(String preferred, String fallback, Set<String> used) {
        // The fallback is handed to requireNameOrDefault along with the model name.
        String base = CimulinkNames.requireNameOrDefault(preferred, fallback);
        String name = base;
        // used.add both tests and records the name. The loop tries base, base_2, base_3 and so on;
        // with "in" already taken twice, the third request gets "in_3".
        for (int i = 2; !used.add(name); i++) {
            name = base + "_" + i;
        }
        return name;
    }

    private static NodeId uniqueNodeId(String preferred, Set<NodeId> used) {
        String base = CimulinkNames.requireNameOrDefault(preferred, "node");
        // A component never takes the reserved NodeId.PUBLIC_INPUTS or PUBLIC_OUTPUTS value; such
        // a name falls back to "node" before uniquing.
        if (base.equals(NodeId.PUBLIC_INPUTS.value()) || base.equals(NodeId.PUBLIC_OUTPUTS.value())) {
            base = "node";
        }
        NodeId id = new NodeId(base);
        // Same suffix scheme as uniqueName: two nodes named "node" become "node" and "node_2".
        for (int i = 2; !used.add(id); i++) {
            id = new NodeId(base + "_" + i);
        }
        return id;
    }

    /**
     * The editor node for a component type and config; null for a type the editor cannot show.
     */
    private static Node createNode(ComponentTypeId type, ComponentConfig config) {
        // Types are checked one by one and the first match wins. Any type not listed, including
        // FunctionDispatch with another config class, falls through to null.
        if (type.equals(RealConstantComponent.ID)) {
            return new RealConstantLdNode();
        }
        if (type.equals(BoolConstantComponent.ID)) {
            return new BoolConstantLdNode();
        }
        if (type.equals(ConstantComponent.ID)) {
            // A config that is not a ConstantConfig is treated as REAL. A REAL or BOOLEAN
            // ConstantComponent gets the same node as the dedicated constant types, so toBlueprint
            // saves it back as RealConstantComponent or BoolConstantComponent.
            GenericSignalMode mode = config instanceof ConstantConfig constant ? constant.signalMode() : GenericSignalMode.REAL;
            return switch (mode) {
                case REAL -> new RealConstantLdNode();
                case BOOLEAN -> new BoolConstantLdNode();
                case VEC3 -> new Vec3ConstantLdNode();
                case QUATERNION -> new QuaternionConstantLdNode();
            };
        }
        if (type.equals(WeightedSumComponent.ID)) {
            return new WeightedSumLdNode();
        }
        if (type.equals(RealComparatorComponent.ID)) {
            return new RealComparatorLdNode();
        }
        if (type.equals(LogicGateComponent.ID)) {
            // The mode comes from the config. It is null when the config is not a LogicGateConfig,
            // and create receives that null as is.
            return LogicGateLdNode.create(config instanceof LogicGateConfig gate ? gate.mode() : null);
        }
        if (type.equals(FlexibleBooleanComponent.ID)) {
            return new FlexibleBooleanLdNode();
        }
        if (type.equals(FlipFlopComponent.ID)) {
            return new FlipFlopLdNode();
        }
        if (type.equals(ShifterComponent.ID)) {
            return new ShifterLdNode();
        }
        if (type.equals(LowPassFilterComponent.ID)) {
            return new LowPassFilterLdNode();
        }
        if (type.equals(PidControllerComponent.ID)) {
            return new PidControllerLdNode();
        }
        if (type.equals(Mux2Component.ID)) {
            return new Mux2LdNode();
        }
        if (type.equals(VectorAdapterComponent.ID)) {
            return new VectorAdapterLdNode();
        }
        // Only created when the config supplies a FunctionKind, because the node is built for one
        // kind.
        if (type.equals(FunctionDispatchComponent.ID) && config instanceof FunctionDispatchConfig function) {
            return FunctionDispatchLdNode.create(function.kind());
        }
        if (type.equals(CircuitComponentType.DEFAULT_ID)) {
            return new NestedCircuitLdNode();
        }
        if (type.equals(InertiaMeasurementUnitComponent.ID)) {
            return new ImuLdNode();
        }
        if (type.equals(BusComponent.ID)) {
            return new BusLdNode();
        }
        if (type.equals(LuacuitComponent.ID)) {
            return new LuacuitLdNode();
        }
        return null;
    }

    /**
     * Writes a config into the options of the node created for it by createNode.
     */
    private static void applyConfig(NodeModel model, ComponentConfig config) {
        // Dispatches on the config's class, not on the component type. A config is written into
        // whatever node createNode returned for its type.
        switch (config) {
            case RealConstantConfig real -> CircuitLdGraphNodeOptions.setDoubleOption(model, CircuitLdGraphTypes.REAL_VALUE_OPTION, real.value());
            case BoolConstantConfig bool -> CircuitLdGraphNodeOptions.setBoolOption(model, CircuitLdGraphTypes.BOOL_VALUE_OPTION, bool.value());
            case ConstantConfig constant -> {
                switch (constant.signalMode()) {
                    // Written into the same option a RealConstantConfig uses, which is why such a
                    // constant reads back as a RealConstantComponent.
                    case REAL -> CircuitLdGraphNodeOptions.setDoubleOption(model, CircuitLdGraphTypes.REAL_VALUE_OPTION, constant.realValue());
                    case BOOLEAN -> CircuitLdGraphNodeOptions.setBoolOption(model, CircuitLdGraphTypes.BOOL_VALUE_OPTION, constant.boolValue());
                    // All four components are written for VEC3 as well. When a Vec3 node is read
                    // back, only x, y and z are used.
                    case VEC3, QUATERNION -> {
                        CircuitLdGraphNodeOptions.setDoubleOption(model, CircuitLdGraphTypes.X_VALUE_OPTION, constant.x());
                        CircuitLdGraphNodeOptions.setDoubleOption(model, CircuitLdGraphTypes.Y_VALUE_OPTION, constant.y());
                        CircuitLdGraphNodeOptions.setDoubleOption(model, CircuitLdGraphTypes.Z_VALUE_OPTION, constant.z());
                        CircuitLdGraphNodeOptions.setDoubleOption(model, CircuitLdGraphTypes.W_VALUE_OPTION, constant.w());
                    }
                }
            }
            case WeightedSumConfig sum -> {
                CircuitLdGraphNodeOptions.setEnumOption(model, CircuitLdGraphTypes.SIGNAL_MODE_OPTION, sum.signalMode());
                // The input count is set apart from the weights. Weights are written for every
                // list entry, even beyond the count.
                CircuitLdGraphNodeOptions.setIntOption(model, CircuitLdGraphTypes.INPUT_COUNT_OPTION, sum.inputCount());
                for (int i = 0; i < sum.weights().size(); i++) {
                    CircuitLdGraphNodeOptions.setDoubleOption(model, CircuitLdGraphTypes.weightOption(i), sum.weights().get(i));
                }
            }
            case RealComparatorConfig comparator -> {
                CircuitLdGraphNodeOptions.setEnumOption(model, CircuitLdGraphTypes.COMPARISON_MODE_OPTION, comparator.mode());
                CircuitLdGraphNodeOptions.setDoubleOption(model, CircuitLdGraphTypes.EPSILON_OPTION, comparator.epsilon());
            }
            case FlexibleBooleanConfig flexible -> {
                CircuitLdGraphNodeOptions.setIntOption(model, CircuitLdGraphTypes.INPUT_COUNT_OPTION, flexible.inputCount());
                CircuitLdGraphNodeOptions.setEnumOption(model, CircuitLdGraphTypes.REDUCE_MODE_OPTION, flexible.reduceMode());
                // One invert flag is written per list entry, under an option keyed by its index.
                for (int i = 0; i < flexible.inputInvert().size(); i++) {
                    CircuitLdGraphNodeOptions.setBoolOption(model, CircuitLdGraphTypes.inputInvertOption(i), flexible.inputInvert().get(i));
                }
                CircuitLdGraphNodeOptions.setBoolOption(model, CircuitLdGraphTypes.OUTPUT_INVERT_OPTION, flexible.outputInvert());
            }
            case FlipFlopConfig flipFlop -> {
                CircuitLdGraphNodeOptions.setEnumOption(model, CircuitLdGraphTypes.FLIP_FLOP_MODE_OPTION, flipFlop.mode());
                CircuitLdGraphNodeOptions.setEnumOption(model, CircuitLdGraphTypes.CLOCK_MODE_OPTION, flipFlop.clockMode());
                CircuitLdGraphNodeOptions.setBoolOption(model, CircuitLdGraphTypes.INITIAL_VALUE_OPTION, flipFlop.initialValue());
            }
            case ShifterConfig shifter -> {
                CircuitLdGraphNodeOptions.setEnumOption(model, CircuitLdGraphTypes.SIGNAL_MODE_OPTION, shifter.signalMode());
                CircuitLdGraphNodeOptions.setIntOption(model, CircuitLdGraphTypes.SHIFTER_DELAY_OPTION, shifter.delay());
                CircuitLdGraphNodeOptions.setEnumOption(model, CircuitLdGraphTypes.CLOCK_MODE_OPTION, shifter.clockMode());
            }
            case LowPassFilterConfig lowPass -> {
                CircuitLdGraphNodeOptions.setDoubleOption(model, CircuitLdGraphTypes.LOW_PASS_TAU_OPTION, lowPass.tau());
                CircuitLdGraphNodeOptions.setDoubleOption(model, CircuitLdGraphTypes.INITIAL_VALUE_OPTION, lowPass.initialValue());
            }
            case PidControllerConfig pid -> {
                CircuitLdGraphNodeOptions.setDoubleOption(model, CircuitLdGraphTypes.PID_KP_OPTION, pid.kp());
                CircuitLdGraphNodeOptions.setDoubleOption(model, CircuitLdGraphTypes.PID_KI_OPTION, pid.ki());
                CircuitLdGraphNodeOptions.setDoubleOption(model, CircuitLdGraphTypes.PID_KD_OPTION, pid.kd());
                CircuitLdGraphNodeOptions.setDoubleOption(model, CircuitLdGraphTypes.PID_OUTPUT_MIN_OPTION, pid.outputMin());
                CircuitLdGraphNodeOptions.setDoubleOption(model, CircuitLdGraphTypes.PID_OUTPUT_MAX_OPTION, pid.outputMax());
                CircuitLdGraphNodeOptions.setDoubleOption(model, CircuitLdGraphTypes.PID_INTEGRAL_MIN_OPTION, pid.integralMin());
                CircuitLdGraphNodeOptions.setDoubleOption(model, CircuitLdGraphTypes.PID_INTEGRAL_MAX_OPTION, pid.integralMax());
                CircuitLdGraphNodeOptions.setDoubleOption(model, CircuitLdGraphTypes.PID_DEADBAND_OPTION, pid.deadband());
                CircuitLdGraphNodeOptions.setEnumOption(model, CircuitLdGraphTypes.PID_DERIVATIVE_MODE_OPTION, pid.derivativeMode());
                CircuitLdGraphNodeOptions.setEnumOption(model, CircuitLdGraphTypes.PID_ANTI_WINDUP_OPTION, pid.antiWindupMode());
                CircuitLdGraphNodeOptions.setDoubleOption(model, CircuitLdGraphTypes.PID_DERIVATIVE_FILTER_TAU_OPTION, pid.derivativeFilterTau());
                CircuitLdGraphNodeOptions.setDoubleOption(model, CircuitLdGraphTypes.PID_OUTPUT_RATE_LIMIT_OPTION, pid.outputRateLimit());
                CircuitLdGraphNodeOptions.setDoubleOption(model, CircuitLdGraphTypes.PID_INITIAL_INTEGRAL_OPTION, pid.initialIntegral());
            }
            case Mux2Config mux -> CircuitLdGraphNodeOptions.setEnumOption(model, CircuitLdGraphTypes.SIGNAL_MODE_OPTION, mux.signalMode());
            case VectorAdapterConfig adapter -> CircuitLdGraphNodeOptions.setEnumOption(model, CircuitLdGraphTypes.VECTOR_ADAPTER_MODE_OPTION, adapter.mode());
            case FunctionDispatchConfig function -> CircuitLdGraphNodeOptions.setIntOption(model, CircuitLdGraphTypes.INPUT_COUNT_OPTION, function.inputCount());
            // The nested definition and layout are stored on the model. The defineNode call in
            // fromBlueprint then runs with them in place.
            case CircuitComponentConfig nested -> {
                NestedCircuitLdNode.setDefinition(model, nested.definition());
                NestedCircuitLdNode.setLayout(model, nested.layout());
            }
            case InertiaMeasurementUnitConfig imu -> CircuitLdGraphNodeOptions.setBoolOption(model, CircuitLdGraphTypes.IMU_TRANSFORM_TO_LOCAL_OPTION, imu.transformToLocal());
            // Bus and Lua configs are handed whole to the node classes, which own how they are
            // stored.
            case BusConfig bus -> BusLdNode.setConfig(model, bus);
            case LuacuitComponentConfig luacuit -> LuacuitLdNode.setConfig(model, luacuit);
            // Nodes keep their default options, which typedConfig then reads back on save.
            default -> {
                // Any other config (or the empty one) leaves the node's defaults.
            }
        }
    }

    /**
     * The component type and config a node stands for, read from its options; null for a node
     * that is no component.
     */
    private static TypedConfig typedConfig(Node node, NodeModel model) {
        // Every option is read with a fallback, so a node whose options were never set still
        // yields a full config. Public port nodes never reach this switch because toBlueprint
        // handles them first.
        return switch (node) {
            case RealConstantLdNode ignored -> new TypedConfig(RealConstantComponent.ID,
                    new RealConstantConfig(CircuitLdGraphNodeOptions.doubleOption(model, CircuitLdGraphTypes.REAL_VALUE_OPTION, 0.0)));
            case BoolConstantLdNode ignored -> new TypedConfig(BoolConstantComponent.ID,
                    new BoolConstantConfig(CircuitLdGraphNodeOptions.boolOption(model, CircuitLdGraphTypes.BOOL_VALUE_OPTION, false)));
            // No w is read, since ConstantConfig.vec3 takes only three values.
            case Vec3ConstantLdNode ignored -> new TypedConfig(ConstantComponent.ID, ConstantConfig.vec3(
                    CircuitLdGraphNodeOptions.doubleOption(model, CircuitLdGraphTypes.X_VALUE_OPTION, 0.0),
                    CircuitLdGraphNodeOptions.doubleOption(model, CircuitLdGraphTypes.Y_VALUE_OPTION, 0.0),
                    CircuitLdGraphNodeOptions.doubleOption(model, CircuitLdGraphTypes.Z_VALUE_OPTION, 0.0)));
            // w falls back to 1.0 and x, y, z to 0.0, so an unset quaternion constant saves as (0,
            // 0, 0, 1).
            case QuaternionConstantLdNode ignored -> new TypedConfig(ConstantComponent.ID, ConstantConfig.quaternion(
                    CircuitLdGraphNodeOptions.doubleOption(model, CircuitLdGraphTypes.X_VALUE_OPTION, 0.0),
                    CircuitLdGraphNodeOptions.doubleOption(model, CircuitLdGraphTypes.Y_VALUE_OPTION, 0.0),
                    CircuitLdGraphNodeOptions.doubleOption(model, CircuitLdGraphTypes.Z_VALUE_OPTION, 0.0),
                    CircuitLdGraphNodeOptions.doubleOption(model, CircuitLdGraphTypes.W_VALUE_OPTION, 1.0)));
            case WeightedSumLdNode ignored -> {
                // Exactly count weights are read, each falling back to 1.0. With count 3 and
                // stored weights 0.5 and 2, the list is [0.5, 2.0, 1.0]; a weight stored at index
                // 3 or above is left out.
                int count = CircuitLdGraphNodeOptions.intOption(model, CircuitLdGraphTypes.INPUT_COUNT_OPTION, 1);
                List<Double> weights = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    weights.add(CircuitLdGraphNodeOptions.doubleOption(model, CircuitLdGraphTypes.weightOption(i), 1.0));
                }
                yield new TypedConfig(WeightedSumComponent.ID, new WeightedSumConfig(
                        CircuitLdGraphNodeOptions.enumOption(model, CircuitLdGraphTypes.SIGNAL_MODE_OPTION, WeightedSignalMode.class, WeightedSignalMode.REAL),
                        count, weights));
            }
            case RealComparatorLdNode ignored -> new TypedConfig(RealComparatorComponent.ID, new RealComparatorConfig(
                    CircuitLdGraphNodeOptions.enumOption(model, CircuitLdGraphTypes.COMPARISON_MODE_OPTION, ComparisonMode.class, ComparisonMode.values()[0]),
                    CircuitLdGraphNodeOptions.doubleOption(model, CircuitLdGraphTypes.EPSILON_OPTION, 0.0)));
            // The gate mode is taken from the node object, not from an option. It was fixed when
            // LogicGateLdNode.create made the node.
            case LogicGateLdNode gate -> new TypedConfig(LogicGateComponent.ID, new LogicGateConfig(gate.mode()));
            case FlexibleBooleanLdNode ignored -> {
                // Falls back to FlexibleBooleanConfig.MIN_INPUTS inputs. One invert flag is read
                // per input, each falling back to false.
                int count = CircuitLdGraphNodeOptions.intOption(model, CircuitLdGraphTypes.INPUT_COUNT_OPTION, FlexibleBooleanConfig.MIN_INPUTS);
                List<Boolean> invert = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    invert.add(CircuitLdGraphNodeOptions.boolOption(model, CircuitLdGraphTypes.inputInvertOption(i), false));
                }
                yield new TypedConfig(FlexibleBooleanComponent.ID, new FlexibleBooleanConfig(
                        count,
                        CircuitLdGraphNodeOptions.enumOption(model, CircuitLdGraphTypes.REDUCE_MODE_OPTION, BooleanReduceMode.class, BooleanReduceMode.AND),
                        invert,
                        CircuitLdGraphNodeOptions.boolOption(model, CircuitLdGraphTypes.OUTPUT_INVERT_OPTION, false)));
            }
            case FlipFlopLdNode ignored -> new TypedConfig(FlipFlopComponent.ID, new FlipFlopConfig(
                    CircuitLdGraphNodeOptions.enumOption(model, CircuitLdGraphTypes.FLIP_FLOP_MODE_OPTION, FlipFlopMode.class, FlipFlopMode.values()[0]),
                    CircuitLdGraphNodeOptions.enumOption(model, CircuitLdGraphTypes.CLOCK_MODE_OPTION, ClockMode.class, ClockMode.values()[0]),
                    CircuitLdGraphNodeOptions.boolOption(model, CircuitLdGraphTypes.INITIAL_VALUE_OPTION, false)));
            case ShifterLdNode ignored -> new TypedConfig(ShifterComponent.ID, new ShifterConfig(
                    CircuitLdGraphNodeOptions.enumOption(model, CircuitLdGraphTypes.SIGNAL_MODE_OPTION, GenericSignalMode.class, GenericSignalMode.REAL),
                    CircuitLdGraphNodeOptions.intOption(model, CircuitLdGraphTypes.SHIFTER_DELAY_OPTION, 1),
                    CircuitLdGraphNodeOptions.enumOption(model, CircuitLdGraphTypes.CLOCK_MODE_OPTION, ClockMode.class, ClockMode.values()[0])));
            case LowPassFilterLdNode ignored -> new TypedConfig(LowPassFilterComponent.ID, new LowPassFilterConfig(
                    CircuitLdGraphNodeOptions.doubleOption(model, CircuitLdGraphTypes.LOW_PASS_TAU_OPTION, LowPassFilterConfig.DEFAULT.tau()),
                    CircuitLdGraphNodeOptions.doubleOption(model, CircuitLdGraphTypes.INITIAL_VALUE_OPTION, LowPassFilterConfig.DEFAULT.initialValue())));
            case PidControllerLdNode ignored -> {
                // Each of the thirteen fields falls back to the matching field of DEFAULT.
                PidControllerConfig fallback = PidControllerConfig.DEFAULT;
                yield new TypedConfig(PidControllerComponent.ID, new PidControllerConfig(
                        CircuitLdGraphNodeOptions.doubleOption(model, CircuitLdGraphTypes.PID_KP_OPTION, fallback.kp()),
                        CircuitLdGraphNodeOptions.doubleOption(model, CircuitLdGraphTypes.PID_KI_OPTION, fallback.ki()),
                        CircuitLdGraphNodeOptions.doubleOption(model, CircuitLdGraphTypes.PID_KD_OPTION, fallback.kd()),
                        CircuitLdGraphNodeOptions.doubleOption(model, CircuitLdGraphTypes.PID_OUTPUT_MIN_OPTION, fallback.outputMin()),
                        CircuitLdGraphNodeOptions.doubleOption(model, CircuitLdGraphTypes.PID_OUTPUT_MAX_OPTION, fallback.outputMax()),
                        CircuitLdGraphNodeOptions.doubleOption(model, CircuitLdGraphTypes.PID_INTEGRAL_MIN_OPTION, fallback.integralMin()),
                        CircuitLdGraphNodeOptions.doubleOption(model, CircuitLdGraphTypes.PID_INTEGRAL_MAX_OPTION, fallback.integralMax()),
                        CircuitLdGraphNodeOptions.doubleOption(model, CircuitLdGraphTypes.PID_DEADBAND_OPTION, fallback.deadband()),
                        CircuitLdGraphNodeOptions.enumOption(model, CircuitLdGraphTypes.PID_DERIVATIVE_MODE_OPTION, PidDerivativeMode.class, fallback.derivativeMode()),
                        CircuitLdGraphNodeOptions.enumOption(model, CircuitLdGraphTypes.PID_ANTI_WINDUP_OPTION, PidAntiWindupMode.class, fallback.antiWindupMode()),
                        CircuitLdGraphNodeOptions.doubleOption(model, CircuitLdGraphTypes.PID_DERIVATIVE_FILTER_TAU_OPTION, fallback.derivativeFilterTau()),
                        CircuitLdGraphNodeOptions.doubleOption(model, CircuitLdGraphTypes.PID_OUTPUT_RATE_LIMIT_OPTION, fallback.outputRateLimit()),
                        CircuitLdGraphNodeOptions.doubleOption(model, CircuitLdGraphTypes.PID_INITIAL_INTEGRAL_OPTION, fallback.initialIntegral())));
            }
            case Mux2LdNode ignored -> new TypedConfig(Mux2Component.ID, new Mux2Config(
                    CircuitLdGraphNodeOptions.enumOption(model, CircuitLdGraphTypes.SIGNAL_MODE_OPTION, GenericSignalMode.class, GenericSignalMode.REAL)));
            case VectorAdapterLdNode ignored -> new TypedConfig(VectorAdapterComponent.ID, new VectorAdapterConfig(
                    CircuitLdGraphNodeOptions.enumOption(model, CircuitLdGraphTypes.VECTOR_ADAPTER_MODE_OPTION, VectorAdapterMode.class, VectorAdapterConfig.DEFAULT.mode())));
            case FunctionDispatchLdNode function -> {
                FunctionKind kind = function.kind();
                // The kind comes from the node. The stored count, or kind.minInputs() if none is
                // stored, is passed through kind.resolveInputCount before saving.
                int count = CircuitLdGraphNodeOptions.intOption(model, CircuitLdGraphTypes.INPUT_COUNT_OPTION, kind.minInputs());
                yield new TypedConfig(FunctionDispatchComponent.ID, new FunctionDispatchConfig(kind, kind.resolveInputCount(count)));
            }
            case NestedCircuitLdNode ignored -> new TypedConfig(CircuitComponentType.DEFAULT_ID,
                    new CircuitComponentConfig(NestedCircuitLdNode.definition(model), NestedCircuitLdNode.layout(model)));
            case ImuLdNode ignored -> new TypedConfig(InertiaMeasurementUnitComponent.ID, new InertiaMeasurementUnitConfig(
                    CircuitLdGraphNodeOptions.boolOption(model, CircuitLdGraphTypes.IMU_TRANSFORM_TO_LOCAL_OPTION, false)));
            // BusLdNode and LuacuitLdNode build their own configs from the model.
            case BusLdNode ignored -> new TypedConfig(BusComponent.ID, BusLdNode.config(model));
            case LuacuitLdNode ignored -> new TypedConfig(LuacuitComponent.ID, LuacuitLdNode.config(model));
            // Any other node kind is no component. toBlueprint skips it, with all its wires.
            default -> null;
        };
    }
}
