/*
 * Defines the circuit-graph flip-flop node in the temporal group, with options for flip-flop mode,
 * clock mode and initial value. Its ports are the component's VALUE input, an extra CLK input only
 * in rising-edge clock mode, and an OUT output. All ports are boolean and named after
 * FlipFlopComponent's port constants. It also answers true to the self-loop capability and exposes
 * typed getters for its two enum options.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.NodeAttribute;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandles;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IOptionDefinitionContext;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IPortDefinitionContext;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraph;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphNodeOptions;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphText;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphTypes;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdSelfLoopCapable;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ClockMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlipFlopComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlipFlopMode;

import net.minecraft.network.chat.Component;

@NodeAttribute(name = "flip_flop", group = "circuit/temporal", graphTypes = CircuitLdGraph.class)
public class FlipFlopLdNode extends Node implements CircuitLdSelfLoopCapable {

    public Component getDisplayName() {
        return CircuitLdGraphText.node("flip_flop");
    }

    @Override
    public void onDefineOptions(IOptionDefinitionContext context) {
        super.onDefineOptions(context);
        context.addOption("flip_flop_mode", FlipFlopMode.class)
            .withDefaultValue(FlipFlopMode.D)
            .build();
        context.addOption("clock_mode", ClockMode.class)
            .withDefaultValue(ClockMode.EVERY_TICK)
            .build();
        // This class stores the option but defines no getter or port that reads it.
        context.addOption("initial_value", TypeHandles.BOOL)
            .withDisplayName(CircuitLdGraphText.option("initial"))
            .withDefaultValue(false)
            .build();
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);
        CircuitLdGraphTypes.addInputPortWithoutEmbedded(this, FlipFlopComponent.VALUE.name(), TypeHandles.BOOL, Component.literal(FlipFlopComponent.VALUE.name()));
        // The port set depends on the clock_mode option read at definition time. RISING_EDGE gives
        // VALUE, CLK and OUT, while the default EVERY_TICK, or any other mode, gives only VALUE
        // and OUT.
        if (clockMode() == ClockMode.RISING_EDGE) {
            CircuitLdGraphTypes.addInputPortWithoutEmbedded(this, FlipFlopComponent.CLK.name(), TypeHandles.BOOL, Component.literal(FlipFlopComponent.CLK.name()));
        }
        context.addOutputPort(FlipFlopComponent.OUT.name(), TypeHandles.BOOL)
            .withDisplayName(Component.literal(FlipFlopComponent.OUT.name()))
            .build();
    }

    @Override
    public boolean allowsSelfLoop() {
        return true;
    }

    public FlipFlopMode flipFlopMode() {
        // Passes D as the fallback, which matches the option's declared default.
        return CircuitLdGraphNodeOptions.enumOption(this, "flip_flop_mode", FlipFlopMode.class, FlipFlopMode.D);
    }

    public ClockMode clockMode() {
        // Passes EVERY_TICK as the fallback, matching the option's default. onDefinePorts calls
        // this to decide whether the CLK port exists.
        return CircuitLdGraphNodeOptions.enumOption(this, "clock_mode", ClockMode.class, ClockMode.EVERY_TICK);
    }

}
