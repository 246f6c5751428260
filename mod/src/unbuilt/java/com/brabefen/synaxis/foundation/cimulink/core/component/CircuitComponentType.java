/*
 * Turns a circuit definition into a component type. The config's definition supplies the public
 * ports for the schema. createMemory compiles the definition and wraps a new CircuitRuntime, so
 * each instance holds its own runtime state. semantics compiles the definition again and derives
 * flags and per-output input dependencies from the compiled circuit. evaluate and step copy public
 * inputs into the runtime, run it, and copy public outputs back out. Both require the config and
 * memory to be the circuit-specific classes.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitCompiler;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitRuntime;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CompiledCircuit;
import com.brabefen.synaxis.foundation.cimulink.core.signal.InputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.OutputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalWriter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class CircuitComponentType implements ComponentType {
    public static final ComponentTypeId DEFAULT_ID = ComponentTypeId.of("synaxis:circuit");

    private final ComponentTypeId id;
    private final CircuitCompiler compiler;

    public CircuitComponentType(CircuitCompiler compiler) {
        this(DEFAULT_ID, compiler);
    }

    public CircuitComponentType(ComponentTypeId id, CircuitCompiler compiler) {
        if (compiler == null) {
            throw new IllegalArgumentException("Circuit component type requires a compiler");
        }
        // A null id falls back to DEFAULT_ID, while a null compiler is rejected up front because
        // createMemory and semantics both call it.
        this.id = id == null ? DEFAULT_ID : id;
        this.compiler = compiler;
    }

    @Override
    public ComponentTypeId id() {
        return id;
    }

    @Override
    public ComponentSchema schema(ComponentConfig config) {
        CircuitDefinition definition = config(config).definition();
        // Public inputs and outputs go straight to ComponentSchema, which rejects a shared name or
        // a port of the wrong direction.
        return new ComponentSchema(definition.publicInputs(), definition.publicOutputs());
    }

    @Override
    public ComponentConfig defaultConfig() {
        return new CircuitComponentConfig(CircuitDefinition.empty());
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        CompiledCircuit compiled = compiler.compile(config(config).definition());
        return new CircuitComponentMemory(new CircuitRuntime(compiled));
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        // The definition is compiled afresh on each call, as no instance memory is passed in.
        CompiledCircuit compiled = compiler.compile(config(config).definition());
        Map<String, Set<String>> dependencies = new LinkedHashMap<>();
        // Each public output maps to the circuit inputs it reads within one evaluation, taken from
        // the compiled dependency summary.
        compiled.definition().publicOutputs().forEach(output ->
                dependencies.put(output.name(), compiled.dependencySummary().immediateInputsFor(output.name())));
        // Combinational and temporal are set only when the compiled circuit has steps in that
        // order; side effects are reported as none, and every execution domain is allowed.
        return new ComponentSemantics(
                !compiled.combinationalOrder().isEmpty(),
                !compiled.temporalOrder().isEmpty(),
                false,
                ComponentSemantics.allDomains(),
                dependencies
        );
    }

    @Override
    public void evaluate(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in,
                         SignalWriter out) {
        CircuitDefinition definition = config(config).definition();
        CircuitRuntime runtime = memory(memory).runtime();
        // Inputs go in before the combinational pass and outputs are read after it, so the writer
        // sees values computed from this call's inputs.
        copyInputs(definition, runtime, in);
        runtime.evaluateCombinational(ctx);
        copyOutputs(definition, runtime, out);
    }

    @Override
    public void step(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in,
                     SignalWriter out) {
        CircuitDefinition definition = config(config).definition();
        CircuitRuntime runtime = memory(memory).runtime();
        copyInputs(definition, runtime, in);
        // The temporal step runs before the combinational pass so outputs reflect the state just
        // advanced; inputs are copied first so both phases see this call's values.
        runtime.stepTemporal(ctx);
        runtime.evaluateCombinational(ctx);
        copyOutputs(definition, runtime, out);
    }

    private static void copyInputs(CircuitDefinition definition, CircuitRuntime runtime, SignalReader in) {
        // Each public input is read from the reader port of the same name, so ports are matched by
        // name only.
        definition.publicInputs().forEach(input -> runtime.setInput(input.name(), in.read(new InputPort(input.name()))));
    }

    private static void copyOutputs(CircuitDefinition definition, CircuitRuntime runtime, SignalWriter out) {
        definition.publicOutputs().forEach(output -> out.write(new OutputPort(output.name()), runtime.output(output.name())));
    }

    /**
     * Any other config class throws IllegalArgumentException; null throws too, from the getClass
     * call.
     */
    private static CircuitComponentConfig config(ComponentConfig config) {
        if (config instanceof CircuitComponentConfig circuitConfig) {
            return circuitConfig;
        }
        throw new IllegalArgumentException("Expected CircuitComponentConfig, got " + config.getClass().getSimpleName());
    }

    private static CircuitComponentMemory memory(ComponentMemory memory) {
        if (memory instanceof CircuitComponentMemory circuitMemory) {
            return circuitMemory;
        }
        throw new IllegalArgumentException("Expected CircuitComponentMemory, got " + memory.getClass().getSimpleName());
    }
}
