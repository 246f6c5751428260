// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.PortDirection;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.PortModelOptions;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandle;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.GraphElementModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.constant.Constant;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.wire.WireModel;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * A port of a node: its id, direction, value type, title, owning node and optional embedded
 * constant (the value used while no wire is connected, and the store of node options).
 */
public class PortModel extends GraphElementModel {
    private final PortNodeModel nodeModel;
    private final String portId;
    private final PortDirection direction;
    private TypeHandle dataTypeHandle;
    private Component title;
    private PortModelOptions options;
    private Object defaultValue;
    private Constant embeddedValue;

    public PortModel(PortNodeModel nodeModel, String portId, PortDirection direction, TypeHandle dataTypeHandle, PortModelOptions options) {
        this.nodeModel = nodeModel;
        this.portId = portId;
        this.direction = direction;
        this.dataTypeHandle = dataTypeHandle;
        this.options = options == null ? PortModelOptions.DEFAULT : options;
    }

    public PortNodeModel getNodeModel() {
        return nodeModel;
    }

    public String getPortId() {
        return portId;
    }

    public PortDirection getDirection() {
        return direction;
    }

    public TypeHandle getDataTypeHandle() {
        return dataTypeHandle;
    }

    public void setDataTypeHandle(TypeHandle dataTypeHandle) {
        this.dataTypeHandle = dataTypeHandle;
        if (embeddedValue != null && !java.util.Objects.equals(embeddedValue.getType(), dataTypeHandle)) {
            embeddedValue = null;
        }
    }

    public PortModelOptions getOptions() {
        return options;
    }

    public void setOptions(PortModelOptions options) {
        this.options = options == null ? PortModelOptions.DEFAULT : options;
    }

    public Component getTitle() {
        return title;
    }

    public void setTitle(Component title) {
        this.title = title;
    }

    /** The title, or the id when no title is set. */
    public Component getDisplayName() {
        return title != null ? title : Component.literal(portId);
    }

    /** The id made unique within the graph by the owning node's uid and the direction. */
    public String getUniqueName() {
        return (nodeModel == null ? "" : nodeModel.getUid() + ".") + direction.name().toLowerCase() + "." + portId;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Constant getEmbeddedValue() {
        return embeddedValue;
    }

    public void setEmbeddedValue(Constant embeddedValue) {
        this.embeddedValue = embeddedValue;
    }

    /** Gives the port a constant holding its default value, unless it has one or may not have one. */
    public void createEmbeddedValueIfNeeded() {
        if (embeddedValue == null && options != PortModelOptions.NO_EMBEDDED_CONSTANT) {
            embeddedValue = new Constant(dataTypeHandle, defaultValue);
        }
    }

    /** The wires of the graph that end at this port. */
    public List<WireModel> getConnectedWires() {
        var graph = nodeModel == null ? null : nodeModel.getGraphModel();
        if (graph == null) {
            return List.of();
        }
        return graph.getWireModels().stream()
                .filter(wire -> wire.getFromPort() == this || wire.getToPort() == this)
                .toList();
    }

    public boolean isConnected() {
        return !getConnectedWires().isEmpty();
    }

    @Override
    public String toString() {
        return getUniqueName();
    }
}
