/*
 * Defines the inertia-measurement node for the circuit graph. It offers one boolean option,
 * transform_to_local, defaulting to false, and exposes output ports only, copied one for one from
 * the schema of an InertiaMeasurementUnitComponent. The option plays no part in port definition,
 * so the same outputs appear whichever value it holds.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.NodeAttribute;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.IOutputPortBuilder;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandles;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IOptionDefinitionContext;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IPortDefinitionContext;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraph;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphText;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphTypes;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.game.component.InertiaMeasurementUnitComponent;

import net.minecraft.network.chat.Component;

@NodeAttribute(name = "imu", group = "circuit", graphTypes = CircuitLdGraph.class)
public class ImuLdNode extends Node {

    /**
     * One instance is shared by every node of this class and is used here only to read its schema.
     */
    private static final InertiaMeasurementUnitComponent COMPONENT = new InertiaMeasurementUnitComponent();

    public Component getDisplayName() {
        return CircuitLdGraphText.node("imu");
    }

    @Override
    public void onDefineOptions(IOptionDefinitionContext context) {
        super.onDefineOptions(context);
        context.addOption("transform_to_local", TypeHandles.BOOL)
                .withDisplayName(CircuitLdGraphText.option("transform_to_local"))
                .withDefaultValue(false)
                .build();
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);
        // The schema is requested with a null argument. Each output keeps its schema name as port
        // id and literal label, with its type mapped through CircuitLdGraphTypes.typeHandle, and
        // no input ports are added.
        for (PortDef port : COMPONENT.schema(null).outputs()) {
            ((IOutputPortBuilder) context.addOutputPort(port.name(), CircuitLdGraphTypes.typeHandle(port.type()))
                    .withDisplayName(Component.literal(port.name())))
                    .build();
        }
    }
}
