/*
 * Exposes a PID controller as a component type with four inputs and six outputs, while all control
 * math lives in PidControllerMemory. Both evaluate and step read the same inputs and the context
 * time step, pass them to the instance's memory, and write the returned PidStepResult to the six
 * outputs. evaluate goes through preview, which leaves the memory unchanged, and step commits the
 * computed state. A config that is not a PidControllerConfig falls back to the defaults, but a
 * memory of any other type is rejected with an exception.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSemantics;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.signal.InputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.OutputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalWriter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PidControllerComponent implements ComponentType {
    public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:pid_controller");

    public static final InputPort SETPOINT = new InputPort("setpoint");
    public static final InputPort MEASUREMENT = new InputPort("measurement");
    public static final InputPort ENABLE = new InputPort("enable");
    public static final InputPort RESET = new InputPort("reset");

    public static final OutputPort OUT = new OutputPort("out");
    public static final OutputPort ERROR = new OutputPort("error");
    public static final OutputPort P = new OutputPort("p");
    public static final OutputPort I = new OutputPort("i");
    public static final OutputPort D = new OutputPort("d");
    public static final OutputPort SATURATED = new OutputPort("saturated");

    /**
     * ENABLE and RESET carry default values true and false, so at their defaults the controller
     * runs and is not reset; SETPOINT and MEASUREMENT carry no default here.
     */
    private static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(
                    PortDef.input(SETPOINT.name(), SignalType.REAL),
                    PortDef.input(MEASUREMENT.name(), SignalType.REAL),
                    PortDef.input(ENABLE.name(), SignalType.BOOLEAN, new SignalValue.Bool(true)),
                    PortDef.input(RESET.name(), SignalType.BOOLEAN, new SignalValue.Bool(false))
            ),
            List.of(
                    PortDef.output(OUT.name(), SignalType.REAL),
                    PortDef.output(ERROR.name(), SignalType.REAL),
                    PortDef.output(P.name(), SignalType.REAL),
                    PortDef.output(I.name(), SignalType.REAL),
                    PortDef.output(D.name(), SignalType.REAL),
                    PortDef.output(SATURATED.name(), SignalType.BOOLEAN)
            )
    );

    @Override
    public ComponentTypeId id() {
        return ID;
    }

    @Override
    public ComponentSchema schema(ComponentConfig config) {
        return SCHEMA;
    }

    @Override
    public ComponentConfig defaultConfig() {
        return PidControllerConfig.DEFAULT;
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        // The config constructor has already clamped initialIntegral into the integral bounds; a
        // foreign or null config seeds the memory with the default of 0.
        return new PidControllerMemory(config(config).initialIntegral());
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        Set<String> allInputs = Set.of(SETPOINT.name(), MEASUREMENT.name(), ENABLE.name(), RESET.name());
        Set<String> errorInputs = Set.of(SETPOINT.name(), MEASUREMENT.name());
        // Output-to-input map handed to the framework; the LinkedHashMap keeps the entries in the
        // same order as the schema's outputs.
        Map<String, Set<String>> dependencies = new LinkedHashMap<>();
        dependencies.put(OUT.name(), allInputs);
        dependencies.put(ERROR.name(), errorInputs);
        dependencies.put(P.name(), errorInputs);
        dependencies.put(I.name(), allInputs);
        dependencies.put(D.name(), allInputs);
        dependencies.put(SATURATED.name(), allInputs);
        return ComponentSemantics.hybrid(SCHEMA, dependencies);
    }

    @Override
    public void evaluate(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        // preview runs the full computation but discards the next state, so repeated evaluations
        // within a tick return the same values and never accumulate integral or move the stored
        // output.
        writeResult(out, memory(memory).preview(
                config(config),
                in.real(SETPOINT),
                in.real(MEASUREMENT),
                in.bool(ENABLE),
                in.bool(RESET),
                ctx.timeStep()));
    }

    @Override
    public void step(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        // step commits the integral, previous error and measurement, filtered derivative and
        // limited output, so calling it twice with unchanged inputs advances the controller twice.
        writeResult(out, memory(memory).step(
                config(config),
                in.real(SETPOINT),
                in.real(MEASUREMENT),
                in.bool(ENABLE),
                in.bool(RESET),
                ctx.timeStep()));
    }

    private static void writeResult(SignalWriter out, PidStepResult result) {
        out.real(OUT, result.output());
        out.real(ERROR, result.error());
        out.real(P, result.proportional());
        out.real(I, result.integral());
        out.real(D, result.derivative());
        out.bool(SATURATED, result.saturated());
    }

    private static PidControllerConfig config(ComponentConfig config) {
        // instanceof is false for null, so a null config also maps to DEFAULT.
        return config instanceof PidControllerConfig pid ? pid : PidControllerConfig.DEFAULT;
    }

    private static PidControllerMemory memory(ComponentMemory memory) {
        // Any other memory implementation fails with IllegalArgumentException naming its actual
        // class.
        if (memory instanceof PidControllerMemory pidMemory) {
            return pidMemory;
        }
        throw new IllegalArgumentException("Expected PidControllerMemory, got " + memory.getClass().getSimpleName());
    }
}
