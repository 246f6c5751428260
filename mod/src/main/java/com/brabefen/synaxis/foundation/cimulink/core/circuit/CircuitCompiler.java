/*
 * Turns a circuit definition into an execution plan. Nodes are resolved against the component
 * registry. Links are type-checked and indexed by target port. Combinational nodes are ordered so
 * each runs after the nodes that feed it, and each public output gets the set of public inputs it
 * depends on. Every stage adds problems to one shared diagnostics list instead of throwing, so
 * later stages run on whatever earlier stages accepted. The stage order matters: link checks look
 * up node schemas built by compileNodes, and the dependency summary relies on the sorted order.
 */
package com.brabefen.synaxis.foundation.cimulink.core.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentRegistry;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSemantics;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CircuitCompiler {
    private final ComponentRegistry registry;

    public CircuitCompiler(ComponentRegistry registry) {
        this.registry = registry;
    }

    public CompiledCircuit compile(CircuitDefinition definition) {
        List<CircuitDiagnostic> diagnostics = new ArrayList<>();
        Map<NodeId, NodeExecution> nodes = compileNodes(definition, diagnostics);
        Map<PortRef, PortRef> incomingLinks = compileLinks(definition, nodes, diagnostics);
        List<NodeExecution> combinationalOrder = sortCombinational(nodes.values(), incomingLinks, diagnostics);
        // Temporal nodes keep definition order and are not sorted. This filter is separate from
        // the combinational one, so a node whose semantics set both flags appears in both lists.
        List<NodeExecution> temporalOrder = nodes.values().stream()
                .filter(node -> node.semantics().temporal())
                .toList();
        DependencySummary dependencySummary = summarizeDependencies(definition, combinationalOrder, incomingLinks);
        return new CompiledCircuit(
                definition,
                registry,
                nodes,
                combinationalOrder,
                temporalOrder,
                incomingLinks,
                dependencySummary,
                diagnostics);
    }

    /**
     * A node with an unknown type, or whose schema or semantics throws, is left out of the map
     * with an error, so links to it later fail as unknown nodes. A repeated id replaces the
     * earlier entry's value but keeps its first position in the map.
     */
    private Map<NodeId, NodeExecution> compileNodes(CircuitDefinition definition, List<CircuitDiagnostic> diagnostics) {
        Map<NodeId, NodeExecution> nodes = new LinkedHashMap<>();
        for (NodeDef node : definition.nodes()) {
            Optional<ComponentType> maybeType = registry.get(node.type());
            if (maybeType.isEmpty()) {
                diagnostics.add(CircuitDiagnostic.error("Unknown component type " + node.type() + " on node " + node.id()));
                continue;
            }
            try {
                ComponentType type = maybeType.get();
                ComponentSchema schema = type.schema(node.config());
                ComponentSemantics semantics = type.semantics(node.config());
                nodes.put(node.id(), new NodeExecution(node, type, schema, semantics));
            } catch (RuntimeException exception) {
                diagnostics.add(CircuitDiagnostic.error("Failed to build schema for node " + node.id() + ": " + exception.getMessage()));
            }
        }
        return nodes;
    }

    /**
     * The map is keyed by target because an input takes one driver, while one source may feed many
     * targets. Both ends are resolved before the check so that an error at each end is reported.
     */
    private Map<PortRef, PortRef> compileLinks(
            CircuitDefinition definition,
            Map<NodeId, NodeExecution> nodes,
            List<CircuitDiagnostic> diagnostics) {
        Map<PortRef, PortRef> incomingLinks = new LinkedHashMap<>();
        for (LinkDef link : definition.links()) {
            Optional<SignalType> sourceType = resolveSourceType(definition, nodes, link.from(), diagnostics);
            Optional<SignalType> targetType = resolveTargetType(definition, nodes, link.to(), diagnostics);
            if (sourceType.isEmpty() || targetType.isEmpty()) {
                continue;
            }
            // Compares whole SignalType values with equals, although the message prints only their
            // kinds.
            if (!sourceType.get().equals(targetType.get())) {
                diagnostics.add(CircuitDiagnostic.error("Type mismatch on link " + link.from() + " -> " + link.to()
                        + ": " + sourceType.get().kind() + " to " + targetType.get().kind()));
                continue;
            }
            // The first link to an input wins and later ones are reported and dropped. For
            // example, with a.out->c.in followed by b.out->c.in, the map holds c.in->a.out and the
            // error names b.out.
            PortRef previous = incomingLinks.putIfAbsent(link.to(), link.from());
            if (previous != null) {
                diagnostics.add(CircuitDiagnostic.error("Input " + link.to() + " already has source "
                        + previous + ", cannot also connect " + link.from()));
            }
        }
        return incomingLinks;
    }

    /**
     * Orders nodes with Kahn's algorithm. An edge source->target exists only when both ends are
     * combinational, non-system nodes and the target input feeds some output immediately. Feedback
     * through an input that affects no output therefore does not count as a loop.
     */
    private List<NodeExecution> sortCombinational(
            Collection<NodeExecution> nodes,
            Map<PortRef, PortRef> incomingLinks,
            List<CircuitDiagnostic> diagnostics) {
        Map<NodeId, NodeExecution> combinationalNodes = new LinkedHashMap<>();
        nodes.stream()
                .filter(node -> node.semantics().combinational())
                .forEach(node -> combinationalNodes.put(node.node().id(), node));

        Map<NodeId, Set<NodeId>> edges = new LinkedHashMap<>();
        Map<NodeId, Integer> indegree = new LinkedHashMap<>();
        combinationalNodes.keySet().forEach(nodeId -> {
            edges.put(nodeId, new LinkedHashSet<>());
            indegree.put(nodeId, 0);
        });

        incomingLinks.forEach((target, source) -> {
            if (target.node().isSystem() || source.node().isSystem()) {
                return;
            }
            NodeExecution targetNode = combinationalNodes.get(target.node());
            NodeExecution sourceNode = combinationalNodes.get(source.node());
            if (targetNode == null || sourceNode == null) {
                return;
            }
            if (!inputAffectsAnyOutput(targetNode.semantics(), target.port())) {
                return;
            }
            // The edge set removes duplicates. Links A.x->B.p and A.y->B.q make one edge A->B, so
            // B's indegree is 1 and it drops to 0 once A is dequeued.
            if (edges.get(source.node()).add(target.node())) {
                indegree.compute(target.node(), (nodeId, degree) -> degree == null ? 1 : degree + 1);
            }
        });

        // Zero-indegree nodes are seeded in definition order and taken first-in first-out, so ties
        // keep definition order.
        ArrayDeque<NodeId> ready = new ArrayDeque<>();
        indegree.forEach((nodeId, degree) -> {
            if (degree == 0) {
                ready.add(nodeId);
            }
        });

        List<NodeExecution> order = new ArrayList<>();
        while (!ready.isEmpty()) {
            NodeId id = ready.removeFirst();
            order.add(combinationalNodes.get(id));
            for (NodeId next : edges.getOrDefault(id, Set.of())) {
                int degree = indegree.compute(next, (key, value) -> value == null ? 0 : value - 1);
                if (degree == 0) {
                    ready.add(next);
                }
            }
        }

        // Nodes on a cycle, and nodes downstream of it, never reach indegree zero. They are
        // appended in definition order so every combinational node still runs. For example, with
        // A->B->A and an independent C, the order is C, then A, then B.
        if (order.size() != combinationalNodes.size()) {
            diagnostics.add(CircuitDiagnostic.error("Combinational loop detected"));
            Set<NodeId> ordered = new HashSet<>();
            order.forEach(node -> ordered.add(node.node().id()));
            combinationalNodes.forEach((nodeId, node) -> {
                if (!ordered.contains(nodeId)) {
                    order.add(node);
                }
            });
        }
        return order;
    }

    /**
     * Maps each port to the names of the public inputs it reaches through immediate dependencies.
     * Public inputs seed the map with their own names. Walking in combinational order means a
     * source output is filled in before its consumers read it. Outputs of temporal nodes are never
     * entered, so chains through them yield nothing. For example, input "a" -> N.in, where N's
     * output depends on in, and N.out -> output "y" gives y -> {a}.
     */
    private DependencySummary summarizeDependencies(
            CircuitDefinition definition,
            List<NodeExecution> combinationalOrder,
            Map<PortRef, PortRef> incomingLinks) {
        Map<PortRef, Set<String>> dependencies = new HashMap<>();
        definition.publicInputs().forEach(input ->
                dependencies.put(PortRef.publicInput(input.name()), Set.of(input.name())));

        for (NodeExecution node : combinationalOrder) {
            for (PortDef output : node.schema().outputs()) {
                Set<String> dependsOn = new LinkedHashSet<>();
                // An output missing from immediateDependencies depends on nothing.
                Set<String> inputNames = node.semantics().immediateDependencies().getOrDefault(output.name(), Set.of());
                for (String inputName : inputNames) {
                    PortRef source = incomingLinks.get(PortRef.of(node.node().id(), inputName));
                    if (source != null) {
                        dependsOn.addAll(dependencies.getOrDefault(source, Set.of()));
                    }
                }
                // Set.copyOf gives an unmodifiable set and does not keep the LinkedHashSet's
                // order.
                dependencies.put(PortRef.of(node.node().id(), output.name()), Set.copyOf(dependsOn));
            }
        }

        Map<String, Set<String>> publicOutputDependencies = new LinkedHashMap<>();
        for (PortDef output : definition.publicOutputs()) {
            // A public output with no incoming link maps to an empty set.
            PortRef source = incomingLinks.get(PortRef.publicOutput(output.name()));
            publicOutputDependencies.put(
                    output.name(),
                    source == null ? Set.of() : dependencies.getOrDefault(source, Set.of()));
        }
        return new DependencySummary(publicOutputDependencies);
    }

    /**
     * A public input is looked up by name, a public output is rejected as a source, and anything
     * else must be an existing node's output port.
     */
    private Optional<SignalType> resolveSourceType(
            CircuitDefinition definition,
            Map<NodeId, NodeExecution> nodes,
            PortRef source,
            List<CircuitDiagnostic> diagnostics) {
        if (source.isPublicInput()) {
            return findPublic(definition.publicInputs(), source, diagnostics);
        }
        if (source.isPublicOutput()) {
            diagnostics.add(CircuitDiagnostic.error("Public output cannot be a source: " + source));
            return Optional.empty();
        }
        NodeExecution node = nodes.get(source.node());
        if (node == null) {
            diagnostics.add(CircuitDiagnostic.error("Unknown source node: " + source.node()));
            return Optional.empty();
        }
        if (!node.schema().hasOutput(source.port())) {
            diagnostics.add(CircuitDiagnostic.error("Unknown source output: " + source));
            return Optional.empty();
        }
        return Optional.of(node.schema().output(source.port()).type());
    }

    private Optional<SignalType> resolveTargetType(
            CircuitDefinition definition,
            Map<NodeId, NodeExecution> nodes,
            PortRef target,
            List<CircuitDiagnostic> diagnostics) {
        if (target.isPublicOutput()) {
            return findPublic(definition.publicOutputs(), target, diagnostics);
        }
        if (target.isPublicInput()) {
            diagnostics.add(CircuitDiagnostic.error("Public input cannot be a target: " + target));
            return Optional.empty();
        }
        NodeExecution node = nodes.get(target.node());
        if (node == null) {
            diagnostics.add(CircuitDiagnostic.error("Unknown target node: " + target.node()));
            return Optional.empty();
        }
        if (!node.schema().hasInput(target.port())) {
            diagnostics.add(CircuitDiagnostic.error("Unknown target input: " + target));
            return Optional.empty();
        }
        return Optional.of(node.schema().input(target.port()).type());
    }

    /**
     * If names repeat, the first matching port's type wins. No match adds an error and returns
     * empty.
     */
    private Optional<SignalType> findPublic(
            List<PortDef> ports,
            PortRef ref,
            List<CircuitDiagnostic> diagnostics) {
        return ports.stream()
                .filter(port -> port.name().equals(ref.port()))
                .map(PortDef::type)
                .findFirst()
                .or(() -> {
                    diagnostics.add(CircuitDiagnostic.error("Unknown public port: " + ref));
                    return Optional.empty();
                });
    }

    /**
     * True when any output lists this input among its immediate dependencies.
     */
    private static boolean inputAffectsAnyOutput(ComponentSemantics semantics, String inputName) {
        return semantics.immediateDependencies().values().stream().anyMatch(inputs -> inputs.contains(inputName));
    }
}
