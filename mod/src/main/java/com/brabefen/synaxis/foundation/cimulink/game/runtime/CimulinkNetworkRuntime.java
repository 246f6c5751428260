/*
 * Builds and runs one circuit from a set of game endpoints and links: each endpoint becomes a
 * node, each link a node-to-node connection, and the result is compiled once in the constructor.
 * Compiler diagnostics, plus checks that each endpoint's binding and component allow the chosen
 * execution domain, decide whether a circuit runtime is created; with any error the network is not
 * runnable and signal and memory queries return empty. Each tick calls every binding's before
 * hook, steps the circuit, stores a fresh signal snapshot and then calls every after hook. Signal
 * reads go through that snapshot with port defaults as fallback, and nested paths walk into
 * sub-circuit runtimes.
 */
package com.brabefen.synaxis.foundation.cimulink.game.runtime;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitCompiler;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDiagnostic;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitNodePath;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitRuntime;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CompiledCircuit;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.LinkDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeExecution;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeId;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.PortRef;
import com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentExecutionScope;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentRegistry;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpointContext;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointSignalAccess;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkRecord;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitComponent;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitRuntimeSnapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CimulinkNetworkRuntime {
    /**
     * Insertion-ordered and unmodifiable; this order fixes node order in the definition, scope
     * order, and the order of binding hooks each tick.
     */
    private final Map<EndpointId, CimulinkEndpoint> endpoints;
    private final List<LinkRecord> links;
    /**
     * Filled once in the constructor, before definition() runs, because the definition looks up
     * node ids here.
     */
    private final Map<EndpointId, NodeId> nodeIds = new LinkedHashMap<>();
    private final ExecutionDomain executionDomain;
    private final CompiledCircuit compiled;
    /**
     * Compiler diagnostics first, then domain-check errors; any entry of ERROR severity leaves
     * runtime null.
     */
    private final List<CircuitDiagnostic> diagnostics = new ArrayList<>();
    /**
     * Null when the network is not runnable; tick and the signal and memory queries check this
     * first.
     */
    private final CircuitRuntime runtime;
    /**
     * Volatile so readers on other threads see each replaced snapshot; it starts empty and is set
     * after construction and after every tick.
     */
    private volatile Map<PortRef, SignalValue> signalSnapshot = Map.of();

    public CimulinkNetworkRuntime(
            ComponentRegistry registry,
            Collection<CimulinkEndpoint> endpoints,
            Collection<LinkRecord> links,
            CimulinkGameServices services,
            ExecutionDomain executionDomain
    ) {
        if (registry == null) {
            throw new IllegalArgumentException("Cimulink network runtime requires a component registry");
        }
        if (services == null) {
            throw new IllegalArgumentException("Cimulink network runtime requires game services");
        }
        this.endpoints = orderedEndpoints(endpoints);
        // Links are copied, so later changes to the caller's collection do not alter this network;
        // null means no links.
        this.links = List.copyOf(links == null ? List.of() : links);
        // A null domain defaults to game-tick execution.
        this.executionDomain = executionDomain == null ? ExecutionDomain.GAME_TICK : executionDomain;
        this.endpoints.keySet().forEach(id -> nodeIds.put(id, EndpointNodeIds.nodeId(id)));
        CircuitDefinition definition = definition();
        this.compiled = new CircuitCompiler(registry).compile(definition);
        this.diagnostics.addAll(compiled.diagnostics());
        // Each endpoint gets two separate checks: its binding must allow the domain, and its
        // component's semantics for the endpoint's config must list the domain. Each failure adds
        // its own error, so one endpoint can add two.
        endpoints().forEach(endpoint -> {
            if (!endpoint.binding().allowDomain(this.executionDomain)) {
                diagnostics.add(CircuitDiagnostic.error(
                        "Endpoint " + endpoint.id() + " does not allow " + this.executionDomain + " execution"
                ));
            }
            if (!registry.require(endpoint.definition().componentType())
                    .semantics(endpoint.definition().config())
                    .domains()
                    .contains(this.executionDomain)) {
                diagnostics.add(CircuitDiagnostic.error(
                        "Endpoint " + endpoint.id() + " component does not support " + this.executionDomain
                ));
            }
        });
        // Warnings alone do not block the runtime; only ERROR severity does.
        this.runtime = diagnostics.stream().anyMatch(diagnostic -> diagnostic.severity() == CircuitDiagnostic.Severity.ERROR)
                ? null
                : new CircuitRuntime(compiled, endpointScopes());
        if (runtime != null) {
            // Seeds the snapshot, so reads before the first tick see the runtime's values rather
            // than only port defaults.
            signalSnapshot = runtime.signalSnapshot();
        }
    }

    /**
     * Unmodifiable view of the endpoint ids in insertion order.
     */
    public Set<EndpointId> endpointIds() {
        return endpoints.keySet();
    }

    public Collection<CimulinkEndpoint> endpoints() {
        return endpoints.values();
    }

    public List<LinkRecord> links() {
        return links;
    }

    public CompiledCircuit compiled() {
        return compiled;
    }

    public ExecutionDomain executionDomain() {
        return executionDomain;
    }

    /**
     * Returns a copy, so callers cannot add diagnostics.
     */
    public List<CircuitDiagnostic> diagnostics() {
        return List.copyOf(diagnostics);
    }

    public boolean runnable() {
        return runtime != null;
    }

    /**
     * Empty for a null or unknown id, for a non-runnable network, or when the node memory yields
     * no Luacuit snapshot.
     */
    public Optional<LuacuitRuntimeSnapshot> luacuitRuntime(EndpointId endpointId) {
        if (endpointId == null || runtime == null) {
            return Optional.empty();
        }
        NodeId nodeId = nodeIds.get(endpointId);
        if (nodeId == null) {
            return Optional.empty();
        }
        return runtime.memory(nodeId).flatMap(LuacuitComponent::runtimeSnapshot);
    }

    /**
     * Memory is returned only when it is an instance of the requested type; a mismatch yields
     * empty rather than a cast failure.
     */
    public <T extends ComponentMemory> Optional<T> memory(EndpointId endpointId, Class<T> type) {
        if (endpointId == null || type == null || runtime == null) {
            return Optional.empty();
        }
        NodeId nodeId = nodeIds.get(endpointId);
        if (nodeId == null) {
            return Optional.empty();
        }
        return runtime.memory(nodeId)
                .filter(type::isInstance)
                .map(type::cast);
    }

    public Optional<SignalValue> input(EndpointId endpointId, String port) {
        CimulinkEndpoint endpoint = endpoints.get(endpointId);
        if (endpoint == null || runtime == null) {
            return Optional.empty();
        }
        // Present whenever the endpoint is known and the runtime exists, though the value may be a
        // port default, as access explains.
        return Optional.of(access(endpoint).input(port));
    }

    public Optional<SignalValue> output(EndpointId endpointId, String port) {
        CimulinkEndpoint endpoint = endpoints.get(endpointId);
        if (endpoint == null || runtime == null) {
            return Optional.empty();
        }
        return Optional.of(access(endpoint).output(port));
    }

    /**
     * A null path counts as the root, where the endpoint's own ports are read. Deeper paths need
     * the endpoint's memory to be circuit component memory and resolve inside its nested runtime.
     */
    public Optional<SignalValue> signalAt(EndpointId endpointId, CircuitNodePath path, boolean input, String port) {
        CircuitNodePath safePath = path == null ? CircuitNodePath.root() : path;
        if (CircuitNodePath.root().equals(safePath)) {
            return input ? input(endpointId, port) : output(endpointId, port);
        }
        return memory(endpointId, CircuitComponentMemory.class)
                .map(CircuitComponentMemory::runtime)
                .flatMap(circuitRuntime -> signalAt(circuitRuntime, pathSegments(safePath), input, port));
    }

    /**
     * Before hooks read the previous tick's snapshot and after hooks read the new one, because the
     * snapshot is replaced between the two passes.
     */
    public void tick(EvalContext ctx) {
        if (runtime == null) {
            return;
        }
        CimulinkGameServices tickServices = ctx.services();
        endpoints().forEach(endpoint -> endpoint.binding().beforeCircuitTick(
                new CimulinkEndpointContext(endpoint.id(), ctx, access(endpoint), tickServices)
        ));
        runtime.tick(ctx);
        signalSnapshot = runtime.signalSnapshot();
        endpoints().forEach(endpoint -> endpoint.binding().afterCircuitTick(
                new CimulinkEndpointContext(endpoint.id(), ctx, access(endpoint), tickServices)
        ));
    }

    /**
     * One node per endpoint, built from its component type and config, and one link per record,
     * with endpoint ids translated to node ids through nodeIds.
     */
    private CircuitDefinition definition() {
        List<NodeDef> nodes = endpoints.values().stream()
                .map(endpoint -> new NodeDef(
                        nodeIds.get(endpoint.id()),
                        endpoint.definition().componentType(),
                        endpoint.definition().config()
                ))
                .toList();
        List<LinkDef> linkDefs = links.stream()
                .map(link -> new LinkDef(
                        PortRef.of(nodeIds.get(link.from().endpointId()), link.from().port()),
                        PortRef.of(nodeIds.get(link.to().endpointId()), link.to().port())
                ))
                .toList();
        return new CircuitDefinition(List.of(), List.of(), nodes, linkDefs);
    }

    /**
     * Gives each node an endpoint scope whose root path is named after the node id, in endpoint
     * order.
     */
    private Map<NodeId, ComponentExecutionScope> endpointScopes() {
        Map<NodeId, ComponentExecutionScope> scopes = new LinkedHashMap<>();
        endpoints.keySet().forEach(endpointId -> {
            NodeId nodeId = nodeIds.get(endpointId);
            scopes.put(nodeId, ComponentExecutionScope.endpoint(endpointId, CircuitNodePath.root(nodeId.value())));
        });
        return scopes;
    }

    /**
     * Reads are checked against the schema the circuit was compiled with, so a port present in the
     * endpoint's current schema but not in the compiled one reads as its current default. A linked
     * input reads its source port's signal, and an unlinked input reads its default.
     */
    private EndpointSignalAccess access(CimulinkEndpoint endpoint) {
        return new EndpointSignalAccess() {
            @Override
            public SignalValue input(String port) {
                ComponentSchema currentSchema = endpoint.definition().schema();
                PortDef currentPort = currentSchema.input(port);
                ComponentSchema compiledSchema = compiledSchema(endpoint, currentSchema);
                if (!compiledSchema.hasInput(port)) {
                    return currentPort.defaultValue();
                }
                PortRef target = PortRef.of(nodeIds.get(endpoint.id()), port);
                // incomingLinks maps a target port to its source port; no entry means nothing
                // drives this input.
                PortRef source = compiled.incomingLinks().get(target);
                if (source == null) {
                    return currentPort.defaultValue();
                }
                return signal(source);
            }

            @Override
            public SignalValue output(String port) {
                ComponentSchema currentSchema = endpoint.definition().schema();
                PortDef currentPort = currentSchema.output(port);
                ComponentSchema compiledSchema = compiledSchema(endpoint, currentSchema);
                if (!compiledSchema.hasOutput(port)) {
                    return currentPort.defaultValue();
                }
                return signal(PortRef.of(nodeIds.get(endpoint.id()), port));
            }

            @Override
            public <T extends ComponentMemory> Optional<T> memory(Class<T> type) {
                return CimulinkNetworkRuntime.this.memory(endpoint.id(), type);
            }
        };
    }

    /**
     * Falls back to the caller's schema when the endpoint has no node id or the compiled circuit
     * has no node for it.
     */
    private ComponentSchema compiledSchema(CimulinkEndpoint endpoint, ComponentSchema fallback) {
        NodeId nodeId = nodeIds.get(endpoint.id());
        if (nodeId == null) {
            return fallback;
        }
        NodeExecution node = compiled.nodes().get(nodeId);
        return node == null ? fallback : node.schema();
    }

    /**
     * The snapshot is tried first; a missing value falls back to the default of the matching
     * public input, public output or node output port.
     */
    private SignalValue signal(PortRef ref) {
        SignalValue value = signalSnapshot.get(ref);
        if (value != null) {
            return value;
        }
        if (ref.isPublicInput()) {
            return compiled.definition().publicInput(ref.port()).defaultValue();
        }
        if (ref.isPublicOutput()) {
            return compiled.definition().publicOutput(ref.port()).defaultValue();
        }
        return compiled.nodes().get(ref.node()).schema().output(ref.port()).defaultValue();
    }

    /**
     * First tries the port as a public input or output of the circuit at the full path. If that
     * fails, the last segment is treated as a node inside its parent circuit and that node's port
     * is read. For example, path [a, b] first tries circuit b nested in a, then node b inside
     * circuit a.
     */
    private static Optional<SignalValue> signalAt(
            CircuitRuntime runtime,
            List<String> path,
            boolean input,
            String port
    ) {
        Optional<CircuitRuntime> exactCircuit = resolveCircuit(runtime, path);
        if (exactCircuit.isPresent()) {
            Optional<SignalValue> publicValue = input
                    ? exactCircuit.orElseThrow().publicInputValue(port)
                    : exactCircuit.orElseThrow().publicOutputValue(port);
            if (publicValue.isPresent()) {
                return publicValue;
            }
        }
        // An empty path has no parent to fall back to.
        if (path.isEmpty()) {
            return Optional.empty();
        }
        // Fall back to the last segment as a node inside its parent circuit
        List<String> parentPath = path.subList(0, path.size() - 1);
        NodeId nodeId = new NodeId(path.getLast());
        return resolveCircuit(runtime, parentPath)
                .flatMap(parent -> input
                        ? parent.nodeInputValue(nodeId, port)
                        : parent.nodeOutputValue(nodeId, port));
    }

    /**
     * Walks one nested runtime per segment; any missing child makes the result empty, and a null
     * or empty path resolves to the root runtime itself.
     */
    private static Optional<CircuitRuntime> resolveCircuit(CircuitRuntime runtime, List<String> path) {
        if (runtime == null) {
            return Optional.empty();
        }
        CircuitRuntime current = runtime;
        for (String segment : path == null ? List.<String>of() : path) {
            Optional<CircuitRuntime> child = current.nestedRuntime(new NodeId(segment));
            if (child.isEmpty()) {
                return Optional.empty();
            }
            current = child.orElseThrow();
        }
        return Optional.of(current);
    }

    /**
     * A leading "circuit" segment is dropped, so [circuit, a, b] becomes [a, b]; other paths pass
     * through unchanged.
     */
    private static List<String> pathSegments(CircuitNodePath path) {
        List<String> segments = path == null ? List.of() : path.segments();
        if (!segments.isEmpty() && "circuit".equals(segments.getFirst())) {
            return segments.subList(1, segments.size());
        }
        return segments;
    }

    /**
     * A later endpoint with a duplicate id replaces the earlier one but keeps its first position,
     * as LinkedHashMap does; a null collection gives an empty map.
     */
    private static Map<EndpointId, CimulinkEndpoint> orderedEndpoints(Collection<CimulinkEndpoint> endpoints) {
        Map<EndpointId, CimulinkEndpoint> ordered = new LinkedHashMap<>();
        if (endpoints != null) {
            endpoints.forEach(endpoint -> ordered.put(endpoint.id(), endpoint));
        }
        return Collections.unmodifiableMap(ordered);
    }
}
