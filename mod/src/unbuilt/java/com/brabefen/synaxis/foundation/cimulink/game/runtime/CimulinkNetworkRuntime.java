/*
 * Builds and runs one circuit from a set of game endpoints and the links between them, in a single
 * execution domain. The constructor maps each endpoint to a node id, compiles a circuit definition
 * from the endpoints and links, and records compiler and domain-check diagnostics; only a network
 * with no error diagnostics gets a circuit runtime. Each tick runs the endpoint before-hooks, the
 * circuit, a signal snapshot refresh and the endpoint after-hooks, and input, output and memory
 * reads go through that snapshot and the compiled circuit.
 */
package com.brabefen.synaxis.foundation.cimulink.game.runtime;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitCompiler;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDiagnostic;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitRuntime;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CompiledCircuit;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.LinkDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeExecution;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeId;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.PortRef;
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
    private final Map<EndpointId, CimulinkEndpoint> endpoints;
    private final List<LinkRecord> links;
    private final Map<EndpointId, NodeId> nodeIds = new LinkedHashMap<>();
    private final ExecutionDomain executionDomain;
    private final CompiledCircuit compiled;
    private final List<CircuitDiagnostic> diagnostics = new ArrayList<>();
    private final CircuitRuntime runtime;
    /**
     * Replaced as a whole after each tick; volatile makes the new map visible to other threads
     * reading signals. Stays empty when the network has no runtime.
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
        // Endpoint order here decides the node order in the definition and the order of the tick
        // hooks.
        this.endpoints = orderedEndpoints(endpoints);
        this.links = List.copyOf(links == null ? List.of() : links);
        this.executionDomain = executionDomain == null ? ExecutionDomain.GAME_TICK : executionDomain;
        // Node ids must be filled before definition() runs, since it reads them for every node and
        // every link end.
        this.endpoints.keySet().forEach(id -> nodeIds.put(id, EndpointNodeIds.nodeId(id)));
        CircuitDefinition definition = definition();
        this.compiled = new CircuitCompiler(registry).compile(definition);
        this.diagnostics.addAll(compiled.diagnostics());
        // Domain checks run after compiling, adding an error when the endpoint's binding refuses
        // this domain or when its component's semantics for its config do not list it.
        endpoints().forEach(endpoint -> {
            if (!endpoint.binding().allowDomain(this.executionDomain)) {
                diagnostics.add(CircuitDiagnostic.error("Endpoint " + endpoint.id() + " does not allow " + this.executionDomain + " execution"));
            }
            if (!registry.require(endpoint.definition().componentType()).semantics(endpoint.definition().config()).domains().contains(this.executionDomain)) {
                diagnostics.add(CircuitDiagnostic.error("Endpoint " + endpoint.id() + " component does not support " + this.executionDomain));
            }
        });
        // Any error diagnostic leaves the network without a runtime
        this.runtime = diagnostics.stream().anyMatch(diagnostic -> diagnostic.severity() == CircuitDiagnostic.Severity.ERROR)
                ? null
                : new CircuitRuntime(compiled);
        // Seeds the snapshot from the new runtime so that reads before the first tick see the
        // runtime's initial signals.
        if (this.runtime != null) {
            this.signalSnapshot = runtime.signalSnapshot();
        }
    }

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
     * Returns a copy, so callers cannot change the list the constructor filled.
     */
    public List<CircuitDiagnostic> diagnostics() {
        return List.copyOf(diagnostics);
    }

    public boolean runnable() {
        return runtime != null;
    }

    /**
     * Looks up the endpoint's node memory and hands it to LuacuitComponent.runtimeSnapshot; the
     * result is empty for unknown endpoints or a network that is not runnable.
     */
    public Optional<LuacuitRuntimeSnapshot> luacuitRuntime(EndpointId endpointId) {
        if (endpointId == null || runtime == null) {
            return Optional.empty();
        }
        NodeId nodeId = nodeIds.get(endpointId);
        if (nodeId == null) {
            return Optional.empty();
        }
        return runtime.memory(nodeId)
                .flatMap(LuacuitComponent::runtimeSnapshot);
    }

    /**
     * Empty when the node has no memory or the memory is not an instance of the requested type.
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

    /**
     * Reads through the same access view the endpoint hooks get; a network that is not runnable or
     * an unknown endpoint yields empty instead of default values.
     */
    public Optional<SignalValue> input(EndpointId endpointId, String port) {
        CimulinkEndpoint endpoint = endpoints.get(endpointId);
        if (endpoint == null || runtime == null) {
            return Optional.empty();
        }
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
     * Does nothing on a network that is not runnable. Services for the hooks come from the tick
     * context.
     */
    public void tick(EvalContext ctx) {
        if (runtime == null) {
            return;
        }
        CimulinkGameServices tickServices = ctx.services();
        endpoints().forEach(endpoint -> endpoint.binding().beforeCircuitTick(new CimulinkEndpointContext(
                endpoint.id(),
                ctx,
                access(endpoint),
                tickServices
        )));
        runtime.tick(ctx);
        // The snapshot is refreshed before the after-hooks, so their access() reads see this
        // tick's signals rather than the previous tick's.
        signalSnapshot = runtime.signalSnapshot();
        endpoints().forEach(endpoint -> endpoint.binding().afterCircuitTick(new CimulinkEndpointContext(
                endpoint.id(),
                ctx,
                access(endpoint),
                tickServices
        )));
    }

    /**
     * Builds one node per endpoint from its component type and config, and turns each link's
     * endpoint ports into node ports.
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
        // The first two lists are passed empty; only nodes and links come from the network.
        return new CircuitDefinition(List.of(), List.of(), nodes, linkDefs);
    }

    /**
     * Each call makes a new view bound to one endpoint; the view holds no values itself and reads
     * the current snapshot each time.
     */
    private EndpointSignalAccess access(CimulinkEndpoint endpoint) {
        return new EndpointSignalAccess() {
            @Override
            public SignalValue input(String port) {
                // Ports are checked against the compiled schema, falling back to the current
                // schema when the node was not compiled; a port missing from it returns the
                // current schema's default.
                ComponentSchema currentSchema = endpoint.definition().schema();
                PortDef currentPort = currentSchema.input(port);
                ComponentSchema compiledSchema = compiledSchema(endpoint, currentSchema);
                if (!compiledSchema.hasInput(port)) {
                    return currentPort.defaultValue();
                }
                PortRef target = PortRef.of(nodeIds.get(endpoint.id()), port);
                // Example: if endpoint A's port "in" is linked from B's "out", the target (A's
                // node, "in") maps to the source (B's node, "out") and that output's signal is
                // returned; an unlinked input gives its default.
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
                // Outputs read the node's own port directly, with no link lookup.
                return signal(PortRef.of(nodeIds.get(endpoint.id()), port));
            }

            @Override
            public <T extends ComponentMemory> Optional<T> memory(Class<T> type) {
                return CimulinkNetworkRuntime.this.memory(endpoint.id(), type);
            }
        };
    }

    /**
     * Uses the schema the compiled circuit holds for the endpoint's node, which can differ from
     * the endpoint's current definition schema; falls back when either the node id or the compiled
     * node is absent.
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
     * Prefers the snapshot value; a port with no snapshot entry gets its default from the public
     * input, the public output or the node output definition, checked in that order.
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
     * Keys by endpoint id in encounter order; a duplicate id replaces the earlier endpoint but
     * keeps the first one's position. A null collection gives an empty map.
     */
    private static Map<EndpointId, CimulinkEndpoint> orderedEndpoints(Collection<CimulinkEndpoint> endpoints) {
        Map<EndpointId, CimulinkEndpoint> ordered = new LinkedHashMap<>();
        if (endpoints != null) {
            endpoints.forEach(endpoint -> ordered.put(endpoint.id(), endpoint));
        }
        return Collections.unmodifiableMap(ordered);
    }
}
