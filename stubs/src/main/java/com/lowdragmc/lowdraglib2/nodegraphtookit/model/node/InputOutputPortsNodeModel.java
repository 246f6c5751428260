// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.InputOutputPortsNodeModel: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A node with input and output ports kept by id, in definition order. */
public abstract class InputOutputPortsNodeModel extends PortNodeModel {
    public abstract Map<String, PortModel> getInputsById();

    public abstract Map<String, PortModel> getOutputsById();

    /** Inputs that are not hidden, in definition order. */
    public List<PortModel> getVisibleInputsByDisplayOrder() {
        return visible(getInputsById());
    }

    /** Outputs that are not hidden, in definition order. */
    public List<PortModel> getVisibleOutputsByDisplayOrder() {
        return visible(getOutputsById());
    }

    private static List<PortModel> visible(Map<String, PortModel> ports) {
        var result = new ArrayList<PortModel>();
        for (PortModel port : ports.values()) {
            if (port.getOptions() != com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.PortModelOptions.HIDDEN) {
                result.add(port);
            }
        }
        return result;
    }

    @Override
    public List<PortModel> getPorts() {
        var ports = new ArrayList<PortModel>(getInputsById().values());
        ports.addAll(getOutputsById().values());
        return ports;
    }
}
