/*
 * Turns an endpoint summary into a graph node whose ports mirror the endpoint's inputs and
 * outputs. Each port gets a generated id, and four maps record id and name in both directions, so
 * callers can find a port by its endpoint name and recover the name from a PortModel.
 * onDefinePorts clears the maps and rebuilds them on every definition pass, adding inputs directly
 * on the NodeModel and outputs through the definition context.
 */
package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.PortDirection;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.PortModelOptions;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IPortDefinitionContext;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewSnapshot;
import com.brabefen.synaxis.foundation.ui.ldgraph.SynaxisLdGraphTypes;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

public final class CimulinkDiagramEndpointNode extends Node {
    private final CimulinkViewSnapshot.EndpointSummary endpoint;
    /**
     * Name to port id, in definition order; a name repeated among the ports keeps only the last
     * id, while both reverse entries remain.
     */
    private final Map<String, String> inputPortIdsByName = new LinkedHashMap<>();
    private final Map<String, String> outputPortIdsByName = new LinkedHashMap<>();
    /**
     * Port id to original endpoint name, the reverse of the two maps above.
     */
    private final Map<String, String> inputNamesByPortId = new LinkedHashMap<>();
    private final Map<String, String> outputNamesByPortId = new LinkedHashMap<>();

    public CimulinkDiagramEndpointNode(CimulinkViewSnapshot.EndpointSummary endpoint) {
        if (endpoint == null) {
            throw new IllegalArgumentException("Diagram endpoint node requires an endpoint summary");
        }
        this.endpoint = endpoint;
    }

    public CimulinkViewSnapshot.EndpointSummary endpoint() {
        return endpoint;
    }

    public EndpointId endpointId() {
        return endpoint.endpointId();
    }

    public Component getDisplayName() {
        String displayName = endpoint.displayName();
        // Falls back to the endpoint id's text when the display name is null or blank.
        return Component.literal(displayName == null || displayName.isBlank() ? endpoint.endpointId().toString() : displayName);
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);
        // Cleared first so a repeated definition pass does not leave ids from an earlier summary
        // behind.
        inputPortIdsByName.clear();
        outputPortIdsByName.clear();
        inputNamesByPortId.clear();
        outputNamesByPortId.clear();
        defineInputs(endpoint.inputs());
        defineOutputs(context, endpoint.outputs());
    }

    public String inputPortId(String portName) {
        // Returns null for a name that is not a defined input.
        return inputPortIdsByName.get(portName);
    }

    public String outputPortId(String portName) {
        return outputPortIdsByName.get(portName);
    }

    public String originalPortName(PortModel port) {
        if (port == null) {
            return "";
        }
        var names = port.getDirection() == PortDirection.INPUT
                ? inputNamesByPortId
                : outputNamesByPortId;
        // Picks the map by port direction; a port id missing from it is returned unchanged as its
        // own name, and a null port gives "".
        return names.getOrDefault(port.getPortId(), port.getPortId());
    }

    private void defineInputs(List<CimulinkViewSnapshot.PortSummary> ports) {
        // Inputs need the concrete NodeModel; without one no input ports or map entries are
        // created, while outputs are still defined.
        if (!(getNodeModel() instanceof NodeModel nodeModel)) {
            return;
        }
        for (int index = 0; index < ports.size(); index++) {
            var port = ports.get(index);
            String portId = portId("in", index, port.name());
            inputPortIdsByName.put(port.name(), portId);
            inputNamesByPortId.put(portId, port.name());
            PortModel model = nodeModel.addInputPort(
                    portId,
                    SynaxisLdGraphTypes.typeHandle(port.type()),
                    null,
                    null,
                    PortModelOptions.NO_EMBEDDED_CONSTANT,
                    null,
                    null
            );
            model.setTitle(portTitle(port));
        }
    }

    private void defineOutputs(IPortDefinitionContext context, List<CimulinkViewSnapshot.PortSummary> ports) {
        for (int index = 0; index < ports.size(); index++) {
            var port = ports.get(index);
            String portId = portId("out", index, port.name());
            outputPortIdsByName.put(port.name(), portId);
            outputNamesByPortId.put(portId, port.name());
            context.addOutputPort(portId, SynaxisLdGraphTypes.typeHandle(port.type()))
                    .withDisplayName(portTitle(port))
                    .build();
        }
    }

    private static Component portTitle(CimulinkViewSnapshot.PortSummary port) {
        return Component.literal(port.name());
    }

    /**
     * Trims the name, turns dots and any character outside letters, digits and _@$.:- into
     * underscores, joins prefix, index and name, and lowercases with Locale.ROOT: ("in", 0, "
     * Gain.A b ") gives "in_0_gain_a_b". The index keeps ids distinct when names collide after
     * this, such as "a b" and "a_b".
     */
    private static String portId(String prefix, int index, String name) {
        String safeName = name == null
                ? ""
                : name.trim().replace('.', '_').replaceAll("[^A-Za-z0-9_@$.:-]", "_");
        // A null or all-space name becomes "port", giving ids such as "out_2_port".
        if (safeName.isBlank()) {
            safeName = "port";
        }
        return (prefix + "_" + index + "_" + safeName).toLowerCase(Locale.ROOT);
    }
}
