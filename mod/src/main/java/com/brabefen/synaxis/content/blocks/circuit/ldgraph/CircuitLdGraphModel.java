/*
 * Graph model for circuit graphs that makes each custom node a CircuitLdNodeModel and enforces
 * wire rules. Direct node creation, loading by the "custom" discriminator and instantiation of
 * CustomNodeModelImpl all produce CircuitLdNodeModel. canAssignTo and createWire apply stricter
 * typing to circuit signal ports, and createWire also picks the self-loop wire class.
 * deleteInvalidWiresTouching drops wires on a node whose ends are no longer that node's current
 * ports or no longer compatible.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.graph.Graph;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.PortDirection;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.SpawnFlags;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.graph.CustomGraphModelImpl;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.AbstractNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.CustomNodeModelImpl;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.wire.WireModel;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.wire.CircuitSelfLoopWireModel;

import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;

public class CircuitLdGraphModel extends CustomGraphModelImpl {
    private final CircuitLdGraph circuitGraph;

    public CircuitLdGraphModel(Graph graph) {
        super(graph);
        // Holds null when the graph is not a CircuitLdGraph; uiContext then answers EMPTY.
        this.circuitGraph = graph instanceof CircuitLdGraph typed ? typed : null;
    }

    public CircuitLdGraphUiContext uiContext() {
        return circuitGraph == null ? CircuitLdGraphUiContext.EMPTY : circuitGraph.uiContext();
    }

    @Override
    public NodeModel createNodeModel(Node node, Vector2f position) {
        // Creates the node with an empty name and lets initCustomNode bind the given Node to the
        // new model during creation.
        return (NodeModel) createNodeWithType(CircuitLdNodeModel.class, "", position, null, model -> model.initCustomNode(node), null);
    }

    @Override
    protected AbstractNodeModel createNodeFromDiscriminator(String type) {
        // Mapping the "custom" discriminator here makes nodes loaded with that type
        // CircuitLdNodeModel instances as well.
        if ("custom".equals(type)) {
            return new CircuitLdNodeModel();
        }
        return super.createNodeFromDiscriminator(type);
    }

    @Override
    protected AbstractNodeModel instantiateNode(Class<?> nodeType, String nodeName, Vector2f position, @Nullable UUID uid, @Nullable Consumer<AbstractNodeModel> initializationCallback, @Nullable SpawnFlags spawnFlags) {
        // Requests for the library's CustomNodeModelImpl are redirected to CircuitLdNodeModel; any
        // other class passes through unchanged.
        var effectiveNodeType = nodeType == CustomNodeModelImpl.class ? CircuitLdNodeModel.class : nodeType;
        return super.instantiateNode(effectiveNodeType, nodeName, position, uid, initializationCallback, spawnFlags);
    }

    /**
     * Removes each wire on the given node whose ends are stale or whose types no longer fit; a
     * null node does nothing. Wires are gathered first and deleted in one batch after the loop, so
     * the wire collection is not changed while it is being walked.
     */
    void deleteInvalidWiresTouching(NodeModel node) {
        if (node == null) {
            return;
        }
        var invalid = new ArrayList<WireModel>();
        for (var wire : getWireModels()) {
            if (wire == null || !touchesNode(wire, node)) {
                continue;
            }
            var from = wire.getFromPort();
            var to = wire.getToPort();
            if (!isCurrentEndpoint(from) || !isCurrentEndpoint(to) || !isCompatiblePort(from, to)) {
                invalid.add(wire);
            }
        }
        if (!invalid.isEmpty()) {
            deleteWires(invalid);
        }
    }

    @Override
    public boolean canAssignTo(PortModel destination, PortModel source) {
        if (destination == null || source == null) {
            return false;
        }
        // A signal handle only connects to the very same handle. For example, VEC3_SIGNAL to
        // VEC3_SIGNAL is accepted, while a VEC3_SIGNAL port paired with a DOUBLE port is refused.
        // Pairs without any signal handle use the inherited rule.
        if (CircuitLdGraphTypes.isSignalTypeHandle(destination.getDataTypeHandle()) || CircuitLdGraphTypes.isSignalTypeHandle(source.getDataTypeHandle())) {
            return destination.getDataTypeHandle().equals(source.getDataTypeHandle());
        }
        return super.canAssignTo(destination, source);
    }

    @Override
    public WireModel createWire(Class<? extends WireModel> wireType, PortModel toPort, PortModel fromPort, boolean reuseExisting, @Nullable UUID uid) {
        var normalizedTo = toPort;
        var normalizedFrom = fromPort;
        // The ports may arrive in either order. If the output was passed as toPort and the input
        // as fromPort, the local pair is swapped so the checks below see from as the output and to
        // as the input.
        if (toPort != null && fromPort != null && toPort.getDirection() == PortDirection.OUTPUT && fromPort.getDirection() == PortDirection.INPUT) {
            normalizedTo = fromPort;
            normalizedFrom = toPort;
        }
        // Missing or incompatible ports throw IllegalArgumentException naming both ends, and no
        // wire is created.
        if (normalizedFrom == null || normalizedTo == null || !isCompatiblePort(normalizedFrom, normalizedTo)) {
            throw new IllegalArgumentException("Incompatible Circuit LDGraph wire: "
                    + portDescription(normalizedFrom) + " -> " + portDescription(normalizedTo));
        }
        Class<? extends WireModel> effectiveWireType = wireType;
        // Only a plain WireModel request is upgraded to CircuitSelfLoopWireModel, and only when
        // isSelfLoop reports the pair as a self loop; an explicitly chosen wire class is kept.
        if (wireType == WireModel.class && CircuitSelfLoopWireModel.isSelfLoop(normalizedFrom, normalizedTo)) {
            effectiveWireType = CircuitSelfLoopWireModel.class;
        }
        return super.createWire(effectiveWireType, toPort, fromPort, reuseExisting, uid);
    }

    /**
     * Formats a port as uniqueName[type friendly name], or "<null>", for the error message in
     * createWire.
     */
    private static String portDescription(PortModel port) {
        if (port == null) {
            return "<null>";
        }
        return port.getUniqueName() + "[" + port.getDataTypeHandle().getFriendlyName() + "]";
    }

    private static boolean touchesNode(WireModel wire, NodeModel node) {
        return (wire.getFromPort() != null && wire.getFromPort().getNodeModel() == node)
                || (wire.getToPort() != null && wire.getToPort().getNodeModel() == node);
    }

    /**
     * An end is current only if its node is a NodeModel and that node's input or output map,
     * chosen by the port's direction, still holds this very instance under its id. A replaced port
     * with the same id fails the identity check, and any other direction counts as not current.
     */
    private static boolean isCurrentEndpoint(PortModel port) {
        if (port == null || !((Object) port.getNodeModel() instanceof NodeModel node)) {
            return false;
        }
        if (port.getDirection() == PortDirection.INPUT) {
            return node.getInputsById().get(port.getPortId()) == port;
        }
        if (port.getDirection() == PortDirection.OUTPUT) {
            return node.getOutputsById().get(port.getPortId()) == port;
        }
        return false;
    }
}
