/*
 * Declares the shifter node of the circuit graph's temporal group, whose port layout is derived
 * from its own option values. onDefineOptions declares a signal mode (default REAL), a clock mode
 * (default EVERY_TICK) and a delay that uses the SHIFTER_DELAY_0_TO_64 type (default 0).
 * onDefinePorts then reads the two modes back through signalMode() and clockMode(). From them it
 * chooses the VALUE and OUT port types and decides whether a CLK port exists. The node also
 * accepts self loops through CircuitLdSelfLoopCapable.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.NodeAttribute;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.IOutputPortBuilder;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IOptionDefinitionContext;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IPortDefinitionContext;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraph;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphNodeOptions;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphText;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphTypes;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdSelfLoopCapable;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ClockMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.GenericSignalMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ShifterComponent;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;

import net.minecraft.network.chat.Component;

@NodeAttribute(name = "shifter", group = "circuit/temporal", graphTypes = CircuitLdGraph.class)
public class ShifterLdNode extends Node implements CircuitLdSelfLoopCapable {
    public Component getDisplayName() {
        return CircuitLdGraphText.node("shifter");
    }

    @Override
    public void onDefineOptions(IOptionDefinitionContext context) {
        super.onDefineOptions(context);
        context.addOption("signal_mode", GenericSignalMode.class)
                .withDefaultValue(GenericSignalMode.REAL)
                .build();
        context.addOption("clock_mode", ClockMode.class)
                .withDefaultValue(ClockMode.EVERY_TICK)
                .build();
        context.addOption("delay", CircuitLdGraphTypes.SHIFTER_DELAY_0_TO_64)
                .withDisplayName(CircuitLdGraphText.option("delay"))
                .withDefaultValue(0)
                .build();
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);
        // VALUE and OUT share this one type, so switching signal_mode retypes both ports together.
        SignalType type = signalMode().signalType();
        CircuitLdGraphTypes.addInputPortWithoutEmbedded(this, ShifterComponent.VALUE.name(), CircuitLdGraphTypes.typeHandle(type), Component.literal(ShifterComponent.VALUE.name()));
        // CLK is always boolean and exists only in RISING_EDGE mode; in EVERY_TICK mode the node
        // has just VALUE and OUT.
        if (clockMode() == ClockMode.RISING_EDGE) {
            CircuitLdGraphTypes.addInputPortWithoutEmbedded(this, ShifterComponent.CLK.name(), CircuitLdGraphTypes.typeHandle(SignalType.BOOLEAN), Component.literal(ShifterComponent.CLK.name()));
        }
        ((IOutputPortBuilder) context.addOutputPort(ShifterComponent.OUT.name(), CircuitLdGraphTypes.typeHandle(type))
                .withDisplayName(Component.literal(ShifterComponent.OUT.name())))
                .build();
    }

    @Override
    public boolean allowsSelfLoop() {
        return true;
    }

    /**
     * Reads signal_mode through the shared option helper; the fallback REAL given here matches the
     * option's declared default, so the two must be changed together.
     */
    public GenericSignalMode signalMode() {
        return CircuitLdGraphNodeOptions.enumOption(this, "signal_mode", GenericSignalMode.class, GenericSignalMode.REAL);
    }

    /**
     * Uses the same pattern for clock_mode, with EVERY_TICK as the fallback that matches its
     * declared default.
     */
    public ClockMode clockMode() {
        return CircuitLdGraphNodeOptions.enumOption(this, "clock_mode", ClockMode.class, ClockMode.EVERY_TICK);
    }
}
