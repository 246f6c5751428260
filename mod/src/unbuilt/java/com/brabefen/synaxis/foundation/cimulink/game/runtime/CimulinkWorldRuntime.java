/*
 * Keeps a world's endpoint registry, saved link graph and plant directory, and turns live
 * endpoints joined by resolved links into networks that run either on the game tick or in physics
 * substep control. Registering endpoints, changing links or plant ports, and queueing
 * constraint-topology changes only mark endpoints dirty. The game tick (or flushPendingNetworks)
 * then resolves links for those endpoints, regroups endpoints into connected components by
 * breadth-first search, chooses a domain for each component and publishes new immutable lists and
 * an index through volatile fields. Physics networks get a services object built over copies of
 * the plant ports and directory, and game networks get the live one. tickPhysicsControl never
 * rebuilds anything; it skips networks that touch dirty endpoints until the next game tick.
 */
package com.brabefen.synaxis.foundation.cimulink.game.runtime;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDiagnostic;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentRegistry;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSemantics;
import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.body.BodyPlantDirectory;
import com.brabefen.synaxis.foundation.cimulink.game.body.GameThreadPlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.body.PhysicsSafePlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantControlSink;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantOutputSource;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantRecord;
import com.brabefen.synaxis.foundation.cimulink.game.component.BodyBusResolver;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusComponent;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusConfig;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusScope;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpointRegistry;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointPortRef;
import com.brabefen.synaxis.foundation.cimulink.game.graph.EndpointRecord;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkId;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkRecord;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkState;
import com.brabefen.synaxis.foundation.cimulink.game.graph.SavedCimulinkGraph;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsSnapshot;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyContext;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class CimulinkWorldRuntime {
    private final ComponentRegistry componentRegistry;
    private final CimulinkEndpointRegistry endpoints = new CimulinkEndpointRegistry();
    private final SavedCimulinkGraph savedGraph = new SavedCimulinkGraph();
    private final BodyPlantDirectory plantDirectory = new BodyPlantDirectory();
    private final Map<EndpointId, PlantPort> plantPorts = new LinkedHashMap<>();
    /**
     * Bound to this runtime, so writes go through the live plantPorts map, unlike the sinks built
     * over a copied map in createPhysicsServicesSnapshot.
     */
    private final PlantControlSink plantControlSink = this::writePlantInput;
    private final PlantOutputSource plantOutputSource = this::readPlantOutput;
    private final ClusterBodyCache clusterBodyCache = new ClusterBodyCache();
    /**
     * Live services used by game-tick networks and by busSupportsPhysics when it resolves bus
     * targets; every lookup here reads current state rather than a snapshot.
     */
    private final CimulinkGameServices gameServices = new CimulinkGameServices(
            plantDirectory,
            plantControlSink,
            plantOutputSource,
            this::plantPort,
            this::readBodyPhysicsSnapshot,
            this::clusterBodies
    );

    /**
     * The published network state is only ever replaced as a whole with fresh immutable copies,
     * never changed in place, so a thread reading one of these fields sees a complete list or map.
     */
    private volatile List<CimulinkNetworkRuntime> networks = List.of();
    private volatile List<CimulinkNetworkRuntime> gameNetworks = List.of();
    private volatile Map<EndpointId, CimulinkNetworkRuntime> networkIndex = Map.of();
    private volatile CimulinkPhysicsDispatchPlan physicsPlan = CimulinkPhysicsDispatchPlan.EMPTY;
    /**
     * Cache of physicsPlan's networks minus those touching dirty endpoints, recomputed by
     * prepareRunnablePhysicsNetworks only when physicsDispatchSelectionDirty is set.
     */
    private volatile List<CimulinkNetworkRuntime> runnablePhysicsNetworks = List.of();
    /**
     * Guarded by its own monitor; rebuildPendingNetworks empties it under the same monitor after
     * resolving links for its entries.
     */
    private final Set<EndpointId> dirtyEndpoints = new LinkedHashSet<>();
    private final Object topologyChangeLock = new Object();
    /**
     * Bodies named by queued topology changes, guarded by topologyChangeLock and drained by
     * flushPendingTopologyChanges.
     */
    private final Set<BodyId> pendingTopologyAffectedBodies = new LinkedHashSet<>();
    private long pendingTopologyVersion;
    private volatile boolean physicsDispatchSelectionDirty = true;
    /**
     * Set when a plant port is added, changed or removed, so the next game tick rebuilds the
     * physics services snapshot over the new port map.
     */
    private volatile boolean physicsServicesDirty;
    /**
     * Starts true so that the first rebuild builds every network from the whole saved graph.
     */
    private volatile boolean fullRebuild = true;
    /**
     * Advanced only by tickGame; it is also the timestamp passed to the plant directory when
     * endpoints and plant ports are refreshed or unloaded.
     */
    private long tick;

    public CimulinkWorldRuntime(ComponentRegistry componentRegistry) {
        if (componentRegistry == null) {
            throw new IllegalArgumentException("Cimulink world runtime requires a component registry");
        }
        this.componentRegistry = componentRegistry;
    }

    public CimulinkEndpointRegistry endpoints() {
        return endpoints;
    }

    public SavedCimulinkGraph savedGraph() {
        return savedGraph;
    }

    public boolean savedGraphEmpty() {
        return savedGraph.empty();
    }

    /**
     * Replacing the graph invalidates every network, so a full rebuild is requested instead of
     * marking single endpoints dirty.
     */
    public void replaceSavedGraph(Collection<EndpointRecord> endpoints, Collection<LinkRecord> links) {
        savedGraph.replaceAll(endpoints, links);
        fullRebuild = true;
        invalidatePhysicsDispatchSelection();
    }

    public void mergeSavedGraph(Collection<EndpointRecord> endpoints, Collection<LinkRecord> links) {
        savedGraph.mergeMissing(endpoints, links);
        fullRebuild = true;
        invalidatePhysicsDispatchSelection();
    }

    public BodyPlantDirectory plantDirectory() {
        return plantDirectory;
    }

    public PlantControlSink plantControlSink() {
        return plantControlSink;
    }

    public PlantOutputSource plantOutputSource() {
        return plantOutputSource;
    }

    public CimulinkGameServices gameServices() {
        return gameServices;
    }

    public List<CimulinkNetworkRuntime> networks() {
        return networks;
    }

    public long tick() {
        return tick;
    }

    /**
     * Nothing is rebuilt here; the endpoint is only marked dirty, and its network changes at the
     * next game tick or flushPendingNetworks.
     */
    public void registerEndpoint(CimulinkEndpoint endpoint) {
        endpoints.register(endpoint);
        savedGraph.rememberEndpoint(endpoint);
        plantDirectory.refresh(endpoint, tick);
        markEndpointDirty(endpoint.id());
    }

    public void refreshEndpoint(CimulinkEndpoint endpoint) {
        endpoints.refresh(endpoint);
        savedGraph.rememberEndpoint(endpoint);
        plantDirectory.refresh(endpoint, tick);
        markEndpointDirty(endpoint.id());
    }

    /**
     * The endpoint is marked unloaded in the saved graph and the plant directory rather than
     * dropped, and dirtying it makes the next rebuild replace the network it belonged to.
     */
    public void unregisterEndpoint(EndpointId endpointId) {
        endpoints.unregister(endpointId);
        savedGraph.markEndpointUnloaded(endpointId);
        plantDirectory.markUnloaded(endpointId, tick);
        markEndpointDirty(endpointId);
    }

    /**
     * Both ends are marked dirty so the next rebuild can merge their networks.
     */
    public LinkRecord connect(EndpointPortRef from, EndpointPortRef to) {
        LinkRecord link = savedGraph.connect(from, to);
        markLinkDirty(link);
        return link;
    }

    /**
     * Endpoints are marked dirty only when a link was actually removed.
     */
    public Optional<LinkRecord> disconnect(LinkId linkId) {
        Optional<LinkRecord> disconnected = savedGraph.disconnect(linkId);
        disconnected.ifPresent(this::markLinkDirty);
        return disconnected;
    }

    public void tickGame(double timeStep) {
        // Queued topology changes are flushed before the rebuild so that the bus endpoints they
        // dirty are rebuilt within this same tick, and the services snapshot is refreshed after
        // the rebuild so it reflects the networks just published.
        tick++;
        flushPendingTopologyChanges();
        rebuildPendingNetworks();
        refreshPhysicsServicesSnapshotIfDirty();
        EvalContext ctx = new EvalContext(ExecutionDomain.GAME_TICK, tick, timeStep, gameServices);
        gameNetworks.forEach(network -> network.tick(ctx));
    }

    /**
     * Same catch-up steps as tickGame, but without advancing the tick or running any network.
     */
    public void flushPendingNetworks() {
        flushPendingTopologyChanges();
        rebuildPendingNetworks();
        refreshPhysicsServicesSnapshotIfDirty();
    }

    /**
     * Networks are never rebuilt here. A topology flush only marks bus endpoints dirty, which
     * removes their networks from dispatch until the next game tick rebuilds them. The services
     * snapshot is refreshed on the game thread, where plant ports are registered.
     */
    public void tickPhysicsControl(double timeStep, long sequence) {
        flushPendingTopologyChanges();
        // Empty while a full rebuild is pending, so physics control runs nothing until a game tick
        // has rebuilt the networks.
        List<CimulinkNetworkRuntime> runnableNetworks = prepareRunnablePhysicsNetworks();
        if (runnableNetworks.isEmpty()) {
            return;
        }
        // The physics sequence number takes the place of the tick, and services come from the
        // plan's snapshot, not the live gameServices.
        EvalContext ctx = new EvalContext(
                ExecutionDomain.PHYSICS_SUBSTEP_CONTROL,
                sequence,
                timeStep,
                physicsPlan.services()
        );
        runnableNetworks.forEach(network -> network.tick(ctx));
    }

    /**
     * One read of the volatile index, so the lookup sees a single published map.
     */
    public Optional<CimulinkNetworkRuntime> networkContaining(EndpointId endpointId) {
        if (endpointId == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(networkIndex.get(endpointId));
    }

    public Optional<SignalValue> output(EndpointId endpointId, String port) {
        return networkContaining(endpointId).flatMap(network -> network.output(endpointId, port));
    }

    public Optional<SignalValue> input(EndpointId endpointId, String port) {
        return networkContaining(endpointId).flatMap(network -> network.input(endpointId, port));
    }

    /**
     * A first registration goes through exactly the same path as a refresh.
     */
    public void registerPlantPort(PlantPort port) {
        refreshPlantPort(port);
    }

    /**
     * The port is always stored and the directory always refreshed, but services and buses are
     * invalidated only when the record really changed. Buses are dirtied on both the previous and
     * the new body, so a port that moves from body A to body B invalidates the buses bound to
     * either body.
     */
    public void refreshPlantPort(PlantPort port) {
        if (port == null) {
            return;
        }
        // Read before plantDirectory.refresh below overwrites the entry.
        PlantRecord previousRecord = plantDirectory.get(port.endpointId()).orElse(null);
        PlantRecord nextRecord = PlantRecord.live(port, tick);
        plantPorts.put(port.endpointId(), port);
        plantDirectory.refresh(port, tick);
        if (!samePlantRecord(previousRecord, nextRecord)) {
            physicsServicesDirty = true;
            markBusEndpointsDirtyForPlantChange(bodyId(previousRecord));
            markBusEndpointsDirtyForPlantChange(bodyId(nextRecord));
        }
    }

    /**
     * Services and buses are invalidated only if a port was actually registered; the directory
     * entry is marked unloaded either way.
     */
    public void unregisterPlantPort(EndpointId endpointId) {
        if (endpointId == null) {
            return;
        }
        PlantRecord previousRecord = plantDirectory.get(endpointId).orElse(null);
        PlantPort previousPort = plantPorts.remove(endpointId);
        if (previousPort != null) {
            physicsServicesDirty = true;
            markBusEndpointsDirtyForPlantChange(bodyId(previousRecord));
        }
        plantDirectory.markUnloaded(endpointId, tick);
    }

    /**
     * Only records the change: the version is merged by maximum and non-null affected bodies are
     * collected. Bus endpoints are dirtied later, on the next flush.
     */
    public void enqueueTopologyChange(ConstraintTopologyContext context) {
        if (context == null) {
            return;
        }
        synchronized (topologyChangeLock) {
            pendingTopologyVersion = Math.max(pendingTopologyVersion, context.topologyVersion());
            context.affectedBodies().stream()
                    .filter(Objects::nonNull)
                    .forEach(pendingTopologyAffectedBodies::add);
        }
    }

    public Optional<PlantPort> plantPort(EndpointId endpointId) {
        if (endpointId == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(plantPorts.get(endpointId));
    }

    /**
     * Diagnostics are concatenated in published network order.
     */
    public List<CircuitDiagnostic> diagnostics() {
        return networks.stream()
                .flatMap(network -> network.diagnostics().stream())
                .toList();
    }

    private void writePlantInput(
            ExecutionDomain domain,
            EndpointId endpointId,
            String port,
            SignalValue value,
            long sequence
    ) {
        writePlantInput(plantPorts, domain, endpointId, port, value, sequence);
    }

    /**
     * A null from the plant side, for example when the endpoint has no registered plant port or
     * the port is not a schema output, falls back to the value that the endpoint's network reports
     * for that port.
     */
    private SignalValue readPlantOutput(
            ExecutionDomain domain,
            EndpointId endpointId,
            String port
    ) {
        SignalValue value = readPlantOutput(plantPorts, domain, endpointId, port);
        return value != null ? value : output(endpointId, port).orElse(null);
    }

    /**
     * Static so the physics snapshot can bind it to a copied port map. A write is silently dropped
     * if the endpoint has no port, the port name is null or blank, the value is null, the schema
     * has no such input, the input type rejects the value, or the port does not support the
     * domain. A null domain is treated as GAME_TICK.
     */
    private static void writePlantInput(
            Map<EndpointId, PlantPort> plantPorts,
            ExecutionDomain domain,
            EndpointId endpointId,
            String port,
            SignalValue value,
            long sequence
    ) {
        PlantPort plantPort = plantPorts.get(endpointId);
        if (plantPort == null || port == null || port.isBlank() || value == null || !plantPort.schema().hasInput(port)) {
            return;
        }
        if (!plantPort.schema().input(port).type().accepts(value)) {
            return;
        }
        ExecutionDomain resolvedDomain = domain == null ? ExecutionDomain.GAME_TICK : domain;
        if (!plantPort.supportsDomain(resolvedDomain)) {
            return;
        }
        // A write in the PHYSICS_SUBSTEP_READONLY domain matches no case and is dropped, and so is
        // a write to a port that supports the domain but lacks the matching interface.
        switch (resolvedDomain) {
            case GAME_TICK -> {
                if (plantPort instanceof GameThreadPlantPort gameThreadPlantPort) {
                    gameThreadPlantPort.applyInput(port, value);
                }
            }
            case PHYSICS_SUBSTEP_CONTROL -> {
                if (plantPort instanceof PhysicsSafePlantPort physicsSafePlantPort) {
                    physicsSafePlantPort.writePhysicsInput(port, value, sequence);
                }
            }
        }
    }

    /**
     * Returns null, not the schema default, when the port cannot be read at all. The default is
     * used only when a readable plant port itself returns null. The two physics domains both read
     * through PhysicsSafePlantPort.
     */
    private static SignalValue readPlantOutput(
            Map<EndpointId, PlantPort> plantPorts,
            ExecutionDomain domain,
            EndpointId endpointId,
            String port
    ) {
        if (port == null || port.isBlank()) {
            return null;
        }
        PlantPort plantPort = plantPorts.get(endpointId);
        if (plantPort == null || !plantPort.schema().hasOutput(port)) {
            return null;
        }
        ExecutionDomain resolvedDomain = domain == null ? ExecutionDomain.GAME_TICK : domain;
        if (!plantPort.supportsDomain(resolvedDomain)) {
            return null;
        }
        return switch (resolvedDomain) {
            case GAME_TICK -> plantPort instanceof GameThreadPlantPort gameThreadPlantPort
                    ? defaultOutput(plantPort, port, gameThreadPlantPort.readOutput(port))
                    : null;
            case PHYSICS_SUBSTEP_CONTROL, PHYSICS_SUBSTEP_READONLY -> plantPort instanceof PhysicsSafePlantPort physicsSafePlantPort
                    ? defaultOutput(plantPort, port, physicsSafePlantPort.readPhysicsOutput(port))
                    : null;
        };
    }

    private static SignalValue defaultOutput(PlantPort plantPort, String port, SignalValue value) {
        return value != null ? value : plantPort.schema().output(port).defaultValue();
    }

    /**
     * Pending bodies are copied and cleared while the lock is held, so enqueueTopologyChange can
     * keep adding to the set while the slower cluster expansion runs outside the lock. Only
     * SELF_CLUSTER buses are dirtied, since a topology change alters clusters, not which body an
     * endpoint sits on.
     */
    private void flushPendingTopologyChanges() {
        LinkedHashSet<BodyId> affectedBodies;
        synchronized (topologyChangeLock) {
            if (pendingTopologyAffectedBodies.isEmpty()) {
                pendingTopologyVersion = 0L;
                return;
            }
            affectedBodies = new LinkedHashSet<>(pendingTopologyAffectedBodies);
            pendingTopologyAffectedBodies.clear();
            pendingTopologyVersion = 0L;
        }

        Set<BodyId> impactedBodies = expandTopologyImpactedBodies(affectedBodies, SynaxisPhysics.constraintTopology());
        markBusEndpointsDirty(impactedBodies, BusScope.SELF_CLUSTER);
    }

    /**
     * Collects bodies from two sources: members of cached clusters that touched the affected
     * bodies, which is the grouping before the change, and clusters looked up again from the
     * topology, which is the grouping after it. That way buses on both sides of a split or merge
     * get dirtied. Ground bodies are never used as seeds.
     */
    private Set<BodyId> expandTopologyImpactedBodies(Collection<BodyId> directlyAffectedBodies, ConstraintTopologyView topology) {
        if (directlyAffectedBodies == null || directlyAffectedBodies.isEmpty()) {
            return Set.of();
        }

        LinkedHashSet<BodyId> impactedBodies = new LinkedHashSet<>();
        Set<BodyId> invalidatedRoots = clusterBodyCache.cachedRootsTouching(directlyAffectedBodies);
        invalidatedRoots.forEach(root -> impactedBodies.addAll(clusterBodyCache.cachedMembers(root)));
        // Invalidated before the lookups below so that they are not answered from the grouping
        // that this change made stale.
        clusterBodyCache.invalidateRoots(invalidatedRoots);

        LinkedHashSet<BodyId> unresolvedBodies = new LinkedHashSet<>();
        directlyAffectedBodies.stream()
                .filter(Objects::nonNull)
                .filter(bodyId -> !bodyId.isGround())
                .forEach(unresolvedBodies::add);

        // Each found cluster removes all of its members from the unresolved set. Example: if A and
        // B are affected and the cluster of A is {A, B, C}, then the first pass adds all three and
        // removes B, so only one lookup is made.
        while (!unresolvedBodies.isEmpty()) {
            BodyId seed = unresolvedBodies.iterator().next();

            Set<BodyId> clusterBodies = clusterBodyCache.clusterBodies(seed, topology);
            if (clusterBodies.isEmpty()) {
                unresolvedBodies.remove(seed);
                continue;
            }

            impactedBodies.addAll(clusterBodies);
            unresolvedBodies.removeAll(clusterBodies);
        }
        return impactedBodies;
    }

    private void rebuildPendingNetworks() {
        // Holding the dirty-set monitor throughout means a mark made from another thread cannot
        // land between resolving links and clearing the set. A full rebuild drops the dirty set,
        // because every network is rebuilt anyway.
        synchronized (dirtyEndpoints) {
            if (fullRebuild) {
                savedGraph.resolveLinks(endpoints);
                rebuildAllNetworks();
                dirtyEndpoints.clear();
                invalidatePhysicsDispatchSelection();
                fullRebuild = false;
                return;
            }
            if (dirtyEndpoints.isEmpty()) {
                return;
            }
            savedGraph.resolveLinksForEndpoints(dirtyEndpoints, endpoints);
            rebuildAffectedNetworks();
            dirtyEndpoints.clear();
            invalidatePhysicsDispatchSelection();
        }
    }

    /**
     * Every live endpoint is a seed, so each connected component becomes one network, and an
     * endpoint with no resolved links becomes a network of its own.
     */
    private void rebuildAllNetworks() {
        Map<EndpointId, CimulinkEndpoint> live = endpoints.snapshot();
        Map<EndpointId, Set<EndpointId>> adjacency = adjacency(live.keySet(), savedGraph.resolvedLinks());
        CimulinkGameServices physicsServices = createPhysicsServicesSnapshot();
        publishFullNetworks(
                createNetworks(collectComponents(live.keySet(), adjacency, live.keySet()), live, physicsServices),
                physicsServices
        );
    }

    private void rebuildAffectedNetworks() {
        Map<EndpointId, CimulinkEndpoint> live = endpoints.snapshot();
        Map<EndpointId, Set<EndpointId>> adjacency = adjacency(live.keySet(), savedGraph.resolvedLinks());
        Set<CimulinkNetworkRuntime> replaced = new LinkedHashSet<>();
        // Seeds include every endpoint of the networks the dirty endpoints belonged to, because a
        // removed link can split an old network into parts that no longer reach the dirty
        // endpoint. Dirty ids that are no longer live add their old network's members here but are
        // skipped as component seeds.
        Set<EndpointId> rebuildSeeds = new LinkedHashSet<>(dirtyEndpoints);
        dirtyEndpoints.stream()
                .map(networkIndex::get)
                .filter(Objects::nonNull)
                .forEach(network -> {
                    replaced.add(network);
                    rebuildSeeds.addAll(network.endpointIds());
                });

        // Any existing network that overlaps a new component is replaced too, because a new link
        // can merge networks. Example: with networks {A, B} and {C}, connecting B to C dirties B
        // and C, the seeds become {B, C, A}, the single component is {A, B, C}, and both old
        // networks are replaced by one.
        List<Set<EndpointId>> components = collectComponents(rebuildSeeds, adjacency, live.keySet());
        components.forEach(component -> component.stream()
                .map(networkIndex::get)
                .filter(Objects::nonNull)
                .forEach(replaced::add));

        CimulinkGameServices physicsServices = createPhysicsServicesSnapshot();
        List<CimulinkNetworkRuntime> rebuilt = createNetworks(
                components,
                live,
                physicsServices
        );

        publishIncrementalNetworks(replaced, rebuilt, physicsServices);
    }

    /**
     * Any endpoint whose binding or component semantics does not allow physics control forces the
     * whole network onto the game tick, and so does a bus whose config is not a BusConfig or whose
     * targets cannot all be resolved in physics. Even when every endpoint allows physics, the
     * network goes there only if something has a side effect. A bus counts when it has any enabled
     * input or output; a network that only computes stays on the game tick. An empty collection
     * yields GAME_TICK.
     */
    private ExecutionDomain classifyNetwork(Collection<CimulinkEndpoint> componentEndpoints) {
        boolean hasPhysicsSideEffect = false;
        for (CimulinkEndpoint endpoint : componentEndpoints) {
            if (!endpoint.binding().allowDomain(ExecutionDomain.PHYSICS_SUBSTEP_CONTROL)) {
                return ExecutionDomain.GAME_TICK;
            }
            ComponentSemantics semantics = componentRegistry.require(endpoint.definition().componentType())
                    .semantics(endpoint.definition().config());
            if (!semantics.domains().contains(ExecutionDomain.PHYSICS_SUBSTEP_CONTROL)) {
                return ExecutionDomain.GAME_TICK;
            }
            if (endpoint.definition().componentType().equals(BusComponent.ID)) {
                if (!(endpoint.definition().config() instanceof BusConfig bus) || !busSupportsPhysics(endpoint, bus)) {
                    return ExecutionDomain.GAME_TICK;
                }
                hasPhysicsSideEffect = hasPhysicsSideEffect || !bus.enabledInputs().isEmpty() || !bus.enabledOutputs().isEmpty();
                continue;
            }
            hasPhysicsSideEffect = hasPhysicsSideEffect || semantics.sideEffect();
        }
        return hasPhysicsSideEffect ? ExecutionDomain.PHYSICS_SUBSTEP_CONTROL : ExecutionDomain.GAME_TICK;
    }

    /**
     * Only the fields listed here are compared, so a refresh whose record differs only in other
     * fields is not treated as a plant change and does not dirty services or buses.
     */
    private static boolean samePlantRecord(PlantRecord previous, PlantRecord next) {
        if (previous == next) {
            return true;
        }
        if (previous == null || next == null) {
            return false;
        }
        if (!previous.endpointId().equals(next.endpointId())) {
            return false;
        }
        if (!previous.address().equals(next.address())) {
            return false;
        }
        if (!previous.deviceName().equals(next.deviceName())) {
            return false;
        }
        if (!previous.componentType().equals(next.componentType())) {
            return false;
        }
        if (!previous.schema().equals(next.schema())) {
            return false;
        }
        if (!previous.capabilities().equals(next.capabilities())) {
            return false;
        }
        return previous.loaded() == next.loaded();
    }

    /**
     * A bus qualifies only if it has at least one enabled input or output, every enabled input has
     * at least one physics write target, and every enabled output has at least one physics read
     * target. Targets are resolved through the live gameServices at classification time.
     */
    private boolean busSupportsPhysics(CimulinkEndpoint endpoint, BusConfig bus) {
        if (endpoint == null || bus == null || (bus.enabledInputs().isEmpty() && bus.enabledOutputs().isEmpty())) {
            return false;
        }
        boolean inputsSupported = bus.enabledInputs().stream()
                .allMatch(spec -> !BodyBusResolver.writeTargets(gameServices, endpoint.id(), bus.scope(), spec, ExecutionDomain.PHYSICS_SUBSTEP_CONTROL).isEmpty());
        if (!inputsSupported) {
            return false;
        }
        return bus.enabledOutputs().stream()
                .noneMatch(spec -> BodyBusResolver.readTargets(gameServices, endpoint.id(), bus.scope(), spec, ExecutionDomain.PHYSICS_SUBSTEP_CONTROL).isEmpty());
    }

    /**
     * The copied port map and directory fix which plant ports physics networks can reach. Later
     * registration or removal affects them only after a new snapshot is taken. Body physics reads
     * and cluster lookups still go to live state.
     */
    private CimulinkGameServices createPhysicsServicesSnapshot() {
        Map<EndpointId, PlantPort> plantPortSnapshot = Map.copyOf(plantPorts);
        BodyPlantDirectory plantDirectorySnapshot = plantDirectory.copy();
        return new CimulinkGameServices(
                plantDirectorySnapshot,
                (domain, endpointId, port, value, sequence) -> writePlantInput(plantPortSnapshot, domain, endpointId, port, value, sequence),
                (domain, endpointId, port) -> readPlantOutput(plantPortSnapshot, domain, endpointId, port),
                endpointId -> Optional.ofNullable(plantPortSnapshot.get(endpointId)),
                this::readBodyPhysicsSnapshot,
                this::clusterBodies
        );
    }

    private Optional<PhysicsSnapshot> readBodyPhysicsSnapshot(BodyId bodyId) {
        if (bodyId == null) {
            return Optional.empty();
        }
        return SynaxisPhysics.runtime()
                .read(bodyId)
                .map(PhysicsSnapshot::copyOf);
    }

    private Set<BodyId> clusterBodies(BodyId bodyId) {
        return clusterBodyCache.clusterBodies(bodyId, SynaxisPhysics.constraintTopology());
    }

    /**
     * Ids that are no longer live are dropped, and a component left with none is skipped. A link
     * is kept only if both of its ends are in the component. Physics networks get the snapshot
     * services, while every other network gets the live gameServices.
     */
    private List<CimulinkNetworkRuntime> createNetworks(
            Collection<Set<EndpointId>> components,
            Map<EndpointId, CimulinkEndpoint> live,
            CimulinkGameServices physicsServices
    ) {
        List<LinkRecord> resolvedLinks = savedGraph.resolvedLinks();
        List<CimulinkNetworkRuntime> built = new ArrayList<>();
        for (Set<EndpointId> component : components) {
            List<CimulinkEndpoint> componentEndpoints = component.stream()
                    .map(live::get)
                    .filter(Objects::nonNull)
                    .toList();
            if (componentEndpoints.isEmpty()) {
                continue;
            }
            List<LinkRecord> componentLinks = resolvedLinks.stream()
                    .filter(link -> component.contains(link.from().endpointId()))
                    .filter(link -> component.contains(link.to().endpointId()))
                    .toList();
            ExecutionDomain domain = classifyNetwork(componentEndpoints);
            built.add(new CimulinkNetworkRuntime(
                    componentRegistry,
                    componentEndpoints,
                    componentLinks,
                    domain == ExecutionDomain.PHYSICS_SUBSTEP_CONTROL ? physicsServices : gameServices,
                    domain
            ));
        }
        return built;
    }

    /**
     * The full set of networks replaces everything, and the index maps each endpoint id to the
     * network that contains it.
     */
    private void publishFullNetworks(List<CimulinkNetworkRuntime> nextNetworks, CimulinkGameServices physicsServices) {
        Map<EndpointId, CimulinkNetworkRuntime> nextIndex = new LinkedHashMap<>();
        List<CimulinkNetworkRuntime> nextGameNetworks = new ArrayList<>();
        List<CimulinkNetworkRuntime> nextPhysicsNetworks = new ArrayList<>();
        for (CimulinkNetworkRuntime network : nextNetworks) {
            if (network.executionDomain() == ExecutionDomain.PHYSICS_SUBSTEP_CONTROL) {
                nextPhysicsNetworks.add(network);
            } else {
                nextGameNetworks.add(network);
            }
            network.endpointIds().forEach(id -> nextIndex.put(id, network));
        }
        networks = List.copyOf(nextNetworks);
        gameNetworks = List.copyOf(nextGameNetworks);
        networkIndex = Map.copyOf(nextIndex);
        physicsPlan = new CimulinkPhysicsDispatchPlan(nextPhysicsNetworks, physicsServices);
        invalidatePhysicsDispatchSelection();
    }

    private void publishIncrementalNetworks(
            Set<CimulinkNetworkRuntime> replaced,
            List<CimulinkNetworkRuntime> rebuilt,
            CimulinkGameServices physicsServices
    ) {
        // Even when the network set is unchanged, the plan is rebuilt over the fresh services
        // snapshot while keeping its networks.
        if (replaced.isEmpty() && rebuilt.isEmpty()) {
            physicsPlan = new CimulinkPhysicsDispatchPlan(physicsPlan.networks(), physicsServices);
            return;
        }

        List<CimulinkNetworkRuntime> nextNetworks = new ArrayList<>();
        networks.stream()
                .filter(network -> !replaced.contains(network))
                .forEach(nextNetworks::add);
        nextNetworks.addAll(rebuilt);

        Map<EndpointId, CimulinkNetworkRuntime> nextIndex = new LinkedHashMap<>(networkIndex);
        // Entries of replaced networks are removed before rebuilt ones are added, so an endpoint
        // that moved into a rebuilt network ends up mapped to it.
        replaced.forEach(network -> network.endpointIds().forEach(nextIndex::remove));
        rebuilt.forEach(network -> network.endpointIds().forEach(id -> nextIndex.put(id, network)));

        List<CimulinkNetworkRuntime> nextGameNetworks = nextNetworks.stream()
                .filter(network -> network.executionDomain() == ExecutionDomain.GAME_TICK)
                .toList();
        List<CimulinkNetworkRuntime> nextPhysicsNetworks = nextNetworks.stream()
                .filter(network -> network.executionDomain() == ExecutionDomain.PHYSICS_SUBSTEP_CONTROL)
                .toList();
        networks = List.copyOf(nextNetworks);
        gameNetworks = List.copyOf(nextGameNetworks);
        networkIndex = Map.copyOf(nextIndex);
        physicsPlan = new CimulinkPhysicsDispatchPlan(nextPhysicsNetworks, physicsServices);
        invalidatePhysicsDispatchSelection();
    }

    /**
     * Null ids are ignored, and the physics selection is invalidated only when the id was not
     * already dirty.
     */
    private void markEndpointDirty(EndpointId endpointId) {
        synchronized (dirtyEndpoints) {
            if (endpointId != null && dirtyEndpoints.add(endpointId)) {
                invalidatePhysicsDispatchSelection();
            }
        }
    }

    /**
     * The flag is cleared even when there are no physics networks, since the next rebuild creates
     * a fresh snapshot anyway.
     */
    private void refreshPhysicsServicesSnapshotIfDirty() {
        if (!physicsServicesDirty) {
            return;
        }
        physicsServicesDirty = false;
        if (physicsPlan.empty()) {
            return;
        }
        physicsPlan = new CimulinkPhysicsDispatchPlan(physicsPlan.networks(), createPhysicsServicesSnapshot());
        invalidatePhysicsDispatchSelection();
    }

    /**
     * The flag is cleared before the dirty set is read, so a mark made in between sets it again
     * and the next call recomputes. Example: with plan networks N1 {A, B} and N2 {C} and dirty set
     * {B}, only N2 is runnable.
     */
    private List<CimulinkNetworkRuntime> prepareRunnablePhysicsNetworks() {
        if (fullRebuild || physicsPlan.empty()) {
            return List.of();
        }
        if (!physicsDispatchSelectionDirty) {
            return runnablePhysicsNetworks;
        }
        physicsDispatchSelectionDirty = false;
        // Networks touching endpoints that await a rebuild are skipped until the game tick rebuilds them.
        Set<EndpointId> dirtySnapshot;
        synchronized (dirtyEndpoints) {
            dirtySnapshot = dirtyEndpoints.isEmpty() ? Set.of() : Set.copyOf(dirtyEndpoints);
        }
        runnablePhysicsNetworks = dirtySnapshot.isEmpty()
                ? physicsPlan.networks()
                : physicsPlan.networks().stream()
                .filter(network -> network.endpointIds().stream().noneMatch(dirtySnapshot::contains))
                .toList();
        return runnablePhysicsNetworks;
    }

    private void invalidatePhysicsDispatchSelection() {
        physicsDispatchSelectionDirty = true;
    }

    private void markLinkDirty(LinkRecord link) {
        if (link == null) {
            return;
        }
        markEndpointDirty(link.from().endpointId());
        markEndpointDirty(link.to().endpointId());
    }

    private void markBusEndpointsDirtyForPlantChange(Optional<BodyId> bodyId) {
        bodyId.ifPresent(this::markBusEndpointsDirtyForPlantChange);
    }

    /**
     * Ground bodies are ignored. Buses scoped to a single body are dirtied only on that body, and
     * cluster-scoped buses on every body in its cluster.
     */
    private void markBusEndpointsDirtyForPlantChange(BodyId bodyId) {
        if (bodyId == null || bodyId.isGround()) {
            return;
        }
        markBusEndpointsDirty(Set.of(bodyId), BusScope.SELF_BODY);
        markBusEndpointsDirty(clusterBodies(bodyId), BusScope.SELF_CLUSTER);
    }

    /**
     * Scans every live endpoint for buses of the given scope whose address lies on one of the
     * bodies. An endpoint without a body maps to null, which never matches because nulls were
     * filtered out.
     */
    private void markBusEndpointsDirty(Collection<BodyId> bodyIds, BusScope scope) {
        if (bodyIds == null || bodyIds.isEmpty() || scope == null) {
            return;
        }
        Set<BodyId> dirtyBodies = bodyIds.stream()
                .filter(Objects::nonNull)
                .collect(LinkedHashSet::new, Set::add, Set::addAll);
        if (dirtyBodies.isEmpty()) {
            return;
        }
        endpoints.liveEndpoints().stream()
                .filter(endpoint -> endpoint.definition().componentType().equals(BusComponent.ID))
                .filter(endpoint -> busScope(endpoint) == scope)
                .filter(endpoint -> dirtyBodies.contains(endpoint.address().bodyId().orElse(null)))
                .forEach(endpoint -> markEndpointDirty(endpoint.id()));
    }

    /**
     * Any config other than a BusConfig is treated as cluster scope.
     */
    private static BusScope busScope(CimulinkEndpoint endpoint) {
        if (endpoint != null && endpoint.definition().config() instanceof BusConfig busConfig) {
            return busConfig.scope();
        }
        return BusScope.SELF_CLUSTER;
    }

    private static Optional<BodyId> bodyId(PlantRecord record) {
        return record == null ? Optional.empty() : record.bodyId();
    }

    /**
     * Builds an undirected graph over the given endpoints. Every endpoint gets an entry, even with
     * no links, and links that are not RESOLVED or that reach an endpoint outside the set are
     * ignored.
     */
    private static Map<EndpointId, Set<EndpointId>> adjacency(
            Collection<EndpointId> endpoints,
            Collection<LinkRecord> links
    ) {
        Map<EndpointId, Set<EndpointId>> adjacency = new LinkedHashMap<>();
        endpoints.forEach(endpoint -> adjacency.put(endpoint, new LinkedHashSet<>()));
        links.stream()
                .filter(link -> link.state() == LinkState.RESOLVED)
                .forEach(link -> {
                    EndpointId from = link.from().endpointId();
                    EndpointId to = link.to().endpointId();
                    if (adjacency.containsKey(from) && adjacency.containsKey(to)) {
                        adjacency.get(from).add(to);
                        adjacency.get(to).add(from);
                    }
                });
        return adjacency;
    }

    /**
     * The visited set is shared across seeds, so several seeds in the same component yield that
     * component once. Null, non-live or already visited seeds are skipped.
     */
    private static List<Set<EndpointId>> collectComponents(
            Collection<EndpointId> seeds,
            Map<EndpointId, Set<EndpointId>> adjacency,
            Set<EndpointId> live
    ) {
        List<Set<EndpointId>> components = new ArrayList<>();
        Set<EndpointId> visited = new LinkedHashSet<>();
        for (EndpointId seed : seeds) {
            if (seed == null || !live.contains(seed) || !visited.add(seed)) {
                continue;
            }
            components.add(collectComponent(seed, adjacency, visited));
        }
        return components;
    }

    /**
     * Breadth-first search from a start node that the caller has already marked visited; members
     * are returned in discovery order.
     */
    private static Set<EndpointId> collectComponent(
            EndpointId start,
            Map<EndpointId, Set<EndpointId>> adjacency,
            Set<EndpointId> visited
    ) {
        Set<EndpointId> component = new LinkedHashSet<>();
        ArrayDeque<EndpointId> queue = new ArrayDeque<>();
        queue.add(start);
        component.add(start);
        while (!queue.isEmpty()) {
            EndpointId current = queue.removeFirst();
            for (EndpointId next : adjacency.getOrDefault(current, Set.of())) {
                if (visited.add(next)) {
                    component.add(next);
                    queue.addLast(next);
                }
            }
        }
        return component;
    }

}
