/*
 * Builds an editable node-graph view of a Cimulink snapshot and turns user edits into calls on an
 * Actions callback. loadSnapshot places one node per endpoint on a four-column grid in a fixed
 * sort order, then draws a wire for each snapshot link whose two ports exist and match. createWire
 * and deleteWires take user edits: createWire puts a dragged wire's ports in output-to-input
 * order, then either builds an oscilloscope wire or only reports an endpoint connection, and
 * deleteWires reports disconnects before removing wires. The Actions come from the owning
 * CimulinkDiagramGraph, or a no-op set when the graph is of another type.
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
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkId;
import com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewSnapshot;
import com.brabefen.synaxis.foundation.cimulink.view.ViewScope;
import com.brabefen.synaxis.foundation.ui.ldgraph.SynaxisLdGraphTypes;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;

public final class CimulinkDiagramGraphModel extends CustomGraphModelImpl {
    /**
     * Grid spacing for auto-placed endpoint nodes: columns are 180 apart, rows 96 apart, with four
     * nodes per row.
     */
    private static final float NODE_COL_STEP = 180f;
    private static final float NODE_ROW_STEP = 96f;
    private static final int AUTO_COLUMNS = 4;

    /**
     * Callbacks through which diagram edits leave the model; each method defaults to doing
     * nothing, so an implementation overrides only the events it handles.
     */
    public interface Actions {
        Actions NOOP = new Actions() {};

        default void connect(EndpointId fromEndpointId, String fromPort, EndpointId toEndpointId, String toPort) {}

        default void disconnect(LinkId linkId) {}

        default void connectOscilloscope(CimulinkTelemetryScopeNode node, int channel, EndpointId fromEndpointId, String fromPort) {}

        default void disconnectOscilloscope(String scopeId, int channel) {}
    }

    public CimulinkDiagramGraphModel(Graph graph) {
        super(graph);
    }

    /**
     * A null snapshot is treated as an empty LOOKING_AT snapshot at time 0. Nodes come first so
     * that each link can find its two endpoint nodes in nodesByEndpoint.
     */
    public void loadSnapshot(CimulinkViewSnapshot snapshot) {
        var safe = snapshot == null ? CimulinkViewSnapshot.empty(ViewScope.LOOKING_AT, 0L) : snapshot;
        Map<EndpointId, NodeModel> nodesByEndpoint = new LinkedHashMap<>();

        // Sorting makes the grid layout repeatable for the same set of endpoints, whatever order
        // the snapshot lists them in.
        var endpoints = sortedEndpoints(safe.endpoints());
        for (int index = 0; index < endpoints.size(); index++) {
            var endpoint = endpoints.get(index);
            var node = createNodeModel(new CimulinkDiagramEndpointNode(endpoint), autoPosition(index));
            // The node name is the endpoint id text, which ties the diagram node back to its
            // endpoint.
            node.setName(endpoint.endpointId().toString());
            nodesByEndpoint.put(endpoint.endpointId(), node);
        }

        // Links to an endpoint that is not in the snapshot, or to a port the endpoint node lacks,
        // give a null node or port and are skipped rather than failing.
        for (var link : safe.links()) {
            var fromNode = nodesByEndpoint.get(link.fromEndpointId());
            var toNode = nodesByEndpoint.get(link.toEndpointId());
            PortModel fromPort = outputPort(fromNode, link.fromPort()).orElse(null);
            PortModel toPort = inputPort(toNode, link.toPort()).orElse(null);
            if (fromPort == null || toPort == null || !isCompatiblePort(fromPort, toPort)) {
                continue;
            }
            // Snapshot wires are added directly, not through createWire, so loading a snapshot
            // never fires connect actions for links that already exist.
            createSnapshotWire(link, toPort, fromPort);
        }
    }

    public NodeModel createOscilloscopeNode(Vector2f position) {
        // The position is copied, so later changes to the caller's vector do not move the node;
        // null places the node at the origin.
        Vector2f safePosition = position == null ? new Vector2f() : new Vector2f(position);
        CimulinkOscilloscopeNode scopeNode = new CimulinkOscilloscopeNode();
        NodeModel node = createNodeModel(scopeNode, safePosition);
        // The name is the node's identity hash in hex, giving each scope node a distinct-looking
        // name without a counter.
        node.setName("oscilloscope_" + Integer.toHexString(System.identityHashCode(node)));
        node.setTitle(scopeNode.getDisplayName());
        // DELETABLE is added after createNodeModel has reset capabilities, so scope nodes can be
        // deleted while endpoint nodes cannot.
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
        // Every node, endpoint or scope, is built as a CimulinkDiagramNodeModel, and the callback
        // attaches the given Node while the model is being created.
        NodeModel model = (NodeModel) createNodeWithType(CimulinkDiagramNodeModel.class, "", position, null, created -> created.initCustomNode(node), null);
        // Capabilities are cleared and then only select, move and ascend are granted, so nodes
        // made here are not deletable unless a caller adds that.
        model.clearCapabilities();
        model.setCapability(Capabilities.SELECTABLE, true);
        model.setCapability(Capabilities.MOVABLE, true);
        model.setCapability(Capabilities.ASCENDABLE, true);
        return model;
    }

    @Override
    protected AbstractNodeModel createNodeFromDiscriminator(String type) {
        // The discriminator "custom" yields the diagram node model instead of the base custom
        // model; other types go to the base class.
        return "custom".equals(type)
                ? new CimulinkDiagramNodeModel()
                : super.createNodeFromDiscriminator(type);
    }

    @Override
    protected AbstractNodeModel instantiateNode(Class<?> nodeType, String nodeName, Vector2f position, @Nullable UUID uid, @Nullable Consumer<AbstractNodeModel> initializationCallback, @Nullable SpawnFlags spawnFlags) {
        // Requests for the base custom node class are redirected, so every custom node in this
        // graph is a CimulinkDiagramNodeModel.
        Class<?> effectiveNodeType = nodeType == CustomNodeModelImpl.class
                ? CimulinkDiagramNodeModel.class
                : nodeType;
        return super.instantiateNode(effectiveNodeType, nodeName, position, uid, initializationCallback, spawnFlags);
    }

    @Override
    public boolean canAssignTo(PortModel destination, PortModel source) {
        if (destination == null || source == null) {
            return false;
        }
        // If either side is a signal type, the types must be exactly equal; for example, a signal
        // port never joins a non-signal port, even where the base rule would allow it.
        if (SynaxisLdGraphTypes.isSignalTypeHandle(destination.getDataTypeHandle())
                || SynaxisLdGraphTypes.isSignalTypeHandle(source.getDataTypeHandle())) {
            return destination.getDataTypeHandle().equals(source.getDataTypeHandle());
        }
        return super.canAssignTo(destination, source);
    }

    @Override
    public WireModel createWire(Class<? extends WireModel> wireType, PortModel toPort, PortModel fromPort, boolean reuseExisting, @Nullable UUID uid) {
        PortModel normalizedTo = toPort;
        PortModel normalizedFrom = fromPort;
        // Swap the ports when the wire was dragged from an input to an output.
        if (toPort != null && fromPort != null
                && toPort.getDirection() == PortDirection.OUTPUT
                && fromPort.getDirection() == PortDirection.INPUT) {
            normalizedTo = fromPort;
            normalizedFrom = toPort;
        }
        // Null ports or a failed type check abort the drag with an exception instead of a silent
        // null.
        if (normalizedFrom == null || normalizedTo == null || !isCompatiblePort(normalizedFrom, normalizedTo)) {
            throw new IllegalArgumentException("Incompatible Cimulink diagram wire");
        }
        // A target counts as an oscilloscope input only if its scope node gives the port a channel
        // index of zero or more.
        var scopeTarget = oscilloscopePort(normalizedTo);
        if (scopeTarget.isPresent()) {
            // A scope channel accepts only an endpoint output; a source from another scope or from
            // an input port throws.
            var from = endpointPort(normalizedFrom)
                    .filter(EndpointPort::output)
                    .orElseThrow(() -> new IllegalArgumentException("Oscilloscope input requires an endpoint output source"));
            var scope = scopeTarget.orElseThrow();
            return createOscilloscopeWire(scope, normalizedTo, normalizedFrom, from);
        }
        var source = endpointPort(normalizedFrom);
        var target = endpointPort(normalizedTo);
        // If either side is not an endpoint port, nothing is reported and no wire is made.
        if (source.isPresent() && target.isPresent()) {
            var from = source.get();
            var to = target.get();
            actions().connect(from.endpointId(), from.portName(), to.endpointId(), to.portName());
        }
        // Returns null and adds no wire for endpoint links; only the connect action is fired.
        return null;
    }

    @Override
    public void deleteWires(Collection<? extends WireModel> wireModels) {
        // The collection is copied first, so the loop and the base removal work on a fixed list
        // even if the caller passes a collection that removal changes.
        var toDelete = List.copyOf(wireModels);
        for (WireModel wire : toDelete) {
            if (wire instanceof CimulinkDiagramWireModel diagramWire) {
                // Each diagram wire reports its link id and each scope wire its scope id and
                // channel before removal; wires of other types are removed without any action.
                actions().disconnect(diagramWire.linkId());
            } else if (wire instanceof CimulinkOscilloscopeWireModel scopeWire) {
                actions().disconnectOscilloscope(scopeWire.scopeId(), scopeWire.channel());
            }
        }
        super.deleteWires(toDelete);
    }

    private Actions actions() {
        return getGraph() instanceof CimulinkDiagramGraph diagramGraph
                ? diagramGraph.actions()
                : Actions.NOOP;
    }

    /**
     * Finds the first diagram wire carrying the given link id, or empty if none matches.
     */
    public Optional<CimulinkDiagramWireModel> wire(LinkId linkId) {
        return getWireModels().stream()
                .filter(CimulinkDiagramWireModel.class::isInstance)
                .map(CimulinkDiagramWireModel.class::cast)
                .filter(wire -> wire.linkId().equals(linkId))
                .findFirst();
    }

    public void deleteOscilloscopeWires(String scopeId) {
        // A null or blank scope id deletes nothing.
        if (scopeId == null || scopeId.isBlank()) {
            return;
        }
        // Goes through deleteWires, so each removed wire also fires disconnectOscilloscope.
        deleteWires(getWireModels().stream()
                .filter(CimulinkOscilloscopeWireModel.class::isInstance)
                .map(CimulinkOscilloscopeWireModel.class::cast)
                .filter(wire -> scopeId.equals(wire.scopeId()))
                .toList());
    }

    private CimulinkDiagramWireModel createSnapshotWire(CimulinkViewSnapshot.LinkSummary link, PortModel toPort, PortModel fromPort) {
        CimulinkDiagramWireModel wire = new CimulinkDiagramWireModel(link);
        // The wire is bound to this model and its ports before addWire adds it to the graph.
        wire.setGraphModel(this);
        wire.setPorts(toPort, fromPort);
        addWire(wire);
        return wire;
    }

    private CimulinkOscilloscopeWireModel createOscilloscopeWire(OscilloscopePort scope, PortModel toPort, PortModel fromPort, EndpointPort source) {
        // Any wire already on the same scope and channel is deleted first, firing its disconnect,
        // so each channel holds at most one wire.
        deleteWires(getWireModels().stream()
                .filter(CimulinkOscilloscopeWireModel.class::isInstance)
                .map(CimulinkOscilloscopeWireModel.class::cast)
                .filter(wire -> wire.scopeId().equals(scope.node().scopeId())
                        && wire.channel() == scope.channel())
                .toList());
        CimulinkOscilloscopeWireModel wire = new CimulinkOscilloscopeWireModel(scope.node().scopeId(), scope.channel());
        wire.setGraphModel(this);
        wire.setPorts(toPort, fromPort);
        // Scope wires keep only select and delete capabilities.
        wire.clearCapabilities();
        wire.setCapability(Capabilities.SELECTABLE, true);
        wire.setCapability(Capabilities.DELETABLE, true);
        addWire(wire);
        // Connect is reported after the wire is added, and after the disconnect of any wire it
        // replaced.
        actions().connectOscilloscope(scope.node(), scope.channel(), source.endpointId(), source.portName());
        return wire;
    }

    /**
     * The snapshot port name is mapped to the node's port id; a non-endpoint node, or an id with
     * no port, gives empty.
     */
    private static Optional<PortModel> inputPort(NodeModel node, String portName) {
        if (node == null) {
            return Optional.empty();
        }
        return endpointNode(node)
                .map(endpoint -> endpoint.inputPortId(portName))
                .map(node.getInputsById()::get);
    }

    private static Optional<PortModel> outputPort(NodeModel node, String portName) {
        if (node == null) {
            return Optional.empty();
        }
        return endpointNode(node)
                .map(endpoint -> endpoint.outputPortId(portName))
                .map(node.getOutputsById()::get);
    }

    private static Optional<EndpointPort> endpointPort(PortModel port) {
        if (port == null) {
            return Optional.empty();
        }
        // originalPortName turns the diagram port back into the snapshot's port name, and the
        // output flag comes from the port's direction.
        return endpointNode(port.getNodeModel())
                .map(endpoint -> new EndpointPort(endpoint.endpointId(), endpoint.originalPortName(port), port.getDirection() == PortDirection.OUTPUT));
    }

    private static Optional<OscilloscopePort> oscilloscopePort(PortModel port) {
        if (port == null) {
            return Optional.empty();
        }
        // A negative channel index means the port is not a scope channel, so the result is empty.
        return oscilloscopeNode(port.getNodeModel())
                .map(node -> new OscilloscopePort(node, node.channelIndex(port)))
                .filter(scope -> scope.channel() >= 0);
    }

    /**
     * Returns the endpoint node only when the model is a custom node model wrapping a
     * CimulinkDiagramEndpointNode.
     */
    private static Optional<CimulinkDiagramEndpointNode> endpointNode(Object nodeModel) {
        if (nodeModel instanceof ICustomNodeModel custom && custom.getNode() instanceof CimulinkDiagramEndpointNode endpointNode) {
            return Optional.of(endpointNode);
        }
        return Optional.empty();
    }

    /**
     * Same test as endpointNode, but for any CimulinkTelemetryScopeNode.
     */
    private static Optional<CimulinkTelemetryScopeNode> oscilloscopeNode(Object nodeModel) {
        if (nodeModel instanceof ICustomNodeModel custom && custom.getNode() instanceof CimulinkTelemetryScopeNode scopeNode) {
            return Optional.of(scopeNode);
        }
        return Optional.empty();
    }

    /**
     * Row-major grid: for index 5, col = 1 and row = 1, giving (180, 96); index 4 starts row 1 at
     * x = 0.
     */
    private static Vector2f autoPosition(int index) {
        int col = index % AUTO_COLUMNS;
        int row = index / AUTO_COLUMNS;
        return new Vector2f(col * NODE_COL_STEP, row * NODE_ROW_STEP);
    }

    private static List<CimulinkViewSnapshot.EndpointSummary> sortedEndpoints(List<CimulinkViewSnapshot.EndpointSummary> endpoints) {
        // Sort keys are body id text (an absent body id counts as "", so those endpoints come
        // first), then block position, then display name, then endpoint id text as the final
        // tie-break.
        return (endpoints == null ? List.<CimulinkViewSnapshot.EndpointSummary>of() : endpoints).stream()
                .sorted(Comparator
                        .comparing((CimulinkViewSnapshot.EndpointSummary endpoint) -> endpoint.bodyId().map(Object::toString).orElse(""))
                        .thenComparing(CimulinkViewSnapshot.EndpointSummary::pos, CimulinkDiagramGraphModel::compareBlockPos)
                        .thenComparing(CimulinkViewSnapshot.EndpointSummary::displayName)
                        .thenComparing(endpoint -> endpoint.endpointId().toString()))
                .toList();
    }

    /**
     * Orders positions by x, then y, then z; for example (1, 5, 0) comes before (2, 0, 0).
     */
    private static int compareBlockPos(BlockPos first, BlockPos second) {
        int x = Integer.compare(first.getX(), second.getX());
        if (x != 0) return x;
        int y = Integer.compare(first.getY(), second.getY());
        if (y != 0) return y;
        return Integer.compare(first.getZ(), second.getZ());
    }

    /**
     * An endpoint port as reported to Actions: its endpoint id, its snapshot port name, and
     * whether it is an output.
     */
    private record EndpointPort(EndpointId endpointId, String portName, boolean output) {}

    /**
     * A scope node together with the non-negative channel index of the port being wired.
     */
    private record OscilloscopePort(CimulinkTelemetryScopeNode node, int channel) {}
}
