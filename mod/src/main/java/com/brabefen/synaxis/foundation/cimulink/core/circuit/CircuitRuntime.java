/*
 * Holds the live signal values of one compiled circuit and runs its nodes. Writes to public inputs
 * and node outputs go into a shared value map, and any change marks the combinational nodes that
 * read that signal as dirty. evaluateCombinational then reruns, in compiled order, only dirty
 * nodes plus those with an input-free output. stepTemporal snapshots every temporal node's inputs
 * before any of them steps, and tick runs combinational, then temporal, then combinational again.
 * Each node keeps its own memory and execution scope for the life of the runtime.
 */
package com.brabefen.synaxis.foundation.cimulink.core.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentExecutionScope;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.signal.InputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.OutputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalWriter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class CircuitRuntime {
    private final CompiledCircuit compiled;
    /**
     * Memory and scope for each node, created once during construction.
     */
    private final Map<NodeId, NodeRuntime> nodeRuntimes = new LinkedHashMap<>();
    /**
     * Current value of each public input, public output and node output, seeded with the port
     * defaults; a missing key falls back to defaultFor.
     */
    private final Map<PortRef, SignalValue> values = new LinkedHashMap<>();
    /**
     * Maps a signal source to the combinational nodes whose dependency inputs are linked to it;
     * markSignalChanged uses it to schedule reevaluation.
     */
    private final Map<PortRef, List<NodeId>> combinationalConsumers = new LinkedHashMap<>();
    /**
     * Combinational nodes that run on every pass, not only when dirty.
     */
    private final Set<NodeId> alwaysEvaluateCombinational = new LinkedHashSet<>();
    /**
     * Combinational nodes waiting to be evaluated. It starts with all of them, so the first pass
     * evaluates everything, and it is emptied at the end of each pass.
     */
    private final Set<NodeId> pendingDirtyNodes = new LinkedHashSet<>();

    public CircuitRuntime(CompiledCircuit compiled) {
        this(compiled, Map.of(), ComponentExecutionScope.none());
    }

    public CircuitRuntime(CompiledCircuit compiled, ComponentExecutionScope defaultScope) {
        this(compiled, Map.of(), defaultScope);
    }

    public CircuitRuntime(
        CompiledCircuit compiled,
        Map<NodeId, ComponentExecutionScope> scopes) {
        this(compiled, scopes, ComponentExecutionScope.none());
    }

    /**
     * Rejects circuits with compile errors. The setup order matters: default values come first,
     * then per-node memory, then the dependency index that seeds the dirty set.
     */
    private CircuitRuntime(
        CompiledCircuit compiled,
        Map<NodeId, ComponentExecutionScope> scopes,
        ComponentExecutionScope defaultScope) {
        if (compiled.hasErrors()) {
            throw new IllegalArgumentException("Cannot create runtime for circuit with compile errors");
        }
        this.compiled = compiled;
        initializeValues();
        initializeNodeRuntimes(scopes, defaultScope);
        initializeCombinationalDependencies();
    }

    public CompiledCircuit compiled() {
        return compiled;
    }

    /**
     * Returns an unmodifiable copy, so later writes do not show through.
     */
    public Map<PortRef, SignalValue> signalSnapshot() {
        return Map.copyOf(values);
    }

    public Optional<ComponentMemory> memory(NodeId nodeId) {
        var runtime = nodeRuntimes.get(nodeId);
        return runtime == null ? Optional.empty() : Optional.of(runtime.memory());
    }

    /**
     * Present only when the node's memory is a CircuitComponentMemory, in which case it returns
     * the runtime that memory holds.
     */
    public Optional<CircuitRuntime> nestedRuntime(NodeId nodeId) {
        return memory(nodeId)
            .filter(CircuitComponentMemory.class::isInstance)
            .map(CircuitComponentMemory.class::cast)
            .map(CircuitComponentMemory::runtime);
    }

    /**
     * Returns empty for a null or undeclared name; otherwise returns the stored value or the port
     * default.
     */
    public Optional<SignalValue> publicInputValue(String name) {
        if (name == null || compiled.definition().publicInputs().stream().noneMatch(port -> port.name().equals(name)))
            return Optional.empty();
        return Optional.of(input(name));
    }

    public Optional<SignalValue> publicOutputValue(String name) {
        if (name == null || compiled.definition().publicOutputs().stream().noneMatch(port -> port.name().equals(name)))
            return Optional.empty();
        return Optional.of(output(name));
    }

    /**
     * Resolves a node input through its incoming link; an unlinked input reports its port default.
     */
    public Optional<SignalValue> nodeInputValue(NodeId nodeId, String port) {
        if (nodeId == null || port == null) return Optional.empty();
        NodeExecution node = compiled.nodes().get(nodeId);
        if (node == null || !node.schema().hasInput(port)) return Optional.empty();
        PortDef input = node.schema().input(port);
        PortRef source = compiled.incomingLinks().get(PortRef.of(nodeId, port));
        return Optional.of(source == null ? input.defaultValue() : readSource(source));
    }

    public Optional<SignalValue> nodeOutputValue(NodeId nodeId, String port) {
        if (nodeId == null || port == null) return Optional.empty();
        NodeExecution node = compiled.nodes().get(nodeId);
        if (node == null || !node.schema().hasOutput(port)) return Optional.empty();
        return Optional.of(readSource(PortRef.of(nodeId, port)));
    }

    /**
     * Throws if the port type rejects the value. Only a value that differs from the previous one
     * by equals marks consumers dirty, so writing the same value again triggers no reevaluation.
     */
    public void setInput(String name, SignalValue value) {
        PortDef input = compiled.definition().publicInput(name);
        if (!input.type().accepts(value)) {
            throw new IllegalArgumentException("Value for public input " + name + " does not match " + input.type().kind());
        }
        PortRef ref = PortRef.publicInput(name);
        SignalValue previous = values.put(ref, value);
        if (!Objects.equals(previous, value)) {
            markSignalChanged(ref);
        }
    }

    public SignalValue input(String name) {
        return values.getOrDefault(PortRef.publicInput(name), compiled.definition().publicInput(name).defaultValue());
    }

    /**
     * Reflects whatever source is linked to the public output, or its default when the output is
     * unlinked, rather than the value seeded for it in the map.
     */
    public SignalValue output(String name) {
        PortDef output = compiled.definition().publicOutput(name);
        PortRef source = compiled.incomingLinks().get(PortRef.publicOutput(name));
        if (source == null) {
            return output.defaultValue();
        }
        return readSource(source);
    }

    /**
     * Walks the nodes in compiled combinational order and skips those that are neither
     * always-evaluated nor dirty. Outputs written during a pass can mark later nodes dirty within
     * the same pass, so a change propagates downstream in one walk. A node that is marked again
     * after its turn is dropped by the final clear.
     */
    public void evaluateCombinational(EvalContext ctx) {
        for (NodeExecution node : compiled.combinationalOrder()) {
            NodeId id = node.node().id();
            if (!alwaysEvaluateCombinational.contains(id) && !pendingDirtyNodes.contains(id)) {
                continue;
            }
            // Removed before evaluation; if the node is marked again while it runs, the mark is
            // discarded at the end of the pass.
            pendingDirtyNodes.remove(id);
            NodeRuntime runtime = nodeRuntime(node);
            node.type().evaluate(
                ctx.withScope(runtime.scope()),
                node.node().config(),
                runtime.memory(),
                new NodeReader(node),
                new NodeWriter(node)
            );
        }
        pendingDirtyNodes.clear();
    }

    /**
     * Inputs for all temporal nodes are captured before any node steps, so a temporal node that
     * reads another's output sees the value from before this step. Outputs still go through
     * NodeWriter and dirty their combinational consumers.
     */
    public void stepTemporal(EvalContext ctx) {
        TemporalInputFrame inputFrame = captureTemporalInputFrame();
        for (NodeExecution node : compiled.temporalOrder()) {
            NodeRuntime runtime = nodeRuntime(node);
            node.type().step(
                ctx.withScope(runtime.scope()),
                node.node().config(),
                runtime.memory(),
                new SnapshotNodeReader(node, inputFrame),
                new NodeWriter(node)
            );
        }
    }

    /**
     * The first pass settles combinational logic on the current inputs, the temporal nodes then
     * advance on those values, and the second pass propagates their new outputs.
     */
    public void tick(EvalContext ctx) {
        evaluateCombinational(ctx);
        stepTemporal(ctx);
        evaluateCombinational(ctx);
    }

    /**
     * Seeds every known output signal with its port default; node input values are never stored,
     * because they are read through links.
     */
    private void initializeValues() {
        compiled.definition().publicInputs().forEach(port -> values.put(PortRef.publicInput(port.name()), port.defaultValue()));
        compiled.definition().publicOutputs().forEach(port -> values.put(PortRef.publicOutput(port.name()), port.defaultValue()));
        compiled.nodes().values().forEach(node -> node.schema().outputs().forEach(port ->
            values.put(PortRef.of(node.node().id(), port.name()), port.defaultValue())
        ));
    }

    private void initializeNodeRuntimes(
        Map<NodeId, ComponentExecutionScope> scopes,
        ComponentExecutionScope defaultScope) {
        // A null argument is treated as no per-node overrides or as the none() scope.
        Map<NodeId, ComponentExecutionScope> safeScopes = scopes == null ? Map.of() : scopes;
        ComponentExecutionScope safeDefaultScope = defaultScope == null ? ComponentExecutionScope.none() : defaultScope;
        compiled.nodes().values().forEach(node -> {
            NodeId id = node.node().id();
            // An explicit scope for the node wins; otherwise the node gets a child of the default
            // scope, named by its id.
            ComponentExecutionScope scope = safeScopes.getOrDefault(id, safeDefaultScope.child(id.value()));
            nodeRuntimes.put(id, new NodeRuntime(
                node,
                node.type().createMemory(node.node().config()),
                scope
            ));
        });
    }

    private void initializeCombinationalDependencies() {
        compiled.combinationalOrder().forEach(node -> {
            // Every combinational node starts dirty.
            pendingDirtyNodes.add(node.node().id());
            // Nodes with an output that depends on no input are evaluated on every pass
            boolean sourceLike = node.semantics().immediateDependencies().isEmpty()
                || node.semantics().immediateDependencies().values().stream().anyMatch(Set::isEmpty);
            if (sourceLike) {
                alwaysEvaluateCombinational.add(node.node().id());
            }

            // Collects every input that some output depends on immediately; for example,
            // dependencies {out1:[a], out2:[a,b]} give {a, b}. Only these inputs register the node
            // as a consumer, so a change on any other input never dirties it.
            Set<String> dependencyInputs = new LinkedHashSet<>();
            node.semantics().immediateDependencies().values().forEach(dependencyInputs::addAll);
            for (String inputName : dependencyInputs) {
                PortRef inputRef = PortRef.of(node.node().id(), inputName);
                PortRef source = compiled.incomingLinks().get(inputRef);
                // An unlinked input reads a fixed default and can never change, so it has no
                // source to watch.
                if (source == null) {
                    continue;
                }
                combinationalConsumers
                    .computeIfAbsent(source, $ -> new ArrayList<>())
                    .add(node.node().id());
            }
        });
    }

    /**
     * Only combinational consumers are tracked; temporal nodes read their inputs at step time
     * regardless of changes.
     */
    private void markSignalChanged(PortRef source) {
        for (NodeId consumer : combinationalConsumers.getOrDefault(source, List.of())) {
            pendingDirtyNodes.add(consumer);
        }
    }

    /**
     * Reads every input of every temporal node through its link now, before any temporal node
     * writes.
     */
    private TemporalInputFrame captureTemporalInputFrame() {
        Map<PortRef, SignalValue> inputs = new LinkedHashMap<>();
        for (NodeExecution node : compiled.temporalOrder()) {
            for (PortDef input : node.schema().inputs()) {
                inputs.put(PortRef.of(node.node().id(), input.name()), readNodeInput(node, input));
            }
        }
        return new TemporalInputFrame(inputs);
    }

    private SignalValue readNodeInput(NodeExecution node, PortDef input) {
        PortRef source = compiled.incomingLinks().get(PortRef.of(node.node().id(), input.name()));
        return source == null ? input.defaultValue() : readSource(source);
    }

    /**
     * Falls back to the declared default of the source port when no value is stored.
     */
    private SignalValue readSource(PortRef source) {
        return values.getOrDefault(source, defaultFor(source));
    }

    /**
     * Public ports resolve by name; any other ref must name a compiled node, or this throws.
     */
    private SignalValue defaultFor(PortRef ref) {
        if (ref.isPublicInput()) {
            return compiled.definition().publicInput(ref.port()).defaultValue();
        }
        if (ref.isPublicOutput()) {
            return compiled.definition().publicOutput(ref.port()).defaultValue();
        }
        NodeExecution node = compiled.nodes().get(ref.node());
        if (node == null) {
            throw new IllegalArgumentException("Unknown signal source: " + ref);
        }
        return node.schema().output(ref.port()).defaultValue();
    }

    /**
     * initializeNodeRuntimes creates an entry for every compiled node, so a lookup miss throws
     * rather than returning null.
     */
    private NodeRuntime nodeRuntime(NodeExecution node) {
        NodeRuntime runtime = nodeRuntimes.get(node.node().id());
        if (runtime == null) {
            throw new IllegalStateException("Missing runtime state for node " + node.node().id());
        }
        return runtime;
    }

    /**
     * A live reader: each read resolves through the current values, so a combinational node sees
     * outputs written earlier in the same pass.
     */
    private final class NodeReader implements SignalReader {
        private final NodeExecution node;

        private NodeReader(NodeExecution node) {
            this.node = node;
        }

        @Override
        public SignalValue read(InputPort port) {
            PortDef input = node.schema().input(port.name());
            return readNodeInput(node, input);
        }
    }

    /**
     * Reads from the frame captured at the start of stepTemporal; an input missing from the frame
     * throws.
     */
    private final class SnapshotNodeReader implements SignalReader {
        private final NodeExecution node;
        private final TemporalInputFrame frame;

        private SnapshotNodeReader(NodeExecution node, TemporalInputFrame frame) {
            this.node = node;
            this.frame = frame;
        }

        @Override
        public SignalValue read(InputPort port) {
            PortDef input = node.schema().input(port.name());
            return frame.read(PortRef.of(node.node().id(), input.name()));
        }
    }

    /**
     * Used in both phases: it checks the value against the output port type, stores it, and
     * dirties consumers only when the value actually changes.
     */
    private final class NodeWriter implements SignalWriter {
        private final NodeExecution node;

        private NodeWriter(NodeExecution node) {
            this.node = node;
        }

        @Override
        public void write(OutputPort port, SignalValue value) {
            PortDef output = node.schema().output(port.name());
            SignalType type = output.type();
            if (!type.accepts(value)) {
                throw new IllegalArgumentException("Value for " + node.node().id() + "." + port.name() + " does not match " + type.kind());
            }
            PortRef ref = PortRef.of(node.node().id(), port.name());
            SignalValue previous = values.put(ref, value);
            if (!Objects.equals(previous, value)) {
                markSignalChanged(ref);
            }
        }
    }

    /**
     * Per-node state kept for the life of the runtime; the memory is built once from the node
     * config and reused on every evaluate and step.
     */
    private record NodeRuntime(
        NodeExecution execution,
        ComponentMemory memory,
        ComponentExecutionScope scope) {
    }
}
