/*
 * Runs one compiled circuit, keeping the current value of every source port and one memory object
 * per node. Values written through setInput or NodeWriter are stored, and when a value actually
 * changes, the combinational nodes that read that port are marked dirty. evaluateCombinational
 * runs only dirty and always-run nodes, in compiled order; stepTemporal runs every temporal node,
 * and tick chains the two. Nodes read their inputs through NodeReader, which follows each input's
 * incoming link or falls back to the port's default.
 */
package com.brabefen.synaxis.foundation.cimulink.core.circuit;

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
     * One memory per node, created from its config at construction and passed to every evaluate
     * and step call for that node.
     */
    private final Map<NodeId, ComponentMemory> memories = new LinkedHashMap<>();
    private final Map<PortRef, SignalValue> values = new LinkedHashMap<>();
    /**
     * For each source port, the combinational nodes whose dependency inputs are linked from it. A
     * node appears twice if two of its inputs share a source, which does no harm because dirty
     * marks go into a set.
     */
    private final Map<PortRef, List<NodeId>> combinationalConsumers = new LinkedHashMap<>();
    private final Set<NodeId> alwaysEvaluateCombinational = new LinkedHashSet<>();
    /**
     * Combinational nodes whose inputs changed since their last run. It is filled with every
     * combinational node at construction, so the first pass runs them all.
     */
    private final Set<NodeId> pendingDirtyNodes = new LinkedHashSet<>();

    public CircuitRuntime(CompiledCircuit compiled) {
        if (compiled.hasErrors()) {
            throw new IllegalArgumentException("Cannot create runtime for circuit with compile errors");
        }
        this.compiled = compiled;
        initializeValues();
        initializeMemories();
        initializeCombinationalDependencies();
    }

    public CompiledCircuit compiled() {
        return compiled;
    }

    public Map<PortRef, SignalValue> signalSnapshot() {
        return Map.copyOf(values);
    }

    public Optional<ComponentMemory> memory(NodeId nodeId) {
        return Optional.ofNullable(memories.get(nodeId));
    }

    /**
     * Unknown names throw through publicInput. Storing the value that is already there marks
     * nothing, so an unchanged input causes no re-evaluation.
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
     * Reads the source linked to the public output, not the value stored under the output's own
     * ref; with no link, the declared default is returned.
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
     * Because nodes run in compiled order, a write that marks a node further down the list is
     * picked up in the same pass. Marks still present after the loop are discarded.
     */
    public void evaluateCombinational(EvalContext ctx) {
        for (NodeExecution node : compiled.combinationalOrder()) {
            NodeId id = node.node().id();
            if (alwaysEvaluateCombinational.contains(id) || pendingDirtyNodes.contains(id)) {
                pendingDirtyNodes.remove(id);
                node.type().evaluate(
                    ctx,
                    node.node().config(),
                    memories.get(node.node().id()),
                    new NodeReader(node),
                    new NodeWriter(node)
                );
            }
        }
        pendingDirtyNodes.clear();
    }

    /**
     * Steps every temporal node on each call, with no dirty check.
     */
    public void stepTemporal(EvalContext ctx) {
        for (NodeExecution node : compiled.temporalOrder()) {
            node.type().step(
                ctx,
                node.node().config(),
                memories.get(node.node().id()),
                new NodeReader(node),
                new NodeWriter(node)
            );
        }
    }

    /**
     * The first pass brings combinational outputs up to date for the temporal step to read. The
     * step may write outputs that mark consumers dirty, and the second pass propagates those
     * changes within the same tick.
     */
    public void tick(EvalContext ctx) {
        evaluateCombinational(ctx);
        stepTemporal(ctx);
        evaluateCombinational(ctx);
    }

    /**
     * Seeds every source port with its declared default, so reads normally find a stored value.
     */
    private void initializeValues() {
        compiled.definition().publicInputs().forEach(port -> values.put(PortRef.publicInput(port.name()), port.defaultValue()));
        compiled.definition().publicOutputs().forEach(port -> values.put(PortRef.publicOutput(port.name()), port.defaultValue()));
        compiled.nodes().values().forEach(node -> node.schema().outputs().forEach(port ->
            values.put(PortRef.of(node.node().id(), port.name()), port.defaultValue())));
    }

    private void initializeMemories() {
        compiled.nodes().values().forEach(node -> memories.put(
            node.node().id(),
            node.type().createMemory(node.node().config())
        ));
    }

    /**
     * Consumers come only from inputs named in immediateDependencies. For example, a node add with
     * dependencies {sum=[a, b]} and input a linked from $inputs.x yields $inputs.x -> [add], so a
     * later change to x marks add dirty. Unlinked inputs add no entry because they only read their
     * default.
     */
    private void initializeCombinationalDependencies() {
        compiled.combinationalOrder().forEach(node -> {
            pendingDirtyNodes.add(node.node().id());
            // Nodes with an output that depends on no input are re-evaluated on every pass
            boolean sourceLike = node.semantics().immediateDependencies().isEmpty()
                || node.semantics().immediateDependencies().values().stream().anyMatch(Set::isEmpty);
            // An empty dependency map also counts, so a node that declares no dependencies at all
            // runs on every pass.
            if (sourceLike) {
                alwaysEvaluateCombinational.add(node.node().id());
            }
            Set<String> dependencyInputs = new LinkedHashSet<>();
            node.semantics().immediateDependencies().values().forEach(dependencyInputs::addAll);
            for (String inputName : dependencyInputs) {
                PortRef inputRef = PortRef.of(node.node().id(), inputName);
                PortRef source = compiled.incomingLinks().get(inputRef);
                if (source == null) {
                    continue;
                }
                combinationalConsumers.computeIfAbsent(source, $ -> new ArrayList<>()).add(node.node().id());
            }
        });
    }

    /**
     * Marks only combinational consumers; temporal nodes are stepped regardless.
     */
    private void markSignalChanged(PortRef source) {
        for (NodeId consumer : combinationalConsumers.getOrDefault(source, List.of())) {
            pendingDirtyNodes.add(consumer);
        }
    }

    private SignalValue readSource(PortRef source) {
        return values.getOrDefault(source, defaultFor(source));
    }

    /**
     * Picks the default by kind of reference: boundary refs use the public port definitions, node
     * refs use the schema output. An unknown node id throws.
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
     * Created fresh for each evaluate or step call and bound to one node, so port names resolve
     * against that node's schema and links.
     */
    private final class NodeReader implements SignalReader {
        private final NodeExecution node;

        private NodeReader(NodeExecution node) {
            this.node = node;
        }

        @Override
        public SignalValue read(InputPort port) {
            PortDef input = node.schema().input(port.name());
            PortRef source = compiled.incomingLinks().get(PortRef.of(node.node().id(), port.name()));
            // An unconnected input reads its own declared default, not a source's.
            return source == null ? input.defaultValue() : readSource(source);
        }
    }

    /**
     * Checks each write against the schema output's type before storing it. A changed value marks
     * consumers dirty, which is how one node's output reaches later nodes in the same pass.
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
}
