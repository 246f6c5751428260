/*
 * Keeps the live circuit endpoints, the saved link graph and the plant ports of one world, and
 * groups the endpoints into networks, one per connected set of resolved links. Edits to endpoints,
 * links or plant ports only mark endpoints dirty. The next tickGame or flushPendingNetworks
 * rebuilds the affected networks and sorts each into the game-tick list or the physics-substep
 * plan. Finished networks, the index and the plan are swapped into volatile fields, so
 * tickPhysicsControl reads a complete set. Physics networks hold back while a full rebuild is
 * pending or while they touch a dirty endpoint.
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
import com.brabefen.synaxis.foundation.cimulink.game.wireless.RuntimeCimulinkWirelessService;
import com.brabefen.synaxis.foundation.cimulink.telemetry.CimulinkTelemetryService;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.CircuitLayerWatchService;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsSnapshot;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * State changes here are two-phase: register, connect and plant-port calls record dirtiness, and
 * only the rebuild path turns that into new network objects, so callers must tick or flush before
 * networks reflect an edit.
 */
public final class CimulinkWorldRuntime {
    /**
     * Stale plant ports are looked for only when the tick count is a multiple of this, so on ticks
     * 100, 200, 300 and so on.
     */
    private static final long PLANT_STALE_CHECK_INTERVAL_TICKS = 100;
    /**
     * 400 ticks: a record last seen at tick 150 is stale at the check on tick 600 (600 - 150 = 450
     * >= 400) but kept at tick 500 (350).
     */
    private static final long PLANT_STALE_TIMEOUT_TICKS = 20 * 20;
    private final ComponentRegistry componentRegistry;
    private final CimulinkEndpointRegistry endpoints = new CimulinkEndpointRegistry();
    private final SavedCimulinkGraph savedGraph = new SavedCimulinkGraph();
    private final BodyPlantDirectory plantDirectory = new BodyPlantDirectory();
    /**
     * Live plant ports by endpoint; game-tick networks read and write through this map, while
     * physics networks use an immutable copy taken at rebuild time.
     */
    private final Map<EndpointId, PlantPort> plantPorts = new LinkedHashMap<>();
    /**
     * Bound to the live-map overloads so the shared game services always see ports registered
     * after construction.
     */
    private final PlantControlSink plantControlSink = this::writePlantInput;
    private final PlantOutputSource plantOutputSource = this::readPlantOutput;
    private final ClusterBodyCache clusterBodyCache = new ClusterBodyCache();
    private final RuntimeCimulinkWirelessService wirelessService = new RuntimeCimulinkWirelessService();
    private final CimulinkTelemetryService telemetryService = new CimulinkTelemetryService();
    private final LuacuitDebugTrackService luacuitDebugTrackService = new LuacuitDebugTrackService();
    private final CircuitLayerWatchService circuitLayerWatchService;
    /**
     * Service bundle over the live state, given to game-tick networks and also used by
     * busSupportsPhysics to resolve bus targets while classifying.
     */
    private final CimulinkGameServices gameServices =
            new CimulinkGameServices(
                    plantDirectory,
                    plantControlSink,
                    plantOutputSource,
                    this::plantPort,
                    this::readBodyPhysicsSnapshot,
                    this::clusterBodies,
                    wirelessService
            );
    /**
     * The network fields are replaced whole, never mutated, so a reader on another thread sees
     * either the old or the new set.
     */
    private volatile List<CimulinkNetworkRuntime> networks = List.of();
    private volatile List<CimulinkNetworkRuntime> gameNetworks = List.of();
    private volatile Map<EndpointId, CimulinkNetworkRuntime> networkIndex = Map.of();
    private volatile CimulinkPhysicsDispatchPlan physicsPlan = CimulinkPhysicsDispatchPlan.EMPTY;
    /**
     * Cached result of prepareRunnablePhysicsNetworks, reused until physicsDispatchSelectionDirty
     * is set again.
     */
    private volatile List<CimulinkNetworkRuntime> runnablePhysicsNetworks = List.of();
    /**
     * Synchronized because marking can happen from several callers; iterating it for the physics
     * selection is done while holding its monitor.
     */
    private final Set<EndpointId> schemaDirtyEndpoints = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Object topologyChangeLock = new Object();
    /**
     * Bodies reported by enqueueTopologyChange, guarded by topologyChangeLock and drained by
     * flushPendingTopologyChanges.
     */
    private final Set<BodyId> pendingTopologyAffectedBodies = new LinkedHashSet<>();
    /**
     * Starts true so the first physics call computes its selection instead of returning the empty
     * initial list.
     */
    private volatile boolean physicsDispatchSelectionDirty = true;
    private volatile boolean physicsServicesDirty;
    /**
     * Starts true so the first rebuild builds every network; while true, physics ticks run
     * nothing.
     */
    private volatile boolean fullRebuild = true;
    /**
     * Advanced only by tickGame; used as the lastSeen stamp for plant records and for the stale
     * check.
     */
    private long tick;

    /**
     * The registry is required because classification and each network look up component
     * definitions through it.
     */
    public CimulinkWorldRuntime(ComponentRegistry componentRegistry) {
        if (componentRegistry == null) {
            throw new IllegalArgumentException("Cimulink world runtime requires a component registry");
        }
        this.componentRegistry = componentRegistry;
        this.circuitLayerWatchService = new CircuitLayerWatchService(componentRegistry);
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
     * Replacing the whole saved graph invalidates every network, so the next rebuild starts from
     * scratch and physics ticks pause until then.
     */
    public void replaceSavedGraph(
            Collection<EndpointRecord> endpoints,
            Collection<LinkRecord> links
    ) {
        savedGraph.replaceAll(endpoints, links);
        fullRebuild = true;
        invalidatePhysicsDispatchSelection();
    }

    /**
     * Only records not already present are added, yet the whole graph is still rebuilt, since a
     * merged link may join existing networks.
     */
    public void mergeSavedGraph(
            Collection<EndpointRecord> endpoints,
            Collection<LinkRecord> links
    ) {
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

    public CimulinkTelemetryService telemetryService() {
        return telemetryService;
    }

    public LuacuitDebugTrackService luacuitDebugTrackService() {
        return luacuitDebugTrackService;
    }

    public CircuitLayerWatchService circuitLayerWatchService() {
        return circuitLayerWatchService;
    }

    public List<CimulinkNetworkRuntime> networks() {
        return networks;
    }

    public long tick() {
        return tick;
    }

    /**
     * The plant directory is stamped with the current tick, and the endpoint is marked dirty so
     * the next rebuild picks it up incrementally.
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
     * Unlike tombstoning, the saved graph keeps the endpoint, only marked unloaded, so its links
     * can resolve again when it returns.
     */
    public void unregisterEndpoint(EndpointId endpointId) {
        endpoints.unregister(endpointId);
        savedGraph.markEndpointUnloaded(endpointId);
        plantDirectory.markUnloaded(endpointId, tick);
        markEndpointDirty(endpointId);
    }

    public void tombstoneEndpoint(EndpointId endpointId) {
        if (endpointId == null) {
            return;
        }
        tombstoneEndpoints(List.of(endpointId));
    }

    /**
     * Nulls and duplicates are dropped first, keeping the caller's order; a null, empty or
     * all-null input returns an empty list without touching any state.
     */
    public List<EndpointId> tombstoneEndpoints(Collection<EndpointId> endpointIds) {
        if (endpointIds == null || endpointIds.isEmpty()) {
            return List.of();
        }
        LinkedHashSet<EndpointId> ids = endpointIds.stream()
                .filter(Objects::nonNull)
                .collect(LinkedHashSet::new, Set::add, Set::addAll);
        if (ids.isEmpty()) {
            return List.of();
        }
        // Unregistering before unregisterPlantPort matters: that method keeps the directory record
        // of an endpoint that is still live and has no port, so this order lets the record be
        // removed too.
        ids.forEach(endpoints::unregister);
        ids.forEach(this::unregisterPlantPort);
        // The returned list is whatever the saved graph reports as tombstoned, which need not
        // equal every id passed in.
        List<EndpointId> tombstoned = savedGraph.tombstoneEndpoints(ids);
        ids.forEach(this::markEndpointDirty);
        return tombstoned;
    }

    public List<EndpointId> tombstoneEndpointsOnBody(BodyId bodyId) {
        if (bodyId == null) {
            return List.of();
        }
        return tombstoneEndpoints(savedGraph.endpointIdsOnBody(bodyId));
    }

    /**
     * Ids are collected into a list before unregistering, because unregisterPlantPort removes from
     * plantPorts and removing while streaming its entries would fail.
     */
    public List<EndpointId> removePlantPortsOnBody(BodyId bodyId) {
        if (bodyId == null) {
            return List.of();
        }
        List<EndpointId> endpointIds = plantPorts.entrySet().stream()
                .filter(entry -> plantPortOnBody(entry, bodyId))
                .map(Map.Entry::getKey)
                .toList();
        endpointIds.forEach(this::unregisterPlantPort);
        return endpointIds;
    }

    /**
     * Both ends of the new link are marked dirty so their networks are merged at the next rebuild.
     */
    public LinkRecord connect(
            EndpointPortRef from,
            EndpointPortRef to
    ) {
        LinkRecord link = savedGraph.connect(from, to);
        markLinkDirty(link);
        return link;
    }

    /**
     * An unknown link id yields an empty result and marks nothing dirty.
     */
    public Optional<LinkRecord> disconnect(LinkId linkId) {
        Optional<LinkRecord> disconnected = savedGraph.disconnect(linkId);
        disconnected.ifPresent(this::markLinkDirty);
        return disconnected;
    }

    /**
     * Order matters: stale ports are purged and topology changes flushed before the rebuild, so
     * bus classification sees current plant ports and clusters; the physics snapshot is refreshed
     * after, and game networks run last with the live services.
     */
    public void tickGame(double timeStep) {
        tick += 1;
        wirelessService.advanceGameTick(tick);
        purgeStalePlantPorts();
        flushPendingTopologyChanges();
        rebuildPendingNetworks();
        refreshPhysicsServicesSnapshotIfDirty();
        EvalContext ctx = new EvalContext(ExecutionDomain.GAME_TICK, tick, timeStep, gameServices);
        // Game networks receive the live gameServices, not the snapshot used by physics networks.
        gameNetworks.forEach(network -> network.tick(ctx));
    }

    /**
     * Applies pending topology and graph changes without advancing the tick or running any
     * network.
     */
    public void flushPendingNetworks() {
        flushPendingTopologyChanges();
        rebuildPendingNetworks();
    }

    /**
     * Topology changes are flushed here, but networks are never rebuilt, so this only runs
     * networks published by the game-side rebuild.
     */
    public void tickPhysicsControl(double timeStep, long sequence) {
        flushPendingTopologyChanges();
        List<CimulinkNetworkRuntime> runnableNetworks = prepareRunnablePhysicsNetworks();
        if (runnableNetworks.isEmpty()) {
            return;
        }
        // The physics sequence number takes the place of the tick count in this context.
        EvalContext ctx = new EvalContext(ExecutionDomain.PHYSICS_SUBSTEP_CONTROL, sequence, timeStep, physicsPlan.services());
        runnableNetworks.forEach(network -> network.tick(ctx));
    }

    /**
     * Looks up the published index, so an endpoint added since the last rebuild is not found until
     * the next tickGame or flush.
     */
    public Optional<CimulinkNetworkRuntime> networkContaining(EndpointId endpointId) {
        if (endpointId == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(networkIndex.get(endpointId));
    }

    public Optional<SignalValue> output(
            EndpointId endpointId,
            String port
    ) {
        return networkContaining(endpointId)
                .flatMap(network -> network.output(endpointId, port));
    }

    public Optional<SignalValue> input(
            EndpointId endpointId,
            String port
    ) {
        return networkContaining(endpointId)
                .flatMap(network -> network.input(endpointId, port));
    }

    /**
     * Registering and refreshing are the same operation; refreshPlantPort decides whether anything
     * changed.
     */
    public void registerPlantPort(PlantPort port) {
        refreshPlantPort(port);
    }

    /**
     * A refresh that changes only the last-seen tick is not a change: samePlantRecord ignores it,
     * so routine refreshes leave networks and services alone.
     */
    public void refreshPlantPort(PlantPort port) {
        if (port == null) {
            return;
        }
        PlantRecord previousRecord = plantDirectory.get(port.endpointId()).orElse(null);
        PlantRecord nextRecord = PlantRecord.live(port, tick);
        plantPorts.put(port.endpointId(), port);
        plantDirectory.refresh(port, tick);
        if (!samePlantRecord(previousRecord, nextRecord)) {
            physicsServicesDirty = true;
            // Both the old and the new body are dirtied, so moving a port between bodies rebuilds
            // the buses on each.
            markBusEndpointsDirtyForPlantChange(bodyId(previousRecord));
            markBusEndpointsDirtyForPlantChange(bodyId(nextRecord));
        }
    }

    /**
     * Dirties services and buses only when a port or a directory record was actually removed; an
     * id with neither is a no-op.
     */
    public void unregisterPlantPort(EndpointId endpointId) {
        if (endpointId == null) {
            return;
        }
        PlantRecord previousRecord = plantDirectory.get(endpointId).orElse(null);
        PlantPort previousPort = plantPorts.remove(endpointId);
        // No port, but the endpoint is still live: the directory record belongs to the endpoint
        // itself and is left in place.
        if (previousPort == null && endpoints.contains(endpointId)) {
            return;
        }
        Optional<PlantRecord> removedRecord = plantDirectory.remove(endpointId);
        Optional<BodyId> affectedBody = bodyId(previousRecord);
        // When the record had no body, the port's own address is used to find the buses to dirty.
        if (affectedBody.isEmpty() && previousPort != null) {
            affectedBody = previousPort.address().bodyId();
        }
        if (previousPort != null || removedRecord.isPresent()) {
            physicsServicesDirty = true;
            markBusEndpointsDirtyForPlantChange(affectedBody);
        }
    }

    /**
     * Only collects the affected bodies under the lock; the cluster cache is invalidated at the
     * next flush on the ticking side.
     */
    public void enqueueTopologyChange(ConstraintTopologyContext context) {
        if (context == null) {
            return;
        }
        synchronized (topologyChangeLock) {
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
     * Stale ids are gathered into a list first, because unregisterPlantPort removes entries from
     * plantPorts.
     */
    private void purgeStalePlantPorts() {
        if (tick % PLANT_STALE_CHECK_INTERVAL_TICKS != 0 || plantPorts.isEmpty()) {
            return;
        }
        List<EndpointId> staleEndpointIds = plantPorts.keySet().stream()
                .filter(this::stalePlantPort)
                .toList();
        staleEndpointIds.forEach(this::unregisterPlantPort);
    }

    /**
     * A port counts as stale when its directory record is missing, unloaded, or not seen for
     * PLANT_STALE_TIMEOUT_TICKS.
     */
    private boolean stalePlantPort(EndpointId endpointId) {
        return plantDirectory.get(endpointId)
                .map(record -> !record.loaded() || tick - record.lastSeenTick() >= PLANT_STALE_TIMEOUT_TICKS)
                .orElse(true);
    }

    /**
     * Gathers diagnostics from the published networks only, so an edit since the last rebuild is
     * not yet reflected.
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
     * When no plant port answers, the value falls back to the network output published for that
     * endpoint and port, or null if there is none.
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
     * Each failed check drops the write silently: unknown port, blank name, null value, unknown
     * input, a value the input type rejects, or a domain the port does not support.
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
        // A null domain is treated as the game tick.
        ExecutionDomain resolvedDomain = domain == null ? ExecutionDomain.GAME_TICK : domain;
        if (!plantPort.supportsDomain(resolvedDomain)) {
            return;
        }
        // The read-only physics domain has no case here, so nothing is written in it; a port
        // lacking the matching interface is also skipped.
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
     * Returns null for a blank name, an unknown endpoint or output, an unsupported domain, or a
     * port without the matching interface; instance callers treat null as no plant value.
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
        // Being a switch expression over the enum, it must cover every constant, so these three
        // are the whole ExecutionDomain; both physics domains read through the physics-safe
        // interface.
        return switch (resolvedDomain) {
            case GAME_TICK -> plantPort instanceof GameThreadPlantPort gameThreadPlantPort
                    ? defaultOutput(plantPort, port, gameThreadPlantPort.readOutput(port))
                    : null;
            case PHYSICS_SUBSTEP_CONTROL, PHYSICS_SUBSTEP_READONLY -> plantPort instanceof PhysicsSafePlantPort physicsSafePlantPort
                    ? defaultOutput(plantPort, port, physicsSafePlantPort.readPhysicsOutput(port))
                    : null;
        };
    }

    /**
     * A null reading from the port becomes the schema default for that output.
     */
    private static SignalValue defaultOutput(PlantPort plantPort, String port, SignalValue value) {
        return value != null ? value : plantPort.schema().output(port).defaultValue();
    }

    /**
     * The pending set is copied and cleared under the lock, and the cache work happens after
     * release, so enqueueTopologyChange is not blocked behind it.
     */
    private void flushPendingTopologyChanges() {
        LinkedHashSet<BodyId> affectedBodies;
        synchronized (topologyChangeLock) {
            if (pendingTopologyAffectedBodies.isEmpty()) {
                return;
            }
            affectedBodies = new LinkedHashSet<>(pendingTopologyAffectedBodies);
            pendingTopologyAffectedBodies.clear();
        }
        invalidateTopologyClusterCache(affectedBodies);
    }

    /**
     * Only cached cluster roots whose clusters touch a changed body are dropped; other cached
     * clusters stay valid.
     */
    private void invalidateTopologyClusterCache(Collection<BodyId> directlyAffectedBodies) {
        if (directlyAffectedBodies == null || directlyAffectedBodies.isEmpty()) {
            return;
        }
        Set<BodyId> invalidatedRoots = clusterBodyCache.cachedRootsTouching(directlyAffectedBodies);
        clusterBodyCache.invalidateRoots(invalidatedRoots);
    }

    /**
     * In a full rebuild every endpoint is rebuilt, so the dirty set is simply cleared; fullRebuild
     * is reset last, after the new networks are published.
     */
    private void rebuildPendingNetworks() {
        if (fullRebuild) {
            savedGraph.resolveLinks(endpoints);
            rebuildAllNetworks();
            schemaDirtyEndpoints.clear();
            invalidatePhysicsDispatchSelection();
            fullRebuild = false;
            return;
        }
        if (schemaDirtyEndpoints.isEmpty()) {
            return;
        }
        // The incremental path resolves links only for the dirty endpoints and rebuilds only the
        // networks they reach.
        savedGraph.resolveLinksForEndpoints(schemaDirtyEndpoints, endpoints);
        rebuildAffectedNetworks(schemaDirtyEndpoints);
        schemaDirtyEndpoints.clear();
        invalidatePhysicsDispatchSelection();
    }

    /**
     * One physics services snapshot is shared by every physics network built in this pass.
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

    /**
     * Seeds are the dirty endpoints plus every member of their current networks, so a split is
     * caught: with A-B-C and link B-C removed, B and C are dirty, A joins through the old network,
     * and the result is {A, B} and {C}.
     */
    private void rebuildAffectedNetworks(Set<EndpointId> pendingDirtyEndpoints) {
        Map<EndpointId, CimulinkEndpoint> live = endpoints.snapshot();
        Map<EndpointId, Set<EndpointId>> adjacency = adjacency(live.keySet(), savedGraph.resolvedLinks());
        Set<CimulinkNetworkRuntime> replaced = new LinkedHashSet<>();
        Set<EndpointId> rebuildSeeds = new LinkedHashSet<>(pendingDirtyEndpoints);
        pendingDirtyEndpoints.stream()
                .map(networkIndex::get)
                .filter(Objects::nonNull)
                .forEach(network -> {
                    replaced.add(network);
                    rebuildSeeds.addAll(network.endpointIds());
                });
        CimulinkGameServices physicsServices = createPhysicsServicesSnapshot();
        List<CimulinkNetworkRuntime> rebuilt = createNetworks(
                collectComponents(rebuildSeeds, adjacency, live.keySet()),
                live,
                physicsServices
        );
        // A rebuilt network can take in endpoints beyond the seeds, such as those a stale link
        // reaches once it resolves again; their old networks are replaced too.
        rebuilt.forEach(network -> network.endpointIds().stream()
                .map(networkIndex::get)
                .filter(Objects::nonNull)
                .forEach(replaced::add));
        // Replaced networks are dropped from the lists and index, and the rebuilt ones are added.
        publishIncrementalNetworks(replaced, rebuilt, physicsServices);
    }

    /**
     * One endpoint that cannot run in the physics substep makes the whole network game-tick.
     * Otherwise the network goes to physics only if something has a side effect, so a network of
     * pure components stays on the game tick.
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
            // Bus endpoints need a BusConfig whose targets all resolve in the physics domain.
            if (endpoint.definition().componentType().equals(BusComponent.ID)) {
                if (!(endpoint.definition().config() instanceof BusConfig bus) || !busSupportsPhysics(endpoint, bus)) {
                    return ExecutionDomain.GAME_TICK;
                }
                // A bus that passed busSupportsPhysics always has an enabled input or output, so
                // it always counts as a side effect.
                hasPhysicsSideEffect = hasPhysicsSideEffect || !bus.enabledInputs().isEmpty() || !bus.enabledOutputs().isEmpty();
                continue;
            }
            hasPhysicsSideEffect = hasPhysicsSideEffect || semantics.sideEffect();
        }
        return hasPhysicsSideEffect ? ExecutionDomain.PHYSICS_SUBSTEP_CONTROL : ExecutionDomain.GAME_TICK;
    }

    /**
     * Compares every field except the last-seen tick; two nulls or the same instance are equal,
     * and exactly one null is a change.
     */
    private static boolean samePlantRecord(PlantRecord previous, PlantRecord next) {
        if (previous == next) {
            return true;
        }
        if (previous == null || next == null) {
            return false;
        }
        return previous.endpointId().equals(next.endpointId())
                && previous.address().equals(next.address())
                && previous.deviceName().equals(next.deviceName())
                && previous.componentType().equals(next.componentType())
                && previous.schema().equals(next.schema())
                && previous.capabilities().equals(next.capabilities())
                && previous.loaded() == next.loaded();
    }

    /**
     * Every enabled input must find at least one physics write target and every enabled output at
     * least one physics read target, resolved through the live services; a bus with nothing
     * enabled fails.
     */
    private boolean busSupportsPhysics(CimulinkEndpoint endpoint, BusConfig bus) {
        if (endpoint == null || bus == null) {
            return false;
        }
        if (bus.enabledInputs().isEmpty() && bus.enabledOutputs().isEmpty()) {
            return false;
        }
        // The owner may be absent; null is passed on and handled by the resolver.
        CimulinkExecutionOwner owner = gameServices.resolveEndpointOwner(endpoint.id()).orElse(null);
        boolean inputsSupported = bus.enabledInputs().stream().allMatch(spec ->
                !BodyBusResolver.writeTargets(
                        gameServices,
                        owner,
                        bus.scope(),
                        spec,
                        ExecutionDomain.PHYSICS_SUBSTEP_CONTROL
                ).isEmpty()
        );
        if (!inputsSupported) {
            return false;
        }
        return bus.enabledOutputs().stream().noneMatch(spec ->
                BodyBusResolver.readTargets(
                        gameServices,
                        owner,
                        bus.scope(),
                        spec,
                        ExecutionDomain.PHYSICS_SUBSTEP_CONTROL
                ).isEmpty()
        );
    }

    /**
     * Plant ports and the directory are frozen as of this call, so physics networks see the port
     * set of the last rebuild or refresh, while body state and cluster lookups still read live.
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
                this::clusterBodies,
                wirelessService
        );
    }

    /**
     * The physics read is copied so a caller holds a stable snapshot; a null id or an unknown body
     * gives empty.
     */
    private Optional<PhysicsSnapshot> readBodyPhysicsSnapshot(BodyId bodyId) {
        if (bodyId == null) {
            return Optional.empty();
        }
        return SynaxisPhysics.runtime().read(bodyId)
                .map(PhysicsSnapshot::copyOf);
    }

    /**
     * Cluster membership comes from the cache, which flushPendingTopologyChanges invalidates when
     * constraints change.
     */
    private Set<BodyId> clusterBodies(BodyId bodyId) {
        return clusterBodyCache.clusterBodies(bodyId, SynaxisPhysics.constraintTopology());
    }

    /**
     * Ids with no live endpoint are dropped and an empty component builds nothing; each network
     * gets only the resolved links with both ends inside it.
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
     * Everything is built in local collections first and only then assigned, so readers never see
     * a half-built list or index.
     */
    private void publishFullNetworks(
            List<CimulinkNetworkRuntime> nextNetworks,
            CimulinkGameServices physicsServices
    ) {
        Map<EndpointId, CimulinkNetworkRuntime> nextIndex = new LinkedHashMap<>();
        List<CimulinkNetworkRuntime> nextGameNetworks = new ArrayList<>();
        List<CimulinkNetworkRuntime> nextPhysicsNetworks = new ArrayList<>();
        for (CimulinkNetworkRuntime network : nextNetworks) {
            if (network.executionDomain() == ExecutionDomain.PHYSICS_SUBSTEP_CONTROL) {
                nextPhysicsNetworks.add(network);
            } else {
                nextGameNetworks.add(network);
            }
            // Components are disjoint, so each endpoint maps to exactly one network.
            network.endpointIds().forEach(id -> nextIndex.put(id, network));
        }
        networks = List.copyOf(nextNetworks);
        gameNetworks = List.copyOf(nextGameNetworks);
        networkIndex = Map.copyOf(nextIndex);
        physicsPlan = new CimulinkPhysicsDispatchPlan(nextPhysicsNetworks, physicsServices);
        invalidatePhysicsDispatchSelection();
    }

    /**
     * Untouched networks keep their place and rebuilt ones are appended; in the index, replaced
     * ids are removed before rebuilt ids are added, so an id that moved ends up pointing to its
     * new network.
     */
    private void publishIncrementalNetworks(
            Set<CimulinkNetworkRuntime> replaced,
            List<CimulinkNetworkRuntime> rebuilt,
            CimulinkGameServices physicsServices
    ) {
        // Nothing was rebuilt, yet the fresh services snapshot is still installed so existing
        // physics networks see current plant ports.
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
     * Only a newly added id invalidates the physics selection; repeats change nothing.
     */
    private void markEndpointDirty(EndpointId endpointId) {
        if (endpointId != null && schemaDirtyEndpoints.add(endpointId)) {
            invalidatePhysicsDispatchSelection();
        }
    }

    /**
     * The flag is cleared even with an empty plan, because the next plan built by a rebuild takes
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
     * Returns nothing while a full rebuild is pending; otherwise reuses the cached list until
     * something marks the selection dirty.
     */
    private List<CimulinkNetworkRuntime> prepareRunnablePhysicsNetworks() {
        if (fullRebuild || physicsPlan.empty()) {
            return List.of();
        }
        if (!physicsDispatchSelectionDirty) {
            return runnablePhysicsNetworks;
        }
        // Cleared before computing, so an invalidation that arrives during the computation forces
        // another pass on the next call.
        physicsDispatchSelectionDirty = false;
        // Networks touching endpoints that still await a rebuild are held back.
        Set<EndpointId> dirtySnapshot;
        // Iterating a synchronized set requires holding its monitor, hence the copy taken inside
        // the block.
        synchronized (schemaDirtyEndpoints) {
            dirtySnapshot = schemaDirtyEndpoints.isEmpty()
                    ? Set.of()
                    : Set.copyOf(schemaDirtyEndpoints);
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

    /**
     * Both ends are dirtied so the networks on each side are rebuilt, whether the link joins or
     * splits them.
     */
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
     * Ground bodies are skipped; buses scoped to this body, and cluster-scoped buses on any body
     * in its cluster, are marked dirty so their classification is redone.
     */
    private void markBusEndpointsDirtyForPlantChange(BodyId bodyId) {
        if (bodyId == null || bodyId.isGround()) {
            return;
        }
        markBusEndpointsDirty(Set.of(bodyId), BusScope.SELF_BODY);
        markBusEndpointsDirty(clusterBodies(bodyId), BusScope.SELF_CLUSTER);
    }

    /**
     * Only live bus endpoints whose scope matches and whose body is in the set are marked; buses
     * with no body never match.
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
     * A bus without a BusConfig is treated as cluster-scoped.
     */
    private static BusScope busScope(CimulinkEndpoint endpoint) {
        if (endpoint == null || !(endpoint.definition().config() instanceof BusConfig busConfig)) {
            return BusScope.SELF_CLUSTER;
        }
        return busConfig.scope();
    }

    /**
     * The body in the directory record wins; the port's own address is only a fallback when the
     * record has no body.
     */
    private boolean plantPortOnBody(Map.Entry<EndpointId, PlantPort> entry, BodyId bodyId) {
        if (entry == null || bodyId == null) {
            return false;
        }
        Optional<BodyId> recordBodyId = plantDirectory.get(entry.getKey()).flatMap(PlantRecord::bodyId);
        if (recordBodyId.isPresent()) {
            return bodyId.equals(recordBodyId.get());
        }
        PlantPort port = entry.getValue();
        return port != null && bodyId.equals(port.address().bodyId().orElse(null));
    }

    private static Optional<BodyId> bodyId(PlantRecord record) {
        return record == null ? Optional.empty() : record.bodyId();
    }

    /**
     * Builds an undirected graph in which every endpoint has an entry, even isolated ones; links
     * that are not RESOLVED or that touch an unknown endpoint are ignored.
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
                    if (!adjacency.containsKey(from) || !adjacency.containsKey(to)) {
                        return;
                    }
                    adjacency.get(from).add(to);
                    adjacency.get(to).add(from);
                });
        return adjacency;
    }

    /**
     * Null, non-live or already visited seeds are skipped, so each component is collected once
     * even when several seeds fall inside it.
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
     * Breadth-first walk; visited is shared across calls, so later components never take endpoints
     * already claimed by an earlier one.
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
