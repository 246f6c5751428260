/*
 * Bundles the game-side services that Cimulink logic uses: a plant directory keyed by endpoint, a
 * sink for plant inputs and a source for plant outputs, lookups for plant ports, physics snapshots
 * and body clusters, and a wireless service. Owner resolution turns a directory record into a
 * CimulinkExecutionOwner with its body, block-centre anchor and physics. Query methods go from an
 * endpoint or an owner to its body or cluster, then list plant records whose endpoint still
 * resolves to a plant port. Wireless calls derive a scope key from the owner and pass it to the
 * wireless service.
 */
package com.brabefen.synaxis.foundation.cimulink.game.runtime;

import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionOwnerRef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.body.BodyPlantDirectory;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantControlSink;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantOutputSource;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantQuery;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantRecord;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.wireless.CimulinkWirelessService;
import com.brabefen.synaxis.foundation.cimulink.game.wireless.WirelessScope;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsSnapshot;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;

import org.joml.Vector3d;

public record CimulinkGameServices(
        BodyPlantDirectory plantDirectory,
        PlantControlSink plantControlSink,
        PlantOutputSource plantOutputSource,
        Function<EndpointId, Optional<PlantPort>> plantPortLookup,
        Function<BodyId, Optional<PhysicsSnapshot>> physicsSnapshotLookup,
        Function<BodyId, Set<BodyId>> clusterBodiesLookup,
        CimulinkWirelessService wirelessService
) {
    /**
     * A no-op instance: writes are dropped, outputs read as null, and every lookup is empty. The
     * empty cluster lookup makes clusterBodies treat each body as a cluster of one.
     */
    public static final CimulinkGameServices EMPTY = new CimulinkGameServices(
            new BodyPlantDirectory(),
            (domain, endpointId, port, value, sequence) -> {
            },
            (domain, endpointId, port) -> null,
            endpointId -> Optional.empty(),
            bodyId -> Optional.empty(),
            bodyId -> Set.of(),
            CimulinkWirelessService.EMPTY
    );

    /**
     * Without physics and cluster lookups, physics always resolves to EMPTY, and cluster queries
     * fall back to the single body.
     */
    public CimulinkGameServices(
            BodyPlantDirectory plantDirectory,
            PlantControlSink plantControlSink,
            PlantOutputSource plantOutputSource,
            Function<EndpointId, Optional<PlantPort>> plantPortLookup
    ) {
        this(plantDirectory, plantControlSink, plantOutputSource, plantPortLookup, bodyId -> Optional.empty(), bodyId -> Set.of(), CimulinkWirelessService.EMPTY);
    }

    public CimulinkGameServices(
            BodyPlantDirectory plantDirectory,
            PlantControlSink plantControlSink,
            PlantOutputSource plantOutputSource,
            Function<EndpointId, Optional<PlantPort>> plantPortLookup,
            Function<BodyId, Optional<PhysicsSnapshot>> physicsSnapshotLookup,
            Function<BodyId, Set<BodyId>> clusterBodiesLookup
    ) {
        this(plantDirectory, plantControlSink, plantOutputSource, plantPortLookup, physicsSnapshotLookup, clusterBodiesLookup, CimulinkWirelessService.EMPTY);
    }

    /**
     * Every collaborator except the wireless service must be non-null, or an
     * IllegalArgumentException is thrown. A null wireless service becomes EMPTY, so wireless calls
     * never hit a null.
     */
    public CimulinkGameServices {
        if (plantDirectory == null) {
            throw new IllegalArgumentException("Cimulink game services require a plant directory");
        }
        if (plantControlSink == null) {
            throw new IllegalArgumentException("Cimulink game services require a plant control sink");
        }
        if (plantOutputSource == null) {
            throw new IllegalArgumentException("Cimulink game services require a plant output source");
        }
        if (plantPortLookup == null) {
            throw new IllegalArgumentException("Cimulink game services require a plant port lookup");
        }
        if (physicsSnapshotLookup == null) {
            throw new IllegalArgumentException("Cimulink game services require a physics snapshot lookup");
        }
        if (clusterBodiesLookup == null) {
            throw new IllegalArgumentException("Cimulink game services require a cluster body lookup");
        }
        if (wirelessService == null) {
            wirelessService = CimulinkWirelessService.EMPTY;
        }
    }

    public Optional<PlantPort> plantPort(EndpointId endpointId) {
        if (endpointId == null) {
            return Optional.empty();
        }
        return plantPortLookup.apply(endpointId);
    }

    public Optional<PlantRecord> record(EndpointId endpointId) {
        if (endpointId == null) {
            return Optional.empty();
        }
        return plantDirectory.get(endpointId);
    }

    /**
     * Only endpoint-kind references resolve; any other kind, or null, gives empty.
     */
    public Optional<CimulinkExecutionOwner> resolveOwner(ExecutionOwnerRef ownerRef) {
        if (ownerRef instanceof ExecutionOwnerRef.Endpoint endpoint) {
            return resolveEndpointOwner(endpoint.endpointId());
        }
        return Optional.empty();
    }

    /**
     * A record with no body gets a null body and EMPTY physics, as does a body whose snapshot
     * lookup finds nothing. The anchor is the centre of the record's block.
     */
    public Optional<CimulinkExecutionOwner> resolveEndpointOwner(EndpointId endpointId) {
        PlantRecord record = record(endpointId).orElse(null);
        if (record == null) {
            return Optional.empty();
        }
        BodyId bodyId = record.bodyId().orElse(null);
        PhysicsSnapshot physics = bodyId == null ? PhysicsSnapshot.EMPTY : bodyPhysics(bodyId).orElse(PhysicsSnapshot.EMPTY);
        return Optional.of(new CimulinkExecutionOwner(
                record.endpointId(),
                record.address(),
                bodyId,
                blockCenter(record),
                physics
        ));
    }

    /**
     * This is empty when the endpoint is null, has no directory record, or its record has no body.
     */
    public Optional<BodyId> selfBody(EndpointId endpointId) {
        if (endpointId == null) {
            return Optional.empty();
        }
        return plantDirectory.get(endpointId).flatMap(PlantRecord::bodyId);
    }

    public void writePlantInput(
            ExecutionDomain domain,
            EndpointId endpointId,
            String port,
            SignalValue value,
            long sequence
    ) {
        plantControlSink.writeInput(domain, endpointId, port, value, sequence);
    }

    public SignalValue readPlantOutput(ExecutionDomain domain, EndpointId endpointId, String port) {
        // This passes straight through, so the result can be null; for example, EMPTY's output
        // source always returns null.
        return plantOutputSource.readOutput(domain, endpointId, port);
    }

    public void writeWirelessState(
            ExecutionDomain domain,
            CimulinkExecutionOwner owner,
            WirelessScope scope,
            String channel,
            SignalType type,
            SignalValue value
    ) {
        // If no scope key can be derived (owner absent, no body, or a ground body under cluster
        // scope), the write is silently dropped.
        wirelessScopeKey(owner, scope).ifPresent(scopeKey ->
                wirelessService.writeState(domain, resolvedScope(scope), scopeKey, channel, type, value)
        );
    }

    public Optional<SignalValue> readWirelessState(
            ExecutionDomain domain,
            CimulinkExecutionOwner owner,
            WirelessScope scope,
            String channel,
            SignalType type
    ) {
        // This is empty when no scope key can be derived, so callers can't tell a missing key from
        // a channel that was never written.
        return wirelessScopeKey(owner, scope).flatMap(scopeKey ->
                wirelessService.readState(domain, resolvedScope(scope), scopeKey, channel, type)
        );
    }

    public void sendWirelessCommand(
            ExecutionDomain domain,
            CimulinkExecutionOwner owner,
            WirelessScope scope,
            String channel,
            SignalType type,
            SignalValue value
    ) {
        wirelessScopeKey(owner, scope).ifPresent(scopeKey ->
                wirelessService.sendCommand(domain, resolvedScope(scope), scopeKey, channel, type, value)
        );
    }

    public List<SignalValue> drainWirelessCommands(
            ExecutionDomain domain,
            CimulinkExecutionOwner owner,
            WirelessScope scope,
            String channel,
            SignalType type,
            int limit
    ) {
        // With no scope key this returns an empty list and drains nothing; the limit is passed on
        // unchanged.
        return wirelessScopeKey(owner, scope).map(scopeKey ->
                wirelessService.drainCommands(domain, resolvedScope(scope), scopeKey, channel, type, limit)
        ).orElse(List.of());
    }

    public List<PlantRecord> querySelfBodyPlantPorts(EndpointId endpointId) {
        BodyId bodyId = selfBody(endpointId).orElse(null);
        if (bodyId == null) {
            return List.of();
        }
        return queryBodyPlantPorts(bodyId);
    }

    /**
     * The endpoint's body is widened to its whole cluster, and records from every body in the
     * cluster are merged.
     */
    public List<PlantRecord> querySelfClusterPlantPorts(EndpointId endpointId) {
        BodyId bodyId = selfBody(endpointId).orElse(null);
        if (bodyId == null) {
            return List.of();
        }
        return queryClusterPlantPorts(clusterBodies(bodyId));
    }

    public List<PlantRecord> querySelfClusterPlantPorts(
            EndpointId endpointId,
            String deviceName
    ) {
        BodyId bodyId = selfBody(endpointId).orElse(null);
        if (bodyId == null) {
            return List.of();
        }
        return queryClusterPlantPorts(clusterBodies(bodyId), deviceName);
    }

    /**
     * Owner variants trust the owner's own bodyId and don't consult the directory again, so an
     * owner built earlier keeps the body it had then.
     */
    public List<PlantRecord> queryOwnerBodyPlantPorts(CimulinkExecutionOwner owner) {
        BodyId bodyId = ownerBody(owner);
        if (bodyId == null) {
            return List.of();
        }
        return queryBodyPlantPorts(bodyId);
    }

    public List<PlantRecord> queryOwnerBodyPlantPorts(
            CimulinkExecutionOwner owner,
            String deviceName
    ) {
        BodyId bodyId = ownerBody(owner);
        if (bodyId == null) {
            return List.of();
        }
        return queryBodyPlantPorts(bodyId, deviceName);
    }

    public List<PlantRecord> queryOwnerClusterPlantPorts(CimulinkExecutionOwner owner) {
        BodyId bodyId = ownerBody(owner);
        if (bodyId == null) {
            return List.of();
        }
        return queryClusterPlantPorts(clusterBodies(bodyId));
    }

    public List<PlantRecord> queryOwnerClusterPlantPorts(
            CimulinkExecutionOwner owner,
            String deviceName
    ) {
        BodyId bodyId = ownerBody(owner);
        if (bodyId == null) {
            return List.of();
        }
        return queryClusterPlantPorts(clusterBodies(bodyId), deviceName);
    }

    /**
     * Null and ground bodies have no cluster. When the lookup returns null or an empty set, the
     * body counts as a cluster of one; for example, body B with no known cluster gives {B}.
     */
    public Set<BodyId> clusterBodies(BodyId bodyId) {
        if (bodyId == null || bodyId.isGround()) {
            return Set.of();
        }
        Set<BodyId> bodies = clusterBodiesLookup.apply(bodyId);
        return bodies == null || bodies.isEmpty() ? Set.of(bodyId) : bodies;
    }

    public List<PlantRecord> querySelfBodyPlantPorts(EndpointId endpointId, String deviceName) {
        BodyId bodyId = selfBody(endpointId).orElse(null);
        if (bodyId == null) {
            return List.of();
        }
        return queryBodyPlantPorts(bodyId, deviceName);
    }

    /**
     * This filters only by body. Directory records whose endpoint no longer resolves through
     * plantPortLookup are dropped, so stale directory entries never reach callers.
     */
    private List<PlantRecord> queryBodyPlantPorts(BodyId bodyId) {
        return plantDirectory.query(new PlantQuery(
                        Optional.of(bodyId),
                        Optional.empty(),
                        Optional.empty(),
                        false
                )).stream()
                .filter(record -> plantPort(record.endpointId()).isPresent())
                .toList();
    }

    /**
     * A null or blank device name matches nothing rather than everything.
     */
    private List<PlantRecord> queryBodyPlantPorts(BodyId bodyId, String deviceName) {
        if (bodyId == null || deviceName == null || deviceName.isBlank()) {
            return List.of();
        }
        return plantDirectory.query(bodyId, deviceName).stream()
                .filter(record -> plantPort(record.endpointId()).isPresent())
                .toList();
    }

    /**
     * Records are merged by endpoint id. For a duplicate id, the LinkedHashMap keeps the first
     * position with the last record seen. Order follows the set's iteration order, and the result
     * is an immutable copy.
     */
    private List<PlantRecord> queryClusterPlantPorts(Set<BodyId> bodyIds) {
        if (bodyIds == null || bodyIds.isEmpty()) {
            return List.of();
        }
        Map<EndpointId, PlantRecord> records = new LinkedHashMap<>();
        for (BodyId bodyId : bodyIds) {
            queryBodyPlantPorts(bodyId).forEach(record -> records.put(record.endpointId(), record));
        }
        return List.copyOf(records.values());
    }

    private List<PlantRecord> queryClusterPlantPorts(Set<BodyId> bodyIds, String deviceName) {
        if (bodyIds == null || bodyIds.isEmpty() || deviceName == null || deviceName.isBlank()) {
            return List.of();
        }
        Map<EndpointId, PlantRecord> records = new LinkedHashMap<>();
        for (BodyId bodyId : bodyIds) {
            queryBodyPlantPorts(bodyId, deviceName).forEach(record -> records.put(record.endpointId(), record));
        }
        return List.copyOf(records.values());
    }

    public Optional<PhysicsSnapshot> bodyPhysics(BodyId bodyId) {
        if (bodyId == null) {
            return Optional.empty();
        }
        return physicsSnapshotLookup.apply(bodyId);
    }

    /**
     * This never returns null: a missing body or snapshot yields PhysicsSnapshot.EMPTY.
     */
    public PhysicsSnapshot selfPhysics(EndpointId endpointId) {
        return selfBody(endpointId)
                .flatMap(this::bodyPhysics)
                .orElse(PhysicsSnapshot.EMPTY);
    }

    /**
     * The centre of the block at the record's address; for example, block (3, 64, -2) gives (3.5,
     * 64.5, -1.5). A null record gives the origin.
     */
    private static Vector3d blockCenter(PlantRecord record) {
        if (record == null) {
            return new Vector3d();
        }
        BlockPos pos = record.address().pos();
        return new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    /**
     * This can still return null for a present owner that has no body.
     */
    private static BodyId ownerBody(CimulinkExecutionOwner owner) {
        if (owner == null || !owner.present()) {
            return null;
        }
        return owner.bodyId();
    }

    // Cluster-scoped keys are the sorted body keys of the owner's cluster, so every body in it shares one key.
    private Optional<String> wirelessScopeKey(CimulinkExecutionOwner owner, WirelessScope scope) {
        WirelessScope resolved = resolvedScope(scope);
        // World scope uses one constant key and ignores the owner, so it works even for a null or
        // absent owner.
        if (resolved == WirelessScope.WORLD) {
            return Optional.of("world");
        }

        BodyId bodyId = ownerBody(owner);
        // Ground-mounted or bodiless owners get no cluster key, so cluster-scoped wireless does
        // nothing for them.
        if (bodyId == null || bodyId.isGround()) {
            return Optional.empty();
        }

        Set<BodyId> bodies = clusterBodies(bodyId);
        if (bodies.isEmpty()) {
            bodies = Set.of(bodyId);
        }
        // Sorting makes the key independent of set order, so any body in the cluster builds the
        // same string. Keys compare as text, which means ids order lexically, not numerically.
        return Optional.of(bodies.stream()
                .sorted(Comparator.comparing(CimulinkGameServices::wirelessBodyKey))
                .map(CimulinkGameServices::wirelessBodyKey)
                .collect(Collectors.joining("|")));
    }

    /**
     * A null scope means CLUSTER.
     */
    private static WirelessScope resolvedScope(WirelessScope scope) {
        return scope == null ? WirelessScope.CLUSTER : scope;
    }

    private static String wirelessBodyKey(BodyId bodyId) {
        if (bodyId == null) {
            return "";
        }
        // A missing dimension becomes "unknown", so the key can still be built. Otherwise the
        // dimension's resource location and the id are joined with ":".
        String dimension = bodyId.dimension() == null ? "unknown" : bodyId.dimension().location().toString();
        return dimension + ":" + bodyId.id();
    }
}
