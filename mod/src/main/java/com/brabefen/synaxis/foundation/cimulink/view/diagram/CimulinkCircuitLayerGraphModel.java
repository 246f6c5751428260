/*
 * Turns a circuit layer snapshot into a diagram of nodes and read-only wires, and lets the user
 * attach oscilloscope nodes to circuit signals. loadSnapshot first creates a node for each public
 * input, public output and component, recording every port under its PortRef; only after that does
 * it resolve each snapshot link to a pair of ports and add a wire. The only wires createWire makes
 * are ones that end on an oscilloscope channel. deleteWires only removes oscilloscope wires, so
 * snapshot wires stay in place. Connecting and disconnecting scopes is reported through the
 * Actions of the owning CimulinkCircuitLayerGraph, or to a no-op when the graph is of another
 * type.
 */
package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.graph.Graph;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.PortDirection;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.Capabilities;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.SpawnFlags;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.graph.CustomGraphModelImpl;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.AbstractNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.CustomNodeModelImpl;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.ICustomNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.wire.WireModel;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.LinkDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeId;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.PortRef;
import com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FunctionDispatchComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FunctionDispatchConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.Mux2Component;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.CircuitLayerLayoutIds;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.CircuitLayerSnapshot;
import com.brabefen.synaxis.foundation.ui.ldgraph.SynaxisLdGraphTypes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;

public final class CimulinkCircuitLayerGraphModel extends CustomGraphModelImpl {
    /**
     * Grid spacing and column count for nodes that have no stored layout position; see
     * autoPosition.
     */
    private static final float NODE_COL_STEP = 180f;
    private static final float NODE_ROW_STEP = 96f;
    private static final int AUTO_COLUMNS = 4;

    public CimulinkCircuitLayerGraphModel(Graph graph) {
        super(graph);
    }

    public void loadSnapshot(CircuitLayerSnapshot snapshot) {
        // A null snapshot is replaced by an empty one, so the loops below just find nothing to
        // add.
        CircuitLayerSnapshot safe = snapshot == null
                ? CircuitLayerSnapshot.empty(null, "No circuit layer")
                : snapshot;
        // Filled by the three node loops and read only by the link loop, which is why the links
        // must be processed last.
        Map<PortRef, PortModel> portsByRef = new LinkedHashMap<>();
        // One counter runs through all three loops, so fallback grid slots don't overlap: with two
        // public inputs and one public output, the first component gets index 3, which is column
        // 3, row 0, at (540, 0).
        int index = 0;
        for (PortDef port : safe.publicInputs()) {
            NodeId layoutId = CircuitLayerLayoutIds.publicInput(port.name());
            NodeModel node = createNodeModel(
                    CimulinkCircuitLayerNode.publicInput(layoutId, port),
                    position(safe, layoutId, index++));
            node.setName(layoutId.value());
            // A public input feeds the circuit, so its node exposes the signal as an output port
            // and that port is the link source for PortRef.publicInput.
            outputPort(node, port.name()).ifPresent(output -> portsByRef.put(PortRef.publicInput(port.name()), output));
        }
        for (PortDef port : safe.publicOutputs()) {
            NodeId layoutId = CircuitLayerLayoutIds.publicOutput(port.name());
            NodeModel node = createNodeModel(
                    CimulinkCircuitLayerNode.publicOutput(layoutId, port),
                    position(safe, layoutId, index++));
            node.setName(layoutId.value());
            // A public output receives a signal, so it is looked up among the node's input ports.
            inputPort(node, port.name()).ifPresent(input -> portsByRef.put(PortRef.publicOutput(port.name()), input));
        }
        for (CircuitLayerSnapshot.NodeSummary summary : safe.nodes()) {
            Component title = componentTitle(summary);
            NodeModel node = createNodeModel(
                    CimulinkCircuitLayerNode.component(summary.nodeId(), title, summary.schema(), summary.enterable()),
                    position(safe, summary.nodeId(), index++));
            node.setName(summary.nodeId().value());
            node.setTitle(title);
            // Registers every input and output under PortRef.of(nodeId, schema port name), which
            // is the form that component links refer to.
            registerNodePorts(portsByRef, summary.nodeId(), node);
        }
        for (CircuitLayerSnapshot.LinkSummary summary : safe.links()) {
            LinkDef link = summary.link();
            PortModel from = portsByRef.get(link.from());
            PortModel to = portsByRef.get(link.to());
            // A link is skipped without error when either end has no registered port or the ports
            // fail isCompatiblePort.
            if (from != null && to != null && isCompatiblePort(from, to)) {
                // The arguments go destination first, then source, which is the order setPorts
                // expects.
                createSnapshotWire(link, to, from);
            }
        }
    }

    public NodeModel createOscilloscopeNode(Vector2f position) {
        // The caller's vector is copied, and a null position becomes the origin.
        Vector2f safePosition = position == null ? new Vector2f() : new Vector2f(position);
        CimulinkOscilloscopeNode scopeNode = new CimulinkOscilloscopeNode();
        NodeModel node = createNodeModel(scopeNode, safePosition);
        // The name comes from the new model's identity hash in hex.
        node.setName("oscilloscope_" + Integer.toHexString(System.identityHashCode(node)));
        node.setTitle(scopeNode.getDisplayName());
        // Scope nodes get DELETABLE on top of the three capabilities that createNodeModel grants;
        // snapshot nodes never get it.
        node.setCapability(Capabilities.DELETABLE, true);
        return node;
    }

    public NodeModel createVectorOscilloscopeNode(Vector2f position) {
        Vector2f safePosition = position == null ? new Vector2f() : new Vector2f(position);
        CimulinkVectorOscilloscopeNode scopeNode = new CimulinkVectorOscilloscopeNode();
        NodeModel node = createNodeModel(scopeNode, safePosition);
        node.setName("vector_oscilloscope_" + Integer.toHexString(System.identityHashCode(node)));
        node.setTitle(scopeNode.getDisplayName());
        node.setCapability(Capabilities.DELETABLE, true);
        return node;
    }

    @Override
    public NodeModel createNodeModel(Node node, Vector2f position) {
        // Every node is built as a CimulinkDiagramNodeModel, and the callback binds the given Node
        // to it before it is returned.
        NodeModel model = createNodeWithType(
                CimulinkDiagramNodeModel.class,
                "",
                position,
                null,
                created -> created.initCustomNode(node),
                null);
        // Whatever capabilities were set by default are dropped, leaving selectable, movable and
        // ascendable only.
        model.clearCapabilities();
        model.setCapability(Capabilities.SELECTABLE, true);
        model.setCapability(Capabilities.MOVABLE, true);
        model.setCapability(Capabilities.ASCENDABLE, true);
        return model;
    }

    @Override
    protected AbstractNodeModel createNodeFromDiscriminator(String type) {
        // The "custom" discriminator yields the same node model class that createNodeModel uses.
        return "custom".equals(type)
                ? new CimulinkDiagramNodeModel()
                : super.createNodeFromDiscriminator(type);
    }

    @Override
    protected AbstractNodeModel instantiateNode(Class<?> nodeType, String nodeName, Vector2f position, @Nullable UUID uid, @Nullable Consumer<AbstractNodeModel> initializationCallback, @Nullable SpawnFlags spawnFlags) {
        // Requests for the generic custom node class are redirected to CimulinkDiagramNodeModel;
        // all other types pass through unchanged.
        Class<?> effectiveNodeType = nodeType == CustomNodeModelImpl.class
                ? CimulinkDiagramNodeModel.class
                : nodeType;
        return super.instantiateNode(effectiveNodeType, nodeName, position, uid, initializationCallback, spawnFlags);
    }

    @Override
    public boolean canAssignTo(PortModel destination, PortModel source) {
        // Null ports never connect.
        if (destination == null || source == null) {
            return false;
        }
        // At least one side must carry a signal type handle. If it does, the handles must also be
        // equal: a signal port can't take a different handle.
        if (!SynaxisLdGraphTypes.isSignalTypeHandle(destination.getDataTypeHandle())
                && !SynaxisLdGraphTypes.isSignalTypeHandle(source.getDataTypeHandle())) {
            return false;
        }
        return destination.getDataTypeHandle().equals(source.getDataTypeHandle());
    }

    @Override
    public WireModel createWire(Class<? extends WireModel> wireType, PortModel toPort, PortModel fromPort, boolean reuseExisting, @Nullable UUID uid) {
        PortModel normalizedTo = toPort;
        PortModel normalizedFrom = fromPort;
        // A drag that began on an input and ended on an output comes in reversed, so the ends are
        // swapped to keep normalizedTo as the input.
        if (toPort != null && fromPort != null
                && toPort.getDirection() == PortDirection.OUTPUT
                && fromPort.getDirection() == PortDirection.INPUT) {
            normalizedTo = fromPort;
            normalizedFrom = toPort;
        }
        // An incompatible or half-null pair throws instead of returning null.
        if (normalizedFrom == null || normalizedTo == null || !isCompatiblePort(normalizedFrom, normalizedTo)) {
            throw new IllegalArgumentException("Incompatible Cimulink circuit layer wire");
        }
        Optional<OscilloscopePort> scopeTarget = oscilloscopePort(normalizedTo);
        // A compatible wire whose destination is not an oscilloscope channel is not created.
        // Circuit links come only from loadSnapshot.
        if (scopeTarget.isEmpty()) {
            return null;
        }
        // The source must be a port on a circuit layer node. A source on any other kind of node
        // throws.
        PortRef source = portRef(normalizedFrom)
                .orElseThrow(() -> new IllegalArgumentException("Oscilloscope input requires a circuit signal source"));
        return createOscilloscopeWire(scopeTarget.orElseThrow(), normalizedTo, normalizedFrom, source);
    }

    private CimulinkOscilloscopeWireModel createOscilloscopeWire(OscilloscopePort scope, PortModel toPort, PortModel fromPort, PortRef source) {
        // Each scope channel holds one wire. Any existing wire on the same scope id and channel is
        // removed first, through deleteWires, so its disconnect action fires before the new
        // connect action.
        deleteWires(getWireModels().stream()
                .filter(CimulinkOscilloscopeWireModel.class::isInstance)
                .map(CimulinkOscilloscopeWireModel.class::cast)
                .filter(wire -> wire.scopeId().equals(scope.node().scopeId()) && wire.channel() == scope.channel())
                .toList());
        CimulinkOscilloscopeWireModel wire = new CimulinkOscilloscopeWireModel(scope.node().scopeId(), scope.channel());
        wire.setGraphModel(this);
        wire.setPorts(toPort, fromPort);
        wire.clearCapabilities();
        wire.setCapability(Capabilities.SELECTABLE, true);
        wire.setCapability(Capabilities.DELETABLE, true);
        addWire(wire);
        // The wire is added before the graph's actions are told about the new connection.
        actions().connectOscilloscope(scope.node(), scope.channel(), source);
        return wire;
    }

    private Actions actions() {
        // Graphs that are not a CimulinkCircuitLayerGraph get the no-op actions, so scope changes
        // are shown in the diagram but reported to nothing.
        return getGraph() instanceof CimulinkCircuitLayerGraph layerGraph
                ? layerGraph.actions()
                : Actions.NOOP;
    }

    @Override
    public void deleteWires(Collection<? extends WireModel> wireModels) {
        // A null collection counts as empty. The input is copied, then filtered to oscilloscope
        // wires, so snapshot wires passed in are never deleted.
        List<CimulinkOscilloscopeWireModel> toDelete = (wireModels == null ? List.<WireModel>of() : List.copyOf(wireModels))
                .stream()
                .filter(CimulinkOscilloscopeWireModel.class::isInstance)
                .map(CimulinkOscilloscopeWireModel.class::cast)
                .toList();
        for (CimulinkOscilloscopeWireModel wire : toDelete) {
            // Each scope channel is disconnected before its wire leaves the model.
            actions().disconnectOscilloscope(wire.scopeId(), wire.channel());
        }
        super.deleteWires(toDelete);
    }

    public void deleteOscilloscopeWires(String scopeId) {
        // A null or blank scope id removes nothing.
        if (scopeId == null || scopeId.isBlank()) {
            return;
        }
        deleteWires(getWireModels().stream()
                .filter(CimulinkOscilloscopeWireModel.class::isInstance)
                .map(CimulinkOscilloscopeWireModel.class::cast)
                .filter(wire -> scopeId.equals(wire.scopeId()))
                .toList());
    }

    private Optional<PortRef> portRef(PortModel port) {
        if (port == null) {
            return Optional.empty();
        }
        // Returns empty for ports that are not on a circuit layer node. Node ids starting with the
        // public input or public output prefix become public port refs keyed by port name; all
        // other ids become a node-and-port ref.
        return layerNode(port.getNodeModel()).map(node -> {
            String portName = node.originalPortName(port);
            String nodeId = node.nodeId().value();
            if (nodeId.startsWith("public_input_")) {
                return PortRef.publicInput(portName);
            }
            if (nodeId.startsWith("public_output_")) {
                return PortRef.publicOutput(portName);
            }
            return PortRef.of(node.nodeId(), portName);
        });
    }

    private static Optional<OscilloscopePort> oscilloscopePort(PortModel port) {
        if (port == null) {
            return Optional.empty();
        }
        // A negative channel index means the port is not a scope channel, and the filter turns
        // that into empty.
        return oscilloscopeNode(port.getNodeModel())
                .map(node -> new OscilloscopePort(node, node.channelIndex(port)))
                .filter(scope -> scope.channel() >= 0);
    }

    private static Optional<CimulinkTelemetryScopeNode> oscilloscopeNode(Object nodeModel) {
        if (nodeModel instanceof ICustomNodeModel custom
                && custom.getNode() instanceof CimulinkTelemetryScopeNode scopeNode) {
            return Optional.of(scopeNode);
        }
        return Optional.empty();
    }

    /**
     * Both callbacks default to doing nothing, so an implementation overrides only what it needs;
     * NOOP overrides neither.
     */
    public interface Actions {
        Actions NOOP = new Actions() {
        };

        default void connectOscilloscope(CimulinkTelemetryScopeNode node, int channel, PortRef source) {
        }

        default void disconnectOscilloscope(String scopeId, int channel) {
        }
    }

    private record OscilloscopePort(CimulinkTelemetryScopeNode node, int channel) {
    }

    /**
     * Finds the first snapshot wire for a link. It is empty when the link was skipped during
     * loading or the snapshot didn't contain it.
     */
    public Optional<CimulinkCircuitLayerWireModel> wire(LinkDef link) {
        return getWireModels()
                .stream()
                .filter(CimulinkCircuitLayerWireModel.class::isInstance)
                .map(CimulinkCircuitLayerWireModel.class::cast)
                .filter(wire -> wire.link().equals(link))
                .findFirst();
    }

    private CimulinkCircuitLayerWireModel createSnapshotWire(LinkDef link, PortModel toPort, PortModel fromPort) {
        CimulinkCircuitLayerWireModel wire = new CimulinkCircuitLayerWireModel(link);
        wire.setGraphModel(this);
        wire.setPorts(toPort, fromPort);
        // Snapshot wires can be selected but are not given DELETABLE.
        wire.clearCapabilities();
        wire.setCapability(Capabilities.SELECTABLE, true);
        addWire(wire);
        return wire;
    }

    private static void registerNodePorts(Map<PortRef, PortModel> portsByRef, NodeId nodeId, NodeModel node) {
        // With a null argument, or a node that is not a circuit layer node, nothing is registered.
        if (portsByRef == null || nodeId == null || node == null) {
            return;
        }
        layerNode(node).ifPresent(layerNode -> {
            node.getInputsById().values().forEach(port ->
                    portsByRef.put(PortRef.of(nodeId, layerNode.originalPortName(port)), port));
            node.getOutputsById().values().forEach(port ->
                    portsByRef.put(PortRef.of(nodeId, layerNode.originalPortName(port)), port));
        });
    }

    private static Optional<PortModel> inputPort(NodeModel node, String portName) {
        if (node == null || portName == null) {
            return Optional.empty();
        }
        // The schema name is mapped to its generated port id and then looked up. An unknown name
        // gives a null id, which Optional.map turns into empty.
        return layerNode(node)
                .map(layerNode -> layerNode.inputPortId(portName))
                .map(node.getInputsById()::get);
    }

    private static Optional<PortModel> outputPort(NodeModel node, String portName) {
        if (node == null || portName == null) {
            return Optional.empty();
        }
        return layerNode(node)
                .map(layerNode -> layerNode.outputPortId(portName))
                .map(node.getOutputsById()::get);
    }

    public static Optional<CimulinkCircuitLayerNode> layerNode(Object nodeModel) {
        if (nodeModel instanceof ICustomNodeModel custom
                && custom.getNode() instanceof CimulinkCircuitLayerNode layerNode) {
            return Optional.of(layerNode);
        }
        return Optional.empty();
    }

    private static Vector2f autoPosition(int index) {
        int col = index % AUTO_COLUMNS;
        // Fills rows of AUTO_COLUMNS left to right: index 5 is column 1, row 1, which is (180,
        // 96).
        int row = index / AUTO_COLUMNS;
        return new Vector2f(col * NODE_COL_STEP, row * NODE_ROW_STEP);
    }

    private static Vector2f position(CircuitLayerSnapshot snapshot, NodeId layoutId, int fallbackIndex) {
        if (snapshot != null && layoutId != null) {
            GraphLayout.Position position = snapshot.layout().nodePositions().get(layoutId);
            if (position != null) {
                // Stored layout coordinates are scaled by 32, so a saved (2, 3) is placed at (64,
                // 96).
                return new Vector2f((float) position.x() * 32f, (float) position.y() * 32f);
            }
        }
        // A node with no stored position falls back to the grid slot for its load order.
        return autoPosition(fallbackIndex);
    }

    private static Component componentTitle(CircuitLayerSnapshot.NodeSummary summary) {
        if (summary == null) {
            return Component.literal("node");
        }
        // Titles read "nodeId:label", for example a node "n1" with a mux component shows "n1:mux".
        return Component.literal(summary.nodeId().value() + ":" + componentTypeLabel(summary));
    }

    private static String componentTypeLabel(CircuitLayerSnapshot.NodeSummary summary) {
        ComponentConfig config = summary.node().config();
        ComponentTypeId type = summary.componentType();
        if (FunctionDispatchComponent.ID.equals(type)) {
            // A function-dispatch node whose config has another class is labelled with the kind
            // from the component's default config.
            FunctionDispatchConfig function = config instanceof FunctionDispatchConfig functionConfig
                    ? functionConfig
                    : (FunctionDispatchConfig) new FunctionDispatchComponent().defaultConfig();
            return function.kind().name().toLowerCase(Locale.ROOT);
        }
        if (Mux2Component.ID.equals(type)) {
            return "mux";
        }
        // The default circuit type id, or any node holding a CircuitComponentConfig, is labelled
        // "circuit" whatever its type id.
        if (CircuitComponentType.DEFAULT_ID.equals(type) || config instanceof CircuitComponentConfig) {
            return "circuit";
        }
        return shortTypePath(type);
    }

    private static String shortTypePath(ComponentTypeId type) {
        if (type == null) {
            return "unknown";
        }
        String path = type.path();
        // Keeps the text after the last slash, so "logic/and" becomes "and". A trailing slash, as
        // in "logic/", leaves a blank segment, and then the full path is used.
        int slash = path.lastIndexOf('/');
        String shortPath = slash >= 0 ? path.substring(slash + 1) : path;
        return shortPath.isBlank() ? path : shortPath;
    }
}
