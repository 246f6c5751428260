/*
 * Declares the editor node for a PID controller: the tuning options shown in the inspector and the
 * ports; the control computation itself is not in this class. Port names come from
 * PidControllerComponent constants, so the editor shows exactly those constants' names. Inputs are
 * two doubles (setpoint and measurement) and two booleans (enable and reset). Outputs are the
 * control value, the error and the three term values as doubles, plus a boolean saturation flag.
 * The node implements CircuitLdSelfLoopCapable and answers true.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.NodeAttribute;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandles;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IOptionDefinitionContext;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IPortDefinitionContext;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraph;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphText;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphTypes;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdSelfLoopCapable;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.PidAntiWindupMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.PidControllerComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.PidControllerConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.PidDerivativeMode;

import net.minecraft.network.chat.Component;

@NodeAttribute(
        name = "pid_controller",
        group = "circuit/temporal",
        graphTypes = CircuitLdGraph.class
)
public class PidControllerLdNode extends Node implements CircuitLdSelfLoopCapable {

    public Component getDisplayName() {
        return CircuitLdGraphText.node("pid_controller");
    }

    @Override
    public void onDefineOptions(IOptionDefinitionContext context) {
        super.onDefineOptions(context);
        // With the default gains (kp 1, ki 0, kd 0), only the proportional gain is nonzero on a
        // fresh node.
        context.addOption("kp", TypeHandles.DOUBLE)
                .withDisplayName(CircuitLdGraphText.option("kp"))
                .withDefaultValue(1.0D)
                .build();
        context.addOption("ki", TypeHandles.DOUBLE)
                .withDisplayName(CircuitLdGraphText.option("ki"))
                .withDefaultValue(0.0D)
                .build();
        context.addOption("kd", TypeHandles.DOUBLE)
                .withDisplayName(CircuitLdGraphText.option("kd"))
                .withDefaultValue(0.0D)
                .build();
        // The output bounds default to the symmetric range -1 to 1, the same range the integral
        // bounds below use.
        context.addOption("output_min", TypeHandles.DOUBLE)
                .withDisplayName(CircuitLdGraphText.option("output_min"))
                .withDefaultValue(-1.0D)
                .build();
        context.addOption("output_max", TypeHandles.DOUBLE)
                .withDisplayName(CircuitLdGraphText.option("output_max"))
                .withDefaultValue(1.0D)
                .build();
        // The integral bounds are separate options from the output bounds, so the accumulated term
        // can be limited to a different range than the final output.
        context.addOption("integral_min", TypeHandles.DOUBLE)
                .withDisplayName(CircuitLdGraphText.option("integral_min"))
                .withDefaultValue(-1.0D)
                .build();
        context.addOption("integral_max", TypeHandles.DOUBLE)
                .withDisplayName(CircuitLdGraphText.option("integral_max"))
                .withDefaultValue(1.0D)
                .build();
        // The deadband defaults to 0.0.
        context.addOption("deadband", TypeHandles.DOUBLE)
                .withDisplayName(CircuitLdGraphText.option("deadband"))
                .withDefaultValue(0.0D)
                .build();
        // Both enum options take their defaults from PidControllerConfig constants rather than
        // literals, and unlike the numeric options they set no display name.
        context.addOption("derivative_mode", PidDerivativeMode.class)
                .withDefaultValue(PidControllerConfig.DEFAULT_DERIVATIVE_MODE)
                .build();
        context.addOption("anti_windup", PidAntiWindupMode.class)
                .withDefaultValue(PidControllerConfig.DEFAULT_ANTI_WINDUP_MODE)
                .build();
        // The filter time constant, the output rate limit and the initial integral all default to
        // 0.0. That initial integral lies inside the default integral range of -1 to 1.
        context.addOption("derivative_filter_tau", TypeHandles.DOUBLE)
                .withDisplayName(CircuitLdGraphText.option("derivative_filter_tau"))
                .withDefaultValue(0.0D)
                .build();
        context.addOption("output_rate_limit", TypeHandles.DOUBLE)
                .withDisplayName(CircuitLdGraphText.option("output_rate_limit"))
                .withDefaultValue(0.0D)
                .build();
        context.addOption("initial_integral", TypeHandles.DOUBLE)
                .withDisplayName(CircuitLdGraphText.option("initial_integral"))
                .withDefaultValue(0.0D)
                .build();
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);
        // SETPOINT and MEASUREMENT are always doubles, unlike nodes whose port types follow a
        // signal mode option.
        CircuitLdGraphTypes.addInputPortWithoutEmbedded(
                this,
                PidControllerComponent.SETPOINT.name(),
                TypeHandles.DOUBLE,
                Component.literal(PidControllerComponent.SETPOINT.name())
        );
        CircuitLdGraphTypes.addInputPortWithoutEmbedded(
                this,
                PidControllerComponent.MEASUREMENT.name(),
                TypeHandles.DOUBLE,
                Component.literal(PidControllerComponent.MEASUREMENT.name())
        );
        // ENABLE and RESET are the two boolean inputs; they are registered after the two double
        // inputs.
        CircuitLdGraphTypes.addInputPortWithoutEmbedded(
                this,
                PidControllerComponent.ENABLE.name(),
                TypeHandles.BOOL,
                Component.literal(PidControllerComponent.ENABLE.name())
        );
        CircuitLdGraphTypes.addInputPortWithoutEmbedded(
                this,
                PidControllerComponent.RESET.name(),
                TypeHandles.BOOL,
                Component.literal(PidControllerComponent.RESET.name())
        );
        // The outputs are declared in the order OUT, ERROR, P, I, D, SATURATED; all except
        // SATURATED are doubles.
        context.addOutputPort(PidControllerComponent.OUT.name(), TypeHandles.DOUBLE)
                .withDisplayName(Component.literal(PidControllerComponent.OUT.name()))
                .build();
        context.addOutputPort(PidControllerComponent.ERROR.name(), TypeHandles.DOUBLE)
                .withDisplayName(Component.literal(PidControllerComponent.ERROR.name()))
                .build();
        context.addOutputPort(PidControllerComponent.P.name(), TypeHandles.DOUBLE)
                .withDisplayName(Component.literal(PidControllerComponent.P.name()))
                .build();
        context.addOutputPort(PidControllerComponent.I.name(), TypeHandles.DOUBLE)
                .withDisplayName(Component.literal(PidControllerComponent.I.name()))
                .build();
        context.addOutputPort(PidControllerComponent.D.name(), TypeHandles.DOUBLE)
                .withDisplayName(Component.literal(PidControllerComponent.D.name()))
                .build();
        context.addOutputPort(PidControllerComponent.SATURATED.name(), TypeHandles.BOOL)
                .withDisplayName(Component.literal(PidControllerComponent.SATURATED.name()))
                .build();
    }

    /**
     * Returning true through CircuitLdSelfLoopCapable marks this node as one whose output may be
     * connected back to one of its own inputs.
     */
    @Override
    public boolean allowsSelfLoop() {
        return true;
    }
}
