// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.model.graph.GraphModel: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.graph;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.graph.Graph;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.PortDirection;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandle;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.GraphElementModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.SpawnFlags;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.AbstractNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.CustomNodeModelImpl;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.wiget.PlacematModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.wiget.StickyNoteModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.wire.WireModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;

/**
 * The model of one graph: its nodes, wires, sticky notes and placemats. It creates nodes (by
 * class, through instantiateNode) and wires (checking the ports fit), and deletes them.
 */
public abstract class GraphModel {
    private final Graph graph;
    private final List<AbstractNodeModel> nodeModels = new ArrayList<>();
    private final List<WireModel> wireModels = new ArrayList<>();
    private final List<StickyNoteModel> stickyNoteModels = new ArrayList<>();
    private final List<PlacematModel> placematModels = new ArrayList<>();

    protected GraphModel(Graph graph) {
        this.graph = graph;
    }

    public Graph getGraph() {
        return graph;
    }

    public List<Class<? extends Node>> getSupportNodes() {
        return graph == null ? List.of() : graph.getSupportNodes();
    }

    public List<TypeHandle> getSupportTypes() {
        return graph == null ? List.of() : graph.getSupportTypes();
    }

    public List<AbstractNodeModel> getNodeModels() {
        return Collections.unmodifiableList(nodeModels);
    }

    public List<WireModel> getWireModels() {
        return Collections.unmodifiableList(wireModels);
    }

    public List<StickyNoteModel> getStickyNoteModels() {
        return Collections.unmodifiableList(stickyNoteModels);
    }

    public List<PlacematModel> getPlacematModels() {
        return Collections.unmodifiableList(placematModels);
    }

    /** The node, wire, note or placemat with this uid, or null. */
    @Nullable
    public GraphElementModel getModel(UUID uid) {
        for (var list : List.<List<? extends GraphElementModel>>of(nodeModels, wireModels, stickyNoteModels, placematModels)) {
            for (GraphElementModel model : list) {
                if (model.getUid().equals(uid)) {
                    return model;
                }
            }
        }
        return null;
    }

    // ---- nodes ----

    public void addNode(AbstractNodeModel node) {
        if (node != null && !nodeModels.contains(node)) {
            node.setGraphModel(this);
            nodeModels.add(node);
        }
    }

    /** Deletes nodes and every wire touching their ports. */
    public void deleteNodes(Collection<? extends AbstractNodeModel> nodes) {
        var doomed = List.copyOf(nodes);
        deleteWires(wireModels.stream()
                .filter(wire -> doomed.contains(owner(wire.getFromPort())) || doomed.contains(owner(wire.getToPort())))
                .toList());
        nodeModels.removeAll(doomed);
    }

    private static PortNodeModel owner(PortModel port) {
        return port == null ? null : port.getNodeModel();
    }

    /** Creates a model for a user node: a custom node model attached to it, at the position. */
    public NodeModel createNodeModel(Node node, Vector2f position) {
        return createNodeWithType(CustomNodeModelImpl.class, "", position, null, model -> model.initCustomNode(node), null);
    }

    @SuppressWarnings("unchecked")
    public <T extends AbstractNodeModel> T createNodeWithType(Class<T> nodeType, String nodeName, Vector2f position, @Nullable UUID uid,
                                                            @Nullable Consumer<T> initializationCallback, @Nullable SpawnFlags spawnFlags) {
        Consumer<AbstractNodeModel> callback = initializationCallback == null ? null : model -> initializationCallback.accept((T) model);
        return (T) instantiateNode(nodeType, nodeName, position, uid, callback, spawnFlags);
    }

    /** Builds a node model of the class, sets it up, runs the callback and adds it (unless ORPHAN). */
    protected AbstractNodeModel instantiateNode(Class<?> nodeType, String nodeName, Vector2f position, @Nullable UUID uid,
                                                @Nullable Consumer<AbstractNodeModel> initializationCallback, @Nullable SpawnFlags spawnFlags) {
        AbstractNodeModel node;
        try {
            node = (AbstractNodeModel) nodeType.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("Cannot create node of type " + nodeType, e);
        }
        node.setGraphModel(this);
        node.setName(nodeName);
        node.setPosition(position);
        if (uid != null) {
            node.setUid(uid);
        }
        if (initializationCallback != null) {
            initializationCallback.accept(node);
        }
        if (spawnFlags != SpawnFlags.ORPHAN) {
            addNode(node);
        }
        return node;
    }

    /** The empty node model for a stored discriminator; "custom" gives a custom node model. */
    @Nullable
    protected AbstractNodeModel createNodeFromDiscriminator(String type) {
        if ("custom".equals(type)) {
            return new CustomNodeModelImpl();
        }
        return null;
    }

    // ---- wires ----

    /** Whether a value from source may flow into destination: same type or an assignable one. */
    public boolean canAssignTo(PortModel destination, PortModel source) {
        if (destination == null || source == null) {
            return false;
        }
        TypeHandle to = destination.getDataTypeHandle();
        TypeHandle from = source.getDataTypeHandle();
        return to != null && to.isAssignableFrom(from);
    }

    /** Whether a wire may run from an output to an input. */
    public boolean isCompatiblePort(PortModel from, PortModel to) {
        if (from == null || to == null || from == to) {
            return false;
        }
        if (from.getDirection() != PortDirection.OUTPUT || to.getDirection() != PortDirection.INPUT) {
            return false;
        }
        if (from.getNodeModel() == to.getNodeModel() && (from.getNodeModel() == null || !from.getNodeModel().isAllowSelfConnect())) {
            return false;
        }
        return canAssignTo(to, from);
    }

    public void addWire(WireModel wire) {
        if (wire != null && !wireModels.contains(wire)) {
            wire.setGraphModel(this);
            wireModels.add(wire);
        }
    }

    /** Wires toPort's input to fromPort's output (the ports may come in either order). */
    public WireModel createWire(PortModel toPort, PortModel fromPort) {
        return createWire(WireModel.class, toPort, fromPort, true, null);
    }

    /**
     * Creates a wire of the type between the ports. With reuseExisting an existing wire between
     * the same ports is returned instead. An input takes one wire, so older wires into it go.
     */
    public WireModel createWire(Class<? extends WireModel> wireType, PortModel toPort, PortModel fromPort, boolean reuseExisting, @Nullable UUID uid) {
        PortModel to = toPort;
        PortModel from = fromPort;
        if (to != null && from != null && to.getDirection() == PortDirection.OUTPUT && from.getDirection() == PortDirection.INPUT) {
            to = fromPort;
            from = toPort;
        }
        if (!isCompatiblePort(from, to)) {
            return null;
        }
        if (reuseExisting) {
            for (WireModel wire : wireModels) {
                if (wire.getFromPort() == from && wire.getToPort() == to) {
                    return wire;
                }
            }
        }
        final PortModel input = to;
        deleteWires(wireModels.stream().filter(wire -> wire.getToPort() == input).toList());
        WireModel wire;
        try {
            wire = wireType.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create wire of type " + wireType, e);
        }
        if (uid != null) {
            wire.setUid(uid);
        }
        wire.setPorts(to, from);
        addWire(wire);
        return wire;
    }

    public void deleteWires(Collection<? extends WireModel> wires) {
        wireModels.removeAll(List.copyOf(wires));
    }

    // ---- notes and placemats ----

    public StickyNoteModel createStickyNote(Vector2f position) {
        var note = new StickyNoteModel();
        note.setGraphModel(this);
        note.setPosition(position);
        stickyNoteModels.add(note);
        return note;
    }

    public PlacematModel createPlacemat(String title, Vector2f position, Vector2f size) {
        var placemat = new PlacematModel();
        placemat.setGraphModel(this);
        placemat.setTitle(title);
        placemat.setPosition(position);
        placemat.setSize(size);
        placematModels.add(placemat);
        return placemat;
    }

    /** Deletes any kind of element. */
    public void deleteElements(Collection<? extends GraphElementModel> elements) {
        var nodes = new ArrayList<AbstractNodeModel>();
        var wires = new ArrayList<WireModel>();
        for (GraphElementModel element : elements) {
            if (element instanceof AbstractNodeModel node) {
                nodes.add(node);
            } else if (element instanceof WireModel wire) {
                wires.add(wire);
            } else if (element instanceof StickyNoteModel note) {
                stickyNoteModels.remove(note);
            } else if (element instanceof PlacematModel placemat) {
                placematModels.remove(placemat);
            }
        }
        deleteWires(wires);
        deleteNodes(nodes);
    }
}
