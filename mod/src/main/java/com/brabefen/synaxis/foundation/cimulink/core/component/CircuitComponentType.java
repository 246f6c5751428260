/*
 * Runs a whole circuit definition as a single component. The schema comes from the definition's
 * public ports. createMemory compiles the definition into a runtime held in a
 * CircuitComponentMemory. semantics compiles it again and reads flags, domains and dependencies
 * from the compiled nodes and dependency summary. evaluate and step copy public inputs into the
 * runtime, run it, and copy public outputs back, matching ports to runtime values by the same
 * names.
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
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class CircuitComponentType implements ComponentType {

    public static final ComponentTypeId DEFAULT_ID = ComponentTypeId.of("synaxis:circuit");

    private final ComponentTypeId id;
    private final CircuitCompiler compiler;

    public CircuitComponentType(CircuitCompiler compiler) {
        this(DEFAULT_ID, compiler);
    }

    /**
     * A null id falls back to DEFAULT_ID. A missing compiler is rejected at once, because
     * createMemory and semantics both compile through it.
     */
    public CircuitComponentType(ComponentTypeId id, CircuitCompiler compiler) {
        if (compiler == null) {
            throw new IllegalArgumentException("Circuit component type requires a compiler");
        }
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
        return new ComponentSchema(definition.publicInputs(), definition.publicOutputs());
    }

    @Override
    public ComponentConfig defaultConfig() {
        return new CircuitComponentConfig(CircuitDefinition.empty());
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        // Compiles on every call. The runtime gets the inherited scope, whose owner reference
        // EvalContext.owner resolves to the owner handed down from the enclosing context.
        CompiledCircuit compiled = compiler.compile(config(config).definition());
        return new CircuitComponentMemory(new CircuitRuntime(compiled, ComponentExecutionScope.inherited()));
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        // Compiles separately instead of reusing a memory, so semantics can be queried without
        // creating runtime state.
        CompiledCircuit compiled = compiler.compile(config(config).definition());
        // Maps each public output to the inputs it reads immediately, kept in the definition's
        // output order.
        Map<String, Set<String>> dependencies = new LinkedHashMap<>();
        compiled.definition().publicOutputs().forEach(output -> dependencies.put(
                output.name(),
                compiled.dependencySummary().immediateInputsFor(output.name())
        ));
        // The circuit is combinational if it has any combinationally ordered node or any output
        // reads an input directly. An empty order with every output's input set empty gives false.
        boolean combinational = !compiled.combinationalOrder().isEmpty()
                || dependencies.values().stream().anyMatch(inputs -> !inputs.isEmpty());
        // The temporal and side-effect flags are set if any single compiled node has them.
        boolean temporal = compiled.nodes().values().stream().anyMatch(node -> node.semantics().temporal());
        boolean sideEffect = compiled.nodes().values().stream().anyMatch(node -> node.semantics().sideEffect());
        return new ComponentSemantics(
                combinational,
                temporal,
                sideEffect,
                aggregateDomains(compiled),
                dependencies
        );
    }

    @Override
    public void evaluate(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        CircuitDefinition definition = config(config).definition();
        CircuitRuntime runtime = memory(memory).runtime();
        copyInputs(definition, runtime, in);
        // Runs only the combinational pass, so temporal state stays where the last step left it.
        runtime.evaluateCombinational(ctx);
        copyOutputs(definition, runtime, out);
    }

    @Override
    public void step(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        CircuitDefinition definition = config(config).definition();
        CircuitRuntime runtime = memory(memory).runtime();
        copyInputs(definition, runtime, in);
        // Temporal state advances first, and combinational nodes then rerun, so the outputs copied
        // out reflect the new state within the same call.
        runtime.stepTemporal(ctx);
        runtime.evaluateCombinational(ctx);
        copyOutputs(definition, runtime, out);
    }

    private static void copyInputs(CircuitDefinition definition, CircuitRuntime runtime, SignalReader in) {
        // Each public input is read from the component input port of the same name and written
        // into the runtime before anything is evaluated.
        definition.publicInputs().forEach(input -> runtime.setInput(input.name(), in.read(new InputPort(input.name()))));
    }

    private static void copyOutputs(CircuitDefinition definition, CircuitRuntime runtime, SignalWriter out) {
        definition.publicOutputs().forEach(output -> out.write(new OutputPort(output.name()), runtime.output(output.name())));
    }

    /**
     * Narrows the generic config. Any other config type is rejected, with its class name in the
     * message.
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

    private static Set<ExecutionDomain> aggregateDomains(CompiledCircuit compiled) {
        // Starts from all domains and intersects each node's domains, so the circuit claims only
        // the domains every node supports. For example, nodes allowing {d1, d2} and {d2} leave
        // {d2}. An empty intersection falls back to GAME_TICK, while a circuit with no nodes keeps
        // all domains.
        Set<ExecutionDomain> domains = new LinkedHashSet<>(ComponentSemantics.allDomains());
        compiled.nodes().values().forEach(node -> domains.retainAll(node.semantics().domains()));
        return domains.isEmpty() ? Set.of(ExecutionDomain.GAME_TICK) : domains;
    }

}
